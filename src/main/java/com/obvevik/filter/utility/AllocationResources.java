/*
 * Read-only bundle of named allocations together with the image width, height and bytes per pixel
 * they belong to, as handed out by ImageData.getAllocations.
 */
package com.obvevik.filter.utility;

import androidx.renderscript.Allocation;

import java.util.Map;

public class AllocationResources {
  private final Map<String, Allocation> allocationResources;
  public final int width;
  public final int height;
  public final int depth;

  public AllocationResources(Map<String, Allocation> allocationResources, int width, int height, int depth) {
    this.allocationResources = allocationResources;
    this.width = width;
    this.height = height;
    this.depth = depth;
  }

  public Allocation getAllocation(String key) {
    // A key that is not in the bundle gives null.
    return allocationResources.get(key);
  }
}
