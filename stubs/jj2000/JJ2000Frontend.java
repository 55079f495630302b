// Stands in for the JJ2000 decoder front end of the image-decoder library: decodes JPEG 2000 (JP2
// file or J2K code stream) with jai-imageio-jpeg2000 into an Android Bitmap.
package jj2000;

import android.graphics.Bitmap;

import com.github.jaiimageio.jpeg2000.impl.J2KImageReader;
import com.github.jaiimageio.jpeg2000.impl.J2KImageReaderSpi;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.stream.MemoryCacheImageInputStream;

public class JJ2000Frontend {
    /** Null when the data is not JPEG 2000 or can't be decoded. */
    public static Bitmap decode(byte[] data) {
        J2KImageReader reader = new J2KImageReader(new J2KImageReaderSpi());
        try (MemoryCacheImageInputStream in = new MemoryCacheImageInputStream(new ByteArrayInputStream(data))) {
            reader.setInput(in);
            BufferedImage image = reader.read(0);
            int width = image.getWidth(), height = image.getHeight();
            int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            return null;
        } finally {
            reader.dispose();
        }
    }
}
