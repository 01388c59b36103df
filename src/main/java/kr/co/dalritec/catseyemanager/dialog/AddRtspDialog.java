/*
 * Prompts for an RTSP user id and password and reports them through an IdPasswordListener. Two
 * text watchers keep the confirm button enabled only while both fields hold text; each checks its
 * own field trimmed and the other as typed. Unlike the other input dialogs here, cancel also
 * notifies the listener, passing null for both values, while confirm passes the raw strings.
 * Either button hides the keyboard before dismissing.
 */
package kr.co.dalritec.catseyemanager.dialog;

import android.app.Activity;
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

public class AddRtspDialog extends Dialog {

	Context context;
	IdPasswordListener listener;
	
	public AddRtspDialog(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_add_rtsp_id_pw);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		final EditText editTextId = (EditText) getWindow().findViewById(R.id.editText_id);
		final EditText editTextPw = (EditText) getWindow().findViewById(R.id.editText_pw);
		final Button btnPositive = (Button) getWindow().findViewById(R.id.btnPositive);
		final Button btnNegative = (Button) getWindow().findViewById(R.id.btnNegative);
		
		btnPositive.setEnabled(false);
		
		// Password watcher: a blank or whitespace-only password disables confirm; non-blank text
		// enables it only if the id field is non-empty, for example id "admin" with password "1".
		editTextPw.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// 십입된 내용이 없을 때
				if(s.toString().trim().equals("") && (start == 0 && count == 0)) {
					btnPositive.setEnabled(false);
				}
				// 공백제거했는데 없을 때
				else if(s.toString().trim().equals("")) {
					btnPositive.setEnabled(false);
				}
				else if(!editTextId.getText().toString().equals("")) {
					btnPositive.setEnabled(true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {				
								
			}
			
		});
		
		// Id watcher, the mirror of the password one; a change to either field re-evaluates the
		// button.
		editTextId.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// 십입된 내용이 없을 때
				if(s.toString().trim().equals("") && (start == 0 && count == 0)) {
					btnPositive.setEnabled(false);
				}
				// 공백제거했는데 없을 때
				else if(s.toString().trim().equals("")) {
					btnPositive.setEnabled(false);
				}
				else if(!editTextPw.getText().toString().equals("")) {
					btnPositive.setEnabled(true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {				
								
			}
			
		});
		
		btnNegative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard(btnNegative);
				hideKeyboard(btnPositive);
				
				if (listener != null) {
					// Null id and password mark a cancel, so a listener must handle them before
					// using the values.
					listener.onIdPasswordEntered(null, null);
				}
				
				dismiss();
			}
		});
		
		btnPositive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read untrimmed, so spaces around the id or password reach the listener.
				String id = editTextId.getText().toString();
				String pw = editTextPw.getText().toString();
				
				hideKeyboard(btnNegative);
				hideKeyboard(btnPositive);
				
				if (listener != null) {
					listener.onIdPasswordEntered(id, pw);
				}
				
				dismiss();
			}
		});
		
	}
	
	public AddRtspDialog setListener(IdPasswordListener listener){
		this.listener = listener;
		
		return this;
	}
	
    private void hideKeyboard(View view) {
    	InputMethodManager in = (InputMethodManager) context.getSystemService(  
                Activity.INPUT_METHOD_SERVICE);
    	
    	// getSystemService can return null for this name, in which case the keyboard is left as it
    	// is.
    	if (in != null) {
    		in.hideSoftInputFromWindow(view.getWindowToken(), 0);  	
    	}
    }
    
	public interface IdPasswordListener {
		void onIdPasswordEntered(String id, String password);
	} 
}
