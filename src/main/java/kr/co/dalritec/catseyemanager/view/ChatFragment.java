/*
 * Shows one group's chat as a scrolling list. It pages older history in from a local provider or
 * from the server, appends live messages, and turns received image files into thumbnail animations
 * on chat items. Server callbacks change ChatAdapter while holding the static lock, then send
 * what-codes that dispatchMessage turns into RecyclerView notifications and scrolls. File bytes,
 * whether from onFileSet or from the provider through onCameraInfoLoaded, pass through the bounded
 * chunkQueue to a worker thread that onStart starts and onStop stops. The worker parses one frame,
 * decodes and scales it, and attaches the result to each matching file item. onCreateView must run
 * before onStart, because setupListeners and the worker use the views, sizes and adapter it sets
 * up.
 */
package kr.co.dalritec.catseyemanager.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import kr.co.dalritec.catseyemanager.R;
import kr.co.dalritec.catseyemanager.CatsEyeReceiver;
import kr.co.dalritec.catseyemanager.adapter.ChatAdapter;
import kr.co.dalritec.catseyemanager.adapter.DateHelper;
import kr.co.dalritec.catseyemanager.dialog.CameraPreviewDialogFragment;
import kr.co.dalritec.catseyemanager.dialog.MessageDialog;
import kr.co.dalritec.catseyemanager.model.AppPreferences;
import kr.co.dalritec.catseyemanager.model.CameraInfo;
import kr.co.dalritec.catseyemanager.model.ClientRequestType;
import kr.co.dalritec.catseyemanager.model.DateDividerMessage;
import kr.co.dalritec.catseyemanager.model.IotMessage;
import kr.co.dalritec.catseyemanager.model.MediaEntry;
import kr.co.dalritec.catseyemanager.model.MessageType;
import kr.co.dalritec.catseyemanager.model.MyFileMessage;
import kr.co.dalritec.catseyemanager.model.MyMessage;
import kr.co.dalritec.catseyemanager.model.NoticeMessage;
import kr.co.dalritec.catseyemanager.model.OtherFileMessage;
import kr.co.dalritec.catseyemanager.model.OtherMessage;
import kr.co.dalritec.catseyemanager.model.ProviderHelper;
import kr.co.dalritec.catseyemanager.utils.ByteLengthFilter;
import kr.co.dalritec.catseyemanager.utils.KeyboardVisibilityHelper;
import kr.co.dalritec.catseyemanager.utils.PacketParser;
import kr.co.dalritec.catseyemanager.utils.SnackbarUtil;

/**
 * Receives viewer clicks as a CameraPreviewDialogFragment.OnViewerClickListener; a click asks the
 * server for camera info, and onGroupCamInfo opens ViewerActivity from the reply.
 */
public class ChatFragment extends HandlerFragment implements CameraPreviewDialogFragment.OnViewerClickListener {
    public RecyclerView recyclerView;
    public EditText messageInput;
    public Button sendButton;
    public ImageButton mediaButton;
    public TextView receivedMessageView;
    RelativeLayout rootLayout;
    AppPreferences settings;
    ChatAdapter chatAdapter;
    WrapContentLinearLayoutManager layoutManager;
    MessageDialog noticeDialog;

    /**
     * textSize is in dip and paddingSize in pixels, both picked from the font setting in
     * onCreateView; timeZoneOffset is in seconds; utsTime holds the UTS of the last viewer click.
     */
    int textSize, paddingSize, timeZoneOffset, utsTime;
    /**
     * Serial of the camera whose info is awaited; onGroupCamInfo acts only on a reply for this
     * serial and then clears it.
     */
    String viewerCamera;
    private int myUserId, groupId;
    private String myNick, groupName;
    /**
     * Set true when the user drags the list, and set back to false only by tapping the unread
     * banner; while it is false, older pages are not loaded and new messages scroll the list to
     * the end.
     */
    private boolean userScrolling;
    /**
     * Count shown in receivedMessageView; sending or reaching the bottom resets it to 0, and while
     * the banner is hidden the next incoming message restarts it at 1.
     */
    private int unreadCount;

    CatsEyeReceiver messageReceiver;
    KeyboardVisibilityHelper keyboardHelper;
    boolean isRunning;
    /**
     * Worker that drains chunkQueue; every onStart starts a new one.
     */
    Thread receiverThread;

