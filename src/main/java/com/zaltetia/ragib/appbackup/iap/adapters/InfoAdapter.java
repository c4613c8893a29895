/*
 * Shows key/value string pairs as info_node rows, with the key underlined and both parts rendered
 * by Html.fromHtml. Rows are recycled through a ViewHolder kept in the row's tag, so child views
 * are looked up only on inflation.
 */
package com.zaltetia.ragib.appbackup.iap.adapters;

import android.content.Context;
import android.text.Html;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zaltetia.ragib.appbackup.iap.R;

import java.util.List;

public class InfoAdapter extends ArrayAdapter<Pair<String, String>> {

    private static class ViewHolder{
        TextView info_id;
        TextView info_val;
    }

    public InfoAdapter(Context context, List<Pair<String, String>> list){
        super(context, R.layout.info_node, list);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View view, @NonNull ViewGroup parent) {
        ViewHolder vh;
        if(view == null){
            view = LayoutInflater.from(getContext()).inflate(R.layout.info_node, parent, false);
            vh = new ViewHolder();
            vh.info_id = view.findViewById(R.id.info_id);
            vh.info_val = view.findViewById(R.id.info_val);
            view.setTag(vh);
        } else {
            // A recycled row already carries its holder; both text fields are rewritten below, so
            // no old content survives.
            vh = (ViewHolder) view.getTag();
        }
        Pair<String, String> pair = getItem(position);
        vh.info_id.setText(Html.fromHtml("<u>"+pair.first+"</u>"));
        vh.info_val.setText(Html.fromHtml(pair.second));
        return view;
    }

    @Nullable
    @Override
    public Pair<String, String> getItem(int position) {
        return super.getItem(position);
    }
}
