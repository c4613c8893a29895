/*
 * Lets the user view and change the automatic-backup settings for one backup kind, chosen by the
 * "backup_mode" intent extra: "apk", "full-data" or "ext-data". onCreate applies a theme from a
 * stored preference and inflates the layout, then initialize reads the extra, binds the views,
 * loads stored values into the switch and spinners, and only then attaches listeners. Each
 * listener writes its value to a preference key prefixed by the mode and calls
 * refreshAutoBackupSettings. That method re-reads the same keys, updates descriptions, visibility
 * and the next-run text, and starts the AutoBackupManager service. Turning the switch on needs
 * BillingManager.checkLicence to pass and, on API 31 and above, exact-alarm permission, which is
 * asked for through a dialog that opens the system settings screen.
 */
package com.zaltetia.ragib.appbackup.iap.activities;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.biller.BillingManager;
import com.zaltetia.ragib.appbackup.iap.dialogs.GeneralDialog;
import com.zaltetia.ragib.appbackup.iap.dialogs.GeneralDialogButtonData;
import com.zaltetia.ragib.appbackup.iap.interfaces.DialogButtonCallback;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;
import com.zaltetia.ragib.appbackup.iap.services.AutoBackupManager;
import com.zaltetia.ragib.appbackup.iap.utils._static.BackupSchedulerUtils;

import java.util.Date;

/**
 * One screen serves all three backup kinds, so almost every method branches on backup_mode to pick
 * the preference keys it reads or writes.
 */
public class AutoBackupSettingsActivity extends AppCompatActivity
{
    /**
     * Request code passed to startActivityForResult for the exact-alarm settings screen, and
     * matched again in onActivityResult.
     */
    private static final int REQUEST_CODE_EXACT_ALARM_PERMISSION_SYSTEM_WINDOW=101;

    private SwitchMaterial auto_backup_settings_main_switch;
    private Spinner auto_backup_mode_spinner;
    private Spinner auto_backup_interval_spinner;
    private Spinner apk_backup_method_spinner;
    private TextView backup_mode_desc;
    private TextView apk_backup_method_spinner_desc;
    private TextView backup_time_desc;
    private TextView next_backup_schedule_descriptor;
    private TextView auto_backup_app_list_locator;
    private ConstraintLayout auto_backup_schedule_settings_ui_holder;
    private ConstraintLayout apk_backup_method_view_holder;
    private ConstraintLayout backup_time_view_holder;

    /**
     * Holds the most recently shown dialog so that onDestroy can dismiss it. Each new dialog
     * replaces the reference, so only the last one is dismissed there.
     */
    private AlertDialog general_dialog;

