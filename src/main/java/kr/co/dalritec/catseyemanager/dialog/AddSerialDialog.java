/*
 * Asks for a device serial and an auth value and passes both to a SerialListener on confirm. The
 * confirm button starts disabled, and each field's watcher enables it only when that field trims
 * to non-empty and the other is non-empty as typed. Cancel hides the keyboard and dismisses
 * without a callback; confirm hides it, calls the listener if one is set, then dismisses. The
 * values are passed as typed, with no trimming or format check.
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

public class AddSerialDialog extends Dialog {

	Context context;
	SerialListener listener;
	
	public AddSerialDialog(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_add_serial);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		final EditText editTextSerial = (EditText) getWindow().findViewById(R.id.editText_serial);
		final EditText editTextAuth = (EditText) getWindow().findViewById(R.id.editText_auth);
		final Button btnPositive = (Button) getWindow().findViewById(R.id.btnPositive);
		final Button btnNegative = (Button) getWindow().findViewById(R.id.btnNegative);
		
		btnPositive.setEnabled(false);
		
		// Auth watcher: serial "ABC123" with auth "  " leaves confirm disabled, while auth "x"
		// enables it.
		editTextAuth.addTextChangedListener(new TextWatcher() {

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
				else if(!editTextSerial.getText().toString().equals("")) {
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
		
		// Serial watcher, the mirror of the auth one. Neither watcher has an else branch, so text
		// typed into one field while the other is empty leaves the button as the other field's
		// watcher last set it, which is disabled.
		editTextSerial.addTextChangedListener(new TextWatcher() {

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
				else if(!editTextAuth.getText().toString().equals("")) {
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
				dismiss();
			}
		});
		
		btnPositive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String serial = editTextSerial.getText().toString();
				String auth = editTextAuth.getText().toString();

				// Both buttons share the dialog's window, so either token reaches the same
				// keyboard.
				hideKeyboard(btnNegative);
				hideKeyboard(btnPositive);
				
				if (listener != null) {
					// Serial and auth reach the listener exactly as typed.
					listener.onSerialEntered(serial, auth);
				}
				
				dismiss();
			}
		});
	}
	
	public AddSerialDialog setListener(SerialListener listener){
		this.listener = listener;
		
		return this;
	}

    /**
     * Only the view's window token is used, so any view in this dialog can be passed.
     */
    protected void hideKeyboard(View view) {
        InputMethodManager in = (InputMethodManager) context.getSystemService(  
                Activity.INPUT_METHOD_SERVICE);  
          
        in.hideSoftInputFromWindow(view.getWindowToken(), 0);  
    }
    
	public interface SerialListener {
		void onSerialEntered(String serial, String auth);
	} 
}
