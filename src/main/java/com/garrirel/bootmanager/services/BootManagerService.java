package com.garrirel.bootmanager.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Stopped by Romswitcher when its DeviceInfo entry "Service" is "Kill"; it does no work here. */
public class BootManagerService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		// Started only, never bound: null means clients cannot bind.
		return null;
	}
}
