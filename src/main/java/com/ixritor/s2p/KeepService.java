package com.ixritor.s2p;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.ixritor.s2p.model.DataProvider;
import com.ixritor.s2p.model.MessageModel;
import com.ixritor.s2p.model.Msg;
import com.ixritor.s2p.support.KeepApp;
import com.ixritor.s2p.support.NotificationHelper;

/**
 * Background polling, started by KeepReceiver on the minute tick. Logs in with the saved number,
 * fetches new messages and posts a notification when the unread count grew past the one kept in
 * KeepApp, then stops, so that the next tick starts it again.
 */
public class KeepService extends Service {

	/**
	 * arg1 is the unread count to show.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			new NotificationHelper().showNotification(KeepService.this, String.format("您有%d条未读消息", msg.arg1));
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DataProvider.getInstance().init(this);
		DataProvider.getInstance().autoLogin(new DataProvider.OnLoginListener() {
			public void loginFinished(int retCode, String retInfo) {
				if (retCode == 0) {
					MessageModel.getInstance().receiveMessages(KeepService.this);
					MessageModel.getInstance().updateMessagesListWhenMsgArrived(KeepService.this);

					int count = MessageModel.getInstance().getMsgUnreadCount(Msg.TYPE_ALL);
					if (count > KeepApp.getCount()) {
						handler.obtainMessage(0, count, 0).sendToTarget();
					}
					KeepApp.setCount(count);
				}
				stopSelf();
			}
		});
		return START_NOT_STICKY;
	}
}
