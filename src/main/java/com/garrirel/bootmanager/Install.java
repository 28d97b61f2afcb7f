package com.garrirel.bootmanager;

import android.app.Activity;

/** Opened from MoveService's progress notification; it shows no more than the app's window. */
public class Install extends Activity {
}
