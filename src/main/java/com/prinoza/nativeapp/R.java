package com.prinoza.nativeapp;

public final class R {
  private R() {
  }

  public static final class color {
    private color() {
    }

    public static int pelak_clean_icon_navy = 0x7f020011;
    public static int pelak_launcher_background = 0x7f020012;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int pelak_clean_foreground = 0x7f040029;
    public static int pelak_launcher = 0x7f04002a;
    public static int pelak_launcher_background = 0x7f04002b;
    public static int pelak_launcher_foreground = 0x7f04002c;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 0x7f080000;
    public static int pelak_app_icon = 0x7f080001;
    public static int pelak_clean_icon = 0x7f080002;
    public static int pelak_frameless_icon = 0x7f080003;
  }

  public static final class string {
    private string() {
    }

    public static int listing_guide_city = 0x7f0a0023;
    public static int listing_guide_country = 0x7f0a0024;
    public static int listing_guide_description = 0x7f0a0025;
    public static int listing_guide_make = 0x7f0a0026;
    public static int listing_guide_mileage = 0x7f0a0027;
    public static int listing_guide_model = 0x7f0a0028;
    public static int listing_guide_phone = 0x7f0a0029;
    public static int listing_guide_photos = 0x7f0a002a;
    public static int listing_guide_price = 0x7f0a002b;
    public static int listing_guide_status = 0x7f0a002c;
    public static int listing_guide_title = 0x7f0a002d;
    public static int listing_guide_trim = 0x7f0a002e;
    public static int listing_guide_year = 0x7f0a002f;
  }

  public static final class xml {
    private xml() {
    }

    public static int pelak_update_paths = 0x7f0d0000;
  }
}
