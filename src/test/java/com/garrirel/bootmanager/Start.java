/*
 * Starts the Romswitcher and Manage screens under Robolectric after Phone.install and prints each
 * title and every text its views show, so the app can be looked at without a device. It asserts
 * nothing, and fails only if a screen throws while starting.
 */
package com.garrirel.bootmanager;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app in Robolectric, the tools in place, and prints what its two screens show. */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Phone.install();
		show(Robolectric.setupActivity(Romswitcher.class));
		show(Robolectric.setupActivity(Manage.class));
	}

	private static void show(Activity activity) {
		System.out.println("== " + activity.getTitle());
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view instanceof TextView) {
			// Button extends TextView, so button labels are printed here too.
			System.out.println("[" + ((TextView) view).getText() + "]");
		} else if (view instanceof ViewGroup) {
			// Visits children depth-first in child order, so the output follows the layout's
			// order.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
