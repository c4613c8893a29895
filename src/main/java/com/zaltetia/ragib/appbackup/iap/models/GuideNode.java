/*
 * Immutable entry for a guide screen: title, text description, optional description view and icon
 * resource id.
 */
package com.zaltetia.ragib.appbackup.iap.models;

import android.view.View;

public class GuideNode {
    private final int icon_id;
    private final String title, desc;
    private final View desc_view;

    public GuideNode(String title, String desc, View desc_view, int icon_id) {
        this.icon_id = icon_id;
        this.title = title;
        this.desc = desc;
        this.desc_view = desc_view;
    }

    public int getIconId() {
        return icon_id;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public View getDescView() {
        return desc_view;
    }
}