    /**
     * Set once from the intent extra. It must not be null, because the switch statements on it
     * throw NullPointerException when given a null String.
     */
    private String backup_mode;




    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The theme must be set before setContentView inflates the views. Stored id 0 and any
        // unknown id fall through to the default theme.
        switch (RunTimeDataStorage.preferenceHandler.getInt("theme_id",0,false))
        {
            case 1:
            {
                setTheme(R.style.BlackWhiteNoActionBar);
                break;
            }
            case 2:
            {
                setTheme(R.style.DarkNoActionBar);
                break;
            }
            case 3:
            {
                setTheme(R.style.DeepDarkNoActionBar);
                break;
            }
            case 4:
            {
                // Ids 4 to 7 follow the system night mode: the first style is used in light mode
                // and the second when UI_MODE_NIGHT_YES is set. Example: id 5 on a device in dark
                // mode gives DeepDarkNoActionBar.
                if ((getResources().getConfiguration().uiMode&Configuration.UI_MODE_NIGHT_MASK)!=Configuration.UI_MODE_NIGHT_YES)
                    setTheme(R.style.AppThemeNoActionBar);
                else setTheme(R.style.DarkNoActionBar);
                break;
            }
            case 5:
            {
                if ((getResources().getConfiguration().uiMode&Configuration.UI_MODE_NIGHT_MASK)!=Configuration.UI_MODE_NIGHT_YES)
                    setTheme(R.style.AppThemeNoActionBar);
                else setTheme(R.style.DeepDarkNoActionBar);
                break;
            }
            case 6:
            {
                if ((getResources().getConfiguration().uiMode&Configuration.UI_MODE_NIGHT_MASK)!=Configuration.UI_MODE_NIGHT_YES)
                    setTheme(R.style.BlackWhiteNoActionBar);
                else setTheme(R.style.DarkNoActionBar);
                break;
            }
            case 7:
            {
                if ((getResources().getConfiguration().uiMode&Configuration.UI_MODE_NIGHT_MASK)!=Configuration.UI_MODE_NIGHT_YES)
                    setTheme(R.style.BlackWhiteNoActionBar);
                else setTheme(R.style.DeepDarkNoActionBar);
                break;
            }
            default:
            {
                setTheme(R.style.AppThemeNoActionBar);
                break;
            }
        }
        setContentView(R.layout.activity_auto_backup_settings);
        // Runs after setContentView, because initializeUIComponents looks up views that exist only
        // once the layout is inflated.
        initialize();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        try
        {
            // Dismissing here keeps a dialog that is still showing from outliving the activity.
            // Any exception is only printed, so the teardown still finishes.
            if (general_dialog!=null) general_dialog.dismiss();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK result from the exact-alarm settings screen shows the confirmation. The
        // switch is not turned on here, so the user has to tap it again.
        if (requestCode==REQUEST_CODE_EXACT_ALARM_PERMISSION_SYSTEM_WINDOW)
        {
            if (resultCode==RESULT_OK)
            {
                general_dialog=new GeneralDialog(this, getString(R.string.permissions_str),
                        getString(R.string.permission_granted_can_enable_auto_backup_now),null,true,
                        new GeneralDialogButtonData(getString(R.string.ok_str),null),
                        null,null).show();
            }
        }
    }

    /**
     * The order matters. The mode must be known before data is loaded, views must be bound before
     * use, and listeners come last so that loading values into the spinners does not run their
     * handlers.
     */
    private void initialize()
    {
        initializeActivityData();

        initializeUIComponents();

        initializeUIComponentsData();

        initializeUIComponentListeners();
    }

    private void initializeActivityData()
    {
        // Returns null if the caller did not put the extra; see the note on the backup_mode field.
        backup_mode=getIntent().getStringExtra("backup_mode");
    }

    private void initializeUIComponents()
    {
        auto_backup_settings_main_switch=findViewById(R.id.auto_backup_settings_main_switch);
        apk_backup_method_spinner=findViewById(R.id.apk_backup_method_spinner);
        auto_backup_mode_spinner=findViewById(R.id.auto_backup_mode_spinner);
        auto_backup_interval_spinner=findViewById(R.id.auto_backup_interval_spinner);
        backup_mode_desc=findViewById(R.id.backup_mode_desc);
        apk_backup_method_spinner_desc=findViewById(R.id.apk_backup_method_spinner_desc);
        backup_time_desc=findViewById(R.id.backup_time_desc);
        next_backup_schedule_descriptor=findViewById(R.id.next_backup_schedule_descriptor);
        auto_backup_app_list_locator=findViewById(R.id.auto_backup_app_list_locator);
        auto_backup_schedule_settings_ui_holder=findViewById(R.id.auto_backup_schedule_settings_ui_holder);
        apk_backup_method_view_holder=findViewById(R.id.apk_backup_method_view_holder);
        backup_time_view_holder=findViewById(R.id.backup_time_view_holder);
    }

