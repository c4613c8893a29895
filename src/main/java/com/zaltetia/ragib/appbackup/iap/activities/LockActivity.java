/*
 * Gates entry to the home screen behind a numeric PIN typed on an on-screen keypad. On creation it
 * picks a theme from the saved theme id and, for some ids, the system night mode, then styles the
 * system bars, inflates the layout, keeps the license state from the launching intent and wires
 * the keypad. The enter key checks the PIN on a background thread by comparing the decimal string
 * of its String.hashCode with the stored preference value. A match opens HomeActivity, passing the
 * same license state along, and finishes this screen. A mismatch shows an error text, shakes it by
 * changing its padding, vibrates and clears the entry.
 */
package com.zaltetia.ragib.appbackup.iap.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.concurrent.HandlerThreadController;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;
import com.zaltetia.ragib.appbackup.iap.utils._dynamic.AttributeResolver;

import java.util.ArrayList;
import java.util.List;

public class LockActivity extends AppCompatActivity
{

    /**
     * Copied from the incoming intent's "licenseState" extra and forwarded unchanged to
     * HomeActivity on a correct PIN; it stays null if the extra was absent.
     */
    private String licenseState;
    /**
     * Holds the digits typed so far; only the keypad listeners below change it, and its text is
     * what gets hashed on enter.
     */
    private EditText pin;
    private Button button0,
            button1,
            button2,
            button3,
            button4,
            button5,
            button6,
            button7,
            button8,
            button9;
    private ImageButton button_backspace, button_enter;
    /**
     * Shows the incorrect-PIN message; every digit press clears it, and the shake animation moves
     * it by changing its left or right padding.
     */
    private TextView wrong_pin_indicator;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Theme id 0 or any unknown id falls to default; ids 4 to 7 pair a light style with a dark
        // style and choose between them by the current night mode. setTheme runs before
        // setContentView so the inflated views and the attribute read in setupBars use the chosen
        // style.
        switch (RunTimeDataStorage.preferenceHandler.getInt("theme_id", 0, false))
        {
            case 1:
                setTheme(R.style.BlackWhiteNoActionBar);
                break;
            case 2:
                setTheme(R.style.DarkNoActionBar);
                break;
            case 3:
                setTheme(R.style.DeepDarkNoActionBar);
                break;
            case 4:
                // Masking uiMode keeps only the night bits; for id 4, night yes gives
                // DarkNoActionBar and night no, undefined or any other value gives
                // AppThemeNoActionBar.
                switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                {
                    case Configuration.UI_MODE_NIGHT_NO:
                    case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    default:
                        setTheme(R.style.AppThemeNoActionBar);
                        break;
                    case Configuration.UI_MODE_NIGHT_YES:
                        setTheme(R.style.DarkNoActionBar);
                        break;
                }
                break;
            case 5:
                switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                {
                    case Configuration.UI_MODE_NIGHT_NO:
                    case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    default:
                        setTheme(R.style.AppThemeNoActionBar);
                        break;
                    case Configuration.UI_MODE_NIGHT_YES:
                        setTheme(R.style.DeepDarkNoActionBar);
                        break;
                }
                break;
            case 6:
                switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                {
                    case Configuration.UI_MODE_NIGHT_NO:
                    case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    default:
                        setTheme(R.style.BlackWhiteNoActionBar);
                        break;
                    case Configuration.UI_MODE_NIGHT_YES:
                        setTheme(R.style.DarkNoActionBar);
                        break;
                }
                break;
            case 7:
                switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                {
                    case Configuration.UI_MODE_NIGHT_NO:
                    case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    default:
                        setTheme(R.style.BlackWhiteNoActionBar);
                        break;
                    case Configuration.UI_MODE_NIGHT_YES:
                        setTheme(R.style.DeepDarkNoActionBar);
                        break;
                }
                break;
            default:
                setTheme(R.style.AppThemeNoActionBar);
        }

        // Runs after setTheme because the navigation bar color is resolved from the theme
        // attribute; both true means light icons on the status bar and the navigation bar.
        setupBars(true, true);

        setContentView(R.layout.activity_lock);

