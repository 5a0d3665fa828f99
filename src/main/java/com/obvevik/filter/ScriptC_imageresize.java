/*
 * Scales an RGBA image to a new size with bilinear sampling. Both allocations and all four sizes
 * must be set through the bind_ and set_ methods before invoke_resize. It reads in once, fills a
 * fresh buffer and writes that buffer to out in one copy.
 */
package com.obvevik.filter;

import androidx.renderscript.Allocation;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptC;

/**
 * Resizes in (sourceWidth x sourceHeight) into out (targetWidth x targetHeight), in plain Java over
 * RGBA bytes: bilinear on all four channels, pixel centres aligned, edges clamped.
 */
public class ScriptC_imageresize extends ScriptC {
    private Allocation in;
    private Allocation out;
    private int sourceWidth;
    private int sourceHeight;
    private int targetWidth;
    private int targetHeight;

    public ScriptC_imageresize(RenderScript rs) {
        super(rs);
    }

    public void bind_in(Allocation v) {
        in = v;
    }

    public void bind_out(Allocation v) {
        out = v;
    }

    public void set_sourceWidth(int v) {
        sourceWidth = v;
    }

    public void set_sourceHeight(int v) {
        sourceHeight = v;
    }

    public void set_targetWidth(int v) {
        targetWidth = v;
    }

    public void set_targetHeight(int v) {
        targetHeight = v;
    }

    public void invoke_resize() {
        byte[] src = new byte[in.getBytesSize()];
        byte[] dst = new byte[out.getBytesSize()];
        in.copyTo(src);
        for (int y = 0; y < targetHeight; y++) {
            // The centre of target row y maps to source coordinate
            // (y+0.5)*sourceHeight/targetHeight - 0.5. For example, halving 4 rows to 2 gives 0.5
            // and 2.5, and each of these averages two source rows. The clamp pins the edge rows.
            double sy = Math.min(Math.max((y + 0.5) * sourceHeight / targetHeight - 0.5, 0), sourceHeight - 1);
            // y1 stops at the last row, so at the bottom edge y0 equals y1 and fy is 0.
            int y0 = (int) sy, y1 = Math.min(y0 + 1, sourceHeight - 1);
            double fy = sy - y0;
            for (int x = 0; x < targetWidth; x++) {
                double sx = Math.min(Math.max((x + 0.5) * sourceWidth / targetWidth - 0.5, 0), sourceWidth - 1);
                int x0 = (int) sx, x1 = Math.min(x0 + 1, sourceWidth - 1);
                double fx = sx - x0;
                for (int c = 0; c < 4; c++) {
                    double top = (src[(y0 * sourceWidth + x0) * 4 + c] & 0xFF) * (1 - fx) + (src[(y0 * sourceWidth + x1) * 4 + c] & 0xFF) * fx;
                    double bottom = (src[(y1 * sourceWidth + x0) * 4 + c] & 0xFF) * (1 - fx) + (src[(y1 * sourceWidth + x1) * 4 + c] & 0xFF) * fx;
                    // This mixes the two row blends by fy; the weights sum to 1, so the value
                    // stays within 0..255.
                    dst[(y * targetWidth + x) * 4 + c] = (byte) Math.round(top * (1 - fy) + bottom * fy);
                }
            }
        }
        out.copyFrom(dst);
    }
}
