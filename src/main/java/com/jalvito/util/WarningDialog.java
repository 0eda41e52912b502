/*
 * Shows a themed dialog with a title, a message and up to three buttons, whose visibility is set
 * by the constructor flags and applied when onCreate inflates the layout. OK and Cancel dismiss
 * the dialog by default; the settings button does nothing until a listener is set. The setters
 * touch the views directly, so they work only after onCreate has run, which happens on the first
 * show() or create().
 */
package com.jalvito.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talnomex.starpin.R;

public class WarningDialog extends Dialog {

    String infoText;
    boolean okButtonVisible = true;
    boolean cancelButtonVisible = true;
    boolean settingsButtonVisible = true;

    TextView titleTextView, infoTextView;
    Button okButton, cancelButton, settingsButton;

    public WarningDialog(Context context, String infoText, boolean okButtonVisibility,
            boolean cancelButtonVisibility) {
        super(context, R.style.CustomDialogTheme);
        this.okButtonVisible = okButtonVisibility;
        this.cancelButtonVisible = cancelButtonVisibility;
        // The four-argument form always hides the settings button.
        this.settingsButtonVisible = false;
        this.infoText = infoText;

    }

    public WarningDialog(Context context, String infoText, boolean okButtonVisibility,
            boolean cancelButtonVisibility, boolean settingsButtonVisibility) {
        super(context, R.style.CustomDialogTheme);
        this.okButtonVisible = okButtonVisibility;
        this.cancelButtonVisible = cancelButtonVisibility;
        this.settingsButtonVisible = settingsButtonVisibility;
        this.infoText = infoText;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain every ID looked up below; a missing one leaves its field null,
        // and the following setVisibility call throws.
        setContentView(R.layout.warning_dialog_layout);

        titleTextView = (TextView) findViewById(R.id.warning_dialog_title);
        infoTextView = (TextView) findViewById(R.id.warning_dialog_text);
        okButton = (Button) findViewById(R.id.warning_dialog_ok_btn);
        cancelButton = (Button) findViewById(R.id.warning_dialog_cancel_btn);
        settingsButton = (Button) findViewById(R.id.warning_dialog_settings_btn);
        if (okButtonVisible) {
            okButton.setVisibility(View.VISIBLE);
        } else {
            okButton.setVisibility(View.GONE);
        }

        if (cancelButtonVisible) {
            cancelButton.setVisibility(View.VISIBLE);
        } else {
            cancelButton.setVisibility(View.GONE);
        }

        if (settingsButtonVisible) {
            settingsButton.setVisibility(View.VISIBLE);
        } else {
            settingsButton.setVisibility(View.GONE);
        }

        infoTextView.setText(infoText);
        // These defaults only dismiss; setOkButtonOnClickListener and
        // setCancelButtonOnClickListener replace them, so a custom listener must call dismiss()
        // itself if the dialog should close.
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Replaces the constructor text; infoTextView stays null until onCreate, so call this only
     * after show().
     */
    public void setInfoText(String text) {
        infoTextView.setText(text);
    }

    /**
     * Overloads Dialog.setTitle(CharSequence); a String argument resolves here and sets the
     * layout's title view rather than the window title.
     */
    public void setTitle(String text) {
        titleTextView.setText(text);
    }

    public void setOkButtonText(String text) {
        okButton.setText(text);
    }

    public void setCancelButtonText(String text) {
        cancelButton.setText(text);
    }

    public void setSettingsButtonText(String text) {
        settingsButton.setText(text);
    }

    /**
     * For use after creation; GONE also frees the button's space in the layout, unlike INVISIBLE.
     */
    public void setOkButtonVisibility(boolean visibility) {
        if (visibility) {
            okButton.setVisibility(View.VISIBLE);
        } else {
            okButton.setVisibility(View.GONE);
        }
    }

    public void setCancelButtonVisibility(boolean visibility) {
        if (visibility) {
            cancelButton.setVisibility(View.VISIBLE);
        } else {
            cancelButton.setVisibility(View.GONE);
        }
    }

    public void setSettingsButtonVisibility(boolean visibility) {
        if (visibility) {
            settingsButton.setVisibility(View.VISIBLE);
        } else {
            settingsButton.setVisibility(View.GONE);
        }
    }

    public void setOkButtonOnClickListener(View.OnClickListener listener) {
        okButton.setOnClickListener(listener);
    }

    public void setCancelButtonOnClickListener(View.OnClickListener listener) {
        cancelButton.setOnClickListener(listener);
    }

    /**
     * Until this is called, the settings button has no listener, so tapping it neither acts nor
     * dismisses.
     */
    public void setSettingsButtonOnClickListener(View.OnClickListener listener) {
        settingsButton.setOnClickListener(listener);
    }
}
