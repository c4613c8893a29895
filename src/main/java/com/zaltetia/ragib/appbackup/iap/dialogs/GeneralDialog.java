package com.zaltetia.ragib.appbackup.iap.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zaltetia.ragib.appbackup.iap.R;

/**
 * Wraps an AlertDialog.Builder. Each show() or create() builds a new dialog from the builder's
 * current settings.
 */
public class GeneralDialog
{
    private View dialogView;
    private TextView dialogTextView;
    private AlertDialog.Builder dialogBuilder;

    public GeneralDialog(Context context, CharSequence title, CharSequence message, Drawable icon, boolean cancelable, final GeneralDialogButtonData positiveButtonData, final GeneralDialogButtonData negativeButtonData, final GeneralDialogButtonData neutralButtonData)
    {
        // The message goes into this justified text box instead of the builder's own message area.
        this.dialogView = LayoutInflater.from(context).inflate(R.layout.justified_dialog_txt_box, null, false);
        this.dialogTextView = dialogView.findViewById(R.id.dlg_txt);
        this.dialogTextView.setText(message);

        this.dialogBuilder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setIcon(icon)
                .setView(dialogView)
                .setCancelable(cancelable);

        // Null button data adds no button. A null action leaves a button that only closes the
        // dialog.
        if(positiveButtonData != null) {
            this.dialogBuilder.setPositiveButton(positiveButtonData.getButtonText(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    if(positiveButtonData.getButtonAction() != null) {
                        positiveButtonData.getButtonAction().onButtonAction();
                    }
                }
            });
        }

        if(negativeButtonData != null) {
            this.dialogBuilder.setNegativeButton(negativeButtonData.getButtonText(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    if(negativeButtonData.getButtonAction() != null) {
                        negativeButtonData.getButtonAction().onButtonAction();
                    }
                }
            });
        }

        if(neutralButtonData != null) {
            this.dialogBuilder.setNeutralButton(neutralButtonData.getButtonText(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    if(neutralButtonData.getButtonAction() != null) {
                        neutralButtonData.getButtonAction().onButtonAction();
                    }
                }
            });
        }

    }

    // Creates a dialog with a custom view instead of the default text box.
    public GeneralDialog(Context context, String title, View view, Drawable icon, boolean cancelable, final GeneralDialogButtonData positiveButtonData, final GeneralDialogButtonData negativeButtonData, final GeneralDialogButtonData neutralButtonData)
    {
        // dialogView and dialogTextView stay null here, so setMessage() falls back to the
        // builder's own message.
        this.dialogBuilder = new AlertDialog.Builder(context)
            .setTitle(title)
            .setIcon(icon)
            .setView(view)
            .setCancelable(cancelable);

        if(positiveButtonData != null) {
            this.dialogBuilder.setPositiveButton(positiveButtonData.getButtonText(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    if(positiveButtonData.getButtonAction() != null) {
                        positiveButtonData.getButtonAction().onButtonAction();
                    }
                }
            });
        }

        if(negativeButtonData != null) {
            this.dialogBuilder.setNegativeButton(negativeButtonData.getButtonText(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    if(negativeButtonData.getButtonAction() != null) {
                        negativeButtonData.getButtonAction().onButtonAction();
                    }
                }
            });
        }

        if(neutralButtonData != null) {
            this.dialogBuilder.setNeutralButton(neutralButtonData.getButtonText(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    if(neutralButtonData.getButtonAction() != null) {
                        neutralButtonData.getButtonAction().onButtonAction();
                    }
                }
            });
        }
    }

    // Constructor that creates a blank dialog view. More specific settings can be initialized using the methods available.
    // Highly recommended to pass activity context object.
    public GeneralDialog(Context context)
    {
        // Starts with the text box, so setMessage() writes into it until setView() replaces it.
        this.dialogView = LayoutInflater.from(context).inflate(R.layout.justified_dialog_txt_box, null, false);
        this.dialogTextView = dialogView.findViewById(R.id.dlg_txt);
        this.dialogBuilder = new AlertDialog.Builder(context).setView(this.dialogView);
    }

    // Sets a custom title for the dialog and returns the reference to this GeneralDialog handler.
    public GeneralDialog setTitle(CharSequence title)
    {
        this.dialogBuilder.setTitle(title);
        return this;
    }

    // Sets a custom message for the dialog and returns the reference to this GeneralDialog handler.
    public GeneralDialog setMessage(CharSequence msg)
    {
        // This is null after the custom-view constructor or after setView(). The builder then
        // shows the message itself.
        if(this.dialogTextView != null) {
            this.dialogTextView.setText(msg);
        } else {
            this.dialogBuilder.setMessage(msg);
        }

        return this;
    }

    // Sets a custom icon for the dialog and returns the reference to this GeneralDialog handler.
    public GeneralDialog setIcon(Drawable ico)
    {
        this.dialogBuilder.setIcon(ico);
        return this;
    }

    // Sets positive button data for the dialog and returns the reference to this GeneralDialog handler.
    public GeneralDialog setPositiveButton(final GeneralDialogButtonData buttonData)
    {
        // buttonData must not be null. Calling this again replaces the earlier positive button.
        this.dialogBuilder.setPositiveButton(buttonData.getButtonText(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                if(buttonData.getButtonAction() != null) {
                    buttonData.getButtonAction().onButtonAction();
                }
            }
        });

        return this;
    }

    // Sets negative button data for the dialog and returns the reference to this GeneralDialog handler.
    public GeneralDialog setNegativeButton(final GeneralDialogButtonData buttonData)
    {
        this.dialogBuilder.setNegativeButton(buttonData.getButtonText(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                if(buttonData.getButtonAction() != null) {
                    buttonData.getButtonAction().onButtonAction();
                }
            }
        });

        return this;
    }

    // Sets neutral button data for the dialog and returns the reference to this GeneralDialog handler.
    public GeneralDialog setNeutralButton(final GeneralDialogButtonData buttonData)
    {
        this.dialogBuilder.setNeutralButton(buttonData.getButtonText(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                if(buttonData.getButtonAction() != null) {
                    buttonData.getButtonAction().onButtonAction();
                }
            }
        });

        return this;
    }

    // Sets a custom view for the dialog in place of the default text box.
    public GeneralDialog setView(View dialogViewObj)
    {
        // A message set before this call stays in the discarded text box. Set it afterwards to
        // have the builder show it.
        this.dialogView = null; // Destroy reference to the previous view, if any.
        this.dialogTextView = null; // Destroy reference to the previous text view, if any.
        this.dialogBuilder.setView(dialogViewObj);
        return this;
    }

    // Sets the boolean value about the dialog cancellation state and returns the reference to this GeneralDialog handler.
    public GeneralDialog setCancellable(boolean cancellable)
    {
        this.dialogBuilder.setCancelable(cancellable);
        return this;
    }

    // Returns the reference to the dialog builder object as an escape route for more unique work.
    public AlertDialog.Builder getDialogBuilder() {
        // Changes made through the builder apply to later show() and create() calls.
        return dialogBuilder;
    }

    // Shows the dialog and returns the reference to the dialog object.
    public AlertDialog show()
    {
        // Each call creates and shows a new dialog; an earlier dialog is not reused.
        if(this.dialogView != null && this.dialogView.getParent() instanceof ViewGroup) {
            ((ViewGroup) this.dialogView.getParent()).removeView(this.dialogView);
        }
        return this.dialogBuilder.show();
    }

    // Creates a dialog but won't show it immediately and returns the reference to the dialog object.
    public AlertDialog create()
    {
        return this.dialogBuilder.create();
    }
}
