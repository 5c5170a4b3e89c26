package com.zalralix.node;

public final class R {

  public static final class drawable {
    public static final int widget_bg_active = 2130837505;
    public static final int widget_bg_inactive = 2130837506;
    public static final int widget_btn_on_active = 2130837507;
    public static final int widget_btn_on_inactive = 2130837508;
    public static final int ic_node = 2130837504;
  }

  public static final class layout {
    public static final int widget_freedome = 2130968576;
  }

  public static final class id {
    public static final int widget_root = 2130903043;
    public static final int widget_credits = 2130903040;
    public static final int widget_status = 2130903044;
    public static final int widget_refresh = 2130903042;
    public static final int widget_note = 2130903041;
  }

  public static final class xml {
    public static final int widget_freedome_info = 2131165184;
  }

  public static final class mipmap {
    public static final int ic_launcher = 2131034112;
    public static final int ic_launcher_foreground = 2131034113;
  }

  public static final class color {
    public static final int ic_launcher_background = 2130771968;
  }

  public static final class string {
    public static final int app_name = 2131099648;
    public static final int widget_name = 2131099650;
    public static final int widget_desc = 2131099649;
  }
}
