package com.obvevik.filter;

import androidx.renderscript.Allocation;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptC;

/**
 * Vignette, in plain Java over RGBA bytes. d is a pixel centre's distance from the centre
 * (centerX * w, centerY * h), in pixels, so it is aspect-corrected, divided by the distance to the
 * farthest corner (d = 1 there). Pixels with d <= scale are untouched; beyond it
 * t = (d - scale) / (1 - scale) and the RGB factor is
 * 1 - shade * (1 - exp(-slope * t^2)) / (1 - exp(-slope)), which falls smoothly and monotonically
 * to 1 - shade at the farthest corner; a larger slope (> 0) falls faster. Alpha is kept.
 */
public class ScriptC_bitmapvignette extends ScriptC {
    private int width;
    private int height;
    private float centerX;
    private float centerY;
    private float scale;
    private float shade;
    private float slope;

    public ScriptC_bitmapvignette(RenderScript rs) {
        super(rs);
    }

    public void invoke_init_vignette(int w, int h, float cx, float cy, float scale, float shade, float slope) {
        width = w;
        height = h;
        // The centre is kept in pixels; cx and cy are fractions of w and h, with 0.5 the middle.
        centerX = cx * w;
        centerY = cy * h;
        this.scale = scale;
        this.shade = shade;
        this.slope = slope;
    }

    public void forEach_root(Allocation ain, Allocation aout) {
        byte[] px = new byte[ain.getBytesSize()];
        ain.copyTo(px);
        // Distance to the farthest corner: a centred 400 x 300 image gives 250.
        double far = Math.hypot(Math.max(centerX, width - centerX), Math.max(centerY, height - centerY));
        // Dividing by norm makes the factor exactly 1 - shade at t = 1. slope must not be 0, or
        // norm is 0.
        double norm = 1 - Math.exp(-slope);
        for (int p = 0; p < px.length / 4; p++) {
            double d = Math.hypot(p % width + 0.5 - centerX, p / width + 0.5 - centerY) / far;
            double t = Math.min(1, (d - scale) / (1 - scale));
            if (t <= 0)
                continue;
            double f = 1 - shade * (1 - Math.exp(-slope * t * t)) / norm;
            for (int c = 0; c < 3; c++) {
                // A shade above 1 makes f negative, and the clamp turns such pixels black.
                long v = Math.round((px[p * 4 + c] & 0xFF) * f);
                px[p * 4 + c] = (byte) Math.min(Math.max(v, 0), 255);
            }
        }
        aout.copyFrom(px);
    }
}
