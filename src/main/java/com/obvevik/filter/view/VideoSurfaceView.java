/*
 * Shows video frames, drawn on the GL thread through a colour lookup table that can be replaced at
 * any time. From other threads, setPlayer hands over a MediaPlayer and applyLut hands over RGB LUT
 * bytes. On context creation the renderer makes the OES texture and its Surface and attaches the
 * player to that Surface. On each draw it latches the newest frame, re-uploads the LUT if it
 * changed, and draws a fitted quad. The view's lock guards the player and the Surface, the
 * lutTexels lock guards the LUT and its dirty flag, and the renderer's lock guards frameAvailable.
 */
package com.obvevik.filter.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;

import com.obvevik.filter.adapter.LutEffect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows the frames of a MediaPlayer through the LUT. The player decodes into a Surface on an
 * external OES texture; each frame is drawn with the preview shader LutEffect.FRAGMENT_SHADER,
 * which looks the colour up in the LUT held as a 25x625 RGBA texture on unit 1.
 */
public class VideoSurfaceView extends GLSurfaceView {
    private static final String TAG = "VideoSurfaceView";
    /**
     * Entries per cube axis: 25^3 = 15625 entries, which is 46875 bytes of applyLut input.
     */
    private static final int DIM_SIZE = 25;

    /**
     * Passes positions through unchanged and maps texture coordinates by the SurfaceTexture's
     * transform, which orients the decoded frame.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uSTMatrix;\n"
                    + "attribute highp vec4 aPosition;\n"
                    + "attribute highp vec4 aTextureCoord;\n"
                    + "varying highp vec2 vTextureCoord;\n"
                    + "void main() {\n"
                    + "gl_Position = aPosition;\n"
                    + "vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n"
                    + "}\n";

    /** x, y, u, v of the quad's corners, as a triangle strip. */
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f,
    };

    /** View size in pixels, set on layout; the video is fitted inside it. */
    public int width;
    public int height;

    private final VideoRenderer renderer = new VideoRenderer();
    private MediaPlayer mediaPlayer;

    /** LUT entry (r,g,b) as the RGBA texel b*625 + g*25 + r, packed as LutEffect packs it. */
    private final int[] lutTexels = new int[DIM_SIZE * DIM_SIZE * DIM_SIZE];
    /**
     * Guarded by lutTexels; when true, the GL thread uploads lutTexels on its next draw.
     */
    private boolean lutDirty = true;

    public VideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static VideoSurfaceView newInstance(Context context, AttributeSet attrs) {
        VideoSurfaceView view = new VideoSurfaceView(context, attrs);
        // The context version must be set before setRenderer, and setRenderMode is called only
        // after it.
        view.setEGLContextClientVersion(2);
        view.setRenderer(view.renderer);
        // Frames are drawn only on requestRender, which onFrameAvailable and applyLut both call.
        view.setRenderMode(RENDERMODE_WHEN_DIRTY);
        // Until applyLut is called, the identity LUT shows the video as it is: entry (r,g,b) holds
        // (r,g,b) * 255 / 24.
        byte[] identity = new byte[3 * DIM_SIZE * DIM_SIZE * DIM_SIZE];
        int[] stride = {1, DIM_SIZE, DIM_SIZE * DIM_SIZE};
        for (int i = 0; i < identity.length; i++) {
            // Byte i is channel i%3 of entry i/3. Dividing the entry by that channel's stride and
            // taking it mod 25 gives the axis index. For example, i = 79 is entry 26, green, 26/25
            // % 25 = 1, so the byte is 255/24 = 10.
            identity[i] = (byte) (i / 3 / stride[i % 3] % DIM_SIZE * 255 / (DIM_SIZE - 1));
        }
        view.applyLut(identity);
        return view;
    }

    /**
     * Synchronized on the view, the lock setPlayer and onSurfaceCreated also take, so the GL
     * thread sees the latest player.
     */
    public synchronized MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /** The player draws into the renderer's Surface, now or as soon as the renderer creates it. */
    public synchronized void setPlayer(MediaPlayer player) {
        mediaPlayer = player;
        // If the Surface does not exist yet, onSurfaceCreated attaches the player under the same
        // lock, so either order of the two calls ends with the player on a Surface.
        if (renderer.surface != null) {
            player.setSurface(renderer.surface);
        }
    }

    /**
     * Takes the 46875-byte RGB LUT that getLutData gives, red fastest, then green, then blue; the
     * renderer uploads it before the next frame.
     */
    public void applyLut(byte[] lutData) {
        synchronized (lutTexels) {
            // lutData must hold at least 46875 bytes, or indexing it throws.
            for (int i = 0, j = 0; i < lutTexels.length; i++, j += 3) {
                // Alpha goes in the high byte and red in the low byte, so in little-endian memory
                // each texel reads R, G, B, A.
                lutTexels[i] = 0xFF000000
                        | (lutData[j] & 0xFF)
                        | ((lutData[j + 1] & 0xFF) << 8)
                        | ((lutData[j + 2] & 0xFF) << 16);
            }
            lutDirty = true;
        }
        // The GL thread reads lutDirty under the same lock; requestRender makes sure a draw comes
        // to pick the change up.
        requestRender();
    }

    private class VideoRenderer implements Renderer, SurfaceTexture.OnFrameAvailableListener {
        /**
         * Texture transform from the SurfaceTexture; it stays the identity until the first frame
         * is latched.
         */
        private final float[] stMatrix = new float[16];
        /**
         * A direct buffer in native order, as glVertexAttribPointer needs for client-side vertex
         * data.
         */
        private final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);
        private int program;
        private int videoTexture;
        private int lutTexture;
        private SurfaceTexture surfaceTexture;
        private Surface surface;
        /**
         * Set by onFrameAvailable and cleared by onDrawFrame, both under the renderer's lock.
         */
        private boolean frameAvailable = false;

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            program = GLES20.glCreateProgram();
            GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
            GLES20.glAttachShader(program,
                    compile(GLES20.GL_FRAGMENT_SHADER, LutEffect.FRAGMENT_SHADER));
            GLES20.glLinkProgram(program);

            // The first texture receives video frames and the second holds the LUT; both get
            // linear filtering and edge clamping.
            int[] textures = new int[2];
            GLES20.glGenTextures(2, textures, 0);
            videoTexture = textures[0];
            lutTexture = textures[1];
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoTexture);
            setTextureParameters(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lutTexture);
            setTextureParameters(GLES20.GL_TEXTURE_2D);
            // The new LUT texture has no storage yet, so the next draw must upload it.
            synchronized (lutTexels) {
                lutDirty = true;
            }

            Matrix.setIdentityM(stMatrix, 0);
            if (surfaceTexture != null) {
                // A new GL context: the old texture and its Surface are gone with the old one.
                surface.release();
                surfaceTexture.release();
            }
            surfaceTexture = new SurfaceTexture(videoTexture);
            surfaceTexture.setOnFrameAvailableListener(this);
            // Holding the view's lock keeps setPlayer from reading surface between creating it and
            // attaching the player.
            synchronized (VideoSurfaceView.this) {
                surface = new Surface(surfaceTexture);
                if (mediaPlayer != null) {
                    mediaPlayer.setSurface(surface);
                }
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int surfaceWidth, int surfaceHeight) {
            // The viewport is worked out per frame from width and height, so nothing is kept here.
            Log.d(TAG, "onSurfaceChanged(): " + surfaceWidth + "x" + surfaceHeight);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // updateTexImage latches the newest frame into videoTexture on the GL thread. Because
            // the flag is cleared under the lock the listener sets it with, a frame arriving
            // during this block is not lost.
            synchronized (this) {
                if (frameAvailable) {
                    surfaceTexture.updateTexImage();
                    surfaceTexture.getTransformMatrix(stMatrix);
                    frameAvailable = false;
                }
            }
            synchronized (lutTexels) {
                if (lutDirty) {
                    // The 625 rows hold 25 blue slices of 25 green rows each, as in LutEffect.
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lutTexture);
                    // Texel (x = r, y = b*25 + g) lands at index b*625 + g*25 + r of lutTexels.
                    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, DIM_SIZE,
                            DIM_SIZE * DIM_SIZE, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,
                            IntBuffer.wrap(lutTexels));
                    lutDirty = false;
                }
            }

            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            MediaPlayer player = getMediaPlayer();
            // With no player or no known video size yet, only the black clear shows, and the
            // division below cannot hit zero.
            if (player == null || player.getVideoWidth() == 0 || player.getVideoHeight() == 0) {
                return;
            }
            // Fit the video inside width x height, centred.
            float scale = Math.min((float) width / player.getVideoWidth(),
                    (float) height / player.getVideoHeight());
            // For example, a 1920x1080 video in a 1080x1920 view gives scale = min(0.5625, 1.778)
            // = 0.5625, so 1080x608 placed at (0, 656).
            int w = Math.round(player.getVideoWidth() * scale);
            int h = Math.round(player.getVideoHeight() * scale);
            GLES20.glViewport((width - w) / 2, (height - h) / 2, w, h);

            GLES20.glUseProgram(program);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoTexture);
            // Unit 0 holds the frame as sTexture and unit 1 the LUT as mLutID; these names must
            // match those in LutEffect.FRAGMENT_SHADER.
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lutTexture);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "mLutID"), 1);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uSTMatrix"), 1, false,
                    stMatrix, 0);

            int position = GLES20.glGetAttribLocation(program, "aPosition");
            int textureCoord = GLES20.glGetAttribLocation(program, "aTextureCoord");
            quad.position(0);
            // The stride is 16 bytes, four floats per vertex. Buffer position 0 reads x and y, and
            // position 2 reads u and v from the same buffer.
            GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
            GLES20.glEnableVertexAttribArray(position);
            quad.position(2);
            GLES20.glVertexAttribPointer(textureCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
            GLES20.glEnableVertexAttribArray(textureCoord);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(position);
            GLES20.glDisableVertexAttribArray(textureCoord);
        }

        @Override
        public void onFrameAvailable(SurfaceTexture texture) {
            synchronized (this) {
                // The listener may run on another thread; requestRender schedules onDrawFrame,
                // which does the latching on the GL thread.
                frameAvailable = true;
            }
            requestRender();
        }

        private void setTextureParameters(int target) {
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }

        private int compile(int type, String source) {
            int shader = GLES20.glCreateShader(type);
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            return shader;
        }
    }
}
