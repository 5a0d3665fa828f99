/*
 * Reshapes each RGBA pixel of a detail layer into a new buffer. All five set_ values feed the
 * clamp, the curve and the colour mix, so they must be set before forEach_shape.
 */
package com.obvevik.filter;

import androidx.renderscript.Allocation;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptC;

/**
 * Reshapes a detail layer (128 = no detail): d = value/255 - 0.5 is clamped to
 * [gMinChange, gMaxChange] and mapped to 0.5 + polynom1*d + polynom3*d^3. gSaturation mixes the
 * grey (Rec. 601 luminance) detail at 0 with the per-channel detail at 1. Alpha is kept.
 */
public class ScriptC_overlayshape extends ScriptC {
    private float gMaxChange;
    private float gMinChange;
    private float gSaturation;
    private float polynom1;
    private float polynom3;

    public ScriptC_overlayshape(RenderScript rs) {
        super(rs);
    }

    public void set_gMaxChange(float gMaxChange) {
        this.gMaxChange = gMaxChange;
    }

    public void set_gMinChange(float gMinChange) {
        this.gMinChange = gMinChange;
    }

    public void set_gSaturation(float gSaturation) {
        this.gSaturation = gSaturation;
    }

    public void set_polynom1(float polynom1) {
        this.polynom1 = polynom1;
    }

    public void set_polynom3(float polynom3) {
        this.polynom3 = polynom3;
    }

    public void forEach_shape(Allocation in, Allocation out) {
        byte[] pixels = new byte[in.getBytesSize()];
        in.copyTo(pixels);
        byte[] result = new byte[out.getBytesSize()];
        for (int p = 0; p < result.length; p += 4) {
            float r = pixels[p] & 0xff, g = pixels[p + 1] & 0xff, b = pixels[p + 2] & 0xff;
            float grey = shape((0.299f * r + 0.587f * g + 0.114f * b) / 255f);
            for (int c = 0; c < 3; c++) {
                // Each channel is the shaped grey moved toward its own shaped value by
                // gSaturation. At 0, R, G and B get the same value; at 1, each channel is shaped
                // on its own.
                float value = grey + (shape((pixels[p + c] & 0xff) / 255f) - grey) * gSaturation;
                // The value is scaled back by 255, rounded and clamped. For example, with polynom1
                // = 1.5, polynom3 = 0 and wide limits, 200 becomes 1.5*200 - 63.75 = 236.25, which
                // rounds to 236.
                result[p + c] = (byte) Math.max(0, Math.min(255, Math.round(value * 255)));
            }
            // Alpha is copied from the input unchanged.
            result[p + 3] = pixels[p + 3];
        }
        out.copyFrom(result);
    }

    private float shape(float value) {
        // The clamp acts on the deviation before the curve. For example, gMaxChange = 0.1 treats
        // any value above 0.6*255 = 153 as 153.
        float d = Math.max(gMinChange, Math.min(gMaxChange, value - 0.5f));
        return 0.5f + polynom1 * d + polynom3 * d * d * d;
    }
}
