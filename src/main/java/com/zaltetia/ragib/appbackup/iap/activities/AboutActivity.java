/*
 * Shows an about screen. It picks an action-bar theme from the stored theme_id and the device
 * night mode, inflates the layout, then reads the app's own package info to show its version. It
 * also fills a text view with HTML built from string resources and fixed credit text. The theme
 * must be set before setContentView so the inflated views use it, and initializeActivityData has
 * to run before initializeUIComponents because the version line is only written when the package
 * info it loads is not null.
 */
package com.zaltetia.ragib.appbackup.iap.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;

public class AboutActivity extends AppCompatActivity
{

    private Button external_link;
    private PackageInfo self_info;
    private TextView details_field, version_field;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Ids 1 to 3 pick a fixed style and ids 4 to 7 pick a light or dark style depending on
        // night mode; 0 or any other value falls to the default. For example, id 6 gives
        // BlackWhiteActionBar in day mode and DarkActionBar in night mode.
        switch(RunTimeDataStorage.preferenceHandler.getInt("theme_id", 0, false)) {
            case 1:
                this.setTheme(R.style.BlackWhiteActionBar);
                break;
            case 2:
                this.setTheme(R.style.DarkActionBar);
                break;
            case 3:
                this.setTheme(R.style.DeepDarkActionBar);
                break;
            case 4:
                // Masking uiMode keeps only the night bits, so anything other than
                // UI_MODE_NIGHT_YES, including an undefined mode, counts as day and takes the
                // light style.
                if ((getResources().getConfiguration().uiMode& Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES)
                    this.setTheme(R.style.AppThemeActionBar);
                else this.setTheme(R.style.DarkActionBar);
                break;
            case 5:
                if ((getResources().getConfiguration().uiMode& Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES)
                    this.setTheme(R.style.AppThemeActionBar);
                else this.setTheme(R.style.DeepDarkActionBar);
                break;
            case 6:
                if ((getResources().getConfiguration().uiMode& Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES)
                    this.setTheme(R.style.BlackWhiteActionBar);
                else this.setTheme(R.style.DarkActionBar);
                break;
            case 7:
                if ((getResources().getConfiguration().uiMode& Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES)
                    this.setTheme(R.style.BlackWhiteActionBar);
                else this.setTheme(R.style.DeepDarkActionBar);
                break;
            default:
                this.setTheme(R.style.AppThemeActionBar);
                break;
        }
        setContentView(R.layout.activity_about);
        initialize();
    }

    /**
     * Order matters: the package info is loaded first because the UI setup reads it.
     */
    private void initialize()
    {
        initializeActivityData();
        initializeUIComponents();
    }

    private void initializeActivityData()
    {
        try
        {
            // Flags of 0 ask for no optional sections; only versionName and versionCode are read
            // later.
            self_info = this.getPackageManager().getPackageInfo(this.getPackageName(),0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // A null here makes initializeUIComponents leave the version field with its layout
            // text.
            self_info = null;
            e.printStackTrace();
        }
    }

    private void initializeUIComponents()
    {
        version_field = findViewById(R.id.version_field);
        details_field = findViewById(R.id.details_field);
        external_link = findViewById(R.id.external_link);
        // Shows the name followed by the code in brackets, so versionName 2.1 and versionCode 21
        // give 2.1 (21).
        if(self_info != null) version_field.setText(String.format("%s (%s)", self_info.versionName, self_info.versionCode));
        // The whole body is one HTML string. Sections are separated with br tags because
        // Html.fromHtml collapses plain line breaks, and labels are made bold and underlined.
        // Resource strings supply the translatable parts, while the contact details and translator
        // credits are fixed text.
        details_field.setText(Html.fromHtml(getString(R.string.about_str_1)+"<br><br><br>"+getString(R.string.about_str_2)+"<br><br><br>"+getString(R.string.about_str_3)+"<br><br><br>"+getString(R.string.about_str_4)+"<br><br><br><u><b>"+getString(R.string.developer_str)+"</b></u>: "+"Sample Developer"+"<br><u><b>"+getString(R.string.email_str)+"</b></u>: "+getString(R.string.contact_email)+"<br><u><b>"+getString(R.string.phone_str)+"</b></u>:  "+"+15550100000"+"<br><u><b>"+getString(R.string.facebook_str)+"</b></u>: "+"facebook.com/sample.developer"+"<br><br><br><br><u><b>"+getString(R.string.translations_str)+"</b></u>:<br>- John Doe (Arabic)<br>- AlexTranslator, Jane Roe (Russian)<br>- AlexTranslator, Erika Muster (Ukrainian)<br>- Translator88, Li Example (Simplified Chinese)<br>- Mira Sample (Czech)<br>- SampleUser01 (Spanish)<br>- Hans Beispiel (German)<br>- Mario Esempio (Italian)<br>- Piotr Przyklad (Polish)<br>- Jan Vzor (Slovak)<br>- Ali Ornek, Ayse Deneme (Turkish)<br>- Pierre Exemple (French)<br>- Portuguese (Paulo Exemplo)<br><br>"+getString(R.string.about_str_5)+"<br><br><br><p style='text-align:center;'><b>"+getString(R.string.about_str_6)+"</b></p><p style='text-align:center;'>"+getString(R.string.copyright_str)+" © <b>ExampleSoft</b></p>"));
        // The label is wrapped in u tags so the button looks like a hyperlink.
        external_link.setText(Html.fromHtml(String.format("<u>%s</u>", getString(R.string.privacy_policy_str))));
        external_link.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                try {
                    // ACTION_VIEW lets the system choose an app for the web page. The catch stops
                    // a device with no such app, which throws ActivityNotFoundException, from
                    // crashing on tap.
                    AboutActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://examplesoft.example/apps/alpha-backup/privacy-policy.html")));
                }catch(Exception e){e.printStackTrace();}
            }
        });
    }
}
