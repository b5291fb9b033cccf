/*
 * Application subclass that stores itself in a static field when created. It also registers
 * KeepReceiver for the per-minute time-tick broadcast, so the receiver runs once a minute while
 * the process lives.
 */
package com.ixritor.s2p.support;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;

public class KeepApp extends Application {
	private static KeepApp instance;
	private int count = 0;
	
	/**
	 * Returns null until onCreate has run. setCount and getCount go through the same instance, so
	 * they need it set as well.
	 */
	public static KeepApp getInstance() {
		return instance;
	}
	
	public static void setCount(int nCount) {
		instance.count = nCount;
	}
	
	public static int getCount() {
		return instance.count;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
		KeepReceiver receiver = new KeepReceiver();
		this.registerReceiver(receiver, filter);
	}
}
