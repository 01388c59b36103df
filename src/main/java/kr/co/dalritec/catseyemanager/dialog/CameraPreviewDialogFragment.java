package kr.co.dalritec.catseyemanager.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;

import kr.co.dalritec.catseyemanager.R;
import kr.co.dalritec.catseyemanager.model.AppPreferences;
import kr.co.dalritec.catseyemanager.model.CameraInfo;
import kr.co.dalritec.catseyemanager.model.ProviderHelper;
import kr.co.dalritec.catseyemanager.widget.MotionJpegViewForDialog;

/**
 * - 카메라 썸네일 띄우는 다이얼로그
 * */
public class CameraPreviewDialogFragment extends DialogFragment {

    /**
     *
     * - listener
     * */
    OnViewerClickListener listener;

    /**
     * - thumbnail image view
     * */
    public MotionJpegViewForDialog viewer;

    /**
     * - progress bar
     * */
    public RoundCornerProgressBar progressBar;

    /**
     * - viewer 화면으로 이동하는 버튼
     * */
    public ImageButton viewerButton;

    /**
     * - param groupId
     * */
    private int groupId;

    /**
     * - param fileId
     * */
    private int fileId;

    /**
     * - param timestamp
     * */
    private int timestamp;

    /**
     * - param serial
     * */
    private String serial;


    /**
     * - 해상도 정보를 위한 object
     */
    AppPreferences displayHelper;

    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Layout sizing runs here rather than in onCreateDialog because it needs
     * getDialog().getWindow(). displayHelper was already set in onCreateDialog.
     */
    @Override
    public void onStart() {
        super.onStart();

        updateLayout();

        getDialog().setCanceledOnTouchOutside(true);
        getDialog().setCancelable(true);

        // 0.8 dims most of the screen behind the preview.
        getDialog().getWindow().setDimAmount(0.8f);
    }


    /**
     * - 다이얼로그 초기 설정
     * */
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // 초기 설정 =================================================================================

        // 해상도 정보
        displayHelper = new AppPreferences(getContext());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment, null);

        // 배경을 투명하게
        v.setBackgroundColor(Color.TRANSPARENT);

        // 다이얼로그 바깥 배경을 누르면 다이얼로그 dismiss
        v.setOnTouchListener(new View.OnTouchListener() {
            // Any touch on the root view dismisses, including touches inside the preview.
            // Returning false leaves the event unconsumed, so child views still receive it.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismiss();

                return false;
            }
        });


        // 레이아웃 ===================================================================================

        progressBar = (RoundCornerProgressBar) v.findViewById(R.id.progressBar);
        viewer = (MotionJpegViewForDialog) v.findViewById(R.id.motionJpegViewForDialog);

        viewerButton = (ImageButton) v.findViewById(R.id.ibtnGoToViewerActivity);

        viewerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 리스너 provide
                if (listener != null)
                    listener.onViewerClick(groupId, serial, timestamp);
            }
        });

        // progress bar 는 숨긴다.
        progressBar.setVisibility(View.GONE);


        // 인자 받아옴 ================================================================================

        Bundle arg = getArguments();

        // The fragment must be created with an arguments Bundle, or getArguments() is null here.
        // Missing int keys read as 0.
        groupId = arg.getInt("GID");
        fileId = arg.getInt("FID");
        // fileId is used only for the local lookup below. The viewer listener receives groupId,
        // serial and timestamp.
        timestamp = arg.getInt("UTS");

        // 사용자가 스트리밍 페이지로 이동하는 버튼을 누를때 넘겨줘야 하기 때문에 가져온다.
        serial = arg.getString("cameraSerial");

        // DB 에 저장된 이미지 읽어오기 ================================================================

        // 모바일에 썸네일이 저장되어 있는지 확인해서
        CameraInfo item = ProviderHelper.queryFile(getActivity().getApplicationContext(), groupId, fileId);

        // The stream starts only when a stored thumbnail exists. Otherwise the viewer is just
        // painted dark gray.
        if (item != null) {
            showImage(item.data);
            startStream();
        } else {
            // 썸네일 없으면 회색 사각형 보여줌.
            viewer.setBackgroundColor(Color.DKGRAY);
        }

        builder.setView(v);

        return builder.create();
    }


    /**
     * - 가로 세로 방향에 따라 시청화면의 크기와 레이아웃 변경
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // Sizes are recomputed from the new screen dimensions before the superclass handles the
        // change.
        updateLayout();

        super.onConfigurationChanged(newConfig);
    }

    /**
     * - 해상도 설정
     * */
    private void updateLayout() {

        // 해상도 정보를 갱신한다.
        displayHelper.saveScreenSize(getActivity());

        int w = displayHelper.getScreenWidth();
        int h = displayHelper.getScreenHeight();

        int W = w;
        int H;

        ViewGroup.LayoutParams params = viewer.getLayoutParams();
        // Landscape uses 70% of the width and portrait 95%. Example: 1920x1080 gives W=1344 and
        // H=1344*9/16=756. 1080x1920 gives W=1026 (the compound *= truncates) and H=577.
        if (W > h) {
            W = (int) (W * 0.7);
        } else {
            W *= 0.95;
        }

        H = W * 9 / 16;

        params.width = W;
        params.height = H;

        viewer.setLayoutParams(params);

        int sideImageMarginDP = 20;
        int sideImageMarginPIXCEL = (int) android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, sideImageMarginDP, getContext().getResources().getDisplayMetrics());

        Window window = getDialog().getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(R.drawable.bg_transparent);
            // The window height is the 16:9 viewer plus a quarter of H for the button row plus
            // 20dp. Example: 756 + 189 + 20dp.
            window.setLayout(W, H + (H >> 2) + sideImageMarginPIXCEL);
        }

        params = viewerButton.getLayoutParams();
        // The button is square with side H/4, e.g. 189px when H=756.
        params.width = H >> 2;
        params.height = params.width;
        viewerButton.setLayoutParams(params);

        // 시청 버튼 비활성화
        if (serial == null)
            viewerButton.setEnabled(false);
    }


    /**
     * - imageView 에 해당하는 BYTE[] 데이터 입력해주는 메서드
     * @param im image byte array.
     */
    public void showImage(byte[] im) {
        try {
            viewer.setImageData(im);
        } catch (java.lang.OutOfMemoryError e) {
            e.printStackTrace();
            viewer.setBackgroundColor(Color.DKGRAY);
        }
    }

    /**
     * - dialog 소멸시에 image 초기화
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the image data lets the thumbnail bytes be reclaimed once the view is gone.
        viewer.setImageData(null);

        System.gc();
    }


    /**
     * - 썸네일 비디오 시작
     */
    public void startStream() {
        viewer.startAnimation();
    }

    public void setOnViewerClickListener(OnViewerClickListener l) {
        listener = l;
    }


    /**
     * - viewer click 후 진행할 작업
     * */
    public interface OnViewerClickListener {
        void onViewerClick(int groupId, String serial, int timestamp);
    }
}
