/*
 * Runs shell commands typed by the user and shows their output and errors in the same screen.
 * onCreate picks a theme from a stored preference, inflates the layout and wires the views, in
 * that order. A newline typed into the command field sends the text before it to either the plain
 * or the root shell, depending on current_shell_mode. The result is turned into HTML on the worker
 * and posted to the result view on the UI thread. Popup menus clear or copy the command field and
 * the result view.
 */
package com.zaltetia.ragib.appbackup.iap.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.concurrent.AtomicWorker;
import com.zaltetia.ragib.appbackup.iap.dialogs.GeneralDialog;
import com.zaltetia.ragib.appbackup.iap.dialogs.GeneralDialogButtonData;
import com.zaltetia.ragib.appbackup.iap.interfaces.DialogButtonCallback;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;
import com.zaltetia.ragib.appbackup.iap.shell.CommandResult;
import com.zaltetia.ragib.appbackup.iap.shell.Shell;

public class CommandExecutorWindow extends AppCompatActivity {

    /**
     * Holds the command being typed; its TextWatcher both detects submission and supplies the
     * command text.
     */
    private EditText cmd_space;
    private TextView res_space;
    private TextView shell_mode;
    private ImageButton command_option;
    private ImageButton command_result_option;
    private AlertDialog general_dialog;
    /**
     * 0 selects Shell.SH and 1 selects Shell.SU; both the dialog and doWork read it, and only the
     * dialog's Apply button changes it after startup.
     */
    private int current_shell_mode;
    /**
     * Last command sent for execution, kept so the command menu can copy it; stays null until the
     * first run.
     */
    private String cmd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setNavigationBarColor(Color.BLACK);
        getWindow().setStatusBarColor(Color.BLACK);
        // A missing preference yields 0, which falls to the default theme; cases 4 to 7 follow the
        // system night mode, so theme_id 5 with night mode on gives DeepDarkNoActionBar and with
        // it off gives AppThemeNoActionBar.
        switch (RunTimeDataStorage.preferenceHandler.getInt("theme_id", 0,false)) {
            case 1 :
                setTheme(R.style.BlackWhiteNoActionBar);
                break;
            case 2 :
                setTheme(R.style.DarkNoActionBar);
                break;
            case 3 :
                setTheme(R.style.DeepDarkNoActionBar);
                break;
            case 4 :
                if((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES) {
                    setTheme(R.style.AppThemeNoActionBar);
                }
                else {
                    setTheme(R.style.DarkNoActionBar);
                }
                break;
            case 5 :
                if((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES) {
                    setTheme(R.style.AppThemeNoActionBar);
                }
                else {
                    setTheme(R.style.DeepDarkNoActionBar);
                }
                break;
            case 6 :
                if((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES) {
                    setTheme(R.style.BlackWhiteNoActionBar);
                }
                else {
                    setTheme(R.style.DarkNoActionBar);
                }
                break;
            case 7 :
                if((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES) {
                    setTheme(R.style.BlackWhiteNoActionBar);
                }
                else {
                    setTheme(R.style.DeepDarkNoActionBar);
                }
                break;
            default :
                setTheme(R.style.AppThemeNoActionBar);
        }
        // Comes after setTheme so the layout is inflated with the chosen style.
        setContentView(R.layout.activity_command_executor_window);
        initialize();
    }

    @Override
    protected void onDestroy() {
        // Dismissing a still-showing shell mode dialog here avoids leaking its window when the
        // activity goes away.
        if(general_dialog != null)
            general_dialog.dismiss();
        super.onDestroy();
    }

    private void initialize() {
        // Order matters: the views must be looked up before initializeUIComponentsData uses
        // shell_mode and cmd_space, or those calls would hit null fields.
        initializeActivityData();
        initializeUIComponents();
        initializeUIComponentsData();
    }

    private void initializeUIComponentsData() {
        // The initial label says SH to match current_shell_mode 0 set just before.
        shell_mode.setText((getString(R.string.shell_mode_str) + " (SH)"));
        cmd_space.requestFocus();
    }

    private void initializeActivityData() {
        current_shell_mode = 0;
    }

    private void initializeUIComponents() {
        cmd_space = (EditText) findViewById(R.id.cmd_space);
        res_space = (TextView) findViewById(R.id.res_space);
        command_option = (ImageButton) findViewById(R.id.command_option);
        command_result_option = (ImageButton) findViewById(R.id.command_result_option);
        shell_mode = (TextView) findViewById(R.id.shell_mode);
        shell_mode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh chooser layout and dialog are built on every click, and general_dialog
                // is reassigned to the newest one.
                final View shell_mode_chooser_layout = getLayoutInflater().inflate(R.layout.shell_mode_chooser_layout, null, false);
                final RadioButton shell_mode_sh = (RadioButton) shell_mode_chooser_layout.findViewById(R.id.shell_mode_sh);
                final RadioButton shell_mode_su = (RadioButton) shell_mode_chooser_layout.findViewById(R.id.shell_mode_su);
                // The listeners keep the two buttons exclusive by hand: checking one unchecks the
                // other.
                shell_mode_sh.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        if(b) shell_mode_su.setChecked(false);
                    }
                });
                shell_mode_su.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        if(b) {
                            // Choosing SU is only accepted when Shell.SU.available() reports root
                            // access; otherwise a toast is shown and the selection falls back to
                            // SH.
                            if(Shell.SU.available()) shell_mode_sh.setChecked(false);
                            else {
                                Toast.makeText(CommandExecutorWindow.this, R.string.root_required_str, Toast.LENGTH_SHORT).show();
                                shell_mode_su.setChecked(false);
                                shell_mode_sh.setChecked(true);
                            }
                        }
                    }
                });
                // Only the Apply button commits the choice; Cancel has no callback, so
                // current_shell_mode and the label stay as they were.
                general_dialog = new GeneralDialog(CommandExecutorWindow.this, getString(R.string.shell_mode_str), shell_mode_chooser_layout, null, false, new GeneralDialogButtonData(getString(R.string.APPLY_STR), new DialogButtonCallback() {
                    @Override
                    public void onButtonAction() {
                        // Checked SH maps to 0 and anything else to 1, the same encoding doWork
                        // uses to pick the shell.
                        current_shell_mode = (shell_mode_sh.isChecked()) ? 0 : 1;
                        shell_mode.setText(String.format("%s (%s)", getString(R.string.shell_mode_str), ((shell_mode_sh.isChecked()) ? "SH" : "SU")));
                    }
                }), new GeneralDialogButtonData(getString(R.string.cancel_btn_text), null), null).create();
                general_dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        // Restores the saved mode each time the dialog opens; checking SU here
                        // also runs its listener, so root is checked again and SH is restored if
                        // it is gone.
                        if(current_shell_mode == 0) shell_mode_sh.setChecked(true);
                        else shell_mode_su.setChecked(true);
                    }
                });
                general_dialog.show();
            }
        });

        // A trailing newline submits the typed command for execution
        cmd_space.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(final Editable s) {
                if(s.toString().endsWith("\n")) {
                    // Clearing the field fires afterTextChanged again with empty text, which fails
                    // the newline test, so the command is not sent twice.
                    cmd_space.setText(null);
                    new AtomicWorker(CommandExecutorWindow.this, R.layout.atomic_worker_progress_layout, false, true).run(new AtomicWorker.AtomicWorkerInterface() {
                        @Override
                        public void doWork() {
                            // Keeps everything before the last newline, so "ls -l\n" becomes "ls
                            // -l"; earlier newlines in pasted text stay inside the command.
                            cmd = String.format("%s",s.toString().substring(0, s.toString().lastIndexOf("\n")));
                            CommandResult result;
                            // The shell is chosen from current_shell_mode at run time, so a mode
                            // change applies to the next command sent.
                            if (current_shell_mode == 0) result = Shell.SH.run(cmd);
                            else result = Shell.SU.run(cmd);
                            String res_str;
                            res_str = "<br><br><br><b><u>" + getString(R.string.output_str) + " :</u></b>";
                            // Output is HTML-escaped so characters such as < or & appear
                            // literally; empty output is shown as a placeholder after two
                            // non-breaking spaces.
                            res_str += ((result.getStdout().isEmpty()) ? ("&nbsp;&nbsp;" + getString(R.string._empty_str_) + " ") : ("<br>" + TextUtils.htmlEncode(result.getStdout())));
                            res_str += "<br><br><br><b><u>" + getString(R.string.err_str) + " :</u></b>";
                            res_str += ((result.getStderr().isEmpty()) ? ("&nbsp;&nbsp;" + getString(R.string._empty_str_) + " ") : ("<br>" + TextUtils.htmlEncode(result.getStderr())));
                            // res_str is reassigned above, so the anonymous Runnable can only
                            // capture this final copy.
                            final String finalRes_str = res_str;
                            // Posting through runOnUiThread keeps the view update on the UI thread
                            // whatever thread doWork runs on.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Html.fromHtml collapses plain newlines, so the output's
                                    // newlines become <br> to keep its line breaks. The command
                                    // text is escaped so it shows as typed.
                                    res_space.setText(Html.fromHtml(String.format("<br><br><b><u>%s :</u></b><br><b><u>%s</u></b>%s", getString(R.string.command_str), TextUtils.htmlEncode(cmd), finalRes_str.replaceAll("\n", "<br>"))));
                                }
                            });
                        }
                    });
                }
            }
        });

        command_option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is anchored to the tapped button and built anew on each tap.
                PopupMenu popupMenu = new PopupMenu(CommandExecutorWindow.this, v);
                popupMenu.inflate(R.menu.command_space_menu);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int item_id = item.getItemId();
                        if(item_id == R.id.cmd_space_menu_1) {
                            cmd_space.setText(null);
                        }
                        else if(item_id == R.id.cmd_space_menu_2) {
                            // Copies the last executed command, not the current field contents;
                            // before any run, or for an empty command, a toast says there is
                            // nothing to copy.
                            if(cmd != null && !cmd.equals("")) {
                                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("cmd_txt", cmd);
                                // getSystemService may return null, in which case the copy is
                                // skipped silently.
                                if (clipboard != null) clipboard.setPrimaryClip(clip);
                            }
                            else Toast.makeText(CommandExecutorWindow.this, R.string.nothing_to_copy_str, Toast.LENGTH_SHORT).show();
                        }
                        // Returning true marks every item click as handled, including ids not
                        // matched above.
                        return true;
                    }
                });
                popupMenu.show();
            }
        });

        command_result_option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(CommandExecutorWindow.this, v);
                popupMenu.inflate(R.menu.command_result_space_menu);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int item_id = item.getItemId();
                        if(item_id == R.id.cmd_res_space_menu_1) {
                            // Only the displayed result is cleared; cmd still holds the last
                            // command for the copy action.
                            res_space.setText(null);
                        }
                        else if(item_id == R.id.cmd_res_space_menu_2) {
                            // getText returns the rendered text, so the copied string has the
                            // headings and line breaks but no HTML tags.
                            String res = res_space.getText().toString();
                            if(!res.equals("")) {
                                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("cmd_res_txt", res);
                                if (clipboard != null) clipboard.setPrimaryClip(clip);
                            }
                            else Toast.makeText(CommandExecutorWindow.this, R.string.nothing_to_copy_str, Toast.LENGTH_SHORT).show();
                        }
                        // As in the command menu, every click is reported as handled.
                        return true;
                    }
                });
                popupMenu.show();
            }
        });
    }
}
