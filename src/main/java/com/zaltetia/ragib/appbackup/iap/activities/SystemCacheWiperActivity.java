/*
 * Lets the user pick which system cache areas to delete, then deletes them one after another on a
 * background thread while showing progress. A start tap reads the three checkboxes, swaps the
 * option panels for a status panel, and runs the selected removals through ShellUtils. Steps
 * always run in the order downloaded cache, dalvik cache, cache partition, whatever order the
 * boxes appear in. The worker and the UI share two flags: wipe_started, set by the worker, changes
 * how back presses are handled, while stop_wipe, set by the stop button or the back dialog, makes
 * the worker skip any step not yet begun. When the worker ends, it finishes the activity.
 */
package com.zaltetia.ragib.appbackup.iap.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.dialogs.GeneralDialog;
import com.zaltetia.ragib.appbackup.iap.dialogs.GeneralDialogButtonData;
import com.zaltetia.ragib.appbackup.iap.interfaces.DialogButtonCallback;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;
import com.zaltetia.ragib.appbackup.iap.utils._static.ShellUtils;

import java.io.File;

public class SystemCacheWiperActivity extends AppCompatActivity {
    private ConstraintLayout upper_node;
    private LinearLayout mid_node;
    private LinearLayout bottom_node;

    private LinearLayout bottom_node_part_1;
    private LinearLayout bottom_node_part_2;

    private CheckBox check_cache_partition;
    private CheckBox check_downloaded_cache;
    private CheckBox check_dalvik;

    private ImageButton check_cache_partition_warning;
    private ImageButton check_downloaded_cache_warning;
    private ImageButton check_dalvik_warning;

    private Button start_wipe_btn;
    private Button stop_wipe_btn;
    private TextView cache_wipe_status_descriptor;
    private ProgressBar cache_wipe_progress;

    private AlertDialog general_dialog;

    /**
     * Flags shared between the UI thread and the worker thread. stop_wipe is only checked before
     * each removal step, so a removal already running is not cut short.
     */
    private int menu_theme_id, dialog_theme_id, window_theme_id;
    private boolean stop_wipe;

