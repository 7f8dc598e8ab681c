package net.lorlanor.toonblast.nativeplugin;

/** @noinspection ALL */
public final class R {
  private R() {}

  public static final class drawable {
    public static int pet_live_activity_icon = 2131231202;

    private drawable() {}
  }

  public static final class id {
    public static int countdown_text = 2131361975;

    public static int countdown_text_collapsed = 2131361976;

    public static int description_text = 2131361983;

    public static int description_text_collapsed = 2131361984;

    public static int pet_image = 2131362314;

    public static int pet_image_collapsed = 2131362315;

    private id() {}
  }

  public static final class layout {
    public static int notification_pet_live_activity = 2131558542;

    public static int notification_pet_live_activity_collapsed = 2131558543;

    private layout() {}
  }

  public static final class style {
    public static int BaseUnityTheme = 2131951812;

    public static int UnityThemeSelector = 2131951941;

    public static int UnityThemeSelector_PeakOpaque = 2131951942;

    public static int UnityThemeSelector_Translucent = 2131951943;

    private style() {}
  }

  public static final class xml {
    public static int peak_backup_rules = 2132082694;

    private xml() {}
  }
}
