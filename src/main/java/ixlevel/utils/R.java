package ixlevel.utils;

public final class R {

    public static final class anim {
        public static final int abc_slide_in_bottom = 2131034114;
        public static final int abc_slide_in_top = 2131034115;
        public static final int abc_slide_out_bottom = 2131034116;
        public static final int abc_slide_out_top = 2131034117;
    }

    public static final class array {
        public static final int premium_benefits_details = 2131296259;
        public static final int premium_benefits_titles = 2131296260;
    }

    public static final class color {
        public static final int material_blue_grey_800 = 2131427400;
    }

    public static final class drawable {
        public static final int ic_stat_av_pause = 2130837621;
        public static final int ic_stat_av_play = 2130837622;
        public static final int ic_stat_av_previous = 2130837623;
        public static final int ic_stat_av_stop = 2130837624;
        public static final int ic_stat_navigation_cancel = 2130837628;
    }

    public static final class id {
        public static final int cancel = 2131558475;
        public static final int dialog_rename_name_edit = 2131558465;
        public static final int dialog_rename_name_ext = 2131558466;
        public static final int filename = 2131558473;
        public static final int filename_ext = 2131558474;
        public static final int premium_row_benefit_description = 2131558493;
        public static final int premium_row_benefit_title = 2131558492;
        public static final int premium_row_message = 2131558494;
        public static final int premium_row_title_text = 2131558495;
        public static final int save = 2131558476;
    }

    public static final class layout {
        public static final int dialog_rename = 2130968599;
        public static final int file_save = 2130968604;
        public static final int premium_row_benefit = 2130968612;
        public static final int premium_row_message = 2130968613;
        public static final int premium_row_title = 2130968614;
    }

    public static final class string {
        public static final int app_name = 2131230744;
        public static final int button_cancel = 2131230748;
        public static final int button_create = 2131230749;
        public static final int button_later = 2131230750;
        public static final int button_ok = 2131230751;
        public static final int button_save = 2131230752;
        public static final int button_update = 2131230753;
        public static final int button_yes = 2131230754;
        public static final int dialog_enter_name_file_exists = 2131230794;
        public static final int dialog_enter_name_name_label = 2131230795;
        public static final int dialog_enter_name_title = 2131230796;
        public static final int dialog_rename_file_exists = 2131230799;
        public static final int dialog_rename_title = 2131230800;
        public static final int got_it = 2131230820;
        public static final int premium_features = 2131230855;
        public static final int unknown = 2131230874;
    }

    public static final class style {
        public static final int AppTheme = 2131689474;
    }
}
