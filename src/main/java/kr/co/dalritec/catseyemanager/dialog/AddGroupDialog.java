/*
 * Asks for a group name in one text field and hands it to a GroupNameListener. onCreate inflates
 * the layout, keeps the confirm button disabled until the field holds non-blank text, and wires
 * both buttons. The listener is read only at click time, so setListener works before or after
 * show(). Cancel and confirm both hide the soft keyboard and dismiss, but only confirm calls the
 * listener, passing the name as typed and untrimmed.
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

public class AddGroupDialog extends Dialog {

	Context context;
	/**
	 * Null until setListener is called; confirm then just dismisses without reporting.
	 */
	GroupNameListener listener;
	
	public AddGroupDialog(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_add_group);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		final EditText editText = (EditText) getWindow().findViewById(R.id.editText);
		final Button btnPositive = (Button) getWindow().findViewById(R.id.btnPositive);
		Button btnNegative = (Button) getWindow().findViewById(R.id.btnNegative);
		
		// Starts disabled because the field is empty when the dialog opens; the watcher below
		// turns it on.
		btnPositive.setEnabled(false);
		
		editText.addTextChangedListener(new TextWatcher() {

			// Whitespace-only text such as "   " trims to empty and disables confirm, while text
			// like "Home" enables it; both blank cases disable, whether the field was just cleared
			// or holds only spaces.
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
		
		// Set after the listener above, so this is the one a cancel tap runs; it hides the
		// keyboard through the text field's window token.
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
				// Passed on without trimming, so leading or trailing spaces reach the listener.
				String groupName = editText.getText().toString();
				hideKeyboard(editText);
				
				if (listener != null) {
					listener.onNameEntered(groupName);
				}
				
				dismiss();
			}
		});
		
	}
	
	public AddGroupDialog setListener(GroupNameListener listener) {
		this.listener = listener;
		
		return this;
	}
	
    /**
     * Only the view's window token is used, so any view attached to this dialog's window can be
     * passed.
     */
    protected void hideKeyboard(View view) {
        InputMethodManager in = (InputMethodManager) context.getSystemService(  
                Activity.INPUT_METHOD_SERVICE);  
          
        in.hideSoftInputFromWindow(view.getWindowToken(), 0);  
    }
    
	/**
	 * Implemented by the caller to receive the confirmed name.
	 */
	public interface GroupNameListener {
		public void onNameEntered(String groupName);
	} 
}
