/*
 * Holds an image's raw pixel bytes with its width, height and bytes per pixel, and builds that
 * data from a bitmap, a byte array or an allocation. It also keeps a keyed set of RenderScript
 * allocations mirroring the bytes. addAllocation creates or refreshes the allocation for a key,
 * getAllocations bundles the chosen keys into AllocationResources, and clearAllocations destroys
 * them all. The mutating calls return this so they can be chained.
 */
package com.obvevik.filter.utility;

import android.graphics.Bitmap;

import androidx.renderscript.Allocation;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ImageData {
  public final int width;
  public final int height;
  public final int depth;
  public final byte[] data;

  private final Map<String, Allocation> allocations = new HashMap<>();

  private ImageData(int width, int height, int depth,  byte[] data) {
    this.width = width;
    this.height = height;
    this.depth = depth;
    this.data = data;
  }

  public static ImageData createFromBitmap(Bitmap bitmap) {
    int byteCount = bitmap.getByteCount();
    // Integer division, so depth is whole bytes per pixel.
    int depth = byteCount / (bitmap.getWidth() * bitmap.getHeight());
    ByteBuffer buffer = ByteBuffer.allocate(byteCount);
    bitmap.copyPixelsToBuffer(buffer);
    byte[] data = buffer.array();
    return new ImageData(bitmap.getWidth(), bitmap.getHeight(), depth, data);
  }

  public static ImageData createFromArray(byte[] data, int width, int height) {
    int depth = data.length / (width * height);
    // Copied so that later writes to the caller's array do not change this image.
    byte[] dataCopy = Arrays.copyOf(data, data.length);
    return new ImageData(width, height, depth, dataCopy);
  }

  public static ImageData createFromAllocation(Allocation allocation, int width, int height) {
    int byteCount = allocation.getBytesSize();
    // Allocation byte size over pixel count, e.g. 4-byte elements for 10x10 pixels give 400 / 100
    // = 4.
    int depth = byteCount / (width * height);
    byte[] data = new byte[byteCount];
    allocation.copyTo(data);
    return new ImageData(width, height, depth, data);
  }

  public ImageData(int width, int height, int depth) {
    // Zero-filled buffer of width*height*depth bytes.
    this(width, height, depth, new byte[width * height * depth]);
  }

  public ImageData addAllocation(AllocationFactory factory, String key) {
    // A known key reuses its allocation and only copies the current bytes in, so the factory is
    // not used on that path.
    if(allocations.containsKey(key)) {
      allocations.get(key).copyFrom(this.data);
    } else {
      Allocation allocation = factory.createND(width, height);
      allocation.copyFrom(data);
      allocations.put(key, allocation);
    }
    return this;
  }

  public AllocationResources getAllocations(String...keys) {
    Map<String, Allocation> picked = new HashMap<>();
    for(String key : keys) {
      if(allocations.containsKey(key)) {
        picked.put(key, allocations.get(key));
      } else {
        // One unknown key aborts the whole call, so no partial bundle is returned.
        throw new RuntimeException("Unknown allocation key: " + key);
      }
    }
    return new AllocationResources(picked, width, height, depth);
  }

  public ImageData clearAllocations() {
    for(Map.Entry<String, Allocation> entry : allocations.entrySet()) {
      // Each allocation is destroyed before the map is cleared, and the bundles from
      // getAllocations hold these same objects, so they become unusable too.
      entry.getValue().destroy();
    }
    allocations.clear();
    return this;
  }
}
