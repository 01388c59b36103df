/*
 * Shows a camera-offline message with two buttons, using the dialog_camera_offline layout and the
 * ConfirmListener type from AlertTwoButtonDialog. The message is set in onCreate on the first
 * show(). Cancel runs cancelListener; confirm runs preConfirmListener and then confirmListener,
 * skipping nulls, and both then dismiss. Unlike AlertTwoButtonDialog it offers no label setters,
 * so the layout's button texts are used.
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

public class CameraOfflineDialog extends Dialog {

	TextView messageView;
	GlobalApplication application;
	Button positiveButton;
	Button negativeButton;
	String message;
	Context context;
	AlertTwoButtonDialog.ConfirmListener confirmListener;
	/**
	 * Called ahead of confirmListener on a confirm tap.
	 */
	AlertTwoButtonDialog.ConfirmListener preConfirmListener;
	AlertTwoButtonDialog.ConfirmListener cancelListener;
	
	public CameraOfflineDialog(Context context , String message) {
		super(context);
		this.context = context;
		this.message = message;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_camera_offline);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		application = (GlobalApplication) getContext().getApplicationContext();
				
		positiveButton = (Button) getWindow().findViewById(R.id.btnPositive);
		negativeButton = (Button) getWindow().findViewById(R.id.btnNegative);
		messageView = (TextView) findViewById(R.id.tvAlertMessage);
		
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
				
				// Dismissed only after the listeners return, so they run while the dialog is still
				// showing.
				dismiss();
			}
		});
		
		messageView.setText(message);
	}
	
	public CameraOfflineDialog setCancelListener(AlertTwoButtonDialog.ConfirmListener listener) {
		this.cancelListener = listener;
		return this;
	}
	
	/**
	 * Returns this so listener setters can be chained before show().
	 */
	public CameraOfflineDialog setConfirmListener(AlertTwoButtonDialog.ConfirmListener listener) {
		this.confirmListener = listener;
		return this;
	}
}
