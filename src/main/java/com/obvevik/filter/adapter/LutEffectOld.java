/*
 * Applies a 25x25x25 lookup table exactly as LutEffect does, but built on the GlFilter from
 * com.daasuu.mp4compose.filter, with its own texel packing and texture upload. Its shaders differ
 * in how they map channels. They choose the slice from the input blue value and the column from
 * input red, read green as the row within a slice, and write the blended texel out without
 * swapping channels. Both shaders here clamp only green.
 */
package com.obvevik.filter.adapter;

import android.opengl.GLES20;

import com.daasuu.mp4compose.filter.GlFilter;

import java.nio.IntBuffer;

/** GlFilter to fetch color values from LUT. */
public class LutEffectOld extends GlFilter {

  /**
   * Needs at least 46875 bytes in lutData, three per entry with red fastest, then green, then
   * blue; fewer throws ArrayIndexOutOfBoundsException.
   */
  public LutEffectOld(byte[] lutData) {
    super(
        "attribute highp vec4 aPosition;\n"
            + "attribute highp vec4 aTextureCoord;\n"
            + "varying highp vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "gl_Position = aPosition;\n"
            + "vTextureCoord = aTextureCoord.xy;\n"
            + "}\n",
        FRAGMENT_SHADER_FOR_EXPORT);
    int lutIndex = 0;
    for (int b = 0; b < dimSize; ++b)
      for (int g = 0; g < dimSize; ++g)
        for (int r = 0; r < dimSize; ++r) {
          // Low byte first: bytes 0x01, 0x02 and 0x03 give 0xFF030201. Masking after each shift
          // keeps negative bytes from spilling into higher channels, and entry b=0, g=1, r=0 goes
          // to index 25, the first texel of row 1.
          lutTexels[b * dimSize * dimSize + g * dimSize + r] =
              (0xFF000000)
                  | ((lutData[lutIndex++]) & 0x00FF)
                  | ((lutData[lutIndex++] << 8) & 0x0000FF00)
                  | ((lutData[lutIndex++] << 16) & 0x00FF0000);
        }
  }

  /**
   * Must match the 24/25/625 constants in both shaders.
   */
  private final int dimSize = 25;
  /**
   * Laid out as the texture rows: index b*625 + g*25 + r is row b*25 + g, column r.
   */
  private final int[] lutTexels = new int[dimSize * dimSize * dimSize];
  /**
   * Holds the GL texture name from the most recent loadTexture call.
   */
  private int mLutID;

  /**
   * Matches FRAGMENT_SHADER_FOR_EXPORT except that it samples an external OES texture.
   */
  public static final String FRAGMENT_SHADER =
      "#extension GL_OES_EGL_image_external : require\n"
          + "precision mediump float;\n"
          + "varying vec2 vTextureCoord;\n"
          + "uniform samplerExternalOES sTexture;\n"

          + "uniform sampler2D mLutID;\n"
          + "void main() {\n"

          // fetch incoming color
          + " vec4 texColor = texture2D(sTexture, vTextureCoord); texColor.g = clamp(texColor.g, 0.0, 0.98);\n"

          // offset to the fragment's appropriate element
          + " mediump float blueColor = texColor.b * 24.0;\n"

          // two squared slices containing the actual reference values
          + " mediump vec2 quad1;\n"
          + " quad1.y = min(floor(blueColor), 24.0);\n"
          + " quad1.x = 0.0;\n"
          + " mediump vec2 quad2;\n"
          + " quad2.y = min(ceil(blueColor), 24.0); quad2.x = 0.0;\n"

          // two different texture reads
          + " highp vec2 texPos1; \n"
          + " texPos1.x = 0.5/25.0 + ((1.0 - 1.0/25.0) * texColor.r);\n"
          + " texPos1.y = (quad1.y / 25.0) + 0.5/625.0 + ((1.0/25.0 - 1.0/625.0) *"
          + " texColor.g);\n"

          + " highp vec2 texPos2;\n"
          + " texPos2.x = 0.5/25.0 + ((1.0 - 1.0/25.0) * texColor.r);\n"
          + " texPos2.y = (quad2.y / 25.0) + 0.5/625.0 + ((1.0/25.0 - 1.0/625.0) *"
          + " texColor.g);\n"

