/*
 * Edits the name of an existing group: the text field is prefilled with the current name, and on
 * confirm the group number and the new name are passed to a listener. All layout lookup and
 * handler wiring happens in the constructor, so the views exist as soon as the object is created.
 * A text watcher allows confirm only while the input is non-blank. Both buttons hide the soft
 * keyboard through the activity's input method service before dismissing.
 */
package kr.co.dalritec.catseyemanager.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import kr.co.dalritec.catseyemanager.R;
import kr.co.dalritec.catseyemanager.utils.SnackbarUtil;

/**
 * - 수정 다이얼로그
 * */
public class ModifyGroupDialog extends Dialog {

    /**
     * -layout
     * */
    EditText modifyGroup;
    Button confirmButton;
    Button cancelButton;

    /**
     * - 선택한 그룹을 수정하는 리스너
     * */
    OnGroupModifyListener listener;

    /**
     * groupNo is captured by the confirm handler and passed back unchanged; activity is captured
     * for the input method service and the snackbar context.
     */
    public ModifyGroupDialog(Activity activity, int groupNo, String groupName) {
        super(activity);
        setContentView(R.layout.dialog_modify_group);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        modifyGroup = (EditText) getWindow().findViewById(R.id.editText_modify);

        // The text is set before the watcher is added, so prefilling does not enable the confirm
        // button; it stays disabled until the user edits the text.
        modifyGroup.setText(groupName);

        confirmButton = (Button) getWindow().findViewById(R.id.btnPositive);
        cancelButton = (Button) getWindow().findViewById(R.id.btnNegative);

        confirmButton.setEnabled(false);

        modifyGroup.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Enabled only when the trimmed text is non-empty: "  " disables the button,
                // "Home" enables it.
                if ((s.toString().trim().equals("") && start == 0 && count == 0) || s.toString().trim().equals(""))
                    confirmButton.setEnabled(false);
                else {
                    if (!modifyGroup.getText().toString().equals(""))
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
                InputMethodManager mInputMethodManager = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                mInputMethodManager.hideSoftInputFromWindow(modifyGroup.getWindowToken(), 0);
                dismiss();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = modifyGroup.getText().toString();

                // For an empty name a snackbar with the empty-name notice is shown and the dialog
                // stays open without calling the listener.
                if ("".equals(name)) {
                    SnackbarUtil.showResourceSnackbar(activity.getApplicationContext(), v, R.string.notice_empty_new_groupname, Snackbar.LENGTH_LONG);
                    return;
                }

                // The listener runs before the keyboard is hidden and the dialog dismissed, and it
                // receives the untrimmed name.
                if (listener != null)
                    listener.onGroupModified(groupNo, name);
                InputMethodManager mInputMethodManager = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                mInputMethodManager.hideSoftInputFromWindow(modifyGroup.getWindowToken(), 0);

                dismiss();
            }
        });
    }


    /**
     * - listener setter
     * */
    public ModifyGroupDialog setOnGroupModifyListener(OnGroupModifyListener l) {
        // Returns this so it can be chained after the constructor and before show().
        listener = l;
        return this;
    }

    /**
     * - listener for modification
     * */
    public interface OnGroupModifyListener {
        /**
         * groupNo is the value given to the constructor; groupName is the edited text.
         */
        void onGroupModified(int groupNo, String groupName);
    }
}