    private void initializeUIComponentListeners()
    {



        // A click listener is used rather than a change listener, so the setChecked calls made
        // elsewhere in this class do not re-enter this handler.
        auto_backup_settings_main_switch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // If the licence check fails, the switch is forced back off and nothing is stored.
                if (!BillingManager.checkLicence(AutoBackupSettingsActivity.this,false))
                {
                    auto_backup_settings_main_switch.setChecked(false);
                    return;
                }
                boolean is_checked = ((SwitchMaterial)v).isChecked();
                // Permission is checked only when enabling. Turning the switch off is always
                // stored, even when exact alarms are not allowed.
                if (is_checked)
                {
                    if (!isExactAlarmSetAllowed())
                    {
                        auto_backup_settings_main_switch.setChecked(false);
                        return;
                    }
                }

                // An unknown mode matches no case, so nothing is stored, but the refresh below
                // still runs and returns early from its own default branch.
                switch (backup_mode)
                {
                    case "ext-data":
                    {
                        RunTimeDataStorage.preferenceHandler.putBoolean("ext_data_auto_backup_flag",is_checked);
                        break;
                    }
                    case "full-data":
                    {
                        RunTimeDataStorage.preferenceHandler.putBoolean("full_data_auto_backup_flag",is_checked);
                        break;
                    }
                    case "apk":
                    {
                        RunTimeDataStorage.preferenceHandler.putBoolean("apk_auto_backup_flag",is_checked);
                        break;
                    }
                }
                // Passing true for both arguments re-syncs the spinner selections and restarts the
                // backup service so it can pick up the new flag.
                refreshAutoBackupSettings(true,true);
            }
        });

        // The spinner position is stored as-is: 1 means selected apps and any other value means
        // all apps, matching the check in refreshAutoBackupSettings.
        auto_backup_mode_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                switch (backup_mode)
                {
                    case "ext-data":
                    {
                        RunTimeDataStorage.preferenceHandler.putInt("ext_data_auto_backup_mode_id",position);
                        break;
                    }
                    case "full-data":
                    {
                        RunTimeDataStorage.preferenceHandler.putInt("full_data_auto_backup_mode_id",position);
                        break;
                    }
                    case "apk":
                    {
                        RunTimeDataStorage.preferenceHandler.putInt("apk_auto_backup_mode_id",position);
                        break;
                    }
                }
                refreshAutoBackupSettings(true,true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        // Unlike the mode spinner, this one stores a day count (1, 7 or 30) under the
        // "*_interval_id" key, not the position. The refresh maps it back to a position.
        auto_backup_interval_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // spinner position -> interval in days
                int selected_interval;
                switch (position)
                {
                    case 0:
                    {
                        selected_interval=1;
                        break;
                    }
                    case 1:
                    {
                        selected_interval=7;
                        break;
                    }
                    case 2:
                    {
                        selected_interval=30;
                        break;
                    }
                    // A position outside 0 to 2 falls back to the default for each mode: 1 day for
                    // apk and 7 days for the data modes.
                    default:
                    {
                        switch (backup_mode)
                        {
                            case "apk":
                            {
                                selected_interval=1;
                                break;
                            }
                            default:
                            {
                                selected_interval=7;
                                break;
                            }
                        }
                    }
                }
                // An unrecognised mode stores nothing, but it still reaches the refresh call.
                switch (backup_mode)
                {
                    case "ext-data":
                    {
                        RunTimeDataStorage.preferenceHandler.putInt("ext_data_auto_backup_interval_id",selected_interval);
                        break;
                    }
                    case "full-data":
                    {
                        RunTimeDataStorage.preferenceHandler.putInt("full_data_auto_backup_interval_id",selected_interval);
                        break;
                    }
                    case "apk":
                    {
                        RunTimeDataStorage.preferenceHandler.putInt("apk_auto_backup_interval_id",selected_interval);
                        break;
                    }
                }
                refreshAutoBackupSettings(true,true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        // Only the apk mode stores a backup method. In the other modes this only triggers the
        // refresh. A stored 1 shows the install-triggered description and hides the schedule
        // block, while 0 shows the schedule block.
        apk_backup_method_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                switch (backup_mode)
                {
                    case "apk":
                    {
                        RunTimeDataStorage.preferenceHandler.putInt("apk_backup_method_id",position);
                        break;
                    }
                }
                refreshAutoBackupSettings(true,true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        // Opens a time picker preset with the stored "H:M" time for this mode. An unknown mode
        // returns before any dialog is shown.
        backup_time_view_holder.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String old_time_str = null;
                switch (backup_mode)
                {
                    case "ext-data":
                    {
                        old_time_str=RunTimeDataStorage.preferenceHandler.getString("ext_data_backup_schedule_time","0:0",false);
                        break;
                    }
                    case "full-data":
                    {
                        old_time_str=RunTimeDataStorage.preferenceHandler.getString("full_data_backup_schedule_time","0:0",false);
                        break;
                    }
                    case "apk":
                    {
                        old_time_str=RunTimeDataStorage.preferenceHandler.getString("apk_backup_schedule_time","0:0",false);
                        break;
                    }
                    default:
                    {
                        return;
                    }
                }
                int old_hour=0;
                int old_minute=0;
                // Times are stored without zero padding, for example "9:5" for 09:05, so splitting
                // on ":" gives hour 9 and minute 5. A malformed value falls back to midnight.
                if (old_time_str!=null)
                {
                    try
                    {
                        old_hour=Integer.parseInt(old_time_str.split(":")[0]);
                        old_minute=Integer.parseInt(old_time_str.split(":")[1]);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        old_hour=0;
                        old_minute=0;
                    }
                }

                // The last argument, false, selects a 12-hour picker. The stored value remains a
                // 24-hour "H:M" string written in onTimeSet.
                TimePickerDialog time_picker_dialog = new TimePickerDialog(AutoBackupSettingsActivity.this, new TimePickerDialog.OnTimeSetListener()
                {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute)
                    {
                        switch (backup_mode)
                        {
                            case "ext-data":
                            {
                                // For example, 14:05 is stored as "14:5". The parsers here split
                                // on ":" and do not need padding.
                                RunTimeDataStorage.preferenceHandler.putString("ext_data_backup_schedule_time",hourOfDay+":"+minute,false);
                                break;
                            }
                            case "full-data":
                            {
                                RunTimeDataStorage.preferenceHandler.putString("full_data_backup_schedule_time",hourOfDay+":"+minute,false);
                                break;
                            }
                            case "apk":
                            {
                                RunTimeDataStorage.preferenceHandler.putString("apk_backup_schedule_time",hourOfDay+":"+minute,false);
                                break;
                            }
                            default:
                            {
                                Toast.makeText(AutoBackupSettingsActivity.this, R.string.something_wrong_retry, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                        refreshAutoBackupSettings(true,true);
                    }
                },old_hour,old_minute,false);

                time_picker_dialog.show();
            }
        });

        // Opens the app list screen for the same mode. Passing backup_mode on lets that screen
        // work on the same kind of backup.
        auto_backup_app_list_locator.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(AutoBackupSettingsActivity.this,AutoBackupListActivity.class).putExtra("backup_mode",backup_mode));
            }
        });
    }

    /**
     * Returns true when exact alarms can be scheduled. Otherwise it shows an explanatory dialog
     * and returns false, leaving the caller to turn the switch back off.
     */
    private boolean isExactAlarmSetAllowed()
    {
        // canScheduleExactAlarms was added in API 31, so earlier versions are treated as always
        // allowed.
        if (Build.VERSION.SDK_INT<31) return true;
        if (!((AlarmManager)getSystemService(ALARM_SERVICE)).canScheduleExactAlarms())
        {
            general_dialog=new GeneralDialog(AutoBackupSettingsActivity.this, getString(R.string.permissions_str),
                    Html.fromHtml(String.format("%s<br><br><small>%s</small>",
                            getString(R.string.alarm_permission_update_request),
                            getString(R.string.app_may_restart_after_this_operation))), null, false,
                    new GeneralDialogButtonData(getString(R.string.next_STR),new DialogButtonCallback()
            {
                @Override
                public void onButtonAction()
                {
                    // Opens the system exact-alarm settings page for this package, for example
                    // "package:" followed by getPackageName(). The result comes back to
                    // onActivityResult under this request code.
                    startActivityForResult(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).setData(Uri.parse(String.format("package:%s", getPackageName()))), REQUEST_CODE_EXACT_ALARM_PERMISSION_SYSTEM_WINDOW);
                }
            }),
                    new GeneralDialogButtonData(getString(R.string.cancel_btn_text),null),
                    null).show();
            // Returns false while the dialog is still showing, so the switch is already off
            // whatever the user chooses next.
            return false;
        }
        return true;
    }

    /**
     * Loads the stored values for the current mode into the switch label, checked state and
     * spinners, then calls refreshAutoBackupSettings(false,false) to fill the descriptions without
     * starting the service.
     */
    private void initializeUIComponentsData()
    {



        // An unknown mode matches no case, leaving the spinners without adapters and the switch
        // unlabelled.
        switch (backup_mode)
        {
            case "apk":
            {
                if (RunTimeDataStorage.preferenceHandler.getBoolean("apk_auto_backup_flag",false,false))
                {
                    auto_backup_settings_main_switch.setText(Html.fromHtml(String.format("<b>%s</b><br><small>%s</small>",getString(R.string.Auto_Backup_ON),getString(R.string.installers))));
                    auto_backup_settings_main_switch.setChecked(true);
                }
                else
                {
                    auto_backup_settings_main_switch.setText(Html.fromHtml(String.format("<b>%s</b><br><small>%s</small>",getString(R.string.auto_backup_is_off_str),getString(R.string.installers))));
                    auto_backup_settings_main_switch.setChecked(false);
                }
                // Any stored method other than 0 selects position 1, and the default when nothing
                // is stored is 1.
                if (RunTimeDataStorage.preferenceHandler.getInt("apk_backup_method_id",1,false)!=0)
                {
                    setSpinnerItems(apk_backup_method_spinner,getResources().getStringArray(R.array.apk_batch_backup_methods),1);
                }
                else
                {
                    setSpinnerItems(apk_backup_method_spinner,getResources().getStringArray(R.array.apk_batch_backup_methods),0);
                }


                // Only an exact stored 1 selects the second mode entry. Any other value, including
                // the default 0, selects position 0.
                if (RunTimeDataStorage.preferenceHandler.getInt("apk_auto_backup_mode_id",0,false)!=1)
                {
                    setSpinnerItems(auto_backup_mode_spinner,getResources().getStringArray(R.array.batch_backup_modes),0);
                }
                else
                {
                    setSpinnerItems(auto_backup_mode_spinner,getResources().getStringArray(R.array.batch_backup_modes),1);
                }




                // The stored value is a day count: 7 selects position 1, 30 selects position 2,
                // and anything else, including the default 0, selects position 0 (one day).
                switch (RunTimeDataStorage.preferenceHandler.getInt("apk_auto_backup_interval_id",0,false))
                {
                    case 7:
                    {
                        setSpinnerItems(auto_backup_interval_spinner,getResources().getStringArray(R.array.schedule_backup_intervals),1);
                        break;
                    }
                    case 30:
                    {
                        setSpinnerItems(auto_backup_interval_spinner,getResources().getStringArray(R.array.schedule_backup_intervals),2);
                        break;
                    }
                    default:
                    {
                        setSpinnerItems(auto_backup_interval_spinner,getResources().getStringArray(R.array.schedule_backup_intervals),0);
                        break;
                    }
                }


                // Both flags are false because the spinners were just given their positions and
                // the service does not need restarting merely to show the screen.
                refreshAutoBackupSettings(false,false);

                break;
            }
            case "full-data":
            {
                if (RunTimeDataStorage.preferenceHandler.getBoolean("full_data_auto_backup_flag",false,false))
                {
                    auto_backup_settings_main_switch.setText(Html.fromHtml(String.format("<b>%s</b><br><small>%s</small>",getString(R.string.Auto_Backup_ON),getString(R.string.comp_data))));
                    auto_backup_settings_main_switch.setChecked(true);
                }
                else
                {
                    auto_backup_settings_main_switch.setText(Html.fromHtml(String.format("<b>%s</b><br><small>%s</small>",getString(R.string.auto_backup_is_off_str),getString(R.string.comp_data))));
                    auto_backup_settings_main_switch.setChecked(false);
                }


                if (RunTimeDataStorage.preferenceHandler.getInt("full_data_auto_backup_mode_id",0,false)!=1)
                {
                    setSpinnerItems(auto_backup_mode_spinner,getResources().getStringArray(R.array.batch_backup_modes),0);
                }
                else
                {
                    setSpinnerItems(auto_backup_mode_spinner,getResources().getStringArray(R.array.batch_backup_modes),1);
                }




                // For the data modes the fallback is position 1 (7 days) and only an exact 1
                // selects position 0. Example: a stored 14 shows 7 days.
                switch (RunTimeDataStorage.preferenceHandler.getInt("full_data_auto_backup_interval_id",0,false))
                {
                    case 1:
                    {
                        setSpinnerItems(auto_backup_interval_spinner,getResources().getStringArray(R.array.schedule_backup_intervals),0);
                        break;
                    }
                    case 30:
                    {
                        setSpinnerItems(auto_backup_interval_spinner,getResources().getStringArray(R.array.schedule_backup_intervals),2);
                        break;
                    }
                    default:
                    {
                        setSpinnerItems(auto_backup_interval_spinner,getResources().getStringArray(R.array.schedule_backup_intervals),1);
                        break;
                    }
                }

                refreshAutoBackupSettings(false,false);

                break;
            }
            case "ext-data":
            {
                if (RunTimeDataStorage.preferenceHandler.getBoolean("ext_data_auto_backup_flag",false,false))
                {
                    auto_backup_settings_main_switch.setText(Html.fromHtml(String.format("<b>%s</b><br><small>%s</small>",getString(R.string.Auto_Backup_ON),getString(R.string.ext_data))));
                    auto_backup_settings_main_switch.setChecked(true);
                }
                else
                {
                    auto_backup_settings_main_switch.setText(Html.fromHtml(String.format("<b>%s</b><br><small>%s</small>",getString(R.string.auto_backup_is_off_str),getString(R.string.ext_data))));
                    auto_backup_settings_main_switch.setChecked(false);
                }


                if (RunTimeDataStorage.preferenceHandler.getInt("ext_data_auto_backup_mode_id",0,false)!=1)
                {
                    setSpinnerItems(auto_backup_mode_spinner,getResources().getStringArray(R.array.batch_backup_modes),0);
                }
                else
                {
                    setSpinnerItems(auto_backup_mode_spinner,getResources().getStringArray(R.array.batch_backup_modes),1);
                }




                switch (RunTimeDataStorage.preferenceHandler.getInt("ext_data_auto_backup_interval_id",0,false))
                {
                    case 1:
                    {
                        setSpinnerItems(auto_backup_interval_spinner,getResources().getStringArray(R.array.schedule_backup_intervals),0);
                        break;
                    }
                    case 30:
                    {
                        setSpinnerItems(auto_backup_interval_spinner,getResources().getStringArray(R.array.schedule_backup_intervals),2);
                        break;
                    }
                    default:
                    {
                        setSpinnerItems(auto_backup_interval_spinner,getResources().getStringArray(R.array.schedule_backup_intervals),1);
                        break;
                    }
                }

                refreshAutoBackupSettings(false,false);

                break;
            }
        }
    }

    /**
     * refresh_service_modes re-applies the stored selections to the spinners, and start_service
     * (re)starts AutoBackupManager. An unknown backup_mode returns before any view changes.
     */
    private void refreshAutoBackupSettings(boolean refresh_service_modes,boolean start_service)
    {
        boolean is_this_auto_backup_enabled;
        // only the apk mode has a backup method; the other modes always run on schedule (method 0)
        int apk_backup_method_id=0;
        int auto_backup_mode_id;
        int auto_backup_interval_id;
        String auto_backup_interval_time;
        switch (backup_mode)
        {
            case "apk":
            {
                is_this_auto_backup_enabled=RunTimeDataStorage.preferenceHandler.getBoolean("apk_auto_backup_flag",false,false);
                apk_backup_method_id = RunTimeDataStorage.preferenceHandler.getInt("apk_backup_method_id",1,false);
                auto_backup_mode_id = RunTimeDataStorage.preferenceHandler.getInt("apk_auto_backup_mode_id",0,false);
                // The stored interval defaults to 1 day for apk and 7 for the data modes, matching
                // the fallbacks in the interval listener.
                auto_backup_interval_id = RunTimeDataStorage.preferenceHandler.getInt("apk_auto_backup_interval_id",1,false);

                apk_backup_method_view_holder.setVisibility(View.VISIBLE);
                if (apk_backup_method_id==1)
                {
                    apk_backup_method_spinner_desc.setText(R.string.app_installers_will_be_backed_up_right_after_they_are_installed);
                }
                else
                {
                    apk_backup_method_spinner_desc.setText(R.string.components_will_be_backed_up_periodically_at_a_given_time);
                }
                // Selection uses the stored id directly as the position, so it assumes the stored
                // value is 0 or 1.
                if (refresh_service_modes) apk_backup_method_spinner.setSelection(apk_backup_method_id,false);
                break;
            }
            case "full-data":
            {
                is_this_auto_backup_enabled=RunTimeDataStorage.preferenceHandler.getBoolean("full_data_auto_backup_flag",false,false);
                auto_backup_mode_id = RunTimeDataStorage.preferenceHandler.getInt("full_data_auto_backup_mode_id",0,false);
                auto_backup_interval_id = RunTimeDataStorage.preferenceHandler.getInt("full_data_auto_backup_interval_id",7,false);
                break;
            }
            case "ext-data":
            {
                is_this_auto_backup_enabled=RunTimeDataStorage.preferenceHandler.getBoolean("ext_data_auto_backup_flag",false,false);
                auto_backup_mode_id = RunTimeDataStorage.preferenceHandler.getInt("ext_data_auto_backup_mode_id",0,false);
                auto_backup_interval_id = RunTimeDataStorage.preferenceHandler.getInt("ext_data_auto_backup_interval_id",7,false);
                break;
            }
            default:
            {
                return;
            }
        }

        // Mode 1 means selected apps only, and any other stored value is described as backing up
        // all apps.
        if (auto_backup_mode_id!=1)
        {
            backup_mode_desc.setText(R.string.auto_backup_will_backup_all_str);
        }
        else
        {
            backup_mode_desc.setText(R.string.auto_backup_will_backup_selected_str);
        }
        if (refresh_service_modes) auto_backup_mode_spinner.setSelection(auto_backup_mode_id,false);

        // The schedule block shows only when the method is 0, which is always the case for data
        // modes. Below, the day count maps to a position: 1 or less gives 0, exactly 7 gives 1,
        // and any other value gives 2, so 14 also shows as 30 days.
        auto_backup_schedule_settings_ui_holder.setVisibility(apk_backup_method_id==0 ? View.VISIBLE : View.GONE);
        // interval in days -> spinner position
        if (refresh_service_modes) auto_backup_interval_spinner.setSelection(auto_backup_interval_id>1 ? (auto_backup_interval_id==7 ? 1 : 2) : 0,false);

        // Starts from a midnight fallback. Each known mode overwrites it from its own key, whose
        // default is "0:0".
        auto_backup_interval_time="0:00";
        switch (backup_mode)
        {
            case "ext-data":
            {
                auto_backup_interval_time=RunTimeDataStorage.preferenceHandler.getString("ext_data_backup_schedule_time","0:0",false);
                break;
            }
            case "full-data":
            {
                auto_backup_interval_time=RunTimeDataStorage.preferenceHandler.getString("full_data_backup_schedule_time","0:0",false);
                break;
            }
            case "apk":
            {
                auto_backup_interval_time=RunTimeDataStorage.preferenceHandler.getString("apk_backup_schedule_time","0:0",false);
                break;
            }
        }
        // A string that fails to parse, such as "abc", falls back to 0:0, which getTimeStr shows
        // as "12:00 am".
        if (auto_backup_interval_time!=null)
        {
            int semantic_hour;
            int semantic_minute;
            try
            {
                semantic_hour=Integer.parseInt(auto_backup_interval_time.split(":")[0]);
                semantic_minute=Integer.parseInt(auto_backup_interval_time.split(":")[1]);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                semantic_minute=0;
                semantic_hour=0;
            }
            backup_time_desc.setText(getTimeStr(semantic_hour,semantic_minute));
        }

        // The next-run time is shown only for scheduled backups that are enabled. For
        // install-triggered apk backup, or when disabled, the text is cleared.
        if (is_this_auto_backup_enabled && apk_backup_method_id==0)
        {
            // getNextScheduleTime is treated as epoch milliseconds for new Date, and the result is
            // shown through Date.toString.
            next_backup_schedule_descriptor.setText(Html.fromHtml(String.format("<b><u>%s</b></u><br>%s",
                    getString(R.string.next_backup_str),
                    new Date(BackupSchedulerUtils.getNextScheduleTime(RunTimeDataStorage.preferenceHandler,backup_mode)))));
        }
        else
        {
            next_backup_schedule_descriptor.setText(null);
        }

        // On API 26 and above, starting a background service is restricted, so
        // startForegroundService is used there.
        if (start_service)
        {
            if (Build.VERSION.SDK_INT>=26) startForegroundService(new Intent(this,AutoBackupManager.class));
            else startService(new Intent(this,AutoBackupManager.class));
        }
    }

    /**
     * A new adapter is built on each call. Passing false to setSelection jumps to the item without
     * animating; to_select must be a valid index into items.
     */
    private void setSpinnerItems(Spinner spinner, String[] items, int to_select)
    {
        ArrayAdapter adapter = new ArrayAdapter(AutoBackupSettingsActivity.this, R.layout.spinner_style,items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(to_select,false);
    }

    /**
     * Converts a 24-hour hour and minute into a zero-padded 12-hour string. Examples: (0,5) gives
     * "12:05 am", (12,0) gives "12:00 pm", (13,30) gives "01:30 pm".
     */
    private String getTimeStr(int hours, int minutes)
    {
        String am_pm = "am";
        // Midnight becomes 12 am and noon stays 12 but switches to pm. Hours 13 to 23 have 12
        // subtracted, and hours 1 to 11 stay am.
        if (hours==0)
        {
            hours=12;
        }
        else if (hours==12)
        {
            am_pm="pm";
        }
        else if (hours>12)
        {
            hours=hours-12;
            am_pm="pm";
        }
        // Both parts are padded to two digits. For example, hours 9 and minutes 5 give "09:05".
        String time_str = ((hours<10)?"0":"")+hours+":"+((minutes>=10)?"":"0")+minutes+" "+am_pm;
        return time_str;
    }
}
