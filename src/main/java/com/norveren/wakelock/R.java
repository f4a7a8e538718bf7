package com.norveren.wakelock;

public final class R {
    public static final class anim {
        public static final int activity_in=0x7f0b0000;
        public static final int activity_out=0x7f0b0001;
    }
    public static final class color {
        public static final int colorAccent=0x7f020000;
        public static final int colorAccentDark=0x7f020001;
        public static final int colorAlpha=0x7f020002;
        public static final int colorBlack=0x7f020003;
        public static final int colorBlackAlpha=0x7f020004;
        public static final int colorPrimary=0x7f020005;
        public static final int colorPrimaryDark=0x7f020006;
    }
    public static final class drawable {
        public static final int ic_coffee_black_48dp=0x7f030000;
        public static final int ic_coffee_outline_white_48dp=0x7f030001;
        public static final int ic_delete_white_18dp=0x7f030002;
        public static final int ic_empty=0x7f030003;
        public static final int shape_bg=0x7f030004;
        public static final int shape_oval=0x7f030005;
        public static final int shape_oval_pre=0x7f030006;
        public static final int shape_selector=0x7f030007;
    }
    public static final class id {
        public static final int activity_manager_clear=0x7f040000;
        public static final int activity_manager_empty=0x7f040001;
        public static final int activity_manager_listView=0x7f040002;
        public static final int dialog_time_seekBar=0x7f040003;
        public static final int dialog_time_tip=0x7f040004;
        public static final int float_window_img=0x7f040005;
        public static final int item_manager_appName=0x7f040006;
        public static final int item_manager_class=0x7f040007;
        public static final int item_manager_img=0x7f040008;
        public static final int item_manager_layout=0x7f040009;
        public static final int main_activity_frameLayout=0x7f04000a;
        public static final int menu_manager_search=0x7f04000b;
        public static final int snack_bar_button=0x7f04000c;
        public static final int snack_bar_layout=0x7f04000d;
        public static final int snack_bar_tip=0x7f04000e;
    }
    public static final class layout {
        public static final int activity_main=0x7f050000;
        public static final int activity_manager=0x7f050001;
        public static final int dialog_time=0x7f050002;
        public static final int float_window=0x7f050003;
        public static final int item_manager=0x7f050004;
        public static final int preference_category_widget=0x7f050005;
        public static final int snack_bar=0x7f050006;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f070000;
    }
    public static final class menu {
        public static final int menu_manager=0x7f060000;
    }
    public static final class string {
        public static final int app_name=0x7f080000;
        public static final int app_wakelock=0x7f080001;
        public static final int manager_string_deleted=0x7f080002;
        public static final int manager_string_search=0x7f080003;
        public static final int manager_string_search_hint=0x7f080004;
        public static final int manager_string_tip=0x7f080005;
        public static final int settings_summary_always=0x7f080006;
        public static final int settings_summary_float=0x7f080007;
        public static final int settings_summary_floatWindow_off=0x7f080008;
        public static final int settings_summary_floatWindow_on=0x7f080009;
        public static final int settings_summary_help=0x7f08000a;
        public static final int settings_summary_ignore=0x7f08000b;
        public static final int settings_summary_single=0x7f08000c;
        public static final int settings_summary_time=0x7f08000d;
        public static final int settings_title_always=0x7f08000e;
        public static final int settings_title_developer=0x7f08000f;
        public static final int settings_title_float=0x7f080010;
        public static final int settings_title_floatWindow=0x7f080011;
        public static final int settings_title_generation=0x7f080012;
        public static final int settings_title_help=0x7f080013;
        public static final int settings_title_help2=0x7f080014;
        public static final int settings_title_icon=0x7f080015;
        public static final int settings_title_ignore=0x7f080016;
        public static final int settings_title_inf_app=0x7f080017;
        public static final int settings_title_inf_dev=0x7f080018;
        public static final int settings_title_single=0x7f080019;
        public static final int settings_title_single_manage=0x7f08001a;
        public static final int settings_title_time=0x7f08001b;
        public static final int settings_title_version1=0x7f08001c;
        public static final int settings_title_version2=0x7f08001d;
        public static final int string_accessibility=0x7f08001e;
        public static final int string_cannot_undo=0x7f08001f;
        public static final int string_delete_confirm=0x7f080020;
        public static final int string_empty_tip=0x7f080021;
        public static final int string_error_tip1=0x7f080022;
        public static final int string_error_tip2=0x7f080023;
        public static final int string_help=0x7f080024;
        public static final int string_minutes=0x7f080025;
        public static final int string_progressing=0x7f080026;
        public static final int string_tile_always=0x7f080027;
        public static final int string_undo=0x7f080028;
        public static final int string_wake=0x7f080029;
        public static final int string_warning=0x7f08002a;
    }
    public static final class style {
        public static final int AppTheme=0x7f090000;
        public static final int AppTheme_AnimationActivity=0x7f090001;
        public static final int AppTheme_App=0x7f090002;
        public static final int AppTheme_Dialog=0x7f090003;
    }
    public static final class xml {
        public static final int accessibility=0x7f0a0000;
        public static final int preferences=0x7f0a0001;
    }
}
