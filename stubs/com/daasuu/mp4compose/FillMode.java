// Stand-in for FillMode of the mp4compose library (com.daasuu.mp4compose): how the frame fills the
// output size. The stand-in composer does not scale frames.
package com.daasuu.mp4compose;

public enum FillMode {
    PRESERVE_ASPECT_FIT,
    PRESERVE_ASPECT_CROP,
    CUSTOM,
}
