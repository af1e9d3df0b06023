package com.bravivik.rami.resources;

public final class R {
    public static final class string {
        public static final int app_name=0x7f060046;
    }
    public static final class drawable {
        public static final int rami_notification_icon=0x7f020099;
    }
}
