/*
 * Turns conversation bundles (MessageBundleNode) into rows of the message_view_layout. Each row
 * shows the sender label with its message count, the preview message's body and time, and the
 * contact photo or a theme-tinted placeholder. The sender is bold when the preview is unread or
 * missing. When a bundle has no preview node, the body and time read "N/A". Rows are reused
 * through a ViewHolder kept in the view tag, and the public marked array, keyed by position, picks
 * the selected background on each bind.
 */
package com.zaltetia.ragib.appbackup.iap.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;

import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.models.MessageBundleNode;
import com.zaltetia.ragib.appbackup.iap.models.UnitMessage;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;
import com.zaltetia.ragib.appbackup.iap.utils._dynamic.AttributeResolver;
import com.zaltetia.ragib.appbackup.iap.utils._static.GraphicUtils;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class MessageAdapter extends ArrayAdapter<MessageBundleNode>{
    /**
     * Positions set to true are drawn with the selected background. It is keyed by position, so it
     * matches only the current list order; it starts empty.
     */
    public final SparseBooleanArray marked;
    /**
     * Resolves theme attribute colours, used here to tint the placeholder contact icon.
     */
    private final AttributeResolver resolver;

    public MessageAdapter(@NonNull Context context, @NonNull List<MessageBundleNode> objects) {
        super(context, R.layout.message_view_layout, objects);
        resolver=new AttributeResolver(context);
        marked=new SparseBooleanArray(0);
    }

    @SuppressLint("SetTextI18n")
    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ViewHolder viewHolder;
        // Views are looked up only for a newly inflated row; recycled rows reuse the holder in
        // their tag.
        if (convertView==null){
            convertView= LayoutInflater.from(getContext()).inflate(R.layout.message_view_layout,parent,false);
            viewHolder=new ViewHolder();
            viewHolder.message_icon=convertView.findViewById(R.id.message_icon);
            viewHolder.message_address=convertView.findViewById(R.id.message_address);
            viewHolder.message_body=convertView.findViewById(R.id.message_body);
            viewHolder.message_time=convertView.findViewById(R.id.message_time);
            convertView.setTag(viewHolder);
        }else {
            viewHolder=(ViewHolder) convertView.getTag();
        }
        MessageBundleNode message_bundle_data=getItem(position);
        UnitMessage preview_message=message_bundle_data.getPreviewNode();
        // Falls back from the contact name to the preview's address, then to "N/A" when there is
        // no preview either.
        String contact_or_address=(message_bundle_data.getContactName()==null?(preview_message!=null?preview_message.ADDRESS:"N/A"):message_bundle_data.getContactName());
        // The typeface is set in both branches so a recycled row does not keep bold from an unread
        // conversation.
        if (preview_message!=null&&preview_message.READ) viewHolder.message_address.setTypeface(null, Typeface.NORMAL);
        else viewHolder.message_address.setTypeface(null, Typeface.BOLD);
        // A bundle holding 3 messages shows its label followed by " (3)".
        viewHolder.message_address.setText(String.format(Locale.getDefault(),"%s (%d)",contact_or_address,message_bundle_data.getMessages().size()));
        viewHolder.message_body.setText(preview_message!=null?preview_message.BODY:"N/A");
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat message_time_format=new SimpleDateFormat("EEE, MMM d, hh:mm aa \u2219 yyyy",Locale.getDefault());
        // Weekday, month, day and 12-hour time, then the year after a bullet.
        viewHolder.message_time.setText(preview_message!=null?message_time_format.format(preview_message.DATE_RECEIVED):"N/A");
        // A real photo clears the colour filter left by a recycled placeholder row; the
        // placeholder gets the accent colour.
        if (message_bundle_data.getContactPhoto()!=null){
            viewHolder.message_icon.setImageDrawable(message_bundle_data.getContactPhoto());
            viewHolder.message_icon.setColorFilter(null);
        }
        else {
            viewHolder.message_icon.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_account));
            viewHolder.message_icon.setColorFilter(resolver.getColor(R.attr.accent_color_ref));
        }
        // Both branches set a background so recycled rows never keep another position's selection.
        if (marked.get(position)){
            convertView.setBackgroundColor(GraphicUtils.getAppropriateListNodeSelectedBG(getContext(), RunTimeDataStorage.preferenceHandler));
        }
        else {
            convertView.setBackgroundResource(GraphicUtils.getAppropriateListNodeBG());
        }
        return convertView;
    }

    @Nullable
    @Override
    public MessageBundleNode getItem(int position) {
        return super.getItem(position);
    }

    /**
     * Cached child views of one message row, stored as its tag.
     */
    private static class ViewHolder {
        ImageView message_icon;
        TextView message_address;
        TextView message_body;
        TextView message_time;
    }
}
