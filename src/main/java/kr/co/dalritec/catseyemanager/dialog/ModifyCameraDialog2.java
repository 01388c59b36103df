/*
 * Asks for a new camera name in a text field and hands it to a listener when the user confirms.
 * onCreate, run on first show, adds a text watcher that keeps the confirm button enabled only
 * while the field holds a non-blank value. It also adds handlers that hide the soft keyboard
 * before dismissing. The listener is read at tap time, so it can be set through the chained setter
 * before or after show().
 */
package kr.co.dalritec.catseyemanager.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import kr.co.dalritec.catseyemanager.R;

/**
 * - 다이얼로그
 * */
public class ModifyCameraDialog2 extends Dialog {
    /**
     * - listener
     * */
    OnNameConfirmListener listener;

    /**
     * Context from the constructor; hideKeyboard uses it to get the input method service.
     */
    Context context;


    public ModifyCameraDialog2(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_modify_cam);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final EditText editText = (EditText) getWindow().findViewById(R.id.editText);
        final Button confirmButton = (Button) getWindow().findViewById(R.id.btnPositive);
        Button cancelButton = (Button) getWindow().findViewById(R.id.btnNegative);

        // Starts disabled because the field is empty until the user types; only the watcher below
        // turns it on.
        confirmButton.setEnabled(false);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Both halves of the condition come down to the trimmed text being empty, so three
                // spaces disable the button while " a" enables it; whitespace alone never enables
                // it.
                if ((s.toString().trim().equals("") && start == 0 && count == 0) || s.toString().trim().equals(""))
                    confirmButton.setEnabled(false);
                else {
                    if (!editText.getText().toString().equals(""))
                        confirmButton.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(confirmButton);
                dismiss();
            }
        });

        // Registering a second click listener replaces the one set just above, so a cancel tap
        // hides the keyboard using the edit field's window token and then dismisses.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(editText);
                dismiss();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is passed untrimmed, so leading or trailing spaces reach the listener
                // as typed.
                String name = editText.getText().toString();
                hideKeyboard(editText);

                if (listener != null)
                    listener.onNameConfirmed(name);

                dismiss();
            }
        });
    }

    /**
     * - listener setter
     */
    public ModifyCameraDialog2 setOnNameConfirmListener(OnNameConfirmListener l) {
        listener = l;
        return this;
    }

    /**
     * - keyboard hiding method
     */
    protected void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding needs the token of a window the view is attached to; flag 0 asks for no extra
        // hiding behaviour.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * 변경하고자 하는 이름을 onNameConfirmed 메소드를 통해 전달.
     */
    public interface OnNameConfirmListener {
        void onNameConfirmed(String newName);
    }

}
