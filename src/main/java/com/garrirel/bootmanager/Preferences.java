package com.garrirel.bootmanager;

import android.content.Context;

/** The screens' theme, kept in the DeviceInfo preferences. */
public class Preferences {
	private static final String PREFS_DEVICE = "DeviceInfo";
	private final Context context;

	public Preferences(Context context) {
		this.context = context;
	}

	/** 0 to 6 pick a theme; -1, when none is stored, keeps the layouts' defaults. */
	public int getThemeIndex() {
		// Nothing is cached here: each call reads the stored value, so a changed theme shows on
		// the next screen made.
		return context.getSharedPreferences(PREFS_DEVICE, Context.MODE_PRIVATE).getInt("theme", -1);
	}
}
