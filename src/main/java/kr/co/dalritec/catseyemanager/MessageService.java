/*
 * A base service that delivers messages posted through its own Handler to an overridable onMessage
 * on the thread that ran onCreate. The handler holds the service only weakly, so queued messages
 * do not keep it reachable. Binding is refused, so the service is used only when started.
 */
package kr.co.dalritec.catseyemanager;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;

public class MessageService extends Service {

    private MessageHandler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        // The message methods below dereference handler, so they need onCreate to have run first.
        handler = new MessageHandler(this);
    }

    private static class MessageHandler extends Handler {

        private final WeakReference<MessageService> serviceRef;

        public MessageHandler(MessageService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            MessageService service = serviceRef.get();
            // Once the service has been collected, the message is dropped without any callback.
            if (service != null) {
                service.onMessage(msg);
            }
        }
    }

    /*
        Message methods
     */

    public Message obtainMessage() {
        return handler.obtainMessage();
    }

    public void cancelMessages(int msgType) {
        // Removes only pending messages whose what equals msgType; one already being handled is
        // not affected.
        handler.removeMessages(msgType);
    }

    public void sendEmptyMessage(int msgType) {
        handler.sendEmptyMessage(msgType);
    }

    public void scheduleEmptyMessage(int msgType, int delayMillis) {
        handler.sendEmptyMessageDelayed(msgType, delayMillis);
    }

    public void sendMessageDelayed(Message msg, int delayMillis) {
        handler.sendMessageDelayed(msg, delayMillis);
    }

    /*
        Override methods
     */

    public void onMessage(Message msg) {

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service.
        return null;
    }
}
