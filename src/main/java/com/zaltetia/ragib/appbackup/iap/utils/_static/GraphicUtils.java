/*
 * Graphics helpers for list rendering. One draws any Drawable into a new ARGB bitmap. Another
 * returns the fixed list row background resource. A third picks the colour for a selected list row
 * from the saved theme id and the system night mode, by tinting or shading the theme's list
 * background attribute colour.
 */
package com.zaltetia.ragib.appbackup.iap.utils._static;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.models.ColorModel;
import com.zaltetia.ragib.appbackup.iap.preferences.PreferenceHandler;
import com.zaltetia.ragib.appbackup.iap.utils._dynamic.AttributeResolver;

public final class GraphicUtils {

    /**
     * Draws the drawable into a bitmap of its intrinsic size. It returns null if anything throws,
     * for example when a drawable reports a non-positive intrinsic width, which createBitmap
     * rejects.
     */
    public static android.graphics.Bitmap drawableToBitmap(Drawable drawable)
    {
        Bitmap bmp;
        try
        {
            bmp = android.graphics.Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            android.graphics.Canvas canvas = new Canvas(bmp);
            // The bounds must be set to the canvas size before draw, or the drawable would paint
            // into whatever bounds it already had.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);

        } catch (Exception e)
        {
            bmp = null;
        }
        return bmp;
    }

    public static int getAppropriateListNodeBG()
    {
        // Returns a drawable resource id; the selected-state method below returns a packed colour
        // value instead.
        return R.drawable.list_node_bg;
    }

    /**
     * Returns an ARGB colour int derived from the list_bg_color theme attribute; the theme id
     * stored in preferences decides whether it is tinted or shaded, and by how much.
     */
    public static int getAppropriateListNodeSelectedBG(Context context, PreferenceHandler preferenceHandler)
    {

        AttributeResolver attributeResolver = new AttributeResolver(context);
        ColorModel bgColorModel = new ColorModel(attributeResolver.getColor(R.attr.list_bg_color));
        // Theme ids 2 to 7 have explicit cases below; any other id, including the default 0, uses
        // the shaded colour.
        int themeId = preferenceHandler.getInt("theme_id", 0, false);
        ColorModel selectedColor;

        switch (themeId)
        {
            case 2:
            {
                selectedColor = bgColorModel.getTintColor(0.25, 1);
                return Color.argb(selectedColor.getAlpha(), selectedColor.getRed(), selectedColor.getGreen(), selectedColor.getBlue());
            }

            case 3:
            {
                selectedColor = bgColorModel.getTintColor(1, 1);
                return Color.argb(selectedColor.getAlpha(), selectedColor.getRed(), selectedColor.getGreen(), selectedColor.getBlue());
            }

            case 4:
            case 6:
            {
                // Themes 4 and 6 follow the system night-mode bit: a 0.25 tint when night mode is
                // on, otherwise the same shade used by the default case.
                int nightModeFlags = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES)
                {
                    selectedColor = bgColorModel.getTintColor(0.25, 1);
                    return Color.argb(selectedColor.getAlpha(), selectedColor.getRed(), selectedColor.getGreen(), selectedColor.getBlue());
                }
                else
                {
                    selectedColor = bgColorModel.getShadeColor(0.75, 0.15);
                    return Color.argb(selectedColor.getAlpha(), selectedColor.getRed(), selectedColor.getGreen(), selectedColor.getBlue());
                }
            }

            case 5:
            case 7:
            {
                // Themes 5 and 7 differ from 4 and 6 only in using a full tint (1, 1) in night
                // mode.
                int nightModeFlags = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES)
                {
                    selectedColor = bgColorModel.getTintColor(1, 1);
                    return Color.argb(selectedColor.getAlpha(), selectedColor.getRed(), selectedColor.getGreen(), selectedColor.getBlue());
                }
                else
                {
                    selectedColor = bgColorModel.getShadeColor(0.75, 0.15);
                    return Color.argb(selectedColor.getAlpha(), selectedColor.getRed(), selectedColor.getGreen(), selectedColor.getBlue());
                }
            }

            default:
            {
                selectedColor = bgColorModel.getShadeColor(0.75, 0.15);
                return Color.argb(selectedColor.getAlpha(), selectedColor.getRed(), selectedColor.getGreen(), selectedColor.getBlue());
            }
        }

    }
}
