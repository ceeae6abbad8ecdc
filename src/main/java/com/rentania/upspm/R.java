package com.rentania.upspm;

public final class R {
  private R() {}

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0c0000;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_fg=0x7f06007a;
    public static int ic_launcher_foreground=0x7f06007b;
    public static int tc_logo=0x7f060089;
    public static int brand_mark=0x7f060056;
  }

  public static final class font {
    private font() {}

    public static int barlow_bold=0x7f070000;
    public static int barlow_condensed_bold=0x7f070001;
    public static int barlow_condensed_extrabold=0x7f070002;
    public static int barlow_condensed_semibold=0x7f070003;
    public static int barlow_medium=0x7f070004;
    public static int barlow_regular=0x7f070005;
    public static int barlow_semibold=0x7f070006;
  }

  public static final class color {
    private color() {}

    public static int ic_launcher_background=0x7f04003f;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths=0x7f100000;
    public static int usb_device_filter=0x7f100001;
  }

  public static final class string {
    private string() {}

    public static int app_name=0x7f0d001c;
  }
}
