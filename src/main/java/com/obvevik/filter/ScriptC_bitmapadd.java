package com.obvevik.filter;

import androidx.renderscript.Allocation;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptC;

/**
 * Adds a detail layer to an image (texture and sharpen), in plain Java over RGBA bytes:
 * out.rgb = in.rgb + 255 * gDepth * (clamp(in2 / 255, gMinChange, gMaxChange) - 0.5), rounded and
 * clamped to 0..255; alpha is kept. in and out may be the same allocation.
 */
public class ScriptC_bitmapadd extends ScriptC {
    private Allocation in2;
    private float gMaxChange = 1f;
    private float gMinChange = 0f;
    private float gDepth = 0f;

    public ScriptC_bitmapadd(RenderScript rs) {
        super(rs);
    }

    public void bind_in2(Allocation v) {
        in2 = v;
    }

    public void set_gMaxChange(float v) {
        gMaxChange = v;
    }

    public void set_gMinChange(float v) {
        gMinChange = v;
    }

    public void set_gDepth(float v) {
        gDepth = v;
    }

    public void forEach_add(Allocation ain, Allocation aout) {
        // detail is read at src's indices, so in2 must hold at least as many bytes as ain.
        byte[] src = new byte[ain.getBytesSize()];
        byte[] detail = new byte[in2.getBytesSize()];
        ain.copyTo(src);
        in2.copyTo(detail);
        for (int i = 0; i < src.length; i++) {
            // Byte 3 of each pixel is alpha, which is left as read.
            if (i % 4 == 3)
                continue;
            // With the default limits and gDepth 1, detail 255 adds 127.5, detail 0 subtracts
            // 127.5, and detail 128 adds only 0.5.
            float d = Math.min(Math.max((detail[i] & 0xFF) / 255f, gMinChange), gMaxChange) - 0.5f;
            int v = Math.round((src[i] & 0xFF) + 255f * gDepth * d);
            src[i] = (byte) Math.min(Math.max(v, 0), 255);
        }
        aout.copyFrom(src);
    }
}
