/*
 * Applies a 25x25x25 colour lookup table to each frame as an OpenGL ES 2.0 filter. The constructor
 * packs the raw LUT bytes into lutTexels, one opaque RGBA int per entry, and passes
 * FRAGMENT_SHADER_FOR_EXPORT to the base class. setup, or else the first onDraw, uploads those
 * texels as a texture 25 wide and 625 high, and each onDraw binds it to texture unit 1 for the
 * mLutID sampler. The shader chooses two neighbouring 25x25 slices from the input red value and
 * reads one texel from each, using blue for the column and green for the row. It blends the two by
 * the fractional part and swaps red and blue in the output.
 */
package com.obvevik.filter.adapter;

import android.opengl.GLES20;

import com.daasuu.composeNew.filter.GlFilter;

import java.nio.IntBuffer;

/** GlFilter to fetch color values from LUT. */
public class LutEffect extends GlFilter {

  /**
   * lutData needs at least 3 * 25 * 25 * 25 = 46875 bytes, three per entry, with the red index
   * changing fastest, then green, then blue; a shorter array throws
   * ArrayIndexOutOfBoundsException. The field initializers below run before this body, so
   * lutTexels already exists here.
   */
  public LutEffect(byte[] lutData) {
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
          // The masks drop sign extension from Java's signed bytes, so byte -1 adds 0xFF, not
          // 0xFFFFFFFF. For example, bytes 0x10, 0x20 and 0x30 give 0xFF302010, and entry b=1,
          // g=2, r=3 lands at index 625 + 50 + 3 = 678, which is row 27, column 3 of the texture.
          lutTexels[b * dimSize * dimSize + g * dimSize + r] =
              (0xFF000000)
                  | ((lutData[lutIndex++]) & 0x00FF)
                  | ((lutData[lutIndex++] << 8) & 0x0000FF00)
                  | ((lutData[lutIndex++] << 16) & 0x00FF0000);
        }
  }

  /**
   * Must match the 24.0, 25.0 and 625.0 constants in both shaders.
   */
  private final int dimSize = 25;
  /**
   * 15625 ints, one per LUT entry, in the row order of the uploaded texture.
   */
  private final int[] lutTexels = new int[dimSize * dimSize * dimSize];
  /**
   * GL texture name; each loadTexture call replaces it with a newly generated one.
   */
  private int mLutID;

  /**
   * Does the same lookup as FRAGMENT_SHADER_FOR_EXPORT, but samples an external OES texture and
   * clamps all three input channels to 0.98, not just green.
   */
  public static final String FRAGMENT_SHADER =
      "#extension GL_OES_EGL_image_external : require\n"
          + "precision mediump float;\n"
          + "varying vec2 vTextureCoord;\n"
          + "uniform samplerExternalOES sTexture;\n"

          + "uniform sampler2D mLutID;\n"
          + "void main() {\n"

          // fetch incoming color
          + " vec4 texColor = texture2D(sTexture, vTextureCoord);\n"

          + " texColor.r = clamp(texColor.r, 0.0, 0.98);\n"
          + " texColor.g = clamp(texColor.g, 0.0, 0.98);\n"
          + " texColor.b = clamp(texColor.b, 0.0, 0.98);\n"
          // offset to the fragment's appropriate element
          + " mediump float blueColor = texColor.r * 24.0;\n"

          // two squared slices containing the actual reference values
          + " mediump vec2 quad1;\n"
          + " quad1.y = min(floor(blueColor), 24.0);\n"
          + " quad1.x = 0.0;\n"
          + " mediump vec2 quad2;\n"
          + " quad2.y = min(ceil(blueColor), 24.0);\n"
          + " quad2.x = 0.0;\n"

          // two different texture reads
          + " highp vec2 texPos1; \n"
          + " texPos1.x = 0.5/25.0 + ((1.0 - 1.0/25.0) * texColor.b);\n"
          + " texPos1.y = (quad1.y / 25.0) + 0.5/625.0 + ((1.0/25.0 - 1.0/625.0) *"
          + " texColor.g);\n"

          + " highp vec2 texPos2;\n"
          + " texPos2.x = 0.5/25.0 + ((1.0 - 1.0/25.0) * texColor.b);\n"
          + " texPos2.y = (quad2.y / 25.0) + 0.5/625.0 + ((1.0/25.0 - 1.0/625.0) *"
          + " texColor.g);\n"

          // return by combining two read results
          + " lowp vec4 newColor1 = texture2D(mLutID, texPos1);\n"
          + " lowp vec4 newColor2 = texture2D(mLutID, texPos2);\n"
          + " lowp vec4 newColor = mix(newColor1, newColor2, fract(blueColor));\n"
          + " gl_FragColor = newColor;\n"
          + " gl_FragColor.r = newColor.b;\n"
          + " gl_FragColor.b = newColor.r;\n"
          + "}";

  /**
   * Example: input red 0.51 gives blueColor 12.24, so slices 12 and 13 are read and mixed with
   * weight 0.24 toward slice 13. Input blue 0 gives x = 0.02, the centre of column 0, and blue 1
   * gives 0.98, the centre of column 24. For slice 12 and green 0, y = 0.48 + 0.0008, the centre
   * of row 300; min(..., 24.0) keeps red 1.0 in slice 24.
   */
  public static final String FRAGMENT_SHADER_FOR_EXPORT =
      "#extension GL_OES_EGL_image_external : require\n"
          + "precision mediump float;\n"
          + "varying vec2 vTextureCoord;\n"
          + "uniform lowp sampler2D sTexture;\n"

          + "uniform sampler2D mLutID;\n"
          + "void main() {\n"

          // fetch incoming color
          + " vec4 texColor = texture2D(sTexture, vTextureCoord);\n"
          + " texColor.g = clamp(texColor.g, 0.0, 0.98);\n"

          // offset to the fragment's appropriate element
          + " mediump float blueColor = texColor.r * 24.0;\n"

          // two squared slices containing the actual reference values
          + " mediump vec2 quad1;\n"
          + " quad1.y = min(floor(blueColor), 24.0);\n"
          + " quad1.x = 0.0;\n"
          + " mediump vec2 quad2;\n"
          + " quad2.y = min(ceil(blueColor), 24.0);\n"
          + " quad2.x = 0.0;\n"

          // two different texture reads
          + " highp vec2 texPos1; \n"
          + " texPos1.x = 0.5/25.0 + ((1.0 - 1.0/25.0) * texColor.b);\n"
          + " texPos1.y = (quad1.y / 25.0) + 0.5/625.0 + ((1.0/25.0 - 1.0/625.0) *"
          + " texColor.g);\n"

          + " highp vec2 texPos2;\n"
          + " texPos2.x = 0.5/25.0 + ((1.0 - 1.0/25.0) * texColor.b);\n"
          + " texPos2.y = (quad2.y / 25.0) + 0.5/625.0 + ((1.0/25.0 - 1.0/625.0) *"
          + " texColor.g);\n"

          // return by combining two read results
          + " lowp vec4 newColor1 = texture2D(mLutID, texPos1);\n"
          + " lowp vec4 newColor2 = texture2D(mLutID, texPos2);\n"
          + " lowp vec4 newColor = mix(newColor1, newColor2, fract(blueColor));\n"
          + " gl_FragColor = newColor;\n"
          + " gl_FragColor.r = newColor.b;\n"
          + " gl_FragColor.b = newColor.r;\n"
          + "}";

  /**
   * Lets onDraw upload the LUT when setup has not.
   */
  private boolean textureLoaded = false;

  @Override
  public void onDraw() {
    if (!textureLoaded) {
      loadTexture();
      textureLoaded = true;
    }

    // The sampler uniform gets the unit number 1, not the texture name, so the LUT must be bound
    // on GL_TEXTURE1 to match.
    GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mLutID);
    GLES20.glUniform1i(getHandle("mLutID"), 1);
  }

  @Override
  public void setup() {
    // The base setup runs first; each call then uploads the LUT again under a new texture name.
    super.setup();
    loadTexture();
  }

  /**
   * Must run with a current GL context, since it generates, binds and fills a texture.
   */
  private void loadTexture() {
    int[] textures = new int[1];
    GLES20.glGenTextures(1, textures, 0);
    mLutID = textures[0];
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mLutID);

    // Set filtering
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    // Linear filtering blends neighbouring texels within a slice, so inputs between grid points
    // give in-between colours.
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

    // Set wrapping mode
    GLES20.glTexParameteri(
        GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
    // Clamp-to-edge stops coordinates at the edges of the texture from wrapping round to the
    // opposite side.
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

    // The 25x625 layout is 25 slices of 25x25 stacked vertically. Each texel is 4 bytes taken from
    // one int in lutTexels.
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
