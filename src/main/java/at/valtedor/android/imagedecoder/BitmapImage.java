package at.valtedor.android.imagedecoder;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A decoded image with the type of decoder that produced it; parcelled as the type followed by the
 * bitmap, so the decoder service can hand it across processes.
 */
public class BitmapImage implements Parcelable {

    private final int type;
    private final Bitmap image;

    public BitmapImage(int type, Bitmap image) {
        this.type = type;
        this.image = image;
    }

    public Bitmap getImage() {
        return image;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The type is written before the bitmap, and createFromParcel reads them in that same
        // order. Changing one order without the other misreads every parcel.
        dest.writeInt(type);
        image.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<BitmapImage> CREATOR = new Parcelable.Creator<BitmapImage>() {
        @Override
        public BitmapImage createFromParcel(Parcel source) {
            int type = source.readInt();
            // The bitmap is read from the rest of the parcel, right after the type int.
            return new BitmapImage(type, Bitmap.CREATOR.createFromParcel(source));
        }

        @Override
        public BitmapImage[] newArray(int size) {
            return new BitmapImage[size];
        }
    };
}
