package com.obvevik.filter;

import androidx.renderscript.Allocation;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptC;

/**
 * Film grain, in plain Java over RGBA bytes. The image is divided into square grains of
 * w / resolution pixels: pixel (x, y) belongs to cell (floor(x * resolution / w),
 * floor(y * resolution / w)), so a preview and the full image get the same grain pattern. Each
 * cell hashes to n, uniform in [-0.5, 0.5); the same offset 255 * gDepth * n is added to R, G and
 * B, rounded and clamped. Alpha is kept.
 */
public class ScriptC_bitmapnoise extends ScriptC {
    private float gDepth;
    private int width;
    private long resolution;

    public ScriptC_bitmapnoise(RenderScript rs) {
        super(rs);
    }

    public void set_gDepth(float v) {
        gDepth = v;
    }

    public void invoke_init_noise(int w, int h, long resolution) {
        // width must be the row length of the allocation given to forEach_noise_scaled, since
        // pixel positions and cell sizes both come from it.
        width = w;
        this.resolution = resolution;
    }

    public void forEach_noise_scaled(Allocation ain, Allocation aout) {
        byte[] px = new byte[ain.getBytesSize()];
        ain.copyTo(px);
        for (int p = 0; p < px.length / 4; p++) {
            // Multiplying before dividing keeps the cell index exact: w 1000 and resolution 200
            // give 5-pixel cells, and pixel x 12 falls in cell 2. cy is divided by width too, so
            // cells are square.
            long cx = p % width * resolution / width;
            long cy = p / width * resolution / width;
            // SplitMix64 finaliser of the cell index; the top 24 bits give n.
            long z = cx * 0x9E3779B97F4A7C15L + cy * 0xC2B2AE3D27D4EB4FL + 0x632BE59BD9B4E019L;
            z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
            z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
            z ^= z >>> 31;
            // The 24 bits fit a float's mantissa exactly, so n stays below 0.5.
            float offset = 255f * gDepth * ((z >>> 40) / (float) (1 << 24) - 0.5f);
            for (int c = 0; c < 3; c++) {
                int v = Math.round((px[p * 4 + c] & 0xFF) + offset);
                px[p * 4 + c] = (byte) Math.min(Math.max(v, 0), 255);
            }
        }
        aout.copyFrom(px);
    }
}