    /**
     * In onRearMessageBundle the current item count is divided by this, so each server bundle
     * loads half as many items as are already shown, up to maxBatchSize.
     */
    final int bufferMultiplier = 2;
    /**
     * Number of attempts for decoding a frame, and again for scaling it, before the frame is left
     * out.
     */
    final int decodeRetries = 4;
    /**
     * pageSize sizes the first load and each scroll page from the provider; maxBatchSize caps both
     * a server request and a bundle load; queueCapacity bounds chunkQueue.
     */
    final int pageSize = 30, maxBatchSize = 1000, queueCapacity = 10;
    /**
     * Hands file bytes to the worker thread; put blocks the caller while 10 chunks are waiting.
     */
    BlockingQueue<FileChunk> chunkQueue = new ArrayBlockingQueue<>(queueCapacity);

    /**
     * What-codes sent by the callbacks and the worker and handled in dispatchMessage; arg1 and
     * arg2 carry positions or counts.
     */
    final int MSG_RANGE_INSERTED = 0, MSG_ITEM_INSERTED = 1, MSG_SCROLL_TO_END = 2,
            MSG_CLEAR = 3, MSG_ITEM_CHANGED = 4, MSG_ITEM_REMOVED = 5;
    /**
     * Static, so every ChatFragment instance shares it; it guards the adapter's item list between
     * the worker, the server callbacks and dispatchMessage.
     */
    static final Object lock = new Object();

    public ChatFragment() {}

    @Override
    public void onStart() {
        super.onStart();
        // Listeners are set up before the worker starts. isRunning must be true before the
        // thread's loop tests it, or the thread would end at once.
        setupListeners();
        isRunning = true;
        startFrameThread();
    }

    @Override
    public void onStop() {
        // Clearing the flag and then interrupting wakes a worker blocked in take(). Its catch
        // continues to the loop test, which now fails and ends the thread.
        isRunning = false;
        receiverThread.interrupt();
        // onStart makes a new helper through setupListeners.
        keyboardHelper.release();
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Stores the new screen size and passes the width to the adapter after the configuration
        // change.
        settings.saveScreenSize(getActivity());
        chatAdapter.setScreenWidth(settings.getScreenWidth());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_recycler_chatting, container, false);
        settings = new AppPreferences(getActivity());
        setHasOptionsMenu(true);

        // DateHelper reads epoch second 0 in local time, and its hour times 3600 gives the offset.
        // Hour 9 gives 32400. For a zone west of UTC, such as hour 19 at UTC-5, the offset is
        // 68400; this raises every day index by exactly one and leaves day boundaries where they
        // were.
        DateHelper dHelper = new DateHelper(getActivity());
        dHelper.setEpochSeconds(0);
        timeZoneOffset = dHelper.getHour24() * 60 * 60;

        myUserId = settings.getUserId();
        myNick = settings.getNickname();

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        messageInput = (EditText) view.findViewById(R.id.etMessage);
        sendButton = (Button) view.findViewById(R.id.btnSend);
        mediaButton = (ImageButton) view.findViewById(R.id.ibtnSendMedia);
        receivedMessageView = (TextView) view.findViewById(R.id.tvReceivedMessage);
        rootLayout = (RelativeLayout) view.findViewById(R.id.rlLayout);

        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(null);
        layoutManager = new WrapContentLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // Requires extras named groupID and groupName on the hosting activity's intent.
        Bundle data = getActivity().getIntent().getExtras();
        groupId = data.getInt("groupID");
        groupName = data.getString("groupName");
        // The receiver gets this group's id and a callback that finishes the activity; it is
        // registered only between onResume and onPause.
        messageReceiver = new CatsEyeReceiver(getActivity(), groupId, () -> getActivity().finish());

        // Font settings 1 to 4 pick the text size in dip and the vertical padding converted to
        // pixels. Larger text gets less padding, and any other value uses the setting-2 values.
        switch (app.getCurrentAppSetting().fontSize) {
            case 1:
                textSize = 11;
                paddingSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
                break;
            case 2:
                textSize = 13;
                paddingSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
                break;
            case 3:
                textSize = 17;
                paddingSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
                break;
            case 4:
                textSize = 21;
                paddingSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
                break;
            default: // 2
                textSize = 13;
                paddingSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
                break;
        }
        // setupAdapter comes last because loadMessages and the ChatAdapter constructor read
        // groupId, timeZoneOffset and textSize set above.
        setupAdapter();

