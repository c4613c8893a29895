/*
 * Lets the user set, change or remove the app lock PIN and switch five backup encryption flags,
 * all kept in RunTimeDataStorage.preferenceHandler. onCreate picks a theme, inflates the layout,
 * then initialize finds the views, loads the stored values and only after that attaches the
 * listeners. updatePinState ties the PIN row's label, the remove row's visibility and every
 * switch's enabled state to whether "security_code_hash_data" exists. Each PIN entry goes through
 * showPinDialog: askNewPin stores the entry's hash, while askCurrentPin compares the entry with
 * the stored hash before running a follow-up. Setting a PIN and turning a flag on both pass
 * BillingManager.checkLicence first.
 */
package com.zaltetia.ragib.appbackup.iap.activities;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.biller.BillingManager;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;

/**
 * App lock PIN (kept as Integer.toString(pin.hashCode()), as LockActivity compares it) and the
 * per-kind backup encryption flags, whose key comes from that PIN.
 */
public class SecuritySettingsActivity extends AppCompatActivity {

    /**
     * pin_node reads "set" or "change" depending on whether a PIN exists, and remove_pin_node is
     * shown only while one does.
     */
    private TextView pin_node, remove_pin_node;
    private SwitchMaterial ext_data_encryption_switch, full_data_encryption_switch, contacts_encryption_switch, call_log_encryption_switch, messages_encryption_switch;
    /**
     * Holds the most recent dialog from showPinDialog, replaced on each new one, so onDestroy can
     * close whichever is open.
     */
    private AlertDialog pin_dialog;

