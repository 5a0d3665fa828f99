// Stand-in for Rotation of the newer mp4compose library (com.daasuu.composeNew): the output's
// rotation. The stand-in composer does not rotate frames.
package com.daasuu.composeNew;

public enum Rotation {
    NORMAL,
    ROTATION_90,
    ROTATION_180,
    ROTATION_270,
}
