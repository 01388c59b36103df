/*
 * Shows a message with a single OK button and reports the tap to an optional OkListener before
 * dismissing. The message is held in a field so it can be set before the view exists. onCreate,
 * which runs on the first show(), binds the view and copies the text in. setListener returns the
 * dialog so it can be chained with show().
 */
package kr.co.dalritec.catseyemanager.dialog;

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

public class MessageDialog extends Dialog {

	TextView messageView;
	GlobalApplication application;
	String message;
	Context context;
	/**
	 * When null, OK only dismisses.
	 */
	OkListener listener;
	
	public MessageDialog(Context context, String message) {
		super(context);
		this.context = context;
		this.message = message;
	}
	
	/**
	 * Before the first show() the text is copied into the view in onCreate; after it, it goes to
	 * the view at once.
	 */
	public void setMessage(String message) {
		this.message = message;
		if (messageView != null) messageView.setText(message);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_alert_dialog);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		application = (GlobalApplication) getContext().getApplicationContext();
				
		Button positiveButton = (Button) getWindow().findViewById(R.id.btnPositive);
		messageView = (TextView) findViewById(R.id.tvAlertMessage);
		
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onOk();
				}
				// Dismiss follows the callback, so the listener runs while the dialog is still
				// showing.
				dismiss();
			}
		});
		
		// Copies the constructor or setMessage text into the newly bound view.
		messageView.setText(message);
	}
	
	public MessageDialog setListener(OkListener listener) {
		this.listener = listener;
		return this;
	}
	
    public interface OkListener {
        public void onOk();
    }

}
