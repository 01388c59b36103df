/*
 * Shows a version notice with confirm and cancel buttons and forwards the user's choice to
 * listeners. Views and click handlers are set up in onCreate on first show. The chained setters
 * only store listeners, and each handler reads them at tap time, calls them if non-null, then
 * dismisses.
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
public class MustVersionDialog extends Dialog {

    TextView messageView;

    Button confirmButton;
    Button cancelButton;

    ActionListener confirmListener;
    ActionListener updateListener;

    ActionListener cancelListener;

    GlobalApplication app;
    Context context;

    /**
     * Keeps the activity as the context; the base Dialog is built on the same activity.
     */
    public MustVersionDialog(Activity _activity) {
        super(_activity);
        context = _activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_must_version);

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
                // Confirm calls confirmListener first and then updateListener, each only when set,
                // so if both are present both run in that order before the dialog closes.
                if (confirmListener != null)
                    confirmListener.onAction();
                if (updateListener != null)
                    updateListener.onAction();
                dismiss();
            }
        });
    }

    /**
     * Returns this for chaining, e.g. new
     * MustVersionDialog(activity).setUpdateListener(u).setCancelListener(c).show().
     */
    public MustVersionDialog setCancelListener(ActionListener l) {
        cancelListener = l;
        return this;
    }

    public MustVersionDialog setUpdateListener(ActionListener l) {
        updateListener = l;
        return this;
    }

    public interface ActionListener {
        void onAction();
    }
}
