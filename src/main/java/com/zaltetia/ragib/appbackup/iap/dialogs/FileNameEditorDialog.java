/*
 * Shows a modal dialog for editing a file's base name while its extension is shown beside the
 * field and cannot be edited. On OK, the edited name and the extension are joined and passed to
 * the listener. The show method builds the dialog from a layout id, then fills and wires its views
 * in the on-show callback, once the dialog's inflated layout can be searched with findViewById.
 */
package com.zaltetia.ragib.appbackup.iap.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zaltetia.ragib.appbackup.iap.R;

public class FileNameEditorDialog
{
    private Activity activity;
    /**
     * Holds the dialog built by the latest call to show, so dismiss works only after show has run.
     */
    private AlertDialog dialog;

    public FileNameEditorDialog(Activity activity) {
        this.activity = activity;
    }

    public interface NameFinalizedListener
    {
        void onNameFinalized(String finalizedFileName); // Name with extension
    }

    /**
     * The folder row is filled only when both suggestedFolderName and suggestedFolderIcon are
     * non-null.
     */
    public void show(final String fileNameWithoutExt, String fileExtensionWithoutPeriod, String suggestedFolderName, Drawable suggestedFolderIcon, final NameFinalizedListener listener)
    {
        this.dialog = new AlertDialog.Builder(activity)
                .setView(R.layout.file_name_editor_layout)
                .setPositiveButton(R.string.ok_str, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        TextView name = ((AlertDialog) di).findViewById(R.id.file_name_editor);
                        // The extension comes from the parameter, not from the extension TextView:
                        // for example, "report" and "pdf" give "report.pdf".
                        String finalizedName = String.format("%s.%s", name.getText().toString(), fileExtensionWithoutPeriod);
                        listener.onNameFinalized(finalizedName);
                    }
                })
                .setNegativeButton(R.string.cancel_btn_text, null)
                .create();

        this.dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di)
            {
                AlertDialog adi = (AlertDialog) di;
                Window w = adi.getWindow();

                if(w != null) {
                    // Show the software keyboard right away:
                    w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }

                final LinearLayout extra_info_root = adi.findViewById(R.id.extra_info_root);
                EditText name = adi.findViewById(R.id.file_name_editor);
                TextView extension = adi.findViewById(R.id.extension_part);

                ImageView extra_info_img = adi.findViewById(R.id.extra_info_img);
                TextView extra_info_txt = adi.findViewById(R.id.extra_info_txt);

                name.setText(fileNameWithoutExt);
                extension.setText(String.format(".%s", fileExtensionWithoutPeriod));
                // Selecting the whole name means the first key typed replaces it rather than
                // adding to it.
                name.setSelection(0, name.length()); // Select all the text...

                // If either value is null, extra_info_root keeps whatever visibility the layout
                // gives it.
                if(suggestedFolderName != null && suggestedFolderIcon != null) {
                    extra_info_txt.setText(suggestedFolderName);
                    extra_info_img.setImageDrawable(suggestedFolderIcon);
                    extra_info_root.setVisibility(View.VISIBLE);
                }

                name.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) { }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Disables OK while the field is empty. This watcher fires only after an
                        // edit, so the button's state when the dialog opens is not set here.
                        adi.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!s.toString().isEmpty());
                    }
                });

                // Together with the always-visible soft input mode set above, this opens the
                // keyboard on the name field.
                name.requestFocus();
            }
        });

        this.dialog.show();
    }

    public void dismiss() {
        this.dialog.dismiss();
    }
}
