/*
 * Supplies a pager with one GuideFragment per GuideNode, built from the list position. Each
 * getItem call creates a new fragment with that node and its index, and the list size sets the
 * page count.
 */
package com.zaltetia.ragib.appbackup.iap.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zaltetia.ragib.appbackup.iap.fragments.GuideFragment;
import com.zaltetia.ragib.appbackup.iap.models.GuideNode;

import java.util.List;

public class GuidePagerAdapter extends FragmentStatePagerAdapter {

    private final List<GuideNode> guideNodes;

    public GuidePagerAdapter(@NonNull FragmentManager fm, int behavior, List<GuideNode> guideNodes) {
        super(fm, behavior);
        this.guideNodes = guideNodes;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return new GuideFragment(getNode(position), position);
    }

    /**
     * Throws for a position outside the list, as List.get does.
     */
    public GuideNode getNode(int position) {
        return guideNodes.get(position);
    }

    @Override
    public int getCount() {
        return guideNodes.size();
    }
}
