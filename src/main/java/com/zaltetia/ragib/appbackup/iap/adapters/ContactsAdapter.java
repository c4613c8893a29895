/*
 * Shows contacts as list rows with a name and either the contact's picture or an accent-tinted
 * placeholder. Callers can mark rows by position, and a mark changes only the row background.
 * getView always hides the metadata view, so a row carries just the name and the picture.
 */
package com.zaltetia.ragib.appbackup.iap.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;

import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.models.ContactInfo;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;
import com.zaltetia.ragib.appbackup.iap.utils._dynamic.AttributeResolver;
import com.zaltetia.ragib.appbackup.iap.utils._static.GraphicUtils;

import java.util.List;

public class ContactsAdapter extends ArrayAdapter<ContactInfo> {

    /**
     * Keyed by adapter position, with absent keys reading as false. Marks stay on an index, not on
     * a contact, if the list changes.
     */
    public final SparseBooleanArray marked;
    private final AttributeResolver themeResolver;

    public ContactsAdapter(Context context, List<ContactInfo> objects) {
        super(context, R.layout.unit_contact_cell_layout, objects);
        // Resolves the theme's accent colour for the placeholder icon tint.
        themeResolver = new AttributeResolver(context);
        marked = new SparseBooleanArray(0);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if(convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.unit_contact_cell_layout, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.contact_img = convertView.findViewById(R.id.contact_img);
            viewHolder.contact_name = convertView.findViewById(R.id.contact_name);
            viewHolder.contact_metadata = convertView.findViewById(R.id.contact_metadata);
            // Storing the holder on the view lets recycled rows reuse the looked-up children.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        ContactInfo contactInfo = getItem(position);
        // A null or empty name shows the localized not-available text instead of a blank row.
        viewHolder.contact_name.setText(!TextUtils.isEmpty(contactInfo.getContactName())?contactInfo.getContactName():getContext().getString(R.string.NOT_AVAILABLE_STR));
        // Hidden on every bind, so this adapter never shows metadata even if the layout has room
        // for it.
        viewHolder.contact_metadata.setVisibility(View.GONE);
        if (contactInfo.getIcon() != null) {
            viewHolder.contact_img.setImageDrawable(contactInfo.getIcon());
            // Clears a tint a recycled row may still carry from the placeholder, so a real photo
            // keeps its colours.
            viewHolder.contact_img.setColorFilter(null);
        }else{
            viewHolder.contact_img.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_account));
            viewHolder.contact_img.setColorFilter(themeResolver.getColor(R.attr.accent_color_ref));
        }
        // Both branches set a background, so a recycled row that was marked loses its highlight.
        // The selected colour comes from GraphicUtils using the stored preferences.
        if (marked.get(position)) convertView.setBackgroundColor(GraphicUtils.getAppropriateListNodeSelectedBG(getContext(), RunTimeDataStorage.preferenceHandler));
        else convertView.setBackgroundResource(GraphicUtils.getAppropriateListNodeBG());

        return convertView;
    }

    @Nullable
    @Override
    public ContactInfo getItem(int position) {
        // Only adds the nullable annotation. getView dereferences the item directly, so the
        // position must be in range.
        return super.getItem(position);
    }

    private static class ViewHolder {
        ImageView contact_img, encrypted_indicator;
        TextView contact_name, contact_metadata;
    }

}
