// Stand-in for GlFilter of the newer mp4compose library (com.daasuu.composeNew.filter): the same
// OpenGL ES program of a vertex and a fragment shader as the older library's stand-in, which it
// extends. The stand-in composer draws no frame, so it never calls setup() or onDraw().
package com.daasuu.composeNew.filter;

public class GlFilter extends com.daasuu.mp4compose.filter.GlFilter {
    public GlFilter(String vertexShaderSource, String fragmentShaderSource) {
        super(vertexShaderSource, fragmentShaderSource);
    }
}
