package com.obvevik.filter;

import androidx.renderscript.Allocation;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptC;

/**
 * Blends the retouch layer from the server into an image, in plain Java over RGBA bytes. The
 * layer is the retouched picture and its alpha marks the portrait areas: with a = retouch alpha /
 * 255, out.rgb = in.rgb + (retouch.rgb - in.rgb) * (portraitBlend * a + dodgeBurnBlend * (1 - a)),
 * rounded and clamped; out alpha = in alpha. copyImage copies in to out.
 */
public class ScriptC_bitmapretouch extends ScriptC {
    private Allocation in;
    private Allocation retouchIn;
    private float dodgeBurnBlend;
    private float portraitBlend;

    public ScriptC_bitmapretouch(RenderScript rs) {
        super(rs);
    }

    public void bind_in(Allocation v) {
        in = v;
    }

    public void bind_retouchIn(Allocation v) {
        retouchIn = v;
    }

    public void set_dodgeBurnBlend(float v) {
        dodgeBurnBlend = v;
    }

    public void set_portraitBlend(float v) {
        portraitBlend = v;
    }

    public void forEach_applyRetouch(Allocation aout) {
        byte[] px = new byte[in.getBytesSize()];
        byte[] layer = new byte[retouchIn.getBytesSize()];
        // in is read in full before aout is written, so aout may be the bound in.
        in.copyTo(px);
        retouchIn.copyTo(layer);
        // The layer is read at the image's indices, so retouchIn must be at least as large as in.
        for (int i = 0; i < px.length; i += 4) {
            float a = (layer[i + 3] & 0xFF) / 255f;
            // a = 1 uses portraitBlend alone and a = 0 uses dodgeBurnBlend alone; a = 0.5 with 1
            // and 0 gives 0.5.
            float blend = portraitBlend * a + dodgeBurnBlend * (1 - a);
            for (int c = i; c < i + 3; c++) {
                int v = px[c] & 0xFF;
                // Blend 0 keeps in and 1 takes the layer; weights outside 0..1 overshoot, and the
                // clamp bounds the result.
                v = Math.round(v + ((layer[c] & 0xFF) - v) * blend);
                px[c] = (byte) Math.min(Math.max(v, 0), 255);
            }
        }
        aout.copyFrom(px);
    }

    public void forEach_copyImage(Allocation ain, Allocation aout) {
        byte[] px = new byte[ain.getBytesSize()];
        ain.copyTo(px);
        aout.copyFrom(px);
    }
}
