/*
 * Builds a per-pixel difference image between two RGBA allocations, centred on mid-grey. bind_in2
 * must be called before forEach_sub.
 */
package com.obvevik.filter;

import androidx.renderscript.Allocation;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptC;

/**
 * Difference kernel: out = in - in2 + 128 per RGB channel, clamped to 0..255, alpha 255. in2 may
 * be the output allocation.
 */
public class ScriptC_bitmapsub extends ScriptC {
    private Allocation in2;

    public ScriptC_bitmapsub(RenderScript rs) {
        super(rs);
    }

    public void bind_in2(Allocation in2) {
        this.in2 = in2;
    }

    public void forEach_sub(Allocation in, Allocation out) {
        byte[] minuend = new byte[in.getBytesSize()];
        in.copyTo(minuend);
        // Both inputs are copied into arrays before anything is written, which is why in2 may also
        // be the output.
        byte[] subtrahend = new byte[in2.getBytesSize()];
        in2.copyTo(subtrahend);
        byte[] result = new byte[out.getBytesSize()];
        for (int p = 0; p < result.length; p += 4) {
            for (int c = 0; c < 3; c++) {
                // Equal channels give 128. For example, 200 - 50 + 128 = 278 clamps to 255, and 10
                // - 200 + 128 = -62 clamps to 0, so differences beyond about ±127 saturate.
                int value = (minuend[p + c] & 0xff) - (subtrahend[p + c] & 0xff) + 128;
                result[p + c] = (byte) Math.max(0, Math.min(255, value));
            }
            result[p + 3] = (byte) 255;
        }
        out.copyFrom(result);
    }
}