    /**
     * Set to true by the worker as it begins and never cleared here, so after a start every back
     * press asks for confirmation until the activity finishes.
     */
    private boolean wipe_started;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same theme selection as the other settings screens: 0 or an unlisted value gives the
        // default style, 1 to 3 are fixed, and 4 to 7 follow the system night mode. setTheme has
        // to come before setContentView for the style to apply.
        switch( RunTimeDataStorage.preferenceHandler.getInt( "theme_id", 0, false ) ){

            case 1:
                this.setTheme( R.style.BlackWhiteActionBar );
                break;

            case 2:
                this.setTheme( R.style.DarkActionBar );
                break;

            case 3:
                this.setTheme( R.style.DeepDarkActionBar );
                break;

            case 4: {
                int theme_tag = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                if( theme_tag != Configuration.UI_MODE_NIGHT_YES ) {
                    this.setTheme( R.style.AppThemeActionBar );
                }
                else{
                    this.setTheme( R.style.DarkActionBar );
                }
                break;
            }

            case 5: {
                int theme_tag = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                if( theme_tag != Configuration.UI_MODE_NIGHT_YES ) {
                    this.setTheme( R.style.AppThemeActionBar );
                }
                else{
                    this.setTheme( R.style.DeepDarkActionBar );
                }
                break;
            }

            case 6: {
                int theme_tag = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                if( theme_tag != Configuration.UI_MODE_NIGHT_YES ) {
                    this.setTheme( R.style.BlackWhiteActionBar );
                }
                else{
                    this.setTheme( R.style.DarkActionBar );
                }
                break;
            }

            case 7: {
                int theme_tag = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                if( theme_tag != Configuration.UI_MODE_NIGHT_YES ) {
                    this.setTheme( R.style.BlackWhiteActionBar );
                }
                else{
                    this.setTheme( R.style.DeepDarkActionBar );
                }
                break;
            }

            default:
                this.setTheme( R.style.AppThemeActionBar );
        }
        setContentView( R.layout.activity_system_cache_wiper );
        initialize();
    }


    @Override
    public void onBackPressed() {
        // While a wipe is running, leaving needs confirmation. Choosing continue first sets
        // stop_wipe so the worker skips the remaining steps, then leaves through the superclass,
        // which bypasses this override so the dialog isn't shown again. Cancel keeps the screen
        // open and lets the wipe go on.
        if( wipe_started ){
            String s = getString( R.string.warning_str );
            String s1 = getString( R.string.this_will_stop_cache_wipe_process );
            String s2 = getString( R.string.continue_ );
            final String s3 = getString( R.string.cancel_btn_text );
            general_dialog = new GeneralDialog( this, s, s1, null, true, new GeneralDialogButtonData( s2, new DialogButtonCallback() {
                @Override
                public void onButtonAction() {
                    stop_wipe = true;
                    SystemCacheWiperActivity.super.onBackPressed();
                }
            } ), new GeneralDialogButtonData( s3, null ), null ).show();
        }
        else{
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses the warning or confirmation dialog so its window isn't left attached to the
        // destroyed activity.
        if( general_dialog != null ){
            general_dialog.dismiss();
        }
        super.onDestroy();
    }

    private void initialize(){
        // Activity data is set up before the views are looked up and their listeners attached.
        initializeActivityData();
        initializeUIComponents();
    }

    private void initializeActivityData(){

    }

    private void initializeUIComponents(){
        upper_node = findViewById( R.id.upper_node );
        mid_node = findViewById( R.id.mid_node );
        bottom_node = findViewById( R.id.bottom_node );

        bottom_node_part_1 = findViewById( R.id.bottom_node_part_1 );
        bottom_node_part_2 = findViewById( R.id.bottom_node_part_2 );

        check_cache_partition = findViewById( R.id.check_cache_partition );
        check_downloaded_cache = findViewById( R.id.check_downloaded_cache );
        check_dalvik = findViewById( R.id.check_dalvik );

        check_cache_partition_warning = findViewById( R.id.check_cache_partition_warning );
        check_downloaded_cache_warning = findViewById( R.id.check_downloaded_cache_warning );
        check_dalvik_warning = findViewById( R.id.check_dalvik_warning );

        start_wipe_btn = findViewById( R.id.start_wipe_btn );
        stop_wipe_btn = findViewById( R.id.stop_wipe_btn );
        cache_wipe_status_descriptor = findViewById( R.id.cache_wipe_status_descriptor );
        cache_wipe_progress = findViewById( R.id.cache_wipe_progress );

        start_wipe_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checkbox states are read on the UI thread before the worker starts. They are
                // also copied into final locals because the anonymous Runnable can only capture
                // effectively final values.
                final boolean cache_partition_checked = check_cache_partition.isChecked();
                final boolean downloaded_cache_checked = check_downloaded_cache.isChecked();
                final boolean dalvik_checked = check_dalvik.isChecked();

                // With no box checked, no thread is started and only a toast is shown.
                if( cache_partition_checked || downloaded_cache_checked || dalvik_checked ){
                    // Hides the option panels and shows the status panel and the stop button, so
                    // the choices can't be changed while the wipe runs.
                    upper_node.setVisibility( View.GONE );
                    bottom_node_part_1.setVisibility( View.GONE );
                    bottom_node_part_2.setVisibility( View.VISIBLE );
                    mid_node.setVisibility( View.VISIBLE );

                    new Thread( new Runnable() {
                        @Override
                        public void run() {
                            // The flag is set inside the worker. Until the thread actually runs, a
                            // back press still leaves without asking.
                            wipe_started = true;
                            // Views may only be touched on the main thread, so every status and
                            // progress change is posted through runOnUiThread.
                            SystemCacheWiperActivity.this.runOnUiThread( new Runnable() {
                                @Override
                                public void run() {
                                    cache_wipe_status_descriptor.setText( R.string.collecting_storage_info_str );
                                    cache_wipe_progress.setIndeterminate( true );
                                }
                            } );
                            // The download cache path comes from the platform and can be null,
                            // which the check below handles. The cache partition path is built as
                            // "/cache" from the separator, and the dalvik cache path sits under
                            // the data directory.
                            File download_cache_directory = Environment.getDownloadCacheDirectory();
                            File cache_partition_directory = new File( File.separator + "cache" );
                            File dalvik_cache_directory = new File( Environment.getDataDirectory(),"dalvik-cache" );

                            if( downloaded_cache_checked && download_cache_directory != null ) {
                                // Each step checks stop_wipe just before it starts. For example,
                                // with dalvik and cache partition checked and stop pressed during
                                // the dalvik step, the dalvik removal still completes, the cache
                                // partition step is skipped, and the activity then finishes.
                                if( !stop_wipe ) {
                                    SystemCacheWiperActivity.this.runOnUiThread( new Runnable() {
                                        @Override
                                        public void run() {
                                            cache_wipe_status_descriptor.setText( R.string.wiping_downloaded_caches_str );
                                        }
                                    } );

                                    ShellUtils.removeFiles( null, download_cache_directory.getAbsolutePath(), false, true );
                                }
                            }
                            if( dalvik_checked ){
                                if( !stop_wipe ) {
                                    SystemCacheWiperActivity.this.runOnUiThread( new Runnable() {
                                        @Override
                                        public void run() {
                                            cache_wipe_status_descriptor.setText( R.string.wiping_dalvik_cache_str );
                                        }
                                    } );

                                    ShellUtils.removeFiles( null, dalvik_cache_directory.getAbsolutePath(), false, true );
                                }
                            }
                            if( cache_partition_checked ){
                                if( !stop_wipe ) {
                                    SystemCacheWiperActivity.this.runOnUiThread( new Runnable() {
                                        @Override
                                        public void run() {
                                            cache_wipe_status_descriptor.setText( R.string.wiping_cache_partition_ );
                                        }
                                    } );

                                    ShellUtils.removeFiles( null, cache_partition_directory.getAbsolutePath(), false, true );
                                }
                            }
                            // Runs whether the steps completed or were skipped, so the screen
                            // always closes once the worker is done.
                            SystemCacheWiperActivity.this.runOnUiThread( new Runnable() {
                                @Override
                                public void run() {
                                    SystemCacheWiperActivity.this.finish();
                                }
                            } );
                        }
                    } ).start();
                }
                else{
                    Toast.makeText( SystemCacheWiperActivity.this, R.string.need_to_select_at_least_one_option_str, Toast.LENGTH_SHORT ).show();
                }
            }
        });

        // Each of the three warning buttons shows one explanatory text with a single close button.
        // The dialog is stored in general_dialog so onDestroy can dismiss it.
        check_cache_partition_warning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String s = SystemCacheWiperActivity.this.getString( R.string.warning_str );
                String s1 = SystemCacheWiperActivity.this.getString( R.string.sys_cache_cleaner_warning_1 );
                String s2 = SystemCacheWiperActivity.this.getString( R.string.close );
                general_dialog = new GeneralDialog( SystemCacheWiperActivity.this, s, s1, null, true, new GeneralDialogButtonData( s2, null ), null, null ).show();
            }
        });
        check_downloaded_cache_warning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String s = SystemCacheWiperActivity.this.getString( R.string.warning_str );
                String s1 = SystemCacheWiperActivity.this.getString( R.string.sys_cache_cleaner_warning_2 );
                String s2 = SystemCacheWiperActivity.this.getString( R.string.close );
                general_dialog = new GeneralDialog( SystemCacheWiperActivity.this, s, s1, null, true, new GeneralDialogButtonData( s2, null ), null, null ).show();
            }
        });
        check_dalvik_warning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String s = SystemCacheWiperActivity.this.getString( R.string.warning_str );
                String s1 = SystemCacheWiperActivity.this.getString( R.string.sys_cache_cleaner_warning_3 );
                String s2 = SystemCacheWiperActivity.this.getString( R.string.close );
                general_dialog = new GeneralDialog( SystemCacheWiperActivity.this, s, s1, null, true, new GeneralDialogButtonData( s2, null ), null, null ).show();
            }
        });

        stop_wipe_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only raises the flag and shows a stopping status. The worker notices it at its
                // next step check, skips the rest and then finishes the activity.
                stop_wipe = true;
                cache_wipe_status_descriptor.setText( R.string.stopping_str );
                cache_wipe_progress.setIndeterminate( true );
            }
        });
    }
}
