/*
 * Shows a popup with a title and message taken from the launching intent, over the lock screen and
 * with the screen turned on. Close just finishes it. Detail finishes it and opens MainTabActivity
 * with the same extras. onStart sizes the popup from the stored screen width, and onPause finishes
 * it once more than 3 seconds have passed since onCreate.
 */
package kr.co.dalritec.catseyemanager.widget;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kr.co.dalritec.catseyemanager.R;
import kr.co.dalritec.catseyemanager.model.AppPreferences;
import kr.co.dalritec.catseyemanager.view.MainTabActivity;

public class NotificationPopupActivity extends AppCompatActivity {

    AppPreferences prefs;
    private long createdTime;
    String title;
    String message;
    int groupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notification_popup);

        prefs = new AppPreferences(this);

        Button btnClose = (Button)findViewById(R.id.btnClose);
        Button btnDetail = (Button)findViewById(R.id.btnDetail);
        btnClose.setText(getString(R.string.popup_close));
        btnDetail.setText(getString(R.string.popup_detail));

        // Start time for the 3-second rule in onPause.
        createdTime = System.currentTimeMillis();
        Log.d("logdinobei", "NotificationPopupActivity::onCreate()");

        // Final because the Detail listener forwards its extras later; groupID defaults to -1 and
        // missing strings stay null.
        final Intent i = getIntent();
        if (i != null) {
            groupId = i.getIntExtra("groupID", -1);
            title = i.getStringExtra("title");
            message = i.getStringExtra("message");
        }

        // 화면 켜기
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD//잠금 화면 해제
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED// 잠금 화면 위에 표시
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);//스크린을 킨다.

        // content 영역 전체화면으로 표시
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // View.SYSTEM_UI_FLAG_FULLSCREEN exists only from API 16, so older versions fall back
            // to the window flag.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }

        // 버튼 처리
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btnDetail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

                // FLAG_ACTIVITY_NEW_TASK lets MainTabActivity start in a new task if needed;
                // putExtras copies every extra of the popup's intent, including groupID, title and
                // message.
                Intent mainIntent = new Intent(NotificationPopupActivity.this, MainTabActivity.class);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mainIntent.putExtras(i);
                startActivity(mainIntent);
            }
        });

        // 제목/내용 설정
        TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
        // A null title or message leaves the view blank.
        tvTitle.setText(title);

        TextView tvMessage = (TextView)findViewById(R.id.tvMessage);
        tvMessage.setText(message);

    }

    // 화면 너비의 80% 선택 (20% 여백으로 가운데 정렬되도록..)
    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start; a screen width of 1080 gives a popup 864 px wide.
        int screenWidth = prefs.getScreenWidth();

        RelativeLayout rlPopupBase = (RelativeLayout)findViewById(R.id.rlPopupBase);
        ViewGroup.LayoutParams params = rlPopupBase.getLayoutParams();
        params.width = (int)(screenWidth * 0.8);
        rlPopupBase.setLayoutParams(params);
    }

    // 생성 후 3초가 지난 뒤 일시정지되면 종료.
    @Override
    protected void onPause() {
        super.onPause();
        // Paused 2000 ms after creation, it stays open; paused at 3500 ms, it finishes.
        if (createdTime + 3000 < System.currentTimeMillis()) {
            finish();
        }
    }
}
