/*
 * Tests the Romswitcher start screen: slot labels taken from each slot's name file, the seven
 * themes stored in DeviceInfo, stopping the services marked Kill, and booting a slot. Booting is
 * observed through files the installed tools leave in the app's files dir: boot.partition receives
 * what was flashed, and reboot.log gains one line per reboot. boot taps a slot, confirms the
 * question and runs the looper. As the buzz and sholes tests show, the device entry in DeviceInfo
 * changes which path a boot takes.
 */
package com.garrirel.bootmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;

import com.garrirel.bootmanager.services.BootManagerService;
import com.garrirel.bootmanager.services.MoveService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RomswitcherTest {
	private File files;

	@Before
	public void setUp() throws Exception {
		// The app's files dir, where the tools were copied and where they leave their traces.
		files = Phone.install();
	}

	private SharedPreferences deviceInfo() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE);
	}

	private static String label(Romswitcher activity, int id) {
		return ((Button) activity.findViewById(id)).getText().toString();
	}

	/** Taps the slot's button and OK in the dialog that asks; returns the dialog's question. */
	private static String boot(Romswitcher activity, int id) {
		activity.findViewById(id).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// Read before confirming, because the question names the slot as its button shows it.
		String question = shadowOf(confirm).getMessage().toString();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return question;
	}

	private File bootImage(String slot, String content) throws Exception {
		return Phone.write(Phone.slot(slot, "boot.img"), content);
	}

	private String reboots() throws Exception {
		File log = new File(files, "reboot.log");
		// A missing log means no reboot happened and reads as an empty string.
		return log.exists() ? Phone.read(log) : "";
	}

	@Test
	public void showsSlotNamesAndAppliesTheTheme() throws Exception {
		// Only the first line of the name file becomes the label.
		Phone.write(Phone.slot("rom1", "name"), "CyanogenMod\nsecond line\n");
		Phone.write(Phone.slot("phoneRom", "name"), "Stock\n");
		Romswitcher activity = Robolectric.setupActivity(Romswitcher.class);
		assertEquals("CyanogenMod", label(activity, R.id.rom1));
		// rom2 has no name file, so its button keeps the slot id.
		assertEquals("rom2", label(activity, R.id.rom2));
		assertEquals("Stock", label(activity, R.id.phone));

		// Row i holds the background and logo expected for theme index i, from 0 to 6.
		int[][] themes = {{R.drawable.background_alt, R.drawable.alt_logo}, {R.drawable.background_red, R.drawable.red_logo},
				{R.drawable.background_dark, R.drawable.logo}, {R.drawable.chaos_bg, R.drawable.chaos_logo},
				{R.drawable.exec_bg, R.drawable.exec_logo}, {R.drawable.scan_bg, R.drawable.scan_logo},
				{R.drawable.frost_bg, R.drawable.frost_logo}};
		for (int index = 0; index < themes.length; index++) {
			deviceInfo().edit().putInt("theme", index).commit();
			// A new activity is created for each index, because the theme is read when the screen
			// is created.
			activity = Robolectric.setupActivity(Romswitcher.class);
			assertEquals(themes[index][0], shadowOf(activity.getWindow().getDecorView().getBackground()).getCreatedFromResId());
			assertEquals(themes[index][1], shadowOf(((ImageView) activity.findViewById(R.id.mainLogo)).getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void stopsOnlyTheServicesMarkedKill() {
		// Service and MoveService are marked Kill and NandService is not, so exactly two stops are
		// expected, in this order.
		deviceInfo().edit().putString("Service", "Kill").putString("NandService", "Live").putString("MoveService", "Kill").commit();
		Robolectric.setupActivity(Romswitcher.class);
		var application = shadowOf(RuntimeEnvironment.getApplication());
		assertEquals(BootManagerService.class.getName(), application.getNextStoppedService().getComponent().getClassName());
		assertEquals(MoveService.class.getName(), application.getNextStoppedService().getComponent().getClassName());
		assertNull(application.getNextStoppedService());
	}

	@Test
	public void bootFlashesTheSlotAndRebootsEvenWhenTheHeaderIsTheSame() throws Exception {
		Phone.write(Phone.slot("rom2", "name"), "MIUI\n");
		// The content starts with the ANDROID! boot image magic.
		File image = bootImage("rom2", "ANDROID! kernel and ramdisk of rom2");
		Romswitcher activity = Robolectric.setupActivity(Romswitcher.class);
		assertEquals("Are you sure you want to boot MIUI", boot(activity, R.id.rom2));
		// boot.partition holds what the flash was given, so equal content means this slot's
		// boot.img was flashed.
		assertEquals(Phone.read(image), Phone.read(new File(files, "boot.partition")));
		assertEquals("reboot \n", reboots());

		// A second boot of the same image flashes again and adds a second reboot line.
		boot(activity, R.id.rom2);
		assertEquals(Phone.read(image), Phone.read(new File(files, "boot.partition")));
		assertEquals("reboot \nreboot \n", reboots());
	}

	@Test
	public void slotWithoutBootImgOnlyToasts() throws Exception {
		// rom3 has no boot.img.
		boot(Robolectric.setupActivity(Romswitcher.class), R.id.rom3);
		assertEquals("No ROM installed to rom3", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(files, "boot.partition").exists());
		assertEquals("", reboots());
	}

	@Test
	public void failedFlashShowsTheErrorAndDoesNotReboot() throws Exception {
		// With device buzz and an empty boot.img, the flash is expected to fail.
		deviceInfo().edit().putString("device", "buzz").commit();
		bootImage("rom1", "");
		boot(Robolectric.setupActivity(Romswitcher.class), R.id.rom1);
		assertEquals("Boot.img failed to flash. Not rebooting", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertEquals("", reboots());
	}

	@Test
	public void sholesQueuesTheUpdateZipAndRebootsIntoRecovery() throws Exception {
		// Deleted first, so only this boot can have written it.
		File command = new File("/data/local/tmp/cache/recovery/extendedcommand");
		command.delete();
		deviceInfo().edit().putString("device", "sholes").commit();
		bootImage("rom4", "boot of rom4");
		boot(Robolectric.setupActivity(Romswitcher.class), R.id.rom4);
		// The update.zip of rom4 is queued for recovery, the reboot goes to recovery, and nothing
		// is flashed directly.
		assertEquals("install_zip SDCARD:BootManager/rom4/update.zip\n", Phone.read(command));
		assertEquals("reboot recovery\n", reboots());
		assertFalse(new File(files, "boot.partition").exists());
		command.delete();
	}
}
