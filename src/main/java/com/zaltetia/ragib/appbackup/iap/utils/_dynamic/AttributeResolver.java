/*
 * Resolves attributes of the given context's theme into a colour int, a "#RRGGBB" string or a
 * drawable. The theme is read once in the constructor, and one TypedValue is reused and
 * overwritten by every call.
 */
package com.zaltetia.ragib.appbackup.iap.utils._dynamic;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

public class AttributeResolver {
    private final Context context;
    private final TypedValue typedValue;
    private final Resources.Theme theme;

    public AttributeResolver(Context ctx) {
        context = ctx;
        typedValue = new TypedValue();
        theme = ctx.getTheme();
    }

    /**
     * Returns 0 when the attribute does not resolve, which is the same int as fully transparent
     * black.
     */
    public int getColor(int attr) {
        if (theme.resolveAttribute(attr, typedValue, true))
            return typedValue.data;
        return 0;
    }

    public String getColorInHex(int attr){
        if (theme.resolveAttribute(attr, typedValue, true))
            return String.format("#%06X", (0xFFFFFF & typedValue.data));
        return null;
    }

    public Drawable getDrawable(int attr) {
        if (theme.resolveAttribute(attr, typedValue, true))
            try {
                // With resolveRefs true, resourceId names the final resource the attribute points
                // to.
                return ContextCompat.getDrawable(context, typedValue.resourceId);
            } catch (Exception E) {
                E.printStackTrace();
            }

        return null;
    }
}
