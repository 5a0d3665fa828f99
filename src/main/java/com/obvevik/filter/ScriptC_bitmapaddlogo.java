package com.obvevik.filter;

import androidx.renderscript.Allocation;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptC;

/**
 * Draws the logo (premultiplied RGBA, as Bitmap.copyPixelsToBuffer gives it) into the image in
 * (w x h, changed in place) at its bottom-right corner, in plain Java over RGBA bytes, source-over:
 * out = logo + dst * (1 - logoA / 255) on all four channels, rounded and clamped. Logo pixels that
 * fall outside the image are left out.
 */
public class ScriptC_bitmapaddlogo extends ScriptC {
    private Allocation in;
    private Allocation logo;

    public ScriptC_bitmapaddlogo(RenderScript rs) {
        super(rs);
    }

    public void bind_in(Allocation v) {
        in = v;
    }

    public void bind_logo(Allocation v) {
        logo = v;
    }

    public void invoke_addLogo(int w, int h, int logoW, int logoH) {
        byte[] dst = new byte[in.getBytesSize()];
        byte[] src = new byte[logo.getBytesSize()];
        in.copyTo(dst);
        logo.copyTo(src);
        // Starting at logoH - h leaves out the logo rows that would land above the image; the
        // column loop does the same for columns left of it.
        for (int ly = Math.max(0, logoH - h); ly < logoH; ly++) {
            for (int lx = Math.max(0, logoW - w); lx < logoW; lx++) {
                int s = (ly * logoW + lx) * 4;
                // Logo pixel (lx, ly) lands at (w - logoW + lx, h - logoH + ly), so the logo's
                // last pixel covers the image's last one.
                int d = ((h - logoH + ly) * w + w - logoW + lx) * 4;
                float keep = 1 - (src[s + 3] & 0xFF) / 255f;
                for (int c = 0; c < 4; c++) {
                    int v = Math.round((src[s + c] & 0xFF) + (dst[d + c] & 0xFF) * keep);
                    // Both terms are non-negative, so only the upper bound needs a clamp.
                    dst[d + c] = (byte) Math.min(v, 255);
                }
            }
        }
        in.copyFrom(dst);
    }
}
