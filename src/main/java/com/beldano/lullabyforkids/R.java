package com.beldano.lullabyforkids;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int background=0x7f020000;
        public static final int button_moresong=0x7f020001;
        public static final int button_moresong_custom=0x7f020002;
        public static final int button_moresong_pressed=0x7f020003;
        public static final int button_pause=0x7f020004;
        public static final int button_pause_custom=0x7f020005;
        public static final int button_pause_pressed=0x7f020006;
        public static final int button_play=0x7f020007;
        public static final int button_play_custom=0x7f020008;
        public static final int button_play_pressed=0x7f020009;
        public static final int button_shuffle=0x7f02000a;
        public static final int button_shuffle_custom=0x7f02000b;
        public static final int button_shuffle_enable=0x7f02000c;
        public static final int button_shuffle_enable_custom=0x7f02000d;
        public static final int button_shuffle_enable_pressed=0x7f02000e;
        public static final int button_shuffle_pressed=0x7f02000f;
        public static final int button_stop=0x7f020010;
        public static final int button_stop_custom=0x7f020011;
        public static final int button_stop_pressed=0x7f020012;
        public static final int button_timer=0x7f020013;
        public static final int button_timer_custom=0x7f020014;
        public static final int button_timer_pressed=0x7f020015;
        public static final int ic_launcher=0x7f020016;
    }
    public static final class id {
        public static final int adView=0x7f080009;
        public static final int btnGroup=0x7f080001;
        public static final int btnMoreSong=0x7f080008;
        public static final int btnPause=0x7f080006;
        public static final int btnPlay=0x7f080005;
        public static final int btnPlayAndPause=0x7f080004;
        public static final int btnShuffle=0x7f080007;
        public static final int btnStop=0x7f080003;
        public static final int btnTimer=0x7f080002;
        public static final int item_share=0x7f08000a;
        public static final int txtTimer=0x7f080000;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
    }
    public static final class menu {
        public static final int main=0x7f070000;
    }
    public static final class string {
        public static final int action_settings=0x7f050001;
        public static final int app_name=0x7f050000;
        public static final int item_1=0x7f050005;
        public static final int item_2=0x7f050006;
        public static final int send_to=0x7f050007;
        public static final int time_default=0x7f050002;
        public static final int time_finish=0x7f050003;
        public static final int time_infinite=0x7f050004;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
}
