package com.zaltetia.ragib.appbackup.iap.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.adapters.GuidePagerAdapter;
import com.zaltetia.ragib.appbackup.iap.models.GuideNode;

/**
 * One page of the guide: the node's icon and title above its HTML description or its view. The
 * page's position is kept in the arguments, so a fragment that Android rebuilds after the activity
 * was recreated finds its node through the pager's adapter.
 */
public class GuideFragment extends Fragment {
    private GuideNode guideNode;

    public GuideFragment() {
    }

    public GuideFragment(GuideNode guideNode, int position) {
        this.guideNode = guideNode;
        Bundle arguments = new Bundle();
        arguments.putInt("position", position);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guide, container, false);
        if (guideNode == null)
            guideNode = ((GuidePagerAdapter) ((ViewPager) container).getAdapter()).getNode(requireArguments().getInt("position"));
        ((ImageView) view.findViewById(R.id.guide_icon)).setImageResource(guideNode.getIconId());
        ((TextView) view.findViewById(R.id.guide_title)).setText(guideNode.getTitle());
        TextView desc = view.findViewById(R.id.guide_desc);
        if (guideNode.getDesc() != null) desc.setText(Html.fromHtml(guideNode.getDesc()));
        else desc.setVisibility(View.GONE);
        View descView = guideNode.getDescView();
        if (descView != null) {
            // A page built again reuses the node's view, still held by the old page.
            if (descView.getParent() != null) ((ViewGroup) descView.getParent()).removeView(descView);
            ((ViewGroup) view.findViewById(R.id.guide_desc_view_holder)).addView(descView);
        }
        return view;
    }
}
