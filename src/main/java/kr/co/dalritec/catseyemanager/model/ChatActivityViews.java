/*
 * Looks up the chat screen's message list, text input, send buttons and received-message label in
 * an activity's layout once, so callers reach them through public fields. The constructor must run
 * after the activity's content view is set, because findViewById only searches that view.
 */
package kr.co.dalritec.catseyemanager.model;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import kr.co.dalritec.catseyemanager.R;

public class ChatActivityViews {
    public RecyclerView recyclerView;
    public EditText messageEditText;
    public Button sendButton;
    public ImageButton sendMediaButton;
    public TextView receivedMessageView;

    public ChatActivityViews(Activity activity) {
        recyclerView = (RecyclerView) activity.findViewById(R.id.recyclerView);
        messageEditText = (EditText) activity.findViewById(R.id.etMessage);
        sendButton = (Button) activity.findViewById(R.id.btnSend);
        sendMediaButton = (ImageButton) activity.findViewById(R.id.ibtnSendMedia);
        receivedMessageView = (TextView) activity.findViewById(R.id.tvReceivedMessage);
    }
}
