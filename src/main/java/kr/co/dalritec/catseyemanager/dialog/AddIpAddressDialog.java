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

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.co.dalritec.catseyemanager.R;

/**
 * Dialog for an RTSP address plus an alias. The address is read from editTextAddress
 * (R.id.editText_auth) and the alias from editTextAlias (R.id.editText_serial).
 */
public class AddIpAddressDialog extends Dialog {

	Context context;
	/**
	 * Called only after the address passes every check; when it is null, a valid entry just closes
	 * the dialog.
	 */
	IpAddressListener listener;
	
	public AddIpAddressDialog(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_add_ip_address);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		final EditText editTextAlias = (EditText) getWindow().findViewById(R.id.editText_serial);
		final EditText editTextAddress = (EditText) getWindow().findViewById(R.id.editText_auth);
		final Button btnPositive = (Button) getWindow().findViewById(R.id.btnPositive);
		final Button btnNegative = (Button) getWindow().findViewById(R.id.btnNegative);
		
		btnPositive.setEnabled(false);
		
		// Enables confirm only when this field trims to non-empty and the alias is non-empty as
		// typed, so an alias of a single space still counts.
		editTextAddress.addTextChangedListener(new TextWatcher() {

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
				else if(!editTextAlias.getText().toString().equals("")) {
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
		
		// Mirror of the address watcher: the alias must trim to non-empty and the address must be
		// non-empty as typed.
		editTextAlias.addTextChangedListener(new TextWatcher() {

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
				else if(!editTextAddress.getText().toString().equals("")) {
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
				// Cancel closes without calling the listener.
				hideKeyboard(btnNegative);
				hideKeyboard(btnPositive);
				dismiss();
			}
		});
		
		btnPositive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Trimming first means outer spaces pass and only inner whitespace trips the next
				// check; for example " cam.local/live " is accepted but "cam .local/live" is not.
				String address = editTextAddress.getText().toString().trim();
				String id = null;
				String password = null;
				
				String msg = "";
				
				if (Pattern.compile("\\s+").matcher(address).find()) {
					msg = context.getString(R.string.notice_spaces);
					new MessageDialog(getContext(), msg).show();
					return;
				}
				
				// protocol이 있는 경우(그 중 rtsp가 없는경우)
				if (Pattern.compile("^[a-z]{1,}:\\/\\/").matcher(address).find()) {
					if (!Pattern.compile("^rtsp:\\/\\/").matcher(address).find()) {
						msg = context.getString(R.string.notice_rtsp_protocol);
						new MessageDialog(getContext(), msg).show();
						return;
					}
					
					address = address.replaceAll("^[a-z]{4}:\\/\\/", "");
				}
				
				// ID:password@ 체크
				if (Pattern.compile(".{3,}@{1}.{5,}").matcher(address).find()) {
					// The id runs to the first colon and the password to the last '@'; the address
					// keeps the rest, with any ":port" and path.
					Pattern pattern = Pattern.compile("([^:@]+):(.+)@(.+)");
					Matcher matcher = pattern.matcher(address);
					
					if(matcher.find()) {
						id = matcher.group(1);
						password = matcher.group(2);
						address = matcher.group(3);
					}
					else {
						msg = context.getString(R.string.notice_invalid_idpw_format);
						new MessageDialog(getContext(), msg).show();
						return;
					}
				}
				
				// aaa.bbb/333, aaa.bbb:311/bbb
				if (!Pattern.compile("[a-z0-9]+[.][a-z0-9]+(:[0-9]+)*\\/[a-z0-9]+").matcher(address).find()) {
					msg = context.getString(R.string.notice_put_correct_addr_type);
					new MessageDialog(getContext(), msg).show();
					return;
				}
					
				hideKeyboard(btnNegative);
				hideKeyboard(btnPositive);
				
				if (listener != null) {
					// The alias is passed untrimmed; id and password are null when the address had
					// no credentials part.
					listener.onAddressEntered(editTextAlias.getText().toString() , id, password, address);
				}
				
				dismiss();
			}
		});
	}
	
	public AddIpAddressDialog setListener(IpAddressListener listener){
		this.listener = listener;
		
		return this;
	}

    protected void hideKeyboard(View view) {
        InputMethodManager in = (InputMethodManager) context.getSystemService(  
                Activity.INPUT_METHOD_SERVICE);  
          
        in.hideSoftInputFromWindow(view.getWindowToken(), 0);  
    }
    
	public interface IpAddressListener {
		void onAddressEntered(String alias, String id, String password, String address);
	} 
}
