// Stands in for ZBar's Android binding (native, Android-only): a frame of the given size and fourcc
// format ("Y800"/"GREY": one luminance byte a pixel) for ImageScanner.
package net.sourceforge.zbar;

public class Image {
    final int width;
    final int height;
    final String format;
    byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
