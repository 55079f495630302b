package at.valtedor.android.apps.imagedecoder;

public final class R {

  private R() {}

  public static final class drawable {
    public static final int ic_application = 0x7f080080;

    public static final int nfcresearchlab_icon = 0x7f0800bb;

    private drawable() {}
  }

  public static final class raw {
    public static final int license = 0x7f100003;

    public static final int license_jj2000 = 0x7f100004;

    private raw() {}
  }

  public static final class string {
    public static final int app_copyright = 0x7f11001e;

    public static final int app_description = 0x7f11001f;

    public static final int app_issuetracker_info = 0x7f110020;

    public static final int app_issuetracker_url = 0x7f110021;

    public static final int app_name = 0x7f110022;

    public static final int app_version = 0x7f110024;

    public static final int app_version_prefix = 0x7f110025;

    public static final int app_website1 = 0x7f110026;

    public static final int app_website2 = 0x7f110027;

    private string() {}
  }
}
