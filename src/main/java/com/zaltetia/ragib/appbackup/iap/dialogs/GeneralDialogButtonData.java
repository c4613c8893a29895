package com.zaltetia.ragib.appbackup.iap.dialogs;

import com.zaltetia.ragib.appbackup.iap.interfaces.DialogButtonCallback;

public class GeneralDialogButtonData
{
    private final CharSequence buttonText; // The text you would like to display on the corresponding button
    private final DialogButtonCallback buttonAction; // The action you would like to perform when this button is pressed

    /**
     * Either value may be null. GeneralDialog checks the action before calling it, so a null
     * action gives a button that only closes the dialog.
     */
    public GeneralDialogButtonData(CharSequence buttonText, DialogButtonCallback buttonAction) {
        this.buttonText = buttonText;
        this.buttonAction = buttonAction;
    }

    public CharSequence getButtonText() {
        return buttonText;
    }

    public DialogButtonCallback getButtonAction() {
        return buttonAction;
    }
}
