package androidx.viewpager;

public final class R {
    private R() {}

    public static final class attr {
        public static final int alpha = 2130903086;
        public static final int font = 2130903602;
        public static final int fontProviderAuthority = 2130903604;
        public static final int fontProviderCerts = 2130903605;
        public static final int fontProviderFetchStrategy = 2130903607;
        public static final int fontProviderFetchTimeout = 2130903608;
        public static final int fontProviderPackage = 2130903609;
        public static final int fontProviderQuery = 2130903610;
        public static final int fontStyle = 2130903612;
        public static final int fontVariationSettings = 2130903613;
        public static final int fontWeight = 2130903614;
        public static final int ttcIndex = 2130904406;

        private attr() {}
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131035050;
        public static final int notification_icon_bg_color = 2131035051;
        public static final int ripple_material_light = 2131035061;
        public static final int secondary_text_default_material_light = 2131035063;

        private color() {}
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131099734;
        public static final int compat_button_inset_vertical_material = 2131099735;
        public static final int compat_button_padding_horizontal_material = 2131099736;
        public static final int compat_button_padding_vertical_material = 2131099737;
        public static final int compat_control_corner_material = 2131099738;
        public static final int compat_notification_large_icon_max_height = 2131099739;
        public static final int compat_notification_large_icon_max_width = 2131099740;
        public static final int notification_action_icon_size = 2131100657;
        public static final int notification_action_text_size = 2131100658;
        public static final int notification_big_circle_margin = 2131100659;
        public static final int notification_content_margin_start = 2131100660;
        public static final int notification_large_icon_height = 2131100661;
        public static final int notification_large_icon_width = 2131100662;
        public static final int notification_main_column_padding_top = 2131100663;
        public static final int notification_media_narrow_margin = 2131100664;
        public static final int notification_right_icon_size = 2131100665;
        public static final int notification_right_side_padding_top = 2131100666;
        public static final int notification_small_icon_background_padding = 2131100667;
        public static final int notification_small_icon_size_as_large = 2131100668;
        public static final int notification_subtext_size = 2131100669;
        public static final int notification_top_pad = 2131100670;
        public static final int notification_top_pad_large_text = 2131100671;

        private dimen() {}
    }

    public static final class drawable {
        public static final int notification_action_background = 2131165470;
        public static final int notification_bg = 2131165471;
        public static final int notification_bg_low = 2131165472;
        public static final int notification_bg_low_normal = 2131165473;
        public static final int notification_bg_low_pressed = 2131165474;
        public static final int notification_bg_normal = 2131165475;
        public static final int notification_bg_normal_pressed = 2131165476;
        public static final int notification_icon_background = 2131165477;
        public static final int notification_template_icon_bg = 2131165479;
        public static final int notification_template_icon_low_bg = 2131165480;
        public static final int notification_tile_bg = 2131165481;
        public static final int notify_panel_notification_icon_bg = 2131165482;

        private drawable() {}
    }

    public static final class id {
        public static final int action_container = 2131230803;
        public static final int action_divider = 2131230805;
        public static final int action_image = 2131230806;
        public static final int action_text = 2131230812;
        public static final int actions = 2131230813;
        public static final int async = 2131230836;
        public static final int blocking = 2131230861;
        public static final int chronometer = 2131230919;
        public static final int forever = 2131231042;
        public static final int icon = 2131231077;
        public static final int icon_group = 2131231078;
        public static final int info = 2131231088;
        public static final int italic = 2131231091;
        public static final int line1 = 2131231135;
        public static final int line3 = 2131231136;
        public static final int normal = 2131231227;
        public static final int notification_background = 2131231229;
        public static final int notification_main_column = 2131231230;
        public static final int notification_main_column_container = 2131231231;
        public static final int right_icon = 2131231297;
        public static final int right_side = 2131231298;
        public static final int tag_transition_group = 2131231415;
        public static final int tag_unhandled_key_event_manager = 2131231416;
        public static final int tag_unhandled_key_listeners = 2131231417;
        public static final int text = 2131231425;
        public static final int text2 = 2131231426;
        public static final int time = 2131231455;
        public static final int title = 2131231456;

        private id() {}
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131296327;

        private integer() {}
    }

    public static final class layout {
        public static final int notification_action = 2131427439;
        public static final int notification_action_tombstone = 2131427440;
        public static final int notification_template_custom_big = 2131427441;
        public static final int notification_template_icon_group = 2131427442;
        public static final int notification_template_part_chronometer = 2131427443;
        public static final int notification_template_part_time = 2131427444;

        private layout() {}
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131755402;

        private string() {}
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131821040;
        public static final int TextAppearance_Compat_Notification_Info = 2131821041;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131821042;
        public static final int TextAppearance_Compat_Notification_Time = 2131821043;
        public static final int TextAppearance_Compat_Notification_Title = 2131821044;
        public static final int Widget_Compat_NotificationActionContainer = 2131821442;
        public static final int Widget_Compat_NotificationActionText = 2131821443;

        private style() {}
    }

    public static final class styleable {
        public static final int ColorStateListItem_alpha = 3;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
        public static final int ColorStateListItem_android_lStar = 2;
        public static final int ColorStateListItem_lStar = 4;
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFallbackQuery = 2;
        public static final int FontFamily_fontProviderFetchStrategy = 3;
        public static final int FontFamily_fontProviderFetchTimeout = 4;
        public static final int FontFamily_fontProviderPackage = 5;
        public static final int FontFamily_fontProviderQuery = 6;
        public static final int FontFamily_fontProviderSystemFontFamily = 7;
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_type = 2;
        public static final int[] ColorStateListItem = {16843173, 16843551, 16844359, 2130903086, 2130903733};
        public static final int[] FontFamily = {2130903604, 2130903605, 2130903606, 2130903607, 2130903608, 2130903609, 2130903610, 2130903611};
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130903602, 2130903612, 2130903613, 2130903614, 2130904406};
        public static final int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static final int[] GradientColorItem = {16843173, 16844052};

        private styleable() {}
    }
}
