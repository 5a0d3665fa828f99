package com.obvevik.filter;

import androidx.renderscript.Allocation;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptC;

/**
 * Crop and rotate, in plain Java over RGBA bytes. The source (width x height) is turned by
 * rotation degrees about its centre (positive is clockwise on screen, as Canvas.rotate turns);
 * output pixel (x, y) is that turned image sampled bilinearly at the point
 * (offsetWidth + x, offsetHeight + y). Points outside the source are transparent black. With
 * rotation 0 and whole offsets this is a plain crop.
 */
public class ScriptC_bitmaprotate extends ScriptC {
    private int width;
    private int height;
    private float offsetWidth;
    private float offsetHeight;
    private int cropWidth;
    private int cropHeight;
    private float rotation;
    private Allocation in;
    private Allocation out;
    private double cos;
    private double sin;

    public ScriptC_bitmaprotate(RenderScript rs) {
        super(rs);
    }

    public void set_width(int v) {
        width = v;
    }

    public void set_height(int v) {
        height = v;
    }

    public void set_offsetWidth(float v) {
        offsetWidth = v;
    }

    public void set_offsetHeight(float v) {
        offsetHeight = v;
    }

    public void set_cropWidth(int v) {
        cropWidth = v;
    }

    public void set_cropHeight(int v) {
        cropHeight = v;
    }

    public void set_rotation(float v) {
        rotation = v;
    }

    public void bind_in(Allocation v) {
        in = v;
    }

    public void bind_out(Allocation v) {
        out = v;
    }

    /**
     * cos and sin are cached here, so call this after set_rotation and before
     * invoke_applyCropRotate. Until the first call both are 0, and every output pixel samples the
     * source centre.
     */
    public void invoke_init_cropRotate() {
        double r = Math.toRadians(rotation);
        cos = Math.cos(r);
        sin = Math.sin(r);
    }

    public void invoke_applyCropRotate() {
        byte[] src = new byte[in.getBytesSize()];
        // dst starts zeroed, so skipped pixels stay transparent black. out must hold cropWidth *
        // cropHeight * 4 bytes.
        byte[] dst = new byte[out.getBytesSize()];
        in.copyTo(src);
        double cx = width / 2.0, cy = height / 2.0;
        for (int y = 0; y < cropHeight; y++) {
            for (int x = 0; x < cropWidth; x++) {
                // Pixel centre in the turned image, turned back into the source.
                double px = offsetWidth + x + 0.5 - cx, py = offsetHeight + y + 0.5 - cy;
                // Inverse turn: at rotation 90, the output point one pixel right of centre reads
                // the source point one pixel above centre.
                double sx = cos * px + sin * py + cx, sy = -sin * px + cos * py + cy;
                if (sx < 0 || sy < 0 || sx >= width || sy >= height)
                    continue;
                // This moves from edge to centre coordinates. The clamp keeps the outer half pixel
                // on the border pixel instead of reading outside.
                sx = Math.min(Math.max(sx - 0.5, 0), width - 1);
                sy = Math.min(Math.max(sy - 0.5, 0), height - 1);
                int x0 = (int) sx, y0 = (int) sy;
                // On the last column or row the fraction is 0, so the clamped neighbour only keeps
                // the index inside.
                int x1 = Math.min(x0 + 1, width - 1), y1 = Math.min(y0 + 1, height - 1);
                double fx = sx - x0, fy = sy - y0;
                for (int c = 0; c < 4; c++) {
                    double top = (src[(y0 * width + x0) * 4 + c] & 0xFF) * (1 - fx) + (src[(y0 * width + x1) * 4 + c] & 0xFF) * fx;
                    double bottom = (src[(y1 * width + x0) * 4 + c] & 0xFF) * (1 - fx) + (src[(y1 * width + x1) * 4 + c] & 0xFF) * fx;
                    dst[(y * cropWidth + x) * 4 + c] = (byte) Math.round(top * (1 - fy) + bottom * fy);
                }
            }
        }
        out.copyFrom(dst);
    }
}
