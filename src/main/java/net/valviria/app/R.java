package net.valviria.app;

public final class R {

    public static final class style {
        public static final int DQWidgetCell=0x7f080001;
        public static final int DQWidgetCellName=0x7f080002;
        public static final int DQWidgetCellTime=0x7f080003;
        public static final int DQ_Parent=0x7f080000;
        public static final int Theme_DQ=0x7f080004;
    }

    public static final class drawable {
        public static final int ic_action_next=0x7f020000;
        public static final int ic_action_pause=0x7f020001;
        public static final int ic_action_play=0x7f020002;
        public static final int ic_action_prev=0x7f020003;
        public static final int ic_action_stop=0x7f020004;
        public static final int ic_launcher_background=0x7f020005;
        public static final int ic_launcher_foreground=0x7f020006;
        public static final int ic_launcher_monochrome=0x7f020007;
        public static final int ic_shortcut_beads=0x7f020008;
        public static final int ic_shortcut_beads_fg=0x7f020009;
        public static final int ic_shortcut_book=0x7f02000a;
        public static final int ic_shortcut_book_fg=0x7f02000b;
        public static final int ic_shortcut_compass=0x7f02000c;
        public static final int ic_shortcut_compass_fg=0x7f02000d;
        public static final int ic_shortcut_mosque=0x7f02000e;
        public static final int ic_shortcut_mosque_fg=0x7f02000f;
        public static final int ic_stat_notify=0x7f020010;
        public static final int ic_tile_beads=0x7f020011;
        public static final int ic_tile_compass=0x7f020012;
        public static final int ic_tile_mosque=0x7f020013;
        public static final int widget_bg=0x7f020014;
    }

    public static final class color {
        public static final int dq_cream=0x7f010000;
        public static final int dq_emerald=0x7f010001;
        public static final int dq_emerald_dark=0x7f010002;
        public static final int dq_gold=0x7f010003;
        public static final int dq_teal=0x7f010004;
        public static final int dq_widget_dim=0x7f010005;
        public static final int dq_widget_gold=0x7f010006;
        public static final int dq_window=0x7f010007;
    }

    public static final class string {
        public static final int app_name=0x7f070000;
        public static final int launcher_name=0x7f070001;
        public static final int shortcut_continue=0x7f070002;
        public static final int shortcut_prayer=0x7f070003;
        public static final int shortcut_qibla=0x7f070004;
        public static final int shortcut_tasbeeh=0x7f070005;
        public static final int widget_open=0x7f070006;
        public static final int widget_prayer_desc=0x7f070007;
        public static final int widget_prayer_label=0x7f070008;
        public static final int widget_verse_desc=0x7f070009;
        public static final int widget_verse_label=0x7f07000a;
        public static final int widget_verse_open=0x7f07000b;
    }

    public static final class raw {
        public static final int adhan=0x7f060000;
    }

    public static final class mipmap {
        public static final int ic_launcher=0x7f050000;
        public static final int ic_launcher_round=0x7f050001;
    }

    public static final class layout {
        public static final int widget_prayer=0x7f040000;
        public static final int widget_verse=0x7f040001;
        public static final int widget_verse_preview=0x7f040002;
    }

    public static final class id {
        public static final int ar=0x7f030000;
        public static final int countdown=0x7f030001;
        public static final int headline=0x7f030002;
        public static final int hijri=0x7f030003;
        public static final int label=0x7f030004;
        public static final int message=0x7f030005;
        public static final int name=0x7f030006;
        public static final int p0_name=0x7f030007;
        public static final int p0_time=0x7f030008;
        public static final int p1_name=0x7f030009;
        public static final int p1_time=0x7f03000a;
        public static final int p2_name=0x7f03000b;
        public static final int p2_time=0x7f03000c;
        public static final int p3_name=0x7f03000d;
        public static final int p3_time=0x7f03000e;
        public static final int p4_name=0x7f03000f;
        public static final int p4_time=0x7f030010;
        public static final int row=0x7f030011;
        public static final int side=0x7f030012;
        public static final int time=0x7f030013;
        public static final int verse_img=0x7f030014;
        public static final int verse_root=0x7f030015;
    }

    public static final class xml {
        public static final int automotive_app_desc=0x7f090000;
        public static final int backup_rules=0x7f090001;
        public static final int data_extraction_rules=0x7f090002;
        public static final int shortcuts=0x7f090003;
        public static final int widget_prayer=0x7f090004;
        public static final int widget_verse=0x7f090005;
    }
}
