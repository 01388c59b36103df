/*
 * Shows the group invitations waiting for the logged-in account as a list, with accept and reject
 * buttons on each row and a pull-to-refresh gesture. Requests go out through
 * catsEyeApp.CatsEyeControl with a ClientRequestType. Replies come back through onInviteList,
 * onInviteAccepted, onInviteDenied and onInviteMessage, which change the adapter's rows and call
 * notifyDataSetChanged together inside runOnUiThread. The refresh spinner is stopped by posting
 * message 0 to the handler, which forwards it to handleUiMessage. A row with a negative group id
 * stands for "no invitations" and is dropped as soon as a real invitation is added.
 */
package kr.co.dalritec.catseyemanager.view;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.baoyz.widget.PullRefreshLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import kr.co.dalritec.catseyemanager.R;
import kr.co.dalritec.catseyemanager.dialog.MessageDialog;
import kr.co.dalritec.catseyemanager.model.ClientRequestType;
import kr.co.dalritec.catseyemanager.utils.PacketParser;

/**
 * 현재 접속한 아이디로 들어온 초대 그룹 리스트
 */

public class InvitedGroupListActivity extends CatsEyeActivity {

    ListView listView;
    PullRefreshLayout refreshLayout;
    InvitedGroupAdapter adapter;
    MessageDialog dialog;

    /**
     * Created while the activity is constructed, so it is bound to the main looper and
     * handleUiMessage runs on the UI thread. The activity is held only through a WeakReference, so
     * a message still queued after the activity is gone is ignored instead of keeping the activity
     * alive.
     */
    ActivityHandler handler = new ActivityHandler(this);
    private static class ActivityHandler extends Handler {
        private final WeakReference<InvitedGroupListActivity> activityRef;

        public ActivityHandler(InvitedGroupListActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            InvitedGroupListActivity activity = activityRef.get();
            if (activity != null) {
                activity.handleUiMessage(msg);
            }
        }
    }

    /**
     * Time in milliseconds of the last up-arrow press that was acted on, used to ignore repeats
     * within one second.
     */
    long lastClickTime;