        initialize();
    }

    /**
     * top and navigationBarIconLightColor each pick light icons when true and dark icons when
     * false; each flag is only touched on API levels that define it, so older devices keep their
     * default icon colors.
     */
    private void setupBars(boolean top, boolean navigationBarIconLightColor)
    {
        Window window = getWindow();
        View decorView = window.getDecorView();
        // Resolves primary_color_ref against this activity's current theme, so the bar color
        // follows whichever style onCreate chose.
        window.setNavigationBarColor(new AttributeResolver(this).getColor(R.attr.primary_color_ref));
        // top
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (top) // white icons
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & (~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
            else
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR); // dark icons
        }
        // navigation bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            if (navigationBarIconLightColor) // white icons
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & (~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR));
            else
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR); // dark icons
        }
    }


    private void initialize()
    {
        // Activity data is read first, so licenseState is already set by the time any listener can
        // fire.
        InitializeActivityData();
        InitializeUIComponents();
    }


    private void InitializeActivityData()
    {
        licenseState = getIntent().getStringExtra("licenseState");
    }


    private void InitializeUIComponents()
    {
        // Every id here must exist in activity_lock; a missing one leaves the field null and the
        // setOnClickListener calls below then fail.
        pin = findViewById(R.id.pin);
        button0 = findViewById(R.id.button0);
        button1 = findViewById(R.id.button1);
        button2 = findViewById(R.id.button2);
        button3 = findViewById(R.id.button3);
        button4 = findViewById(R.id.button4);
        button5 = findViewById(R.id.button5);
        button6 = findViewById(R.id.button6);
        button7 = findViewById(R.id.button7);
        button8 = findViewById(R.id.button8);
        button9 = findViewById(R.id.button9);
        button_backspace = findViewById(R.id.button_backspace);
        button_enter = findViewById(R.id.button_enter);
        wrong_pin_indicator = findViewById(R.id.wrong_pin_indicator);
        button0.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Any new digit hides a previous incorrect-PIN message.
                LockActivity.this.wrong_pin_indicator.setText(null);
                // Appends one digit to the current text; for example "12" becomes "120". The other
                // nine digit listeners differ only in the digit they append.
                pin.setText(String.format("%s0", pin.getText().toString()));
            }
        });
        button1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LockActivity.this.wrong_pin_indicator.setText(null);
                pin.setText(String.format("%s1", pin.getText().toString()));
            }
        });
        button2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LockActivity.this.wrong_pin_indicator.setText(null);
                pin.setText(String.format("%s2", pin.getText().toString()));
            }
        });
        button3.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LockActivity.this.wrong_pin_indicator.setText(null);
                pin.setText(String.format("%s3", pin.getText().toString()));
            }
        });
        button4.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LockActivity.this.wrong_pin_indicator.setText(null);
                pin.setText(String.format("%s4", pin.getText().toString()));
            }
        });
        button5.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LockActivity.this.wrong_pin_indicator.setText(null);
                pin.setText(String.format("%s5", pin.getText().toString()));
            }
        });
        button6.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LockActivity.this.wrong_pin_indicator.setText(null);
                pin.setText(String.format("%s6", pin.getText().toString()));
            }
        });
        button7.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LockActivity.this.wrong_pin_indicator.setText(null);
                pin.setText(String.format("%s7", pin.getText().toString()));
            }
        });
        button8.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LockActivity.this.wrong_pin_indicator.setText(null);
                pin.setText(String.format("%s8", pin.getText().toString()));
            }
        });
        button9.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LockActivity.this.wrong_pin_indicator.setText(null);
                pin.setText(String.format("%s9", pin.getText().toString()));
            }
        });
        button_backspace.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String pinStr = pin.getText().toString();
                // Skipping an empty entry keeps substring from being called with end -1, which
                // would throw; "123" becomes "12".
                if (!pinStr.equals(""))
                    pin.setText(pinStr.substring(0, pinStr.length() - 1));
            }
        });
        button_backspace.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // Returning true marks the long press as consumed, so only the full clear happens
                // for that gesture.
                pin.setText("");
                return true;
            }
        });
        button_enter.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The stored value is read with a null default, so when no code has been
                        // saved the comparison below fails and the wrong-PIN path runs.
                        String storedHash = RunTimeDataStorage.preferenceHandler.getString("security_code_hash_data", null, false);
                        // The entry matches when the decimal string of its String.hashCode equals
                        // the stored text; for "1" the hash is 49, and for "12" it is 49*31+50 =
                        // 1569, so those are the strings compared.
                        if (storedHash != null && storedHash.equals(Integer.toString(pin.getText().toString().hashCode()))) // pin is valid
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Finishing right after starting HomeActivity removes this
                                    // screen, so Back from home does not return to the PIN prompt.
                                    startActivity(new Intent(LockActivity.this, HomeActivity.class).putExtra("licenseState", licenseState));
                                    finish();
                                }
                            });
                        else // invalid pin
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Shown before the shake and vibration are handed off, and
                                    // stays until the next digit press clears it.
                                    wrong_pin_indicator.setText(R.string.incorrect_pin_str);
                                    // shake the indicator
                                    new HandlerThreadController("" + System.nanoTime())
                                            .postAndQuit(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    // Builds 64 padding steps in order: left padding
                                                    // rising 0, 4, up to 60, then falling 63, 59, down
                                                    // to 3, then the same two passes on the right
                                                    // padding.
                                                    List<Runnable> runnables = new ArrayList<>(0);
                                                    int i;
                                                    // left
                                                    for (i = 0; i < 64; i += 4)
                                                    {
                                                        // Copied into a final local because the anonymous
                                                        // Runnable can only capture effectively final
                                                        // values, and i keeps changing.
                                                        final int finalI = i;
                                                        runnables.add(new Runnable()
                                                        {
                                                            @Override
                                                            public void run()
                                                            {
                                                                wrong_pin_indicator.setPadding(finalI, 0, 0, 0);
                                                            }
                                                        });
                                                    }
                                                    // Starts at 63 and steps by 4, so it visits 63, 59,
                                                    // down to 3 and stops once i reaches -1; that gives
                                                    // 16 steps, matching the rising pass.
                                                    for (i = 63; i >= 0; i -= 4)
                                                    {
                                                        final int finalI = i;
                                                        runnables.add(new Runnable()
                                                        {
                                                            @Override
                                                            public void run()
                                                            {
                                                                wrong_pin_indicator.setPadding(finalI, 0, 0, 0);
                                                            }
                                                        });
                                                    }
                                                    // right
                                                    for (i = 0; i < 64; i += 4)
                                                    {
                                                        final int finalI = i;
                                                        runnables.add(new Runnable()
                                                        {
                                                            @Override
                                                            public void run()
                                                            {
                                                                wrong_pin_indicator.setPadding(0, 0, finalI, 0);
                                                            }
                                                        });
                                                    }
                                                    for (i = 63; i >= 0; i -= 4)
                                                    {
                                                        final int finalI = i;
                                                        runnables.add(new Runnable()
                                                        {
                                                            @Override
                                                            public void run()
                                                            {
                                                                wrong_pin_indicator.setPadding(0, 0, finalI, 0);
                                                            }
                                                        });
                                                    }
                                                    // The outer loop runs exactly once, so the whole
                                                    // shake plays a single time.
                                                    for (int j = 0; j < 1; j++)
                                                        for (i = 0; i < runnables.size(); i++)
                                                        {
                                                            // Each padding step is posted to the UI thread in
                                                            // list order, with a 1 ms sleep between posts to
                                                            // spread them out; on interruption the trace is
                                                            // printed and posting goes on.
                                                            runOnUiThread(runnables.get(i));
                                                            try
                                                            {
                                                                Thread.sleep(1);
                                                            }
                                                            catch (InterruptedException e)
                                                            {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                }
                                            });
                                    // vibrate
                                    new HandlerThreadController("" + System.nanoTime())
                                            .postAndQuit(new Runnable()
                                            {
                                                // Vibration is handed to its own
                                                // HandlerThreadController, which also gets a fresh
                                                // name from the current nanoTime.
                                                @Override
                                                public void run()
                                                {
                                                    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

                                                    // From API 26 a one-shot effect of 100 ms is used,
                                                    // with -1 meaning the device's default amplitude;
                                                    // older devices get the plain 100 ms vibrate call.
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                                        vibrator.vibrate(VibrationEffect.createOneShot(100, -1));
                                                    else
                                                        vibrator.vibrate(100);
                                                }
                                            });
                                    // Clearing the entry here happens on the UI thread right after
                                    // the shake and vibration are handed off, not after they
                                    // finish.
                                    pin.setText(null);
                                }
                            });
                    }
                })
                        .start();
            }
        });
    }

}
