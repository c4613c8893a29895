/*
 * Builds a new BottomSheetDialog each time a menu level is shown. The public show starts at the
 * root menu, and show(Menu) closes the previous sheet, inflates the layout, fills in the header,
 * icon and title, then lists the level's visible items. Tapping an item with a sub-menu calls
 * show(Menu) again with that sub-menu, which replaces the sheet. Tapping any other item closes the
 * sheet and reports it to the listener. The header, icon, title and colours are the same on every
 * level, and dialog always points at the latest sheet, so dismiss closes whichever level is open.
 */
package com.zaltetia.ragib.appbackup.iap.menus;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zaltetia.ragib.appbackup.iap.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the visible items of a menu in a bottom sheet under an optional header view, icon and
 * title. An item with a sub-menu opens that sub-menu in the same way; any other item closes the
 * sheet and goes to the listener.
 */
public class BottomSheetMenu {
    private final Context context;
    private final Menu menu;
    private final BottomSheetMenuListener listener;
    private final View header;
    private final Drawable icon;
    private final String title;
    private final int backgroundColor, dividerColor, itemTextColor, titleTextColor, iconTint, subMenuIconTint;
    private BottomSheetDialog dialog;

    public BottomSheetMenu(Context context, BottomSheetMenuListener listener, View header, Drawable icon, String title, int menuRes, int backgroundColor, int dividerColor, int itemTextColor, int titleTextColor, int iconTint, int subMenuIconTint) {
        // Inflates menuRes into a Menu, then hands over to the Menu constructor.
        this(context, inflate(context, menuRes), listener, header, icon, title, backgroundColor, dividerColor, itemTextColor, titleTextColor, iconTint, subMenuIconTint);
    }

    public BottomSheetMenu(Context context, Menu menu, BottomSheetMenuListener listener, View header, Drawable icon, String title, int backgroundColor, int dividerColor, int itemTextColor, int titleTextColor, int iconTint, int subMenuIconTint) {
        this.context = context;
        this.menu = menu;
        this.listener = listener;
        this.header = header;
        this.icon = icon;
        this.title = title;
        this.backgroundColor = backgroundColor;
        this.dividerColor = dividerColor;
        this.itemTextColor = itemTextColor;
        this.titleTextColor = titleTextColor;
        this.iconTint = iconTint;
        this.subMenuIconTint = subMenuIconTint;
    }

    private static Menu inflate(Context context, int menuRes) {
        // The PopupMenu has no anchor and is never shown; it is only used to inflate the resource
        // into a Menu.
        PopupMenu popupMenu = new PopupMenu(context, null);
        popupMenu.inflate(menuRes);
        return popupMenu.getMenu();
    }

    public void show() {
        show(menu);
    }

    private void show(Menu shownMenu) {
        // Closing the current sheet first means a sub-menu replaces its parent level instead of
        // stacking on top of it.
        dismiss();
        View root = LayoutInflater.from(context).inflate(R.layout.bottom_sheet_menu_layout, null, false);
        root.setBackgroundColor(backgroundColor);
        if (header != null) {
            // Every level reuses the same header view, and a view can have only one parent, so it
            // is detached from the previous sheet before being added here.
            if (header.getParent() != null) ((ViewGroup) header.getParent()).removeView(header);
            ((ViewGroup) root.findViewById(R.id.bottom_sheet_menu_header)).addView(header);
        }
        ImageView iconView = root.findViewById(R.id.bottom_sheet_menu_icon);
        if (icon != null) iconView.setImageDrawable(icon);
        else iconView.setVisibility(View.GONE);
        TextView titleView = root.findViewById(R.id.bottom_sheet_menu_title);
        if (title != null) {
            titleView.setText(title);
            titleView.setTextColor(titleTextColor);
        } else titleView.setVisibility(View.GONE);

        // List positions index this filtered list, not the menu: if the menu's item 1 is hidden,
        // position 1 is the menu's item 2.
        final List<MenuItem> items = new ArrayList<>(0);
        for (int i = 0; i < shownMenu.size(); i++) if (shownMenu.getItem(i).isVisible()) items.add(shownMenu.getItem(i));
        ListView list = root.findViewById(R.id.bottom_sheet_menu_list);
        list.setDivider(new ColorDrawable(dividerColor));
        list.setDividerHeight(1);
        list.setAdapter(new ArrayAdapter<MenuItem>(context, R.layout.bottom_sheet_menu_item, items) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // A recycled row is refilled instead of being inflated again.
                View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.bottom_sheet_menu_item, parent, false);
                MenuItem item = items.get(position);
                ImageView itemIcon = row.findViewById(R.id.bottom_sheet_menu_item_icon);
                itemIcon.setImageDrawable(item.getIcon());
                // Sub-menu entries get their own tint, so they stand out from leaf items.
                itemIcon.setColorFilter(item.hasSubMenu() ? subMenuIconTint : iconTint);
                TextView itemTitle = row.findViewById(R.id.bottom_sheet_menu_item_title);
                itemTitle.setText(item.getTitle());
                itemTitle.setTextColor(itemTextColor);
                return row;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MenuItem item = items.get(position);
                if (item.hasSubMenu()) show(item.getSubMenu());
                else {
                    // The sheet is dismissed before the listener runs, so the listener can open
                    // another sheet or dialog.
                    dismiss();
                    listener.onMenuItemSelected(item);
                }
            }
        });
        dialog = new BottomSheetDialog(context);
        dialog.setContentView(root);
        dialog.show();
    }

    public void dismiss() {
        // dialog is null until the first show.
        if (dialog != null) dialog.dismiss();
    }
}
