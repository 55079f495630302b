package at.valtedor.android.imagedecoder;

public final class R {

  private R() {}
}
