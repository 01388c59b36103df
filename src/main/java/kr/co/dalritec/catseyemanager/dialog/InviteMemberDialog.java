/*
 * Collects a member id and an optional invitation message and passes them to an InviteListener.
 * The message field gets a ByteLengthFilter with a limit of 100 and the "UTF-8" charset. A watcher
 * on the id field keeps confirm enabled only while the id trims to non-empty. On confirm, an empty
 * message is replaced with the label_default_invite_message string before the listener is called;
 * the keyboard is hidden only on cancel.
 */
package kr.co.dalritec.catseyemanager.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import kr.co.dalritec.catseyemanager.R;
import kr.co.dalritec.catseyemanager.utils.ByteLengthFilter;

public class InviteMemberDialog extends Dialog {

	Context context;
	InviteListener listener;
	
	public InviteMemberDialog(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_invite_member);
		
		// Passed with "UTF-8" to ByteLengthFilter and applied only to the message field; the id
		// field keeps the filters its layout gives it.
		int maxLength = 100;
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new ByteLengthFilter(maxLength, "UTF-8");

		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		final EditText editTextId = (EditText) getWindow().findViewById(R.id.editText_id);
		final EditText editTextMessage = (EditText) getWindow().findViewById(R.id.editText_message);
		final Button btnPositive = (Button) getWindow().findViewById(R.id.btnPositive);
		final Button btnNegative = (Button) getWindow().findViewById(R.id.btnNegative);
		
		btnPositive.setEnabled(false);
		
		// Unlike the two-field dialogs, this watcher sets the button on every change, so the state
		// always follows the id alone; " " disables it and "user1" enables it.
		editTextId.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				boolean changeState = false;
				
				// 십입된 내용이 없을 때
				if(s.toString().trim().equals("") && (start == 0 && count == 0)) {
					changeState = false;
				}
				// 공백제거했는데 없을 때
				else if(s.toString().trim().equals("")) {
					changeState = false;
				}
				else {
					changeState = true;
				}
				
				if(changeState) {
					btnPositive.setEnabled(true);
				}
				else {
					btnPositive.setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {				
								
			}
			
		});
		
		editTextMessage.setFilters(FilterArray);
		
		btnNegative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard(btnNegative);
				hideKeyboard(btnPositive);
				dismiss();
			}
		});
		
		btnPositive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener set, confirm skips the checks below and just dismisses.
				if (listener != null) {
					String id = editTextId.getText().toString();
					String message = editTextMessage.getText().toString();

					// The id is compared untrimmed; an empty id returns without dismissing, so the
					// dialog stays open.
					if ("".equals(id)) {
						return;
					}
					
					// Only a truly empty message falls back to the default invite text; a message
					// of only spaces is sent as it is.
					if ("".equals(message)) {
						message = context.getString(R.string.label_default_invite_message);
						context.getResources().getString(R.string.default_invite_group_message);
					}
					
					// The id reaches the listener untrimmed.
					listener.onInvited(id, message);
				}
				
				dismiss();
			}
		});
	}
	
	public InviteMemberDialog setListener(InviteListener listener){
		this.listener = listener;
		
		return this;
	}

    protected void hideKeyboard(View view) {
        InputMethodManager in = (InputMethodManager) context.getSystemService(  
                Activity.INPUT_METHOD_SERVICE);  
          
        in.hideSoftInputFromWindow(view.getWindowToken(), 0);  
    }
    
	public interface InviteListener {
		void onInvited(String id, String message);
	} 
}
