package com.beldanix.xiaoyingSchedule.xiaoyingnote;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
