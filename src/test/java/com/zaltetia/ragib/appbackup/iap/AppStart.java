/*
 * Starts the home screen under Robolectric and prints a text dump of it: the activity's class and
 * title, each tab of the app_location TabLayout with the selected one marked, and one line per
 * list row. It asserts nothing, so it fails only when an exception is thrown.
 */
package com.zaltetia.ragib.appbackup.iap;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start command: launches the app from LauncherActivity under Robolectric and prints the screen it lands on. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        Activity home = TestSupport.startHome();
        System.out.println("Screen: " + home.getClass().getSimpleName() + " \"" + home.getTitle() + "\"");
        TabLayout tabs = home.findViewById(R.id.app_location);
        for (int i = 0; i < tabs.getTabCount(); i++)
            System.out.println((tabs.getSelectedTabPosition() == i ? "[tab] " : " tab  ") + tabs.getTabAt(i).getText());
        ListView list = home.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++)
            System.out.println("  row: " + texts(list.getAdapter().getView(i, null, list)));
    }

    private static String texts(View view) {
        // Depth-first: a visible TextView adds its text and a space, a hidden one adds nothing,
        // and a ViewGroup joins its children's text in order.
        if (view instanceof TextView) return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + " " : "";
        StringBuilder s = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) s.append(texts(((ViewGroup) view).getChildAt(i)));
        return s.toString();
    }
}
