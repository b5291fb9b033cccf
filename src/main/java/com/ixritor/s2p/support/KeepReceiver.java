/*
 * On each broadcast, scans the running services for KeepService by its full class name and starts
 * it only if no match is found.
 */
package com.ixritor.s2p.support;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixritor.s2p.KeepService;

public class KeepReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean isServiceRunning = false;
		// Depends on KeepApp being the running Application and on its onCreate having already set
		// the instance.
		ActivityManager manager = (ActivityManager) KeepApp.getInstance().getSystemService(Context.ACTIVITY_SERVICE);  
		// Integer.MAX_VALUE asks for every running service instead of a capped number.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {  
			if ("com.ixritor.s2p.KeepService".equals(service.service.getClassName()))  
				isServiceRunning = true;  
		}  
		if (!isServiceRunning) {
			Intent i = new Intent(context, KeepService.class);
			context.startService(i);
		}
	}

}
