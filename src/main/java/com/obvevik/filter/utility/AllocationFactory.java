/*
 * Builds RenderScript allocations whose element count is a product of dimensions, each element
 * four unsigned bytes, and can fill one directly from a bitmap's pixel bytes.
 */
package com.obvevik.filter.utility;

import android.graphics.Bitmap;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;

import java.nio.ByteBuffer;

public class AllocationFactory {
  private RenderScript renderScript;

  public static int getBytePerPixel(Bitmap bitmap) {
    // Total bytes divided by pixel count gives bytes per pixel, e.g. a 100x50 bitmap of 20000
    // bytes gives 4.
    return bitmap.getByteCount() / (bitmap.getWidth() * bitmap.getHeight());
  }

  public AllocationFactory(RenderScript renderScript) {
    this.renderScript = renderScript;
  }

  public Allocation createND(int... dims) {
    int totalLength = 1;
    for(int value : dims) {
      totalLength *= value;
    }
    // The element count is the product of all dimensions, so createND(640, 480) yields 307200
    // four-byte elements, and an empty argument list yields 1.
    return Allocation.createSized(renderScript, Element.U8_4(renderScript), totalLength);
  }
  public Allocation createFromBitmap(Bitmap bitmap) {
    ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
    bitmap.copyPixelsToBuffer(buffer);
    byte[] pixelData = buffer.array();

    // The allocation holds width*height four-byte elements, so the byte copy below lines up with a
    // bitmap whose pixels are four bytes each.
    Allocation result = createND(bitmap.getWidth(), bitmap.getHeight());
    result.copyFrom(pixelData);
    return result;
  }
}