    /**
     * Row position recorded by touchListener on touch-down.
     */
    int selectedPosition;
    View.OnTouchListener touchListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invited_group_list);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
            actionBar.setTitle(Html.fromHtml("<font color='#575757'>" + getString(R.string.title_actionbar_invited_group_list) + "</font>"));
        }
        initViews();
    }

    @Override
    protected void onResume() {
        // Every return to the foreground reloads the list; the reply arrives in onInviteList,
        // which replaces all rows.
        super.onResume();
        //초대받은 그룹 리스트 요청
        catsEyeApp.CatsEyeControl(ClientRequestType.GROUP_INVITE_LIST, null);
    }

    public void initViews() {

        listView = (ListView) findViewById(R.id.lvInviteList);
        adapter = new InvitedGroupAdapter();
        listView.setAdapter(adapter);

        refreshLayout = (PullRefreshLayout) findViewById(R.id.prlLayout);
        assert refreshLayout != null;
        refreshLayout.setRefreshStyle(4);
        refreshLayout.setColor(Color.rgb(0, 0, 0));
        refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                 // When logged out no request is sent, so nothing will stop the spinner the pull
                 // started; message 0 is posted at once before the network warning is shown.
                 if(catsEyeApp.isLoggedIn()) {
                    catsEyeApp.CatsEyeControl(ClientRequestType.GROUP_INVITE_LIST, null);
                } else {
                    handler.sendEmptyMessage(0);
                    new MessageDialog(InvitedGroupListActivity.this, getString(R.string.alert_check_network_state)).show();
                }
            }
        });
        // Returns false so the touch still reaches the row's normal handling. It reads the
        // ViewHolder from the view's tag, so it only works on row views built by getView.
        touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if( motionEvent.getAction() == MotionEvent.ACTION_DOWN ) {
                    ViewHolder thisHolder = (ViewHolder) view.getTag();
                    selectedPosition = thisHolder.position;
                }
                return false;
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void finish() {
        super.finish();
        // Every finish, including the one from the up arrow, plays the slide animation.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        if( item.getItemId() == android.R.id.home ) {
            long curTime = System.currentTimeMillis();
            // Presses within 1000 ms of the last accepted one are ignored: with taps at 5000 and
            // 5600 only the first finishes, because 5000 + 1000 is not below 5600, and
            // lastClickTime stays 5000.
            if (lastClickTime + 1000 < curTime) {
                lastClickTime = curTime;
                finish();
            }
        }
        return super.onOptionsItemSelected( item );
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // 0: 새로고침 애니메이션 중지 (the rows are notified where they change, on the UI thread)
    public void handleUiMessage(Message msg) {
       // Message 0 is the only one handled; any other what value is ignored.
       switch(msg.what) {
            case 0:
                refreshLayout.setRefreshing(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onConnectFailed() {
        // A failed connection only stops the spinner; the rows already shown stay as they are.
        handler.sendEmptyMessage(0);
    }


    @Override
    public void onLoginSucceeded(PacketParser.Config config) {
        // After a login the list is requested again so it matches the account now logged in.
        catsEyeApp.CatsEyeControl(ClientRequestType.GROUP_INVITE_LIST, null);
    }




    @Override
    public void onInviteList(ArrayList<PacketParser.ZoneItem> list) {

        // The spinner stop is queued on the main looper while the row update is posted separately
        // with runOnUiThread.
        handler.sendEmptyMessage(0);    //stop refresh animation

        // The rows change on the UI thread, together with their notify.
        runOnUiThread(() -> {
            // The reply replaces the whole list. A null list leaves one placeholder row with id -1
            // and empty strings, which getView shows as the no-invitation text without buttons.
            adapter.clear();
            if (list == null) {
                adapter.addItem(-1, "", "", "");
            }
            else {
                int count = list.size();
                for( int i = 0; i < count; i++ ) {
                    PacketParser.ZoneItem item = list.get(i);
                    adapter.addItem(item.id, item.name, item.inviter, item.note);
                }
            }

            adapter.notifyDataSetChanged();
        });
    }

    @Override
    public void onInviteAccepted(PacketParser.SensorLevel accepted) {

        // A null result means the accept was refused; only the failure dialog is shown and the
        // rows stay.
        if (accepted == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog = new MessageDialog(InvitedGroupListActivity.this, getString(R.string.alert_failed_accept_invitation));
                    dialog.show();
                }
            });
        }
        else runOnUiThread(() -> {
            // Removes the first row whose groupId equals accepted.id, shows the success dialog and
            // stops. If no row matches, nothing changes and no dialog appears.
            for (int i = 0; i < adapter.getCount(); i++) {
                InvitedGroupItem item = (InvitedGroupItem) adapter.getItem(i);
                if (item.groupId == accepted.id ) {
                    adapter.removeItem(i);
                    adapter.notifyDataSetChanged();
                    // This code already runs on the UI thread, so runOnUiThread runs the dialog
                    // code immediately rather than queueing it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog = new MessageDialog(InvitedGroupListActivity.this, getString(R.string.alert_success_accept_invitation));
                            dialog.show();
                        }
                    });
                    break;
                }
            }
        });

    }

    @Override
    public void onInviteDenied(PacketParser.BoolStatus status) {

        // On success, rows whose groupId equals status.groupId are removed and a success dialog is
        // shown for each removal.
        if ( status.succeeded) runOnUiThread(() -> {
            for( int i = 0; i < adapter.getCount(); i++ ) {
                InvitedGroupItem item = (InvitedGroupItem) adapter.getItem(i);
                if( item.groupId == status.groupId ) {
                    adapter.removeItem(i);
                    adapter.notifyDataSetChanged();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog = new MessageDialog(InvitedGroupListActivity.this, getString(R.string.alert_success_deny_invitation));
                            dialog.show();
                        }
                    });

                }
            }
        });
        else {
            // On failure the rows stay and only the failure dialog is shown.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog = new MessageDialog(InvitedGroupListActivity.this, getString(R.string.alert_failed_deny_invitation));
                    dialog.show();
                }
            });
        }
    }



    @Override
    public void onInviteMessage(PacketParser.ContactNames names) {
        // An invitation pushed by the server is appended; if only the placeholder row was showing,
        // addItem drops it first.
        runOnUiThread(() -> {
            adapter.addItem(names.id, names.name, names.inviter, names.note);
            adapter.notifyDataSetChanged();
        });
    }



    /**
     * One invitation row; a negative groupId marks the placeholder row.
     */
    class InvitedGroupItem {
        int groupId;
        String groupName;
        String inviterName;
        String note;

        public InvitedGroupItem(int id, String groupName, String inviterName, String note) {
            this.groupId = id;
            this.groupName = groupName;
            this.inviterName = inviterName;
            this.note = note;
        }
    }


    /**
     * Stored in the row view's tag. position is rewritten on every getView because a recycled view
     * moves between positions.
     */
    class ViewHolder {
        public int position;
        TextView titleView;
        TextView messageView;
        Button acceptButton;
        Button rejectButton;
    }

    class InvitedGroupAdapter extends BaseAdapter {

        /**
         * Rows backing the list. The callbacks above change them only on the UI thread, next to
         * their notifyDataSetChanged.
         */
        ArrayList<InvitedGroupItem> items = new ArrayList<>();

        public InvitedGroupAdapter() {
        }

        public void addItem(int id, String name, String inviter, String note) {
            // The placeholder is dropped only when it is the sole row: adding 7 to [-1] gives [7],
            // while adding 7 to [3] gives [3, 7].
            if (items != null && items.size() == 1 && items.get(0).groupId < 0) items.clear();
            items.add(new InvitedGroupItem(id, name, inviter, note));
        }

        public boolean removeItem(int index) {
            // An index at or past the end is refused with false instead of letting the list throw.
            if( items.size() <= index ) return false;
            items.remove(index);
            return true;
        }

        public void clear() {
            items.clear();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the row position, not the groupId.
            return position;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            View v;
            // Views are inflated and looked up only when no recycled view is offered. The title
            // color is set once here because it is the same for every row.
            if(convertView == null){
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.item_invited_group_message, parent, false);

                holder.titleView = (TextView)v.findViewById(R.id.tvTitle);
                holder.messageView = (TextView)v.findViewById(R.id.tvMessage);
                holder.acceptButton = (Button)v.findViewById(R.id.btnAccept);
                holder.rejectButton = (Button)v.findViewById(R.id.btnReject);
                holder.titleView.setTextColor(getResources().getColor(R.color.black_semi_transparent));

                v.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
                v = convertView;
            }

            holder.position = position;
            final InvitedGroupItem item = items.get(position);

            // Only a positive groupId counts as a real invitation that gets buttons.
            if (item.groupId > 0) {
                holder.acceptButton.setVisibility(View.VISIBLE);
                holder.rejectButton.setVisibility(View.VISIBLE);

                // The title is the inviter name, a fixed text, the group name and a second fixed
                // text joined in that order.
                String displayName = item.inviterName + getString(R.string.label_partial_invite_message1) + item.groupName + getString(R.string.label_partial_invite_message2);
                holder.titleView.setText(displayName);
                holder.messageView.setText(getString(R.string.default_invite_group_message));

                // Listeners are replaced on every bind and capture this row's item, so a recycled
                // view sends the groupId of the row it now shows, as a decimal string. The reply
                // comes back in onInviteAccepted or onInviteDenied.
                holder.acceptButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        catsEyeApp.CatsEyeControl(ClientRequestType.GROUP_INVITE_ACCEPT, "" + item.groupId);
                    }
                });
                holder.rejectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        catsEyeApp.CatsEyeControl(ClientRequestType.GROUP_INVITE_DENY, "" + item.groupId);
                    }
                });
            } else {
                // Hides the buttons and clears the message so a recycled view does not keep a
                // previous row's buttons or text.
                holder.acceptButton.setVisibility(View.GONE);
                holder.rejectButton.setVisibility(View.GONE);
                holder.titleView.setText(R.string.label_no_invited_group);
                holder.messageView.setText(null);
            }

            return v;
        }
    }

}
