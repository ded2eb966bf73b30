package uk.co.elvilio.app;

public final class R {
  private R() {}

  public static final class color {
    public static int w_accent = 2131099752;

    public static int w_bad = 2131099753;

    public static int w_bad_bg = 2131099754;

    public static int w_bg = 2131099755;

    public static int w_line = 2131099756;

    public static int w_muted = 2131099757;

    public static int w_ok = 2131099758;

    public static int w_on_accent = 2131099759;

    public static int w_text = 2131099760;

    public static int w_warn = 2131099761;

    public static int window_bg = 2131099762;

    public static int ic_launcher_background = 2131099713;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 2131230843;

    public static int ic_launcher_monochrome = 2131230844;

    public static int widget_banner = 2131230893;

    public static int widget_bg = 2131230894;

    public static int widget_button = 2131230895;

    public static int ic_notify = 2131230845;

    public static int ic_web_activity = 2131230846;

    public static int ic_web_bell = 2131230847;

    public static int ic_web_building = 2131230848;

    public static int ic_web_card = 2131230849;

    public static int ic_web_check = 2131230850;

    public static int ic_web_chevron = 2131230851;

    public static int ic_web_chevron_down = 2131230852;

    public static int ic_web_chip = 2131230853;

    public static int ic_web_cross = 2131230854;

    public static int ic_web_doc = 2131230855;

    public static int ic_web_door = 2131230856;

    public static int ic_web_dots = 2131230857;

    public static int ic_web_eye = 2131230858;

    public static int ic_web_eye_off = 2131230859;

    public static int ic_web_help = 2131230860;

    public static int ic_web_history = 2131230861;

    public static int ic_web_id_badge = 2131230862;

    public static int ic_web_key = 2131230863;

    public static int ic_web_keypad = 2131230864;

    public static int ic_web_lock = 2131230865;

    public static int ic_web_menu = 2131230866;

    public static int ic_web_overview = 2131230867;

    public static int widget_badge = 2131230892;

    public static int ic_web_pencil = 2131230868;

    public static int ic_web_people = 2131230869;

    public static int ic_web_person = 2131230870;

    public static int ic_web_pin = 2131230871;

    public static int ic_web_plus = 2131230872;

    public static int ic_web_refresh = 2131230873;

    public static int ic_web_search = 2131230874;

    public static int ic_web_shield_check = 2131230875;

    public static int ic_web_tag = 2131230876;

    private drawable() {}
  }

  public static final class font {
    public static int inter_4_1_latin = 2131296256;

    private font() {}
  }

  public static final class id {
    public static int w_refresh = 2131362009;

    public static int w_title = 2131362013;

    public static int w_icon = 2131362007;

    public static int w_banner = 2131362005;

    public static int w_badge = 2131362004;

    public static int w_state = 2131362011;

    public static int w_sub = 2131362012;

    public static int w_detail = 2131362006;

    public static int w_open = 2131362008;

    public static int w_root = 2131362010;

    private id() {}
  }

  public static final class layout {
    public static int widget_door = 2131558442;

    public static int widget_site = 2131558443;

    public static int widget_small = 2131558444;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;

    public static int ic_launcher_round = 2131623937;

    private mipmap() {}
  }

  public static final class raw {
    public static int inter_license = 2131689473;

    private raw() {}
  }

  public static final class string {
    public static int widget_site_dot_description = 2131755164;

    public static int widget_site_label = 2131755166;

    public static int widget_site_description = 2131755163;

    public static int widget_site_dot_label = 2131755165;

    public static int widget_door_button_label = 2131755158;

    public static int widget_door_label = 2131755160;

    public static int widget_lockdown_description = 2131755161;

    public static int widget_door_button_description = 2131755157;

    public static int widget_lockdown_label = 2131755162;

    public static int widget_door_description = 2131755159;

    public static int app_name = 2131755036;

    public static int tile_label = 2131755154;

    private string() {}
  }

  public static final class style {
    public static int Theme_Elvilio_Clear = 2131820816;

    public static int Theme_Elvilio = 2131820815;

    private style() {}
  }

  public static final class xml {
    public static int widget_site_dot_info = 2131951621;

    public static int widget_site_info = 2131951622;

    public static int widget_door_button_info = 2131951618;

    public static int widget_door_info = 2131951619;

    public static int widget_lockdown_info = 2131951620;

    public static int data_extraction_rules = 2131951616;

    public static int exports = 2131951617;

    private xml() {}
  }
}
