/*
 * Logs an object at debug level as Gson JSON, wrapped in pipes after a caller message.
 */
package com.zaltetia.ragib.appbackup.iap.utils.debug_tools;

import android.util.Log;

import com.google.gson.Gson;

public final class ObjPrinter {

    public static void print(String Tag, String message, Object o) {
        Gson gson = new Gson();
        String json = gson.toJson(o);
        Log.d(Tag, message + ":|" + json + "|");
    }

}
