// Stand-in for VideoFormatMimeType of the mp4compose library (com.daasuu.mp4compose): the encoder's
// format. The stand-in composer does not encode.
package com.daasuu.mp4compose;

public enum VideoFormatMimeType {
    HEVC,
    AVC,
    MPEG4,
    H263,
    AUTO,
}
