/*
 * Checks three flows: the bottom sheet opened by tapping the app's own row, including an entry
 * nested in sub-menus; the guide shown on first start and the restriction warning that follows it;
 * and the guide opened from the drawer's help entry, which must keep its page when the activity is
 * recreated. tapApp opens the sheet, sheetList and sheetIds read the latest sheet, and pick walks
 * through the sheets down to a given entry.
 */
package com.zaltetia.ragib.appbackup.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.navigation.NavigationView;
import com.zaltetia.ragib.appbackup.iap.activities.GuideActivity;
import com.zaltetia.ragib.appbackup.iap.activities.HomeActivity;
import com.zaltetia.ragib.appbackup.iap.activities.LauncherActivity;
import com.zaltetia.ragib.appbackup.iap.adapters.GuidePagerAdapter;
import com.zaltetia.ragib.appbackup.iap.models.GuideNode;
import com.zaltetia.ragib.appbackup.iap.models.InstalledPackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenusAndGuideTest {

    @Test
    public void appSheetRunsPickedEntryAndSubMenuEntry() {
        HomeActivity home = TestSupport.startHome();
        tapApp(home);
        assertFalse(sheetIds().contains(R.id.context_menu_10)); // hidden items stay out
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Picking this top-level entry must close the sheet and start LauncherActivity.
        pick(R.id.context_menu_0);
        assertFalse(sheet.isShowing());
        assertEquals(LauncherActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        tapApp(home);
        // This entry is three levels deep; with no such cloud app installed here, it reports in a
        // toast that the app is not installed.
        pick(R.id.context_menu_1_1_1);
        assertEquals(String.format(home.getString(R.string._app_not_installed), home.getString(R.string.cloud_dropbox)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstStartShowsGuideThenRestrictionWarning() {
        // Built directly from TestSupport.launch(), the home screen starts the guide for a result
        // with request code 108 on its own.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, TestSupport.launch()).setup().get();
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        assertTrue(TestSupport.waitFor(() -> (started[0] = shadowOf(home).getNextStartedActivityForResult()) != null));
        assertEquals(108, started[0].requestCode);
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, started[0].intent).setup().get();
        // On this path the skip button is hidden, so the test walks every page with the next
        // button.
        assertEquals(View.GONE, guide.findViewById(R.id.skip_guide).getVisibility());
        ViewPager pager = guide.findViewById(R.id.pager);
        GuidePagerAdapter adapter = (GuidePagerAdapter) pager.getAdapter();
        // Each page is checked when the pager reaches it: title, icon resource, and either the
        // HTML description rendered to text or, for nodes without one, a custom view attached to
        // the page's description holder. Pressing next on the last page must finish the guide.
        for (int i = 0; i < adapter.getCount(); i++) {
            assertEquals(i, pager.getCurrentItem());
            GuideNode node = adapter.getNode(i);
            View page = ((Fragment) adapter.instantiateItem(pager, i)).getView();
            assertEquals(node.getTitle(), ((TextView) page.findViewById(R.id.guide_title)).getText().toString());
            assertEquals(node.getIconId(), shadowOf(((ImageView) page.findViewById(R.id.guide_icon)).getDrawable()).getCreatedFromResId());
            if (node.getDesc() != null)
                assertEquals(Html.fromHtml(node.getDesc()).toString(), ((TextView) page.findViewById(R.id.guide_desc)).getText().toString());
            else assertEquals(page.findViewById(R.id.guide_desc_view_holder), node.getDescView().getParent());
            guide.findViewById(R.id.next_guide).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(guide.isFinishing());

        // Giving the home screen the guide's OK result must show a bottom sheet warning containing
        // warning_txt.
        shadowOf(home).receiveResult(started[0].intent, Activity.RESULT_OK, null);
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning instanceof BottomSheetDialog && warning.isShowing());
        assertNotNull(warning.findViewById(R.id.warning_txt));
    }

    @Test
    public void helpOpensGuideWhosePageSurvivesRecreation() {
        HomeActivity home = TestSupport.startHome();
        DrawerLayout drawer = home.findViewById(R.id.home_drawer);
        drawer.openDrawer(GravityCompat.START, false);
        ((NavigationView) home.findViewById(R.id.home_nav_view)).getMenu().performIdentifierAction(R.id.nav_menu_help, 0);
        drawer.closeDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The help entry starts the guide with a plain start, not for a result.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<GuideActivity> guide = Robolectric.buildActivity(GuideActivity.class, intent).setup();
        // Advances to page 1 and then recreates the activity; the pager must come back on page 1
        // with that page's title and text description, so page 1 is expected to have a description
        // string.
        guide.get().findViewById(R.id.next_guide).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        guide.recreate();
        ViewPager pager = guide.get().findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        GuideNode node = ((GuidePagerAdapter) pager.getAdapter()).getNode(1);
        View page = ((Fragment) pager.getAdapter().instantiateItem(pager, 1)).getView();
        assertEquals(node.getTitle(), ((TextView) page.findViewById(R.id.guide_title)).getText().toString());
        assertEquals(Html.fromHtml(node.getDesc()).toString(), ((TextView) page.findViewById(R.id.guide_desc)).getText().toString());
    }

    private static void tapApp(HomeActivity home) {
        ListView list = home.findViewById(R.id.list);
        int pos = 0;
        while (!((InstalledPackageInfo) list.getItemAtPosition(pos)).getPackageName().equals(home.getPackageName())) pos++;
        list.performItemClick(null, pos, pos);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView sheetList() {
        // Always reads the most recent dialog, so once a sub-menu opens it returns the new sheet's
        // list.
        return ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_menu_list);
    }

    private static List<Integer> sheetIds() {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < sheetList().getCount(); i++) ids.add(((MenuItem) sheetList().getItemAtPosition(i)).getItemId());
        return ids;
    }

    // Taps through the sheet (and its sub-menus) down to the entry with this id.
    private static void pick(int id) {
        // Each round handles one sheet level, so entries up to three levels deep can be reached.
        // For context_menu_1_1_1, the first two rounds click the parents whose sub-menus contain
        // it and the third clicks the entry itself. Menu.findItem also searches nested sub-menus,
        // which lets a top-level parent match an id two levels down.
        for (int depth = 0; depth < 3; depth++) {
            ListView list = sheetList();
            for (int i = 0; i < list.getCount(); i++) {
                MenuItem item = (MenuItem) list.getItemAtPosition(i);
                if (item.getItemId() == id || (item.hasSubMenu() && item.getSubMenu().findItem(id) != null)) {
                    list.performItemClick(null, i, i);
                    shadowOf(Looper.getMainLooper()).idle();
                    if (item.getItemId() == id) return;
                    // After a parent is clicked, the scan starts again on the new latest sheet
                    // instead of continuing through the old list.
                    break;
                }
            }
        }
        // Reached when three rounds pass without clicking an item that has the id itself.
        fail("entry not reached");
    }
}
