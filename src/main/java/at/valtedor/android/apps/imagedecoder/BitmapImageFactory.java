package at.valtedor.android.apps.imagedecoder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import at.valtedor.android.imagedecoder.BitmapImage;

import jj2000.JJ2000Frontend;

public final class BitmapImageFactory extends BitmapImage {

    /**
     * Returns null for null input or when neither decoder can read the data, never throwing for
     * undecodable bytes.
     */
    public static BitmapImageFactory get(byte[] imageData) {
        if (imageData == null)
            return null;

        // image type 5: decoded by the JJ2000 decoder
        final Bitmap bitmap = JJ2000Frontend.decode(imageData);
        if (bitmap != null)
            return new BitmapImageFactory(5, bitmap);

        // image type 0: decoded by the platform decoder
        final Bitmap androidBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        if (androidBitmap != null)
            return new BitmapImageFactory(0, androidBitmap);

        // we couldn't decode the image
        return null;
    }

    private BitmapImageFactory(int type, Bitmap image) {
        super(type, image);
    }

}