          // return by combining two read results
          + " lowp vec4 newColor1 = texture2D(mLutID, texPos1);\n"
          + " lowp vec4 newColor2 = texture2D(mLutID, texPos2);\n"
          + " lowp vec4 newColor = mix(newColor1, newColor2, fract(blueColor));\n"
          + " gl_FragColor = newColor;\n"
          + "}";

  /**
   * Example: input blue 0.25 gives blueColor 6.0, so floor and ceil both pick slice 6 and the mix
   * weight is 0. Input red 0.5 gives x = 0.02 + 0.96 * 0.5 = 0.5, the centre of column 12. Green
   * is clamped to 0.98 before it sets the row.
   */
  public static final String FRAGMENT_SHADER_FOR_EXPORT =
      "#extension GL_OES_EGL_image_external : require\n"
          + "precision mediump float;\n"
          + "varying vec2 vTextureCoord;\n"
          + "uniform lowp sampler2D sTexture;\n"

          + "uniform sampler2D mLutID;\n"
          + "void main() {\n"

          // fetch incoming color
          + " vec4 texColor = texture2D(sTexture, vTextureCoord); texColor.g = clamp(texColor.g, 0.0, 0.98);\n"

          // offset to the fragment's appropriate element
          + " mediump float blueColor = texColor.b * 24.0;\n"

          // two squared slices containing the actual reference values
          + " mediump vec2 quad1;\n"
          + " quad1.y = min(floor(blueColor), 24.0);\n"
          + " quad1.x = 0.0;\n"
          + " mediump vec2 quad2;\n"
          + " quad2.y = min(ceil(blueColor), 24.0); quad2.x = 0.0;\n"

          // two different texture reads
          + " highp vec2 texPos1; \n"
          + " texPos1.x = 0.5/25.0 + ((1.0 - 1.0/25.0) * texColor.r);\n"
          + " texPos1.y = (quad1.y / 25.0) + 0.5/625.0 + ((1.0/25.0 - 1.0/625.0) *"
          + " texColor.g);\n"

          + " highp vec2 texPos2;\n"
          + " texPos2.x = 0.5/25.0 + ((1.0 - 1.0/25.0) * texColor.r);\n"
          + " texPos2.y = (quad2.y / 25.0) + 0.5/625.0 + ((1.0/25.0 - 1.0/625.0) *"
          + " texColor.g);\n"

          // return by combining two read results
          + " lowp vec4 newColor1 = texture2D(mLutID, texPos1);\n"
          + " lowp vec4 newColor2 = texture2D(mLutID, texPos2);\n"
          + " lowp vec4 newColor = mix(newColor1, newColor2, fract(blueColor));\n"
          + " gl_FragColor = newColor;\n"
          + "}";

  private boolean textureLoaded = false;

  /**
   * Uploads the LUT on first draw if setup did not, then binds it for this draw.
   */
  @Override
  public void onDraw() {
    if (!textureLoaded) {
      loadTexture();
      textureLoaded = true;
    }

    GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mLutID);
    // The uniform takes the unit index 1, so it matches the glActiveTexture call above.
    GLES20.glUniform1i(getHandle("mLutID"), 1);
  }

  @Override
  public void setup() {
    // Base setup runs before the LUT upload; calling setup again creates another texture name.
    super.setup();
    loadTexture();
  }

  /**
   * Requires a current GL context; fills the texture from lutTexels with linear filtering and
   * clamp-to-edge wrapping.
   */
  private void loadTexture() {
    int[] textures = new int[1];
    GLES20.glGenTextures(1, textures, 0);
    mLutID = textures[0];
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mLutID);

    // Set filtering
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

    // Set wrapping mode
    GLES20.glTexParameteri(
        GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

    // The 625 rows hold 25 blue slices of 25 green rows each. Each int in lutTexels supplies one
    // RGBA texel.
    GLES20.glTexImage2D(
        GLES20.GL_TEXTURE_2D,
        0,
        GLES20.GL_RGBA,
        dimSize,
        dimSize * dimSize,
        0,
        GLES20.GL_RGBA,
        GLES20.GL_UNSIGNED_BYTE,
        IntBuffer.wrap(lutTexels));

    textureLoaded = true;
  }
}
