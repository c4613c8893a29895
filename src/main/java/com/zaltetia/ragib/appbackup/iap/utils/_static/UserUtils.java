package com.zaltetia.ragib.appbackup.iap.utils._static;

import android.content.Context;

import java.io.File;

public final class UserUtils
{
    public static String getCurrentUserId(Context context)
    {
        // For files dir "/data/user/10/<package>/files" the id is "10"; a missing pattern throws.
        String savePath = context.getFilesDir().getAbsolutePath();
        savePath = savePath.substring(0, savePath.indexOf(String.format("/%s/files", context.getPackageName())));
        String userId = savePath.substring(savePath.lastIndexOf(File.separator) + 1);
        // The legacy ".../data/<package>/files" layout has no user segment and belongs to the primary user "0".
        return userId.matches("\\d+") ? userId : "0";
    }
    
}
