package com.dornetia.lever;

/**
 * 资源
 * @ClassName: R
 */
public final class R {
	public static final class string {
		public static final int app_name = 0x7f080045;
		public static final int exit_game_msg = 0x7f08004d;
		public static final int loginCancelMsg = 0x7f080051;
		public static final int loginFailMsg = 0x7f080052;
		public static final int loginFailTitle = 0x7f080053;
		public static final int notification_tips = 0x7f080054;
		public static final int tips = 0x7f08005d;
		public static final int token_verify_failed = 0x7f08005e;
	}
}
