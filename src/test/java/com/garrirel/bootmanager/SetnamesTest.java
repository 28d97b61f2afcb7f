/*
 * Checks that renaming the phone slot in Setnames rewrites its name file, stores the name under
 * rom5 in DeviceInfo and shows a toast. It also checks that a Romswitcher already on screen shows
 * the new name when it resumes.
 */
package com.garrirel.bootmanager;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetnamesTest {
	@Test
	public void setNameWritesTheNameFileAndDeviceInfoAndRomswitcherShowsIt() throws Exception {
		Phone.write(Phone.slot("phoneRom", "name"), "Stock\n");
		// Created before the rename, so the new name can only come from the later resume, not from
		// creation.
		ActivityController<Romswitcher> romswitcher = Robolectric.buildActivity(Romswitcher.class).setup();

		Setnames setnames = Robolectric.setupActivity(Setnames.class);
		EditText field = setnames.findViewById(R.id.editText5);
		// The field starts with the first line of the name file, without its newline.
		assertEquals("Stock", field.getText().toString());
		field.setText("It's mine");
		setnames.findViewById(R.id.button5).performClick();

		// Saved with a trailing newline.
		assertEquals("It's mine\n", Phone.read(Phone.slot("phoneRom", "name")));
		assertEquals("PhoneRom name set to It's mine", ShadowToast.getTextOfLatestToast());
		// In DeviceInfo, the phone slot's name is kept under rom5.
		assertEquals("It's mine", RuntimeEnvironment.getApplication().getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE).getString("rom5", null));
		romswitcher.pause().resume();
		assertEquals("It's mine", ((Button) romswitcher.get().findViewById(R.id.phone)).getText().toString());
	}
}