        return view;
    }

    @Override
    public void onDestroy() {
        synchronized (lock) {
            // Runs under lock, so the worker or a callback cannot touch the adapter while it is
            // trimmed.
            chatAdapter.trimMemory();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Listens for local broadcasts with this action only while resumed; onPause removes the
        // same receiver.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver, new IntentFilter("kr.co.dalritec.catseyemanager.ordinary"));
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The activity's inflater replaces the one passed in.
        inflater = getActivity().getMenuInflater();
        Log.d("devuser01", "fragmentb oncreate optionmenu");
        inflater.inflate(R.menu.action_item_group_activity, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home :
                // Up hides the soft keyboard from the input's window, then finishes the activity.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
                getActivity().finish();
                break;
            case R.id.btnGroupMemberList:
                // Opens the member list for this group under the groupIndex extra, with a slide-in
                // transition.
                Intent intent = new Intent(getActivity(), GroupMemberListActivity.class);
                intent.putExtra("groupIndex", groupId);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupAdapter() {
        // Long.MAX_VALUE as the bound means the first load is not cut off by any mid, so it takes
        // up to pageSize stored messages.
        ArrayList<MediaEntry> initData = this.loadMessages(Long.MAX_VALUE, pageSize);

        chatAdapter = new ChatAdapter(getActivity(), initData, groupId, this, textSize);
        chatAdapter.setListener(new ChatAdapter.ChatListener() {
            @Override
            public void onItemsChanged(int position) {
                // Paging starts only after the user has dragged the list, so the first layout does
                // not pull in older pages.
                if (userScrolling == false) return;

                synchronized (lock) {
                    // Item 0 is the oldest shown item, normally the date divider that loadMessages
                    // places at the head; its mid bounds the next provider query.
                    long lastMid = chatAdapter.getItem(0).mid;
                    // A negative mid at index 0 falls back to the one at index 1.
                    if (lastMid < 0) lastMid = chatAdapter.getItem(1).mid;
                    ArrayList<MediaEntry> data = loadMessages(lastMid, pageSize);
                    // Nothing more is stored locally. Ask the server for up to maxBatchSize
                    // messages from lastMid; onRearMessageBundle loads them from the
                    // provider when they arrive. Fields are joined with the backspace character
                    // '\b'.
                    if (data.size() == 0) {
                        String payload = String.format(app.getLocale(), "%d\b%d\b%d", groupId, lastMid, maxBatchSize);
                        app.CatsEyeControl(ClientRequestType.MESSAGE_RECV_BUNDLE_FROM_REAR, payload);
                        return;
                    }
                    // The current head divider is removed before the batch goes in front, because
                    // the batch brings its own leading divider.
                    if (chatAdapter.getItemCount() > 0) {
                        chatAdapter.removeItem(0);
                        postEmptyMessage(MSG_ITEM_REMOVED);
                    }
                    chatAdapter.prependItems(data);
                    // dispatchMessage turns this into a range insert from 0 of arg2 items. For
                    // example, 30 messages on one day plus their divider give 31.
                    Message msg = ChatFragment.this.obtainMessage();
                    msg.what = MSG_RANGE_INSERTED;
                    msg.arg1 = 0;
                    msg.arg2 = data.size();
                    ChatFragment.this.sendMessage(msg);
                }
            }

            @Override
            public void onCameraInfoLoaded(PacketParser.IdText idText) {
                // Looks the file up in the local provider first; the server is asked with GET_FILE
                // only when the file is not stored.
                CameraInfo item = ProviderHelper.queryFile(getContext().getApplicationContext(), groupId, idText.id);
                if (item == null) {
                    app.CatsEyeControl(ClientRequestType.GET_FILE, groupId + "\b" + idText.id);
                } else {
                    try {
                        // A stored file goes straight to the worker with idText.id as its fileId,
                        // so the worker can match the item; put blocks this caller while the queue
                        // is full.
                        chunkQueue.put(new FileChunk(groupId, idText.id, item.data.length, item.data));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onItemClick() {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
            }

            @Override
            public void onBottomStateChanged(boolean state) {
                // Clears the banner only when a drag has happened and the adapter reports that the
                // bottom is reached.
                if (userScrolling && state) {
                    receivedMessageView.setVisibility(View.GONE);
                    unreadCount = 0;
                }
            }
        });
        recyclerView.setAdapter(chatAdapter);
        // Starts at the newest item, the last index.
        recyclerView.scrollToPosition(chatAdapter.getItemCount() - 1);
    }

    private void setupListeners() {
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
            // The title shows groupName in grey through HTML font markup; groupName is inserted as
            // it is.
            actionBar.setTitle(Html.fromHtml("<font color='#575757'>" + groupName + "</font>"));
        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Only a drag sets userScrolling; the settling and idle states leave it unchanged.
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        userScrolling = true;
                        break;
                }
            }
        });

        // The left padding is 8 dip, the right padding is 0, and the top and bottom use
        // paddingSize from the font setting.
        int horizontalPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        messageInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        messageInput.setPadding(horizontalPadding, paddingSize, 0, paddingSize);
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            @SuppressLint("ResourceAsColor")
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The left side of the OR already implies the right side, so the button is off
                // exactly when the text is empty or only whitespace.
                if (s.toString().trim().equals("") && start == 0 && count == 0 || s.toString().trim().equals("")) {
                    sendButton.setEnabled(false);
                    sendButton.setTextColor(getResources().getColor(R.color.chatting_send_default));
                }
                else {
                    sendButton.setEnabled(true);
                    sendButton.setTextColor(Color.WHITE);
                }
                sendButton.setBackgroundResource(R.drawable.selector_btn_point);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) { }
        });

        InputFilter[] filterArray = {new ByteLengthFilter(400, "UTF-8")};
        messageInput.setFilters(filterArray);
        // Saves the current size, then allows 2 lines when the screen is wider than tall and 4
        // otherwise.
        settings.saveScreenSize(getActivity());
        if (settings.getScreenWidth() > settings.getScreenHeight()) { messageInput.setMaxLines(2); }
        else { messageInput.setMaxLines(4); }

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String content = messageInput.getText().toString();
                // This checks the untrimmed text, but the watcher has already disabled the button
                // for whitespace-only input.
                if (content.equals("")) { return; }
                messageInput.setText("");
                // The payload is groupId, a backspace character, then the trimmed text; nothing is
                // added to the adapter here.
                String payload = String.format(app.getLocale(), "%d", groupId);
                app.CatsEyeControl(ClientRequestType.MESSAGE_SEND, payload + "\b" + content.trim());

                receivedMessageView.setVisibility(View.GONE);
                unreadCount = 0;
            }
        });

        mediaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The media button only shows a notice dialog.
                noticeDialog = new MessageDialog(getActivity(), getString(R.string.notice_media_transport_func_coming_soon));
                noticeDialog.show();
            }
        });
        // Each onStart begins with the banner hidden and no unread messages.
        receivedMessageView.setVisibility(View.GONE);
        unreadCount = 0;
        receivedMessageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Jumps to the newest item and marks the adapter as at the bottom. Clearing
                // userScrolling returns new messages to auto-scroll and stops paging until the
                // next drag.
                synchronized (lock) {
                    recyclerView.scrollToPosition(chatAdapter.getItemCount() - 1);
                    chatAdapter.atBottom = true;
                    userScrolling = false;
                    view.setVisibility(View.GONE);
                }
            }
        });

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboardHelper = new KeyboardVisibilityHelper(rootLayout, imm);
        keyboardHelper.setCallback(new KeyboardVisibilityHelper.KeyboardCallback() {
            @Override
            public void onSettled() {
                Log.d("logdevuser02", "onSoftKeyboardHide()");
            }
            @Override
            public void onStarted() {
                Log.d("logdevuser02", "onSoftKeyboardShow()");
                // Only when the list was at the bottom, a short-lived thread waits 200 ms and then
                // scrolls to the last item on the UI thread, which keeps the newest message in
                // view as the keyboard opens.
                if (chatAdapter.atBottom) {
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(200, 0);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    synchronized (lock) {
                                        recyclerView.scrollToPosition(chatAdapter.getItemCount()-1);
                                    }
                                }
                            });
                        }
                    });
                    thread.start();
                }
            }
        });
    }

    /**
     * Builds items for up to limitSize stored messages bounded by lastMid, with date
     * dividers. Each entry is inserted at index 0, which reverses the provider's order. The map is
     * read by keys 0 to size-1.
     */
    private ArrayList<MediaEntry> loadMessages(long lastMid, int limitSize) {
        // The map's keys run from 0 to size-1, and the loop reads them in that order.
        HashMap<Integer, PacketParser.EventLog> messages = ProviderHelper.queryMessages(getActivity(), groupId, lastMid, limitSize);
        ArrayList<MediaEntry> data = new ArrayList<MediaEntry>(messages.size());
        PacketParser.EventLog lastLog = null;
        int lastDay = -1, day;

        for (int i=0; i<messages.size(); i++) {
            lastLog = messages.get(i);

            // Day index from uts plus the zone offset. With offset 32400, uts values 50000 and 54000
            // give 82400 / 86400 = 0 and 86400 / 86400 = 1, so a divider goes between them.
            day = (lastLog.uts + timeZoneOffset) / 86400;
            if (lastDay != day) {
                // On a day change, a divider goes in front of the items already placed and takes
                // the uts of the item now at the head. lastDay starts at -1, so the first
                // message adds no divider.
                if (lastDay >= 0) { data.add(0, new DateDividerMessage(lastLog.mid, data.get(0).uts)); }
                lastDay = day;
            }
            // Each item goes in at index 0. Trace with keys 0 and 1 on day 1 and key 2 on day 0:
            // after keys 0 and 1 the list is [m1, m0]. Key 2 first adds a divider carrying m1's
            // uts, then m2, giving [m2, D(m1), m1, m0].
            data.add(0, this.buildItem(lastLog));
        }
        // A closing divider with the last message's uts heads the list, so every day group sits
        // under its own divider. Continuing the trace gives [D(m2), m2, D(m1), m1, m0]. With an
        // empty map, lastLog stays null and the list stays empty.
        if (lastLog != null) { data.add(0, new DateDividerMessage(lastLog.mid, lastLog.uts)); }

        return data;
    }

    /**
     * Maps event fields onto an EventLog for buildItem. uid becomes the sender id compared with
     * myUserId, and type becomes the message type code.
     */
    private MediaEntry convertMessage(PacketParser.ExtendedEvent event) {
        PacketParser.EventLog log = new PacketParser.EventLog();
        log.mid = event.mid;
        log.uid = event.uid;
        log.nick = event.nick;
        log.readCount = event.readCount;
        log.type = event.type;
        log.contents = event.contents;
        log.uts = event.uts;

        return this.buildItem(log);
    }

    /**
     * Picks the item class from the type code. Person and File items split on whether uid equals
     * myUserId, while Notice and IoT items do not. Every item gets readCount as a string, and any
     * other type returns null.
     */
    private MediaEntry buildItem(PacketParser.EventLog log) {
        switch (MessageType.fromCode(log.type)) {
            case Person :
                if (myUserId == log.uid) {
                    return new MyMessage(log.mid, log.uid, MessageType.fromCode(log.type), log.contents, log.uts, log.readCount + "");
                }
                return new OtherMessage(log.mid, log.uid, MessageType.fromCode(log.type), R.drawable.bg_profile, log.nick, log.contents, log.uts, log.readCount + "");
            case File :
                if (myUserId == log.uid) {
                    return new MyFileMessage(log.mid, log.uid, MessageType.fromCode(log.type), log.contents, log.uts, log.readCount + "");
                }
                return new OtherFileMessage(log.mid, log.uid, MessageType.fromCode(log.type), R.drawable.bg_quickview, log.nick, log.contents, log.uts, log.readCount + "");
            case Notice :
                return new NoticeMessage(log.mid, log.uid, MessageType.fromCode(log.type), R.drawable.bg_profile, log.nick, log.contents, log.uts, log.readCount + "");
            case IoT :
                return new IotMessage(log.mid, log.uid, MessageType.fromCode(log.type), R.drawable.bg_iot, log.nick, log.contents, log.uts, log.readCount + "");
            default : return null;
        }
    }

    /**
     * Stores the clicked UTS and camera serial for openViewer and onGroupCamInfo, then asks the
     * server for that camera's info.
     */
    @Override
    public void onViewerClick(int groupID, String serial, int UTS) {
        utsTime = UTS;
        viewerCamera = serial;
        app.CatsEyeControl(ClientRequestType.GROUP_CAM_INFO, groupID + "\b" + serial);
    }

    /**
     * Launches ViewerActivity with the address fields from onGroupCamInfo, the channel fixed at 1
     * and the UTS saved by onViewerClick.
     */
    public void openViewer(String nick, String intIp, String extIp, String mac, int port) {
        Intent intent = new Intent(getActivity(), ViewerActivity.class);
        intent.putExtra("groupID", groupId);
        intent.putExtra("nick", nick);
        intent.putExtra("intIP", intIp);
        intent.putExtra("extIP", extIp);
        intent.putExtra("mac", mac);
        intent.putExtra("port", port);
        intent.putExtra("channel", 1);
        intent.putExtra("UTS", utsTime);
        startActivity(intent);

        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Starts the worker. It blocks on take(), parses the first frame of each chunk, builds a
     * one-shot animation from it and sets that on the file items whose contents id equals the
     * chunk's fileId.
     */
    private void startFrameThread() {
        receiverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (isRunning) {
                    FileChunk chunk;
                    try {
                        // Waits until a chunk arrives; an interrupt lands in the catch, and the
                        // loop tests isRunning again.
                        chunk = chunkQueue.take();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        continue;
                    }

                    final byte[] rawByteArray = chunk.data;
                    // Chunks without data are skipped.
                    if (rawByteArray == null) continue;

                    // Header layout: the int at 4 is read but unused; the int at 8 is the duration
                    // in milliseconds given to each frame; frame records start at offset 20.
                    this.readIntAt(rawByteArray, 4); // frame count field; only the first frame is read
                    int defTime = this.readIntAt(rawByteArray, 8);
                    ArrayList<byte[]> frames = null;
                    int offset = 20;
                    try {
                        frames = new ArrayList<>(1);

                        // Reads only the first record: the index at 20, the size at 24, the
                        // timestamp at 28 and the image bytes from 32.
                        for (int i = 0; i < 1; i++) {
                            int frameIndex = this.readIntAt(rawByteArray, offset);
                            int frameSize = this.readIntAt(rawByteArray, (offset += 4));
                            int timestamp = this.readIntAt(rawByteArray, (offset += 4));
                            // offset is 28 here, so the frame must fit between byte 32 and the
                            // end. With a 1032-byte array, frameSize may be at most 1032 - 32 =
                            // 1000.
                            if (frameSize < 0 || frameSize > rawByteArray.length - (offset + 4)) {
                                throw new ArrayIndexOutOfBoundsException(frameSize);
                            }
                            byte[] frameBytes = new byte[frameSize];

                            System.arraycopy(rawByteArray, (offset += 4), frameBytes, 0, frameSize);
                            frames.add(frameBytes);
                            offset += frameSize;
                        }
                    } catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
                        e.printStackTrace();
                        continue;
                    }

                    final AnimationDrawable frameAnimation = new AnimationDrawable();
                    // Plays once instead of looping.
                    frameAnimation.setOneShot(true);
                    for (int i = 0, len = frames.size(); i < len; i++) {
                        try {
                            Bitmap bmpRaw = null, bmp = null;
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = 1;

                            // A frame that still fails after decodeRetries attempts is left out,
                            // which can leave the animation with no frames.
                            for (int k = 0; k < decodeRetries; k++) {
                                bmpRaw = BitmapFactory.decodeByteArray(frames.get(i), 0, frames.get(i).length, options);
                                if (bmpRaw != null) break;
                            }
                            if (bmpRaw == null) continue;

                            for (int k = 0; k < decodeRetries; k++) {
                                // Thumbnails are scaled to 160 by 90 pixels with filtering.
                                bmp = Bitmap.createScaledBitmap(bmpRaw, 160, 90, true);
                                if (bmp != null) break;
                            }
                            if (bmp == null) continue;

                            frameAnimation.addFrame(new BitmapDrawable(getResources(), bmp), defTime);
                        } catch (OutOfMemoryError e) {
                            postEmptyMessage(MSG_CLEAR);
                            break;
                        }
                    }

                    // Holds lock so no callback shifts positions while indexes are matched and
                    // sent.
                    synchronized (lock) {
                        // reverse traversal
                        for (int i = chatAdapter.getItemCount() - 1; i >= 0; i--) {
                            // Only File-type items can hold a thumbnail; all other items are
                            // passed over.
                            if (chatAdapter.getItem(i).messageType.getCode() != MessageType.File.getCode()) continue;
                            switch (chatAdapter.getItem(i).itemType) {
                                case MY_FILE :
                                    MyFileMessage myfile = ((MyFileMessage) chatAdapter.getItem(i));
                                    // Own and other file items both carry the id in
                                    // contents.
                                    int myPhotoId = PacketParser.parseIdText(myfile.contents).id;
                                    if (myPhotoId == chunk.fileId) {
                                        // Every matching item gets the same AnimationDrawable and
                                        // a MSG_ITEM_CHANGED at its index; the scan does not stop
                                        // at the first match.
                                        myfile.thumbnail = frameAnimation;
                                        Message msg = ChatFragment.this.obtainMessage();
                                        msg.what = MSG_ITEM_CHANGED;
                                        msg.arg1 = i;
                                        ChatFragment.this.sendMessage(msg);
                                    }
                                    break;
                                case OTHER_FILE :
                                    OtherFileMessage otherFile = ((OtherFileMessage) chatAdapter.getItem(i));
                                    int otherPhotoId = PacketParser.parseIdText(otherFile.contents).id;
                                    if (otherPhotoId == chunk.fileId) {
                                        otherFile.thumbnail = frameAnimation;
                                        Message msg = ChatFragment.this.obtainMessage();
                                        msg.what = MSG_ITEM_CHANGED;
                                        msg.arg1 = i;
                                        ChatFragment.this.sendMessage(msg);
                                    }
                                    break;
                            }
                        }
                    }
                }
            }
            // little-endian int read starting at offset
            int readIntAt(final byte[] bArr, final int offset) {
                // Reads bytes offset+3 down to offset, shifting each one in. In a long enough
                // array, bytes 01 02 00 00 give 0x0201 = 513.
                int value = 0; for (int i = 0; i < 4 && i + offset + 3 < bArr.length; i++) { value = (value << 8) | (bArr[3 - i + offset] & 0xFF); } return value;
            }
        });
        receiverThread.start();
    }

    @Override
    public void onRearMessageBundle(int groupId) {
        // Replies for other groups are ignored.
        if (this.groupId != groupId) return;

        synchronized (lock) {
            // With an empty list the bound is Long.MAX_VALUE, which is never negative, so index 1
            // is read only when items exist.
            long lastMid = chatAdapter.getItemCount() == 0 ? Long.MAX_VALUE : chatAdapter.getItem(0).mid;
            if (lastMid < 0) lastMid = chatAdapter.getItem(1).mid;
            // Loads half the shown count, capped. For example, 150 items give 75, 4000 items give
            // 2000, which is capped to 1000, and an empty list gives pageSize, 30.
            int halfCount = chatAdapter.getItemCount() == 0 ? pageSize : chatAdapter.getItemCount() / bufferMultiplier;
            halfCount = (halfCount <= maxBatchSize) ? halfCount: maxBatchSize; // load at most maxBatchSize items
            ArrayList<MediaEntry> data = loadMessages(lastMid, halfCount);

            // An empty result leaves the list unchanged.
            if (data.size() == 0) return;
            // Same head swap as in onItemsChanged: the old leading divider is removed and the
            // batch, with its own divider, goes in front.
            if (chatAdapter.getItemCount() > 0) {
                chatAdapter.removeItem(0);
                postEmptyMessage(MSG_ITEM_REMOVED);
            }
            chatAdapter.prependItems(data);
            Message msg = this.obtainMessage();
            msg.what = MSG_RANGE_INSERTED;
            msg.arg1 = 0;
            msg.arg2 = data.size();
            this.sendMessage(msg);
        }
    }

    @Override
    public void dispatchMessage(Message msg) {
        // The base class handles the message first; each what-code then reaches the adapter or
        // list while holding lock.
        super.dispatchMessage(msg);
        switch (msg.what) {
            case MSG_RANGE_INSERTED :
                synchronized (lock) {
                    chatAdapter.notifyItemRangeInserted(msg.arg1, msg.arg2);
                }
                break;
            case MSG_ITEM_INSERTED :
                synchronized (lock) {
                    // The item before a newly inserted one is rebound too, unless the new item is
                    // at index 0.
                    if (msg.arg1 - 1 >= 0)
                        chatAdapter.notifyItemChanged(msg.arg1 - 1);
                    chatAdapter.notifyItemInserted(msg.arg1);
                }
                break;
            case MSG_SCROLL_TO_END :
                synchronized (lock) {
                    recyclerView.scrollToPosition(chatAdapter.getItemCount() - 1);
                }
                break;
            case MSG_CLEAR :
                synchronized (lock) {
                    chatAdapter.trimMemory();
                }
                break;
            case MSG_ITEM_CHANGED :
                synchronized (lock) {
                    chatAdapter.notifyItemChanged(msg.arg1);
                }
                break;
            case MSG_ITEM_REMOVED :
                synchronized (lock) {
                    // Removal is always at index 0, matching the head removal in both paging
                    // paths.
                    chatAdapter.notifyItemRemoved(0);
                }
                break;
        }
    }

    @Override
    public void onMessageEach(final PacketParser.ExtendedEvent event) {
        // Null events and events for other groups are dropped.
        if (event == null || event.groupId != this.groupId) return;
        synchronized (lock) {
            chatAdapter.addItem(convertMessage(event));
            final boolean isMyEvent = (myUserId == event.uid);
            Message msg = this.obtainMessage();
            msg.what = MSG_ITEM_INSERTED;
            // The new item is last, so its index is count - 1.
            msg.arg1 = chatAdapter.getItemCount() - 1;
            this.sendMessage(msg);

            // The banner shows only when the user has dragged, the list is not at the bottom and
            // the sender is not this user; otherwise the list follows to the end. The
            // non-short-circuit | gives the same result as ||.
            if (userScrolling && !(chatAdapter.atBottom | isMyEvent)) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (receivedMessageView.getVisibility() == View.VISIBLE) {
                            // A visible banner adds one to the count; a hidden one is shown and
                            // restarts at 1.
                            unreadCount += 1;
                        } else {
                            receivedMessageView.setVisibility(View.VISIBLE);
                            unreadCount = 1;
                        }
                        // The text is the sender's nick and the message, then on a new line the
                        // count followed by a label string.
                        String payload = event.nick + ": " + event.contents + "\n" + unreadCount + getString(R.string.label_bg_message_count );
                        receivedMessageView.setText(payload);
                    }
                });
            } else {
                postEmptyMessage(MSG_SCROLL_TO_END);
            }
        }
        // After the lock is released, a File message also sends GET_FILE for the id parsed from
        // its contents.
        if (event.type == MessageType.File.getCode()) {
            PacketParser.IdText idText = PacketParser.parseIdText(event.contents);
            app.CatsEyeControl(ClientRequestType.GET_FILE, event.groupId + "\b" + idText.id);
        }
    }

    @Override
    public void onFrontMessageBundle(PacketParser.EventList eventList) {
        // Dropped when null or when it belongs to another group.
        if (eventList == null || eventList.id != this.groupId) return;

        synchronized (lock) {
            // Events are appended in list order after the current last item, and one range
            // notification covers them all. For example, 5 events added to 40 items give arg1 40
            // and arg2 5.
            int fromIndex = chatAdapter.getItemCount(),
                messageSize = eventList.events.size();

            for (int i = 0; i < messageSize; i++) {
                PacketParser.EventLog log = eventList.events.get(i);
                chatAdapter.addItem(buildItem(log));
            }

            Message msg = this.obtainMessage();
            msg.what = MSG_RANGE_INSERTED;
            msg.arg1 = fromIndex;
            msg.arg2 = messageSize;
            this.sendMessage(msg);
        }
        // The scroll is posted after the lock is released and after the range insert has been
        // sent.
        this.postEmptyMessage(MSG_SCROLL_TO_END);
    }

    @Override
    public void onFileSet(final PacketParser.SensorData sensorData) {
        // Files for other groups are ignored.
        if (sensorData.id != this.groupId) return;
        // Stores the bytes through ProviderHelper.insertFile, then queues them for the worker; put
        // blocks while the queue is full.
        ProviderHelper.insertFile(getActivity(), sensorData.fileId, sensorData.id, sensorData.type, sensorData.data, null);

        try {
            this.chunkQueue.put(new FileChunk(sensorData.id, sensorData.fileId, sensorData.size, sensorData.data));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onGroupCamInfo(PacketParser.SensorDetail data) {
        // Acts only on a reply for this group and for the camera last clicked. Clearing
        // viewerCamera makes any repeated reply for it do nothing, since equals(null) is false.
        if (data == null || data.id != groupId || !data.cameraId.equals(viewerCamera)) return;
        viewerCamera = null;
        // A status of 240 (0xf0) or above shows the camera-off notice. Otherwise port goes to
        // openViewer as the port extra.
        if (data.status >= 240) {
            SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content), R.string.notice_camera_off, Snackbar.LENGTH_LONG);
        } else {
            openViewer(data.nick, data.intIp, data.extIp, data.mac, data.port);
        }
    }

    /**
     * One queued file for the worker. fileId is matched against items and data holds the frame
     * bytes; groupId and size are stored but the worker does not read them.
     */
    class FileChunk {
        int groupId, fileId, size;
        byte[] data;

        public FileChunk(int groupId, int fileId, int size, byte[] data) {
            this.groupId = groupId; this.fileId = fileId; this.size = size; this.data = data;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }
}
