/*
 * Asks for a new camera name and returns it through a ModifyListener. Confirm starts disabled, and
 * the text watcher enables it once the field holds non-blank text. Confirm hides the keyboard,
 * passes the name as typed and dismisses; cancel hides the keyboard and dismisses with no
 * callback. The listener may be set before or after show(), since it is read at click time.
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

public class ModifyCameraDialog extends Dialog {

	Context context;
	/**
	 * Null until setListener is called; confirm then closes without reporting.
	 */
	ModifyListener listener;
	
	public ModifyCameraDialog(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_modify_cam);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		final EditText editText = (EditText) getWindow().findViewById(R.id.editText);
		final Button btnPositive = (Button) getWindow().findViewById(R.id.btnPositive);
		Button btnNegative = (Button) getWindow().findViewById(R.id.btnNegative);
		
		btnPositive.setEnabled(false);
		
		editText.addTextChangedListener(new TextWatcher() {

			// "  " trims to empty and disables confirm, while "Cam 1" enables it; branches are
			// chosen on the trimmed text, so spaces alone never enable the button.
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
				else if(!editText.getText().toString().equals("")) {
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
				hideKeyboard(btnPositive);
				dismiss();
			}
		});
		
		// Set after the listener above, so this is the one a cancel tap runs.
		btnNegative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard(editText);
				dismiss();
			}
		});
		
		btnPositive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taken untrimmed, so " Cam 1" is reported with its leading space.
				String name = editText.getText().toString();
				
				hideKeyboard(editText);
				
				if (listener != null) {
					listener.onNameChanged(name);
				}
				
				dismiss();
			}
		});
	}
	
	public ModifyCameraDialog setListener(ModifyListener listener){
		this.listener = listener;
		
		return this;
	}
	
    /**
     * Any view attached to this dialog's window works, since only its window token is used.
     */
    protected void hideKeyboard(View view) {
        InputMethodManager in = (InputMethodManager) context.getSystemService(  
                Activity.INPUT_METHOD_SERVICE);  
          
        in.hideSoftInputFromWindow(view.getWindowToken(), 0);  
    }
    
	/**
	 * Implemented by the caller to receive the confirmed name.
	 */
	public interface ModifyListener {
		public void onNameChanged(String name);
	} 
}
