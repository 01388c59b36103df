/*
 * Shows a message with confirm and cancel buttons and runs caller-supplied callbacks for the
 * choice. Setters store listeners and optional button labels and return the dialog for chaining.
 * onCreate, which runs on the first show(), binds the views, applies any stored labels and sets
 * the message. Cancel runs cancelListener; confirm runs preConfirmListener and then
 * confirmListener. Each button then dismisses, and a null listener is skipped.
 */
package kr.co.dalritec.catseyemanager.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import kr.co.dalritec.catseyemanager.GlobalApplication;
import kr.co.dalritec.catseyemanager.R;

public class AlertTwoButtonDialog extends Dialog {

	TextView messageView;
	GlobalApplication application;
	Button positiveButton;
	Button negativeButton;
	String message;
	Context context;
	ConfirmListener confirmListener;
	/**
	 * Runs before confirmListener on a confirm tap.
	 */
	ConfirmListener preConfirmListener;
	ConfirmListener cancelListener;
	/**
	 * Kept so that a label set before show() survives until onCreate creates the buttons.
	 */
	String positiveLabel;
	String negativeLabel;
	
	public AlertTwoButtonDialog(Context context , String message) {
		super(context);
		this.context = context;
		this.message = message;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_alert_2btn);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		application = (GlobalApplication) getContext().getApplicationContext();
				
		positiveButton = (Button) getWindow().findViewById(R.id.btnPositive);
		negativeButton = (Button) getWindow().findViewById(R.id.btnNegative);
		messageView = (TextView) findViewById(R.id.tvAlertMessage);
		// Applies labels given before the first show(); without this they would be lost, since the
		// buttons did not exist yet.
		if (positiveLabel != null) positiveButton.setText(positiveLabel);
		if (negativeLabel != null) negativeButton.setText(negativeLabel);
		
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cancelListener != null) {
					cancelListener.onAction();
				}
				
				dismiss();
			}
		});
		
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (preConfirmListener != null) {
					preConfirmListener.onAction();
				}
				
				if (confirmListener != null) {
					confirmListener.onAction();
				}
				
				// Dismiss comes after the listeners return, so a listener that shows another
				// dialog does so while this one is still up.
				dismiss();
			}
		});
		
		// The message is fixed at construction; this class has no setter to change it afterwards.
		messageView.setText(message);
	}
	
	public AlertTwoButtonDialog setCancelListener(ConfirmListener listener) {
		this.cancelListener = listener;
		return this;
	}
	
	public AlertTwoButtonDialog setConfirmListener(ConfirmListener listener) {
		this.confirmListener = listener;
		return this;
	}
	
	/**
	 * The buttons are looked up only in onCreate, which runs on the first show(); a label set
	 * before that is applied there.
	 */
	public AlertTwoButtonDialog setNegativeText(String text) {
		negativeLabel = text;
		if (negativeButton != null) negativeButton.setText(text);
		return this;
	}
	
	/**
	 * The same rule applies. The label is also logged under tag "devtag01".
	 */
	public AlertTwoButtonDialog setPositiveText(String text) {
		positiveLabel = text;
		Log.d("devtag01","t = " + positiveLabel);
		if (positiveButton != null) positiveButton.setText(positiveLabel);
		return this;
	}
	
    public interface ConfirmListener {
        public void onAction();
    }
}
