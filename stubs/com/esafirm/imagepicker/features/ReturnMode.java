/*
 * Stand-in for the image picker's return modes (com.esafirm.imagepicker), which isn't served here.
 * The system picker used by the stand-in always returns as soon as an image is chosen (ALL).
 */
package com.esafirm.imagepicker.features;

public enum ReturnMode {
    NONE,
    ALL
}
