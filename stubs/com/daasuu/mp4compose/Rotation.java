// Stand-in for Rotation of the mp4compose library (com.daasuu.mp4compose): the output's rotation.
// The stand-in composer does not rotate frames.
package com.daasuu.mp4compose;

public enum Rotation {
    NORMAL,
    ROTATION_90,
    ROTATION_180,
    ROTATION_270,
}
