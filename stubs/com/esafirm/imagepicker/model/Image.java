/*
 * Stand-in for the picked-image model of the image picker (com.esafirm.imagepicker), which isn't
 * served here: the local file path of one chosen image.
 */
package com.esafirm.imagepicker.model;

public class Image {

    private final String path;

    public Image(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
