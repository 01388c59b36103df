/*
 * Shows a notice dialog only when the broadcast's groupID extra matches the group this receiver
 * was built for, and the dialog's OK button calls the given listener. The dialog and its string
 * use the context stored at construction, not the receiverContext passed to onReceive.
 */
package kr.co.dalritec.catseyemanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kr.co.dalritec.catseyemanager.dialog.MessageDialog;

/**
 * Hears the local broadcast "kr.co.dalritec.catseyemanager.ordinary" that a push sends when the
 * user is removed from a group. For its own group it shows the notice, whose OK runs the listener.
 */
public class CatsEyeReceiver extends BroadcastReceiver {
    private final Context context;
    private final int groupId;
    private final MessageDialog.OkListener listener;

    public CatsEyeReceiver(Context context, int groupId, MessageDialog.OkListener listener) {
        this.context = context;
        this.groupId = groupId;
        this.listener = listener;
    }

    @Override
    public void onReceive(Context receiverContext, Intent intent) {
        // A missing groupID extra reads as -1, so an intent without it is ignored unless the
        // receiver was built with group id -1.
        if (intent.getIntExtra("groupID", -1) != groupId) {
            return;
        }
        new MessageDialog(context, context.getString(R.string.notice_ejected_from_the_an_group))
                .setListener(listener)
                .show();
    }
}
