// Stand-in for FillMode of the newer mp4compose library (com.daasuu.composeNew): how the frame
// fills the output size. The stand-in composer does not scale frames.
package com.daasuu.composeNew;

public enum FillMode {
    PRESERVE_ASPECT_FIT,
    PRESERVE_ASPECT_CROP,
    CUSTOM,
}
