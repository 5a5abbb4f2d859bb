/*
 * Declares the app's custom permission name as a string constant.
 */
package com.beldanix.xiaoyingSchedule.xiaoyingnote;

public final class Manifest {
    public static final class permission {
        public static final String permission = "com.beldanix.xiaoyingSchedule.xiaoyingnote.permission";
    }
}
