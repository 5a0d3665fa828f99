package com.obvevik.filter;

import androidx.renderscript.Allocation;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptC;

/**
 * LUT kernel: fills an identity cube and applies a cube to RGBA pixels. A cube of dim entries per
 * axis holds entry (r, g, b) at b*dim*dim + g*dim + r, four bytes each.
 */
public class ScriptC_renderlut extends ScriptC {
    private Allocation lut;
    private int alpha;
    private int dimSize;

    public ScriptC_renderlut(RenderScript rs) {
        super(rs);
    }

    public void bind_lut(Allocation lut) {
        this.lut = lut;
    }

    public void set_alpha(int alpha) {
        this.alpha = alpha;
    }

    public void set_dimSize(int dimSize) {
        this.dimSize = dimSize;
    }

    /** Entry (r, g, b) becomes (r*255/(dim-1), g*255/(dim-1), b*255/(dim-1), 255). */
    public void invoke_emptyLut(int dim) {
        // lut must hold at least dim^3 * 4 bytes, and dim must be at least 2.
        byte[] cube = new byte[lut.getBytesSize()];
        int i = 0;
        for (int b = 0; b < dim; b++)
            for (int g = 0; g < dim; g++)
                for (int r = 0; r < dim; r++) {
                    // Integer division floors: with dim 25, index 1 becomes 10 (from 10.625) and
                    // index 24 becomes 255.
                    cube[i++] = (byte) (r * 255 / (dim - 1));
                    cube[i++] = (byte) (g * 255 / (dim - 1));
                    cube[i++] = (byte) (b * 255 / (dim - 1));
                    cube[i++] = (byte) 255;
                }
        lut.copyFrom(cube);
    }

    /**
     * Looks each pixel's RGB up in the bound cube by trilinear interpolation and mixes the result
     * with the pixel by alpha/255. The pixel's alpha byte is kept; in and out may be one allocation.
     */
    public void forEach_applyLut(Allocation in, Allocation out) {
        int dim = dimSize;
        byte[] cube = new byte[lut.getBytesSize()];
        lut.copyTo(cube);
        byte[] pixels = new byte[in.getBytesSize()];
        in.copyTo(pixels);
        byte[] result = new byte[out.getBytesSize()];
        // alpha 255 gives the LUT colour; 0 leaves the pixel as it is.
        float mix = alpha / 255f;
        int[] corner = new int[3];
        float[] frac = new float[3];
        // Byte distance of one step in r, g and b, matching the cube layout.
        int dr = 4, dg = dim * 4, db = dim * dim * 4;
        // Stopping at the shorter array lets in and out differ in size without overrunning either.
        for (int p = 0; p < Math.min(pixels.length, result.length); p += 4) {
            for (int c = 0; c < 3; c++) {
                // Position value/255*(dim-1); 255 takes the last cell with fraction 1.
                float pos = (pixels[p + c] & 0xff) / 255f * (dim - 1);
                // Capping at dim - 2 keeps the +1 neighbour inside the cube.
                corner[c] = Math.min((int) pos, dim - 2);
                frac[c] = pos - corner[c];
            }
            int base = (corner[2] * dim * dim + corner[1] * dim + corner[0]) * 4;
            for (int c = 0; c < 3; c++) {
                // The cell is interpolated along r on its four r-edges, then along g, then along
                // b.
                float c00 = lerp(cube, base + c, dr, frac[0]);
                float c10 = lerp(cube, base + dg + c, dr, frac[0]);
                float c01 = lerp(cube, base + db + c, dr, frac[0]);
                float c11 = lerp(cube, base + db + dg + c, dr, frac[0]);
                float value = (c00 + (c10 - c00) * frac[1]) * (1 - frac[2])
                        + (c01 + (c11 - c01) * frac[1]) * frac[2];
                int original = pixels[p + c] & 0xff;
                // Identity cube, dim 25, value 100: pos 9.41 lies between entries 95 and 106,
                // giving 99.5, which rounds to 100.
                int mixed = Math.round(original + (value - original) * mix);
                result[p + c] = (byte) Math.max(0, Math.min(255, mixed));
            }
            result[p + 3] = pixels[p + 3];
        }
        out.copyFrom(result);
    }

    private static float lerp(byte[] cube, int index, int step, float f) {
        float a = cube[index] & 0xff;
        float b = cube[index + step] & 0xff;
        return a + (b - a) * f;
    }
}
