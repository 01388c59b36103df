/*
 * Turns each incoming FCM data message into an intent for MainTabActivity that carries the push
 * type, title and text, plus a group id and name for some types. onMessageReceived builds that
 * intent and passes it to dispatchMessage. dispatchMessage always posts a system notification. If
 * the screen is on, it also posts a custom toast through the handler. If the screen is off, it
 * launches NotificationPopupActivity with the same extras. KICKED messages that carry a group id
 * also send a local broadcast before anything is shown.
 */
package kr.co.dalritec.catseyemanager.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import kr.co.dalritec.catseyemanager.R;
import kr.co.dalritec.catseyemanager.view.MainTabActivity;
import kr.co.dalritec.catseyemanager.widget.NotificationPopupActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Bound to the looper of the thread that builds the service, which for a service is the main
     * thread; toast work is posted here instead of running on the thread that delivers messages.
     */
    final Handler handler = new Handler();

    @Override
    public void onMessageReceived(RemoteMessage message) {
        final String title = message.getData().get("title");
        final String text = message.getData().get("text");


        try {
            Log.d("yot132", "MyFirebaseMessagingService called");
            // A missing or non-numeric "type" makes parseInt throw NumberFormatException, so the
            // catch below drops the message and nothing is shown. A number with no matching
            // constant becomes UNDEFINED and reaches the default branch.
            PushType type = PushType.fromCode(Integer.parseInt(message.getData().get("type")));
            Intent goIntent = new Intent(this, MainTabActivity.class);
            goIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            goIntent.putExtra("type", type.getCode());
            goIntent.putExtra("title", title);
            goIntent.putExtra("message", text);
            switch (type) {
                case CHATTING:{
                    String groupID = message.getData().get("groupID");
                    if (groupID != null) {
                        // The group id is passed as an int; a non-numeric "groupID" throws here
                        // and drops the whole message through the same catch.
                        goIntent.putExtra("groupID", Integer.parseInt(groupID));
                    }
                    String groupName = message.getData().get("groupName");
                    if(groupName != null)
                        goIntent.putExtra("groupName", groupName);

                    dispatchMessage(goIntent, title, text);

                }break;
                case GROUP_DETAIL:{
                    String groupID = message.getData().get("groupID");
                    if (groupID != null) {
                        goIntent.putExtra("groupID", Integer.parseInt(groupID));
                    }
                    String groupName = message.getData().get("groupName");
                    if(groupName != null)
                        goIntent.putExtra("groupName", groupName);

                    dispatchMessage(goIntent, title, text);
                }break;
                case INVITED_GROUP:{
                    dispatchMessage(goIntent, title, text);
                }break;
                case KICKED:{
                    // Only when groupID is present does the id go both onto the intent and into a
                    // local broadcast with the action "kr.co.dalritec.catseyemanager.ordinary";
                    // that broadcast is sent before the notification is shown.
                    String groupID = message.getData().get("groupID");
                    if (groupID != null) {
                        int i_groupID = Integer.parseInt(groupID);
                        goIntent.putExtra("groupID", i_groupID);

                        Intent broadcastIntent = new Intent("kr.co.dalritec.catseyemanager.ordinary");
                        broadcastIntent.putExtra("groupID", i_groupID);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
                    }

                    dispatchMessage(goIntent, title, text);
                }break;
                // UNDEFINED, from any unknown type code, lands here with only type, title and
                // message as extras.
                default:
                    dispatchMessage(goIntent, title, text);
            }
        } catch (NumberFormatException e) {
            // The message is dropped silently: no notification, toast or popup.
            return;
        }

    }

    private void dispatchMessage(Intent goIntent, final String title, final String text) {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Both branches post the system notification first and differ only in the extra cue: a
        // toast when the screen is on, the popup activity when it is off.
        if (pm.isScreenOn()) {
            showSystemNotification(goIntent, title, text);
            // A Toast needs a thread with a Looper, so it is built on the handler's thread rather
            // than the message-delivery thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showToast(title, text, Toast.LENGTH_SHORT);
                }
            });
        }else{
            showSystemNotification(goIntent, title, text);
            // FLAG_ACTIVITY_NEW_TASK is needed because startActivity is called on the application
            // context, not on an activity. putExtras copies only goIntent's extras, so the popup
            // gets type, title, message and any group fields, but not its target class.
            Intent nextIntent = new Intent(getApplicationContext(), NotificationPopupActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            nextIntent.putExtras(goIntent);
            getApplicationContext().startActivity(nextIntent);
        }
    }

    private void showSystemNotification(Intent goIntent, final String title, final String text) {

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every push and
        // overwrites its extras, so tapping any notification opens the latest push's data.
        PendingIntent intent = PendingIntent.getActivity(this, 0, goIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(intent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Fixed id 0 means each new push replaces the previous notification instead of stacking.
        notificationManager.notify(0, notificationBuilder.build());
    }
    /**
     * Fills the custom_toast layout's tvTitle and tvMessage and shows it at the top of the screen,
     * offset 100 pixels down, for the given duration.
     */
    public void showToast(final String title, final String message, int duration) {

        // Inflate the Layout
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.custom_toast, null);

        TextView tvTitle = layout.findViewById(R.id.tvTitle);
        tvTitle.setText(title);

        TextView tvMessage = layout.findViewById(R.id.tvMessage);
        tvMessage.setText(message);

        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.TOP, 0, 100);
        toast.setDuration(duration);
        toast.setView(layout);

        toast.show();
    }
}
