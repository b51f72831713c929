package com.norlelor.ms.notification;

final public class R {	
	public final static class string {
		public static final int hello = 0x7f030000;
		public static final int app_name = 0x7f030001;
	}

	public final static class attr {
	}

	public final static class drawable {
		public static final int icon = 0x7f020000;
	}

}
