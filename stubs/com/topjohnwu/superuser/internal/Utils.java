// Stand-in for libsu's internal Utils: logs only while verbose logging is on.
package com.topjohnwu.superuser.internal;

import android.util.Log;

import com.topjohnwu.superuser.Shell;

class Utils {
    static void log(String tag, String message) {
        if (Shell.enableVerboseLogging)
            Log.d(tag, message);
    }
}
