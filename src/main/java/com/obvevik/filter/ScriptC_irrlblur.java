package com.obvevik.filter;

import androidx.renderscript.Allocation;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptC;

/**
 * Recursive (IIR) Gaussian blur after Young and van Vliet: a causal and an anti-causal third-order
 * pass per line, rows first, then columns, on RGB. Alpha is kept. Edges repeat the border pixel,
 * and the filter's gain is 1, so a flat image stays flat.
 */
public class ScriptC_irrlblur extends ScriptC {
    private Allocation in;
    private Allocation out;

    public ScriptC_irrlblur(RenderScript rs) {
        super(rs);
    }

    public void bind_in(Allocation in) {
        this.in = in;
    }

    public void bind_out(Allocation out) {
        this.out = out;
    }

    /** Blurs the w x h image of the bound in into the bound out with sigma = radius. */
    public void invoke_blur(int w, int h, float radius) {
        byte[] pixels = new byte[in.getBytesSize()];
        in.copyTo(pixels);
        // in must hold w * h * 4 bytes, and out must be as large as in.
        int n = w * h;
        float[][] planes = new float[3][n];
        for (int c = 0; c < 3; c++)
            for (int i = 0; i < n; i++)
                planes[c][i] = pixels[i * 4 + c] & 0xff;

        // Young-van Vliet coefficients. q reaches 0 (no blur) at sigma 0.31, where a sampled
        // Gaussian hardly reaches the next pixel.
        double sigma = radius;
        // sigma 3 gives q = 2.00 and sigma 1 gives q = 0.427. The branch switches at 2.5, before
        // the root's argument turns negative near 3.72.
        double q = sigma >= 2.5 ? 0.98711 * sigma - 0.96330
                : Math.max(0, 3.97156 - 4.14554 * Math.sqrt(1 - 0.26891 * Math.max(0, sigma)));
        double q2 = q * q, q3 = q2 * q;
        double b0 = 1.57825 + 2.44413 * q + 1.4281 * q2 + 0.422205 * q3;
        double[] a = {
            (2.44413 * q + 2.85619 * q2 + 1.26661 * q3) / b0,
            -(1.4281 * q2 + 1.26661 * q3) / b0,
            0.422205 * q3 / b0};
        // gain makes the weights sum to 1. At q = 0 all a are 0, so each pass copies its input.
        double gain = 1 - (a[0] + a[1] + a[2]);

        for (float[] plane : planes) {
            // Rows: each row is one line. Columns: the rows are walked in order with one filter
            // state per column, which keeps the memory access sequential.
            for (int y = 0; y < h; y++)
                filter(plane, y * w, 1, w, 1, a, gain);
            filter(plane, 0, w, h, w, a, gain);
        }

        for (int c = 0; c < 3; c++)
            for (int i = 0; i < n; i++)
                pixels[i * 4 + c] = (byte) Math.max(0, Math.min(255, Math.round(planes[c][i])));
        out.copyFrom(pixels);
    }

    /**
     * Filters lanes side by side in place, causal then anti-causal: sample i of lane j is at
     * start + i*step + j. Each pass starts from its border value, so a constant lane stays constant.
     */
    private static void filter(float[] plane, int start, int step, int count, int lanes,
                               double[] a, double gain) {
        // With w or h 0 there is nothing to filter, and last would point before start.
        if (count == 0)
            return;
        double[] w1 = new double[lanes], w2 = new double[lanes], w3 = new double[lanes];
        int last = start + (count - 1) * step;
        for (int pass = 0; pass < 2; pass++) {
            int from = pass == 0 ? start : last;
            int direction = pass == 0 ? step : -step;
            for (int j = 0; j < lanes; j++)
                w1[j] = w2[j] = w3[j] = plane[from + j];
            // The backward pass runs over the forward pass's output in place, so the two passes
            // cascade.
            for (int i = 0, k = from; i < count; i++, k += direction)
                for (int j = 0; j < lanes; j++) {
                    // The state stays in double; only the stored sample is narrowed to float.
                    double v = gain * plane[k + j] + a[0] * w1[j] + a[1] * w2[j] + a[2] * w3[j];
                    plane[k + j] = (float) v;
                    w3[j] = w2[j];
                    w2[j] = w1[j];
                    w1[j] = v;
                }
        }
    }
}
