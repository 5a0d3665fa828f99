// Stand-in for GlFilter of the mp4compose library (com.daasuu.mp4compose.filter): an OpenGL ES
// program from a vertex and a fragment shader that the library's renderer draws each frame through.
// The stand-in composer draws no frame, so it never calls setup() or onDraw().
package com.daasuu.mp4compose.filter;

import android.opengl.GLES20;

import java.util.HashMap;

public class GlFilter {
    private final String vertexShaderSource;
    private final String fragmentShaderSource;
    private final HashMap<String, Integer> handleMap = new HashMap<>();
    private int program;

    public GlFilter(String vertexShaderSource, String fragmentShaderSource) {
        this.vertexShaderSource = vertexShaderSource;
        this.fragmentShaderSource = fragmentShaderSource;
    }

    /** Compiles and links the program; needs the renderer's GL context. */
    public void setup() {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, vertexShaderSource));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource));
        GLES20.glLinkProgram(program);
        handleMap.clear();
    }

    /** Called with the program in use, before the frame is drawn: subclasses bind their data. */
    protected void onDraw() {
    }

    /** Location of an attribute or, if there is none of that name, of a uniform. */
    protected final int getHandle(String name) {
        Integer cached = handleMap.get(name);
        if (cached != null) return cached;
        int location = GLES20.glGetAttribLocation(program, name);
        if (location == -1) location = GLES20.glGetUniformLocation(program, name);
        if (location == -1) {
            throw new IllegalStateException("Could not get attrib or uniform location for " + name);
        }
        handleMap.put(name, location);
        return location;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        // Compile errors are not checked here; the library's loader throws on a shader that fails
        // to compile.
        GLES20.glCompileShader(shader);
        return shader;
    }
}