    /**
     * Receives the dialog's text only when it is non-empty and OK was pressed.
     */
    private interface PinCallback {
        void onPin(String pin);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same theme choice as the other settings screens, before setContentView.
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
            // Cases 4 to 7 follow the system night mode, with a light style by day and a dark one
            // by night; for example, 5 at night gives DeepDarkActionBar and by day
            // AppThemeActionBar.
            case 4:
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
            // Any other stored value, including the default 0, gets AppThemeActionBar.
            default:
                this.setTheme(R.style.AppThemeActionBar);
                break;
        }
        setContentView(R.layout.activity_security_settings);
        initialize();
    }

    @Override
    protected void onDestroy() {
        // pin_dialog stays null until a PIN dialog has been shown; dismissing it here keeps an
        // open dialog from outliving its activity window.
        if (pin_dialog != null)
            pin_dialog.dismiss();
        super.onDestroy();
    }

    private void initialize()
    {
        // The field lookups must come first, since the next two steps use every field.
        initializeUIComponents();
        // Stored values are loaded before the listeners are attached, so loading writes nothing.
        initializeUIComponentsData();
        initializeUIComponentListeners();
    }

    private void initializeUIComponents()
    {
        pin_node = findViewById(R.id.pin_node);
        remove_pin_node = findViewById(R.id.remove_pin_node);
        ext_data_encryption_switch = findViewById(R.id.ext_data_encryption_switch);
        full_data_encryption_switch = findViewById(R.id.full_data_encryption_switch);
        contacts_encryption_switch = findViewById(R.id.contacts_encryption_switch);
        call_log_encryption_switch = findViewById(R.id.call_log_encryption_switch);
        messages_encryption_switch = findViewById(R.id.messages_encryption_switch);
    }

    private void initializeUIComponentsData()
    {
        // A flag that was never stored reads as false, so the switch starts off.
        ext_data_encryption_switch.setChecked(RunTimeDataStorage.preferenceHandler.getBoolean("ext_data_encryption_flag", false, false));
        full_data_encryption_switch.setChecked(RunTimeDataStorage.preferenceHandler.getBoolean("full_data_encryption_flag", false, false));
        contacts_encryption_switch.setChecked(RunTimeDataStorage.preferenceHandler.getBoolean("contacts_encryption_flag", false, false));
        call_log_encryption_switch.setChecked(RunTimeDataStorage.preferenceHandler.getBoolean("call_log_encryption_flag", false, false));
        messages_encryption_switch.setChecked(RunTimeDataStorage.preferenceHandler.getBoolean("messages_encryption_flag", false, false));
        // Called after the switches are filled, so a flag stored as on still shows disabled when
        // no PIN exists.
        updatePinState();
    }

    /**
     * Without a PIN there is no encryption key, so the switches are only usable while a PIN is set.
     */
    private void updatePinState()
    {
        // Only the key's presence counts here, not the hash it holds.
        boolean pin_set = RunTimeDataStorage.preferenceHandler.contains("security_code_hash_data");
        pin_node.setText(pin_set ? R.string.security_settings_change_pin : R.string.security_settings_set_pin);
        remove_pin_node.setVisibility(pin_set ? View.VISIBLE : View.GONE);
        ext_data_encryption_switch.setEnabled(pin_set);
        full_data_encryption_switch.setEnabled(pin_set);
        contacts_encryption_switch.setEnabled(pin_set);
        call_log_encryption_switch.setEnabled(pin_set);
        messages_encryption_switch.setEnabled(pin_set);
    }

    private void initializeUIComponentListeners()
    {
        pin_node.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The PIN is a paid feature, as the sibling screens gate theirs; removing it stays free.
                if (!BillingManager.checkLicence(SecuritySettingsActivity.this, false))
                    return;
                // With a PIN stored, the current one must be verified before a new one is asked
                // for; the first PIN is asked for directly.
                if (RunTimeDataStorage.preferenceHandler.contains("security_code_hash_data")) {
                    askCurrentPin(new Runnable() {
                        @Override
                        public void run() {
                            askNewPin();
                        }
                    });
                } else {
                    askNewPin();
                }
            }
        });
        remove_pin_node.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A wrong entry only shows a toast; the PIN and the flags stay as they were.
                askCurrentPin(new Runnable() {
                    @Override
                    public void run() {
                        // Encryption needs the PIN, so its flags go off with it.
                        ext_data_encryption_switch.setChecked(false);
                        full_data_encryption_switch.setChecked(false);
                        contacts_encryption_switch.setChecked(false);
                        call_log_encryption_switch.setChecked(false);
                        messages_encryption_switch.setChecked(false);
                        // The setChecked(false) calls above fire the flag listeners, which store
                        // false for each key, since unchecking skips the licence check. The hash
                        // goes next, and updatePinState then disables the switches.
                        RunTimeDataStorage.preferenceHandler.remove("security_code_hash_data");
                        updatePinState();
                        Toast.makeText(SecuritySettingsActivity.this, R.string.security_settings_pin_removed, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        setFlagListener(ext_data_encryption_switch, "ext_data_encryption_flag");
        setFlagListener(full_data_encryption_switch, "full_data_encryption_flag");
        setFlagListener(contacts_encryption_switch, "contacts_encryption_flag");
        setFlagListener(call_log_encryption_switch, "call_log_encryption_flag");
        setFlagListener(messages_encryption_switch, "messages_encryption_flag");
    }

    /**
     * Stores every change of the switch under key. Only turning a flag on is licence-checked, so
     * turning one off is always stored.
     */
    private void setFlagListener(SwitchMaterial flag_switch, final String key)
    {
        flag_switch.setOnCheckedChangeListener(new SwitchMaterial.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning encryption on is paid: a refused switch is put back off.
                if (isChecked && !BillingManager.checkLicence(SecuritySettingsActivity.this, false)) {
                    // This re-enters the listener with isChecked false, which stores false for
                    // key, so a refused switch ends up both unchecked and stored as off.
                    buttonView.setChecked(false);
                    return;
                }
                RunTimeDataStorage.preferenceHandler.putBoolean(key, isChecked);
            }
        });
    }

    private void askNewPin()
    {
        showPinDialog(R.string.security_settings_new_pin, new PinCallback() {
            @Override
            public void onPin(String pin) {
                // Overwrites any earlier hash; for example, "1234" has String.hashCode 1509442 and
                // is stored as "1509442".
                RunTimeDataStorage.preferenceHandler.putString("security_code_hash_data", Integer.toString(pin.hashCode()), false);
                updatePinState();
                Toast.makeText(SecuritySettingsActivity.this, R.string.security_settings_pin_saved, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Runs onVerified only when the entered PIN matches the stored hash.
     */
    private void askCurrentPin(final Runnable onVerified)
    {
        showPinDialog(R.string.enter_pin_str, new PinCallback() {
            @Override
            public void onPin(String pin) {
                // With no stored hash, getString gives null, equals is false and the incorrect-PIN
                // toast shows.
                if (Integer.toString(pin.hashCode()).equals(RunTimeDataStorage.preferenceHandler.getString("security_code_hash_data", null, false)))
                    onVerified.run();
                else
                    Toast.makeText(SecuritySettingsActivity.this, R.string.incorrect_pin_str, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * An empty entry is ignored.
     */
    private void showPinDialog(int title, final PinCallback callback)
    {
        final EditText pin_txt = new EditText(this);
        // Numeric keyboard with the digits masked. The text is hashed exactly as typed, so "0123"
        // and "123" are different PINs.
        pin_txt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // The dialog shows at once; Cancel passes a null listener, so it only closes the dialog
        // and the callback is not called.
        pin_dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(pin_txt)
                .setPositiveButton(R.string.ok_str, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String pin = pin_txt.getText().toString();
                        if (!pin.isEmpty())
                            callback.onPin(pin);
                    }
                })
                .setNegativeButton(R.string.cancel_btn_text, null)
                .show();
    }
}
