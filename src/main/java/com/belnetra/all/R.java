package com.belnetra.all;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_belnetra_background = 0x7f050035;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher = 0x7f07005d;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_belnetra = 0x7f0c0000;
    public static int ic_belnetra_foreground = 0x7f0c0001;
    public static int ic_belnetra_round = 0x7f0c0002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0d001c;
  }

  public static final class style {
    private style() {}

    public static int Theme_Belnetra = 0x7f0e010a;
  }

  public static final class xml {
    private xml() {}

    public static int belnetra_file_paths = 0x7f100000;
  }
}
