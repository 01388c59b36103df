/*
 * Presents a version check prompt with confirm and cancel buttons that report the choice through
 * optional listeners. onCreate builds the views and handlers when the dialog first shows, and the
 * setters just store listeners in fields. A tap looks up the matching listener at that moment,
 * runs it if present, and closes the dialog.
 */
package kr.co.dalritec.catseyemanager.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import kr.co.dalritec.catseyemanager.GlobalApplication;
import kr.co.dalritec.catseyemanager.R;

/**
 * - 버전체크
 * */
public class VersionCheckDialog extends Dialog {

    TextView messageView;
    Button confirmButton;
    Button cancelButton;

    ActionListener confirmListener;
    ActionListener updateListener;
    ActionListener cancelListener;

    GlobalApplication app;
    Context context;

    /**
     * The activity is stored as context and also used to build the base Dialog.
     */
    public VersionCheckDialog(Activity _activity) {
        super(_activity);
        context = _activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_version_check);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        app = (GlobalApplication) getContext().getApplicationContext();

        confirmButton = (Button) getWindow().findViewById(R.id.btnPositive);
        cancelButton = (Button) getWindow().findViewById(R.id.btnNegative);

        messageView = (TextView) findViewById(R.id.tvAlertMessage);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelListener != null)
                    cancelListener.onAction();
                dismiss();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On confirm, confirmListener runs before updateListener; either may be null and
                // is then skipped, and the dialog is dismissed afterwards in every case.
                if (confirmListener != null)
                    confirmListener.onAction();
                if (updateListener != null)
                    updateListener.onAction();
                dismiss();
            }
        });
    }

    /**
     * Returns this so setters chain, e.g. new
     * VersionCheckDialog(activity).setCancelListener(c).setUpdateListener(u).show().
     */
    public VersionCheckDialog setCancelListener(ActionListener l) {
        cancelListener = l;
        return this;
    }

    public VersionCheckDialog setUpdateListener(ActionListener l) {
        updateListener = l;
        return this;
    }

    public interface ActionListener {
        void onAction();
    }
}
