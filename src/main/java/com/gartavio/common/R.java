package com.gartavio.common;

public final class R {
	public static final class drawable {
		public static final int blank = 0x7f010003;
		public static final int twitter = 0x7f010004;
	}

	public static final class string {
		public static final int kilobytes_per_second = 0x7f040000;
		public static final int notification_download_complete = 0x7f040001;
		public static final int notification_download_failed = 0x7f040002;
		public static final int state_completed = 0x7f040003;
		public static final int state_connecting = 0x7f040004;
		public static final int state_downloading = 0x7f040005;
		public static final int state_failed = 0x7f040006;
		public static final int state_failed_cancelled = 0x7f040007;
		public static final int state_failed_fetching_url = 0x7f040008;
		public static final int state_failed_sdcard_full = 0x7f040009;
		public static final int state_failed_unlicensed = 0x7f04000a;
		public static final int state_fetching_url = 0x7f04000b;
		public static final int state_idle = 0x7f04000c;
		public static final int state_paused_by_request = 0x7f04000d;
		public static final int state_paused_network_setup_failure = 0x7f04000e;
		public static final int state_paused_network_unavailable = 0x7f04000f;
		public static final int state_paused_roaming = 0x7f040010;
		public static final int state_paused_sdcard_unavailable = 0x7f040011;
		public static final int state_paused_wifi_disabled = 0x7f040012;
		public static final int state_paused_wifi_unavailable = 0x7f040013;
		public static final int state_unknown = 0x7f040014;
		public static final int time_remaining = 0x7f040015;
		public static final int time_remaining_notification = 0x7f040016;
	}

	public static final class layout {
		public static final int share = 0x7f020000;
		public static final int share_button = 0x7f020001;
		public static final int share_edit = 0x7f020002;
		public static final int share_label = 0x7f020003;
		public static final int share_label_small = 0x7f020004;
		public static final int share_space = 0x7f020005;
		public static final int share_twitter = 0x7f020006;
	}
}
