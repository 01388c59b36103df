/*
 * Shows a choice dialog with three ways to add a camera (serial number, RTSP camera, QR code) plus
 * a cancel button. The layout and button handlers are set up in onCreate, which runs when the
 * dialog is first shown, while the chained setters only store listeners in fields. Each button
 * reads its listener at tap time, calls it if one is set, and then dismisses the dialog, so
 * listeners may be attached before or after show().
 */
package kr.co.dalritec.catseyemanager.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import kr.co.dalritec.catseyemanager.GlobalApplication;
import kr.co.dalritec.catseyemanager.R;

/**
 * - IOT 스마트 카메라
 * 1. SERIAL - 번호를 등록
 * 2. RTSP - CAM 등록
 * 3. QR 인식해서 등록
 */
public class IotAddDialog extends Dialog {

    /**
     * Context given to the constructor, kept next to the one the base Dialog already holds.
     */
    Context context;

    TextView messageView;

    Button serialButton;
    Button rtspButton;
    Button qrButton;

    ActionListener serialListener; // serial cam 추가
    ActionListener rtspListener; // rtsp cam 추가
    ActionListener qrListener; // qr cam 추가

    ActionListener cancelListener; // 추가 취소

    GlobalApplication app;


    public IotAddDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.item_iot_add_dialog);

        // A transparent window background means only the inflated layout is drawn, without the
        // default dialog window background behind it.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        app = (GlobalApplication) getContext().getApplicationContext();

        // Views are looked up only after setContentView, because before it the window has no
        // content and the lookup would find nothing.
        Button cancelButton = (Button) getWindow().findViewById(R.id.btnNegative);

        messageView = (TextView) findViewById(R.id.tvAlertMessage);

        qrButton = (Button) findViewById(R.id.btn_qr);
        serialButton = (Button) findViewById(R.id.btn_serial);
        rtspButton = (Button) findViewById(R.id.btn_rtsp_cam);

        WindowManager.LayoutParams lpWindow = getWindow().getAttributes();

         /* Dialog 크기 설정 */
        WindowManager manager = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        // The dialog width is 90% of the default display width in pixels, truncated to an int; a
        // display 1080 pixels wide gives 972.
        int width = (int) (display.getWidth() * 0.9);

        lpWindow.width = width;
        getWindow().setAttributes(lpWindow);

        lpWindow.width = WindowManager.LayoutParams.MATCH_PARENT;
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional; with none set, a tap only dismisses the dialog.
                if (cancelListener != null)
                    cancelListener.onAction();
                dismiss();
            }
        });

        serialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (serialListener != null)
                    serialListener.onAction();

                dismiss();
            }
        });

        qrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (qrListener != null)
                    qrListener.onAction();

                dismiss();
            }
        });

        rtspButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rtspListener != null)
                    rtspListener.onAction();

                dismiss();
            }
        });
    }

    /**
     * Returns this so setters can be chained, for example new
     * IotAddDialog(ctx).setSerialListener(a).setQrListener(b).show().
     */
    public IotAddDialog setSerialListener(ActionListener l) {
        serialListener = l;
        return this;
    }

    public IotAddDialog setQrListener(ActionListener l) {
        qrListener = l;
        return this;
    }

    public IotAddDialog setRtspListener(ActionListener l) {
        rtspListener = l;
        return this;
    }

    /**
     * Callback with no arguments; the dialog passes no result, so the listener alone decides what
     * the chosen add method does.
     */
    public interface ActionListener {
        void onAction();
    }
}
