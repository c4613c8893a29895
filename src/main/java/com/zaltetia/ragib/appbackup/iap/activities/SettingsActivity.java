/*
 * Shows the app's top-level settings menu as a list, and opens the matching screen, mail app,
 * store page or translation dialog when a row is tapped. onCreate applies the saved theme,
 * inflates the layout and then fills the list. Tap positions are tied to the order of rows built
 * in initializeSettingsList, so the two must be changed together. When the general settings screen
 * returns and a theme change is pending in RunTimeDataStorage, the activity restarts itself so
 * that onCreate applies the new theme.
 */
package com.zaltetia.ragib.appbackup.iap.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.adapters.SettingsNodeAdapter;
import com.zaltetia.ragib.appbackup.iap.dialogs.GeneralDialog;
import com.zaltetia.ragib.appbackup.iap.dialogs.GeneralDialogButtonData;
import com.zaltetia.ragib.appbackup.iap.interfaces.DialogButtonCallback;
import com.zaltetia.ragib.appbackup.iap.models.Triple;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends AppCompatActivity{
    private ListView settings_list;
    private AlertDialog general_dialog;

    /**
     * Request codes passed to startActivityForResult. onActivityResult reacts only to
     * GENERAL_SETTINGS_ACTIVITY_CODE; the other codes reach it but change nothing.
     */
    private final int GENERAL_SETTINGS_ACTIVITY_CODE = 101;
    private final int APK_BACKUP_SETTINGS_ACTIVITY_CODE = 102;
    private final int DATA_BACKUP_SETTINGS_ACTIVITY_CODE = 103;
    private final int DATA_RESTORE_SETTINGS_ACTIVITY_CODE = 104;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Maps the stored theme_id to a style. 0 or any unlisted value gives AppThemeActionBar, 1
        // to 3 give fixed styles, and 4 to 7 pick a light or dark style from the system night
        // mode. setTheme must run before setContentView or the views are inflated with the old
        // theme.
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
                // Masking uiMode keeps only the night bits. For theme_id 4 with the system in
                // night mode, the result equals UI_MODE_NIGHT_YES, so DarkActionBar is used; any
                // other result, including "undefined", takes the light style.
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

        // initialize looks up views in this layout, so the layout has to be set first.
        setContentView( R.layout.activity_settings );
        initialize();
    }


    @Override
    protected void onDestroy() {
        // Dismisses any dialog still showing so its window isn't left attached to an activity
        // being destroyed.
        if( general_dialog != null ){
            general_dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // theme_change_pending is read from shared runtime storage and is not cleared here.
        // Finishing and then starting a fresh instance makes onCreate run again and pick up the
        // new theme_id.
        if( requestCode == GENERAL_SETTINGS_ACTIVITY_CODE && RunTimeDataStorage.theme_change_pending ){
            finish();
            startActivity( new Intent( SettingsActivity.this, SettingsActivity.class ) );
            // Replaces the default transition so the restart looks like a slide instead of a new
            // screen opening.
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        }
    }

    private void initialize(){
        // Views are looked up before the adapter is set, because initializeUIComponentsData uses
        // settings_list.
        initializeUIComponents();
        initializeUIComponentsData();
    }

    private void initializeUIComponents(){
        settings_list = findViewById( R.id.settings_list );
        settings_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // i is the row position in the order built by initializeSettingsList. For example,
                // position 0 is the label_1 row and position 10 is the label_6 row, which matches
                // the title of the dialog in case 10. Reordering the list without changing this
                // switch opens the wrong screens.
                switch( i ){
                    case 0:
                        SettingsActivity.this.startActivityForResult( new Intent( SettingsActivity.this, GeneralSettingsActivity.class ), GENERAL_SETTINGS_ACTIVITY_CODE );
                        break;
                    case 1:
                        SettingsActivity.this.startActivityForResult( new Intent( SettingsActivity.this, InstallerSettingsActivity.class ), APK_BACKUP_SETTINGS_ACTIVITY_CODE );
                        break;
                    case 2:
                        // Started without a request code, so returning from this screen never
                        // triggers the restart check in onActivityResult. The same holds for cases
                        // 2, 5, 6 and 7.
                        SettingsActivity.this.startActivity( new Intent( SettingsActivity.this, InstallerBackupSettingsActivity.class ) );
                        break;
                    case 3:
                        SettingsActivity.this.startActivityForResult( new Intent( SettingsActivity.this, DataBackupSettingsParentActivity.class ), DATA_BACKUP_SETTINGS_ACTIVITY_CODE );
                        break;
                    case 4:
                        SettingsActivity.this.startActivityForResult( new Intent( SettingsActivity.this, DataRestoreSettingsParentActivity.class ), DATA_RESTORE_SETTINGS_ACTIVITY_CODE );
                        break;
                    case 5:
                        SettingsActivity.this.startActivity( new Intent( SettingsActivity.this, AutoBackupSettingsParentActivity.class ) );
                        break;
                    case 6:
                        SettingsActivity.this.startActivity( new Intent( SettingsActivity.this, SecuritySettingsActivity.class ) );
                        break;
                    case 7:
                        SettingsActivity.this.startActivity( new Intent( SettingsActivity.this, AdditionalSettingsActivity.class ) );
                        break;
                    case 8:
                        Intent email = new Intent(Intent.ACTION_VIEW);
                        // Builds a mailto URI with no address in the path. The subject includes
                        // the app name, the body is empty and the recipient goes in the "to" query
                        // field. The chooser lets the user pick the mail app.
                        email.setData(Uri.parse("mailto:?subject=Feedback for " + getString( R.string.app_name ) + "&body=" + "" + "&to=" + getString( R.string.contact_email )));
                        startActivity(Intent.createChooser(email, getString( R.string.send_feed_str)));
                        break;
                    case 9:
                        try{
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + SettingsActivity.this.getPackageName()));
                            // Limits the intent to the store app with this package name. If that
                            // app is missing, startActivity throws, and the catch shows a toast
                            // instead of a crash.
                            intent.setPackage("com.android.vending");
                            SettingsActivity.this.startActivity(intent);
                        }
                        catch( Exception e ){
                            e.printStackTrace();
                            Toast.makeText( SettingsActivity.this, R.string.app_not_installed_str, Toast.LENGTH_SHORT ).show();
                        }
                        break;
                    case 10:
                        // The dialog is kept in general_dialog so that onDestroy can dismiss it.
                        general_dialog = new GeneralDialog( SettingsActivity.this,
                            SettingsActivity.this.getString( R.string.main_setting_label_6 ),
                            Html.fromHtml( SettingsActivity.this.getString( R.string.main_setting_desc_6 )
                                    + "<br><br>"
                                    + String.format(
                                            SettingsActivity.this.getString( R.string.click_x_to_goto_translation_page ),
                                        "<font color=\"#0EA77F\"><b>" + SettingsActivity.this.getString( R.string.open_link ) + "</b></font>",
                                        "<font color=\"#0EA77F\"><b>" + "https://translate.example/project" + "</b></font>"
                                    )
                            ),
                            null,
                            true,
                            new GeneralDialogButtonData(
                                    SettingsActivity.this.getString( R.string.open_link ),
                                    new DialogButtonCallback() {
                                        @Override
                                        public void onButtonAction() {
                                            try{
                                                // Opens the project page with a plain VIEW intent.
                                                // If no app can handle it, the exception is only
                                                // printed and the dialog gives no feedback.
                                                SettingsActivity.this.startActivity(
                                                        new Intent( Intent.ACTION_VIEW )
                                                                .setData( Uri.parse( "https://translate.example/project" ) )
                                                );
                                            }
                                            catch( Exception e ){
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                            ),
                            new GeneralDialogButtonData(
                                    SettingsActivity.this.getString( R.string.cancel_btn_text ),
                                    null
                            ),
                            null
                        ).show();
                        break;
                }
            }
        });
    }

    private void initializeUIComponentsData(){
        // Supplies the rows built below to the adapter. Each row's position is the index used by
        // the click switch.
        settings_list.setAdapter( new SettingsNodeAdapter( this, initializeSettingsList(), true ) );
    }

    private List<Triple> initializeSettingsList(){
        // A local list that hides the settings_list field of the same name. Each Triple holds a
        // label, a description and an empty third value.
        List<Triple> settings_list = new ArrayList<>( 0 );
        // Rows are added in display order, not label-number order; label_8 comes second and
        // label_6 comes last.
        settings_list.add( new Triple( getString( R.string.main_setting_label_1 ), getString( R.string.main_setting_desc_1 ), "" ) );
        settings_list.add( new Triple( getString( R.string.main_setting_label_8 ), getString( R.string.main_setting_desc_8 ), "" ) );
        settings_list.add( new Triple( getString( R.string.main_setting_label_2 ), getString( R.string.main_setting_desc_2 ), "" ) );
        settings_list.add( new Triple( getString( R.string.main_setting_label_3 ), getString( R.string.main_setting_desc_3 ), "" ) );
        settings_list.add( new Triple( getString( R.string.main_setting_label_7 ), getString( R.string.main_setting_desc_7 ), "" ) );
        settings_list.add( new Triple( getString( R.string.main_setting_label_9 ), getString( R.string.main_setting_desc_9 ), "" ) );
        settings_list.add( new Triple( getString( R.string.main_setting_label_10 ), getString( R.string.main_setting_desc_10 ), "" ) );
        settings_list.add( new Triple( getString( R.string.main_setting_label_11 ), getString( R.string.main_setting_desc_11 ), "" ) );
        settings_list.add( new Triple( getString( R.string.main_setting_label_4 ), getString( R.string.main_setting_desc_4 ), "" ) );
        settings_list.add( new Triple( getString( R.string.main_setting_label_5 ), getString( R.string.main_setting_desc_5 ), "" ) );
        settings_list.add( new Triple( getString( R.string.main_setting_label_6 ), getString( R.string.main_setting_desc_6 ), "" ) );
        return settings_list;
    }
}
