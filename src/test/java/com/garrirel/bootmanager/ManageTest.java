/*
 * Drives the Manage screen through Robolectric and checks what its backup, restore, delete,
 * factory reset and set-names buttons do to the slot folders on the emulated sdcard. Phone.install
 * puts the tools in place before each test. choose taps a button, ticks slots in the dialog it
 * opens and confirms. finish waits until background work has dismissed its progress dialogs. The
 * factory reset test builds real ext2 images with mke2fs and reads them back with debugfs, so both
 * host tools must be on the PATH.
 */
package com.garrirel.bootmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class ManageTest {
	/**
	 * The folder where backups are expected, the same one Restore lists.
	 */
	private final File backups = new File(Environment.getExternalStorageDirectory(), "BootManager/Backup");

	@Before
	public void setUp() throws Exception {
		Phone.install();
	}

	/** Taps the button, checks the given slots (0 = rom1) in the dialog it opens, and taps its OK. */
	private static Manage choose(Manage manage, int button, int... slots) {
		manage.findViewById(button).performClick();
		// The button's dialog is the latest one shown. The cast assumes it is an AlertDialog with
		// a list view.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int slot : slots) {
			dialog.getListView().setItemChecked(slot, true);
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the OK tap posted to the main looper, so the dialog's handler has taken effect
		// before choose returns.
		shadowOf(Looper.getMainLooper()).idle();
		return manage;
	}

	/** Waits until every progress dialog that the taps opened is dismissed by its thread. */
	private static void finish() throws Exception {
		Phone.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
	}

	private static void slotFiles(String slot) throws Exception {
		Phone.write(Phone.slot(slot, "name"), slot.toUpperCase() + "\n");
		Phone.write(Phone.slot(slot, "boot.img"), "boot of " + slot);
		Phone.write(Phone.slot(slot, "system.img"), "system of " + slot);
	}

	@Test
	public void backupZipsTheChosenSlotNamedWithTheDateAndEmmc() throws Exception {
		// With useemmc set in the default preferences, the backup name is expected to end in
		// -EMMC.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("useemmc", true).commit();
		slotFiles("rom1");
		slotFiles("rom2");
		// No slot is ticked, yet exactly one zip, of rom1, is expected.
		choose(Robolectric.setupActivity(Manage.class), R.id.backupButton);
		finish();

		String[] zips = backups.list();
		assertEquals(1, zips.length);
		// The pattern is s1, then three dash-separated date numbers with a four-digit year, then
		// hour.minutes, then EMMC. Fields of one or two digits both match.
		assertTrue(zips[0], zips[0].matches("s1-\\d{1,2}-\\d{1,2}-\\d{4}-\\d{1,2}\\.\\d\\d-EMMC\\.zip"));
		List<String> entries = new ArrayList<>();
		try (ZipFile zip = new ZipFile(new File(backups, zips[0]))) {
			zip.stream().forEach(entry -> entries.add(entry.getName()));
		}
		// Entry order follows the directory listing, which is not fixed, so the names are sorted
		// before comparing.
		entries.sort(null);
		assertEquals(List.of("boot.img", "name", "system.img"), entries);
	}

	@Test
	public void restorePutsABackupBackIntoItsSlot() throws Exception {
		Manage manage = Robolectric.setupActivity(Manage.class);
		// Before any backup exists, the Restore list is empty.
		assertEquals(0, Robolectric.setupActivity(Restore.class).getListAdapter().getCount());
		slotFiles("rom2");
		// Index 1 ticks rom2.
		choose(manage, R.id.backupButton, 1);
		finish();
		// rom2 is emptied, so the reads at the end can pass only if the restore wrote the files
		// back.
		for (File file : Phone.slot("rom2", "").listFiles()) {
			file.delete();
		}

		manage.findViewById(R.id.restoreButton).performClick();
		Intent started = shadowOf(manage).getNextStartedActivity();
		assertEquals(Restore.class.getName(), started.getComponent().getClassName());
		// Built from the started intent, so Restore receives whatever Manage passed.
		Restore restore = Robolectric.buildActivity(Restore.class, started).setup().get();
		// The s2- prefix is what Restore turns into rom2 through the name's second character.
		assertTrue(restore.getListAdapter().getItem(0).toString().startsWith("s2-"));
		shadowOf(restore.getListView()).performItemClick(0);
		assertEquals("ROM2\n", Phone.read(Phone.slot("rom2", "name")));
		assertEquals("boot of rom2", Phone.read(Phone.slot("rom2", "boot.img")));
		assertEquals("system of rom2", Phone.read(Phone.slot("rom2", "system.img")));
	}

	@Test
	public void deleteEmptiesOnlyTheCheckedSlots() throws Exception {
		slotFiles("rom1");
		slotFiles("rom2");
		slotFiles("rom3");
		// Indices 0 and 2 tick rom1 and rom3. No finish() follows, so the deletion is expected to
		// be complete once the looper is idle.
		choose(Robolectric.setupActivity(Manage.class), R.id.deleteButton, 0, 2);
		assertArrayEquals(new String[0], Phone.slot("rom1", "").list());
		assertArrayEquals(new String[0], Phone.slot("rom3", "").list());
		// rom2 keeps its three files: name, boot.img and system.img.
		assertEquals(3, Phone.slot("rom2", "").list().length);
	}

	/** The names in the folder dir of the ext2 image, by debugfs. */
	private static List<String> ls(File image, String dir) throws Exception {
		// ls -p prints each entry as slash-separated fields: inode, mode, uid, gid, name and size,
		// with an empty field before the first slash. That makes fields[5] the name.
		Process debugfs = new ProcessBuilder("debugfs", "-R", "ls -p " + dir, image.getPath()).start();
		List<String> names = new ArrayList<>();
		// The \A delimiter makes next() return the whole output in one piece.
		for (String line : new Scanner(debugfs.getInputStream()).useDelimiter("\\A").next().split("\n")) {
			String[] fields = line.split("/");
			// Lines too short to hold a name are skipped, and so are names that start with a dot,
			// such as . and ..
			if (fields.length > 5 && !fields[5].startsWith(".")) {
				names.add(fields[5]);
			}
		}
		return names;
	}

	private static File image(String slot, String name, String... files) throws Exception {
		// Each listed file is written into a temp folder with its relative path as its content.
		// mke2fs -d then copies that tree into a new ext2 image of 1024 blocks at the slot's path.
		File content = Files.createTempDirectory("img").toFile();
		for (String file : files) {
			Phone.write(new File(content, file), file);
		}
		File image = Phone.slot(slot, name);
		image.getParentFile().mkdirs();
		assertEquals(0, new ProcessBuilder("mke2fs", "-q", "-t", "ext2", "-d", content.getPath(), image.getPath(), "1024")
				.inheritIO().start().waitFor());
		return image;
	}

	@Test
	public void factoryResetEmptiesDataAndCacheOfEachCheckedSlotAndPutsTheAppBack() throws Exception {
		List<String> slots = List.of("rom2", "rom3");
		for (String slot : slots) {
			image(slot, "data.img", "dalvik-cache/classes.dex", "system/accounts.db");
			image(slot, "cache.img", "recovery/last_log");
		}
		// A name of the boot.img- kind that Rominstaller.cleanUp matches. The reset is expected to
		// remove it.
		File leftover = Phone.write(new File("/data/local/tmp/boot.img-zImage"), "kernel");
		// Indices 1 and 2 tick rom2 and rom3, the slots that were given images above.
		choose(Robolectric.setupActivity(Manage.class), R.id.factoryreset, 1, 2);
		finish();

		for (String slot : slots) {
			// After the reset, data.img is expected to hold only app/BootManager.apk, and
			// cache.img nothing at all.
			assertEquals(slot, List.of("app"), ls(Phone.slot(slot, "data.img"), "/"));
			assertEquals(slot, List.of("BootManager.apk"), ls(Phone.slot(slot, "data.img"), "/app"));
			assertEquals(slot, List.of(), ls(Phone.slot(slot, "cache.img"), "/"));
		}
		assertFalse(leftover.exists());
	}

	@Test
	public void setNamesOpensSetnames() {
		Manage manage = Robolectric.setupActivity(Manage.class);
		manage.findViewById(R.id.setnames).performClick();
		assertEquals(Setnames.class.getName(), shadowOf(manage).getNextStartedActivity().getComponent().getClassName());
	}
}
