package com.zaltetia.ragib.appbackup.iap.utils._static;

import android.content.Context;

/**
 * Android version names for SDK ints 1 to 35. The short form leaves out the code name; Android
 * 10 and later carry none. Unknown levels read "API n".
 */
public final class OsBuildInfoUtils {

    private static final String[] VERSIONS = {"1.0", "1.1", "1.5", "1.6", "2.0", "2.0.1", "2.1",
            "2.2", "2.3", "2.3.3", "3.0", "3.1", "3.2", "4.0", "4.0.3", "4.1", "4.2", "4.3", "4.4",
            "4.4W", "5.0", "5.1", "6.0", "7.0", "7.1", "8.0", "8.1", "9", "10", "11", "12", "12L",
            "13", "14", "15"};

    private static final String[] NAMES = {null, null, "Cupcake", "Donut", "Eclair", "Eclair",
            "Eclair", "Froyo", "Gingerbread", "Gingerbread", "Honeycomb", "Honeycomb", "Honeycomb",
            "Ice Cream Sandwich", "Ice Cream Sandwich", "Jelly Bean", "Jelly Bean", "Jelly Bean",
            "KitKat", "KitKat", "Lollipop", "Lollipop", "Marshmallow", "Nougat", "Nougat", "Oreo",
            "Oreo", "Pie"};

    /**
     * For example 21 gives "Android 5.0 (Lollipop)", or "Android 5.0" in short form.
     */
    public static String getOsVersionName(int sdkInt, boolean shortForm) {
        if (sdkInt < 1 || sdkInt > VERSIONS.length)
            return "API " + sdkInt;
        String name = "Android " + VERSIONS[sdkInt - 1];
        if (shortForm || sdkInt > NAMES.length || NAMES[sdkInt - 1] == null)
            return name;
        return name + " (" + NAMES[sdkInt - 1] + ")";
    }

    /**
     * The range from minSdk to targetSdk, e.g. "Android 5.0 (Lollipop) - Android 14"; equal
     * levels give one name.
     */
    public static String getCompOSName(Context context, int minSdk, int targetSdk, boolean shortForm) {
        if (minSdk == targetSdk)
            return getOsVersionName(minSdk, shortForm);
        return getOsVersionName(minSdk, shortForm) + " - " + getOsVersionName(targetSdk, shortForm);
    }
}
