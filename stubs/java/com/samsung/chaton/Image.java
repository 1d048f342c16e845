// Stand-in for the vendor device's image scaler (com.samsung.chaton.Image), which MicroEmulator lacks.
// It scales nothing: resize reports no scaled image, so the client decodes or sends the original file.
package com.samsung.chaton;

public class Image {
    public Image(String fileUrl) {
    }

    public int resize(int maxWidth, int maxHeight) {
        return 0;
    }

    public int read(byte[] b, int off, int len) {
        return -1;
    }

    public void destroy() {
    }
}
