package com.alsavia.yappyjappy;

/** Typed references to resources. */
public final class R {
  private R() {}

  /** Color resources ({@code R.color.*}). */
  public static final class color {
    public static int ic_launcher_background = 0x7f020004;

    private color() {}
  }

  /** Drawable resources ({@code R.drawable.*}). */
  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f040006;

    private drawable() {}
  }

  /** Mipmap resources ({@code R.mipmap.*}). */
  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_round = 0x7f080001;

    private mipmap() {}
  }

  /** String resources ({@code R.string.*}). */
  public static final class string {
    public static int app_name = 0x7f090001;

    private string() {}
  }

  /** Style resources ({@code R.style.*}). */
  public static final class style {
    public static int Theme_YappyJappy = 0x7f0a000a;

    private style() {}
  }
}
