package com.zaltetia.ragib.appbackup.iap.activities;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.material.tabs.TabLayout;
import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;
import com.zaltetia.ragib.appbackup.iap.shell.Shell;

public class HomeActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {




    private TabLayout app_location;


    private DrawerLayout home_drawer;




    //multi selection action mode
    private class MultiSelectActionMode implements ActionMode.Callback {

        private ActionMode main_mode;
        private TextView title_txt_view;
        private CheckBox selection_status_box;
        private int selected_tab_pos;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            main_mode = mode;
            // The tab is read once here. The menu and the hidden tabs follow this value for the
            // whole life of the mode.
            selected_tab_pos = app_location.getSelectedTabPosition();
            //disable drawer
            home_drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            //create custom layout to display selection status
            LayoutInflater layout_inflator = getLayoutInflater();

            // With a null parent, the root's layout_ attributes are ignored until setCustomView
            // attaches the view.
            View selection_status_layout = layout_inflator.inflate(R.layout.selection_layout, null, false);
            selection_status_box = selection_status_layout.findViewById(R.id.selection_status_box);
            title_txt_view = selection_status_layout.findViewById(R.id.title_txt_view);
            selection_status_box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The listener is only set on selection_status_box, so v is always a CheckBox.
                    // isChecked already gives the state after the click.
                    updateActionModeUi(true, ((CheckBox) v).isChecked());
                }
            });

            //set custom view to action mode
            main_mode.setCustomView(selection_status_layout);

            //set title and selection status
            updateActionModeUi(false, false);


            // Tabs 0 to 2 share one menu and tab 3 uses another, so the tabs of the other group
            // are hidden. INVISIBLE keeps their space, so the remaining tabs do not shift.
            if (selected_tab_pos != 3) {
                //hide the fourth tab
                app_location.getTabAt(3).view.setVisibility(View.INVISIBLE);
            } else {
                //hide the first three tabs
                app_location.getTabAt(0).view.setVisibility(View.INVISIBLE);
                app_location.getTabAt(1).view.setVisibility(View.INVISIBLE);
                app_location.getTabAt(2).view.setVisibility(View.INVISIBLE);
            }
            //inflate menu
            if (selected_tab_pos < 3)
                mode.getMenuInflater().inflate(R.menu.instlled_apps_multi_select_menu, menu);
            else
                mode.getMenuInflater().inflate(R.menu.installer_and_data_package_multi_select_menu, menu);

            //hide menu items that need root when root is not available
            if (RunTimeDataStorage.preferenceHandler.getBoolean("unavailable_features_visibility_flag", true, false)) {
                if (selected_tab_pos < 3 && !Shell.SU.available()) {
                    // From Android 11 (API R) a different set of items is hidden. The two lists
                    // are not the same.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

                        // findItem returns null for an id that is not in the inflated menu, and
                        // setVisible would then throw. Each id here must exist in the
                        // installed-apps menu.
                        menu.findItem(R.id.msmi1sm2).setVisible(false);
                        menu.findItem(R.id.msmi1sm3).setVisible(false);
                        menu.findItem(R.id.msmi2sm1sm2).setVisible(false);
                        menu.findItem(R.id.msmi2sm1sm3).setVisible(false);
                        menu.findItem(R.id.msmi2sm2sm2).setVisible(false);
                        menu.findItem(R.id.msmi2sm2sm3).setVisible(false);
                        menu.findItem(R.id.msmi2sm3sm2).setVisible(false);
                        menu.findItem(R.id.msmi2sm3sm3).setVisible(false);
                        menu.findItem(R.id.msmi2sm4sm2).setVisible(false);
                        menu.findItem(R.id.msmi2sm4sm3).setVisible(false);
                        menu.findItem(R.id.msmi9).setVisible(false);
                        menu.findItem(R.id.msmi10).setVisible(false);
                        menu.findItem(R.id.msmi11).setVisible(false);
                        menu.findItem(R.id.msmi12).setVisible(false);
                        menu.findItem(R.id.msmi13).setVisible(false);
                        menu.findItem(R.id.msmi8).setVisible(false);
                    } else {
                        menu.findItem(R.id.msmi1sm3).setVisible(false);
                        menu.findItem(R.id.msmi2sm1sm3).setVisible(false);
                        menu.findItem(R.id.msmi2sm2sm3).setVisible(false);
                        menu.findItem(R.id.msmi2sm3sm3).setVisible(false);
                        menu.findItem(R.id.msmi2sm4sm3).setVisible(false);
                        menu.findItem(R.id.msmi9sm2).setVisible(false);
                        menu.findItem(R.id.msmi10sm2).setVisible(false);
                        menu.findItem(R.id.msmi11).setVisible(false);
                        menu.findItem(R.id.msmi12).setVisible(false);
                        menu.findItem(R.id.msmi13).setVisible(false);
                        menu.findItem(R.id.msmi8).setVisible(false);
                    }
                }
            }


            // Returning false here would cancel the action mode.
            return true;
        }



    }
}
