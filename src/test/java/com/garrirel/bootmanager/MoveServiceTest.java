/*
 * Runs MoveService the way Android would, with the slot, source and destination as intent extras.
 * It checks what the service leaves on the sdcard, in /data/local/tmp and in the notifications.
 * move starts the service and polls until Kill is written under MoveService in the DeviceInfo
 * preferences, which the tests treat as the end of the move. The phone-slot test builds a real
 * boot.img on the host with cpio, gzip and mkbootimg.
 */
package com.garrirel.bootmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.garrirel.bootmanager.services.MoveService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MoveServiceTest {
	private static final String[] IMAGES = {"system.img", "data.img", "cache.img", "boot.img"};
	private final Application application = RuntimeEnvironment.getApplication();
	/**
	 * Where a phone move is expected to unpack the boot.img ramdisk.
	 */
	private final File ramdisk = new File("/data/local/tmp/boot.img-ramdisk");

	@Before
	public void setUp() throws Exception {
		Phone.install();
	}

	/** Starts MoveService as Android does and waits until it marks itself Kill. */
	private MoveService move(String slot, String src, String dest) throws Exception {
		Intent intent = new Intent(application, MoveService.class)
				.putExtra("moveSlot", slot).putExtra("moveSRC", src).putExtra("moveDEST", dest);
		// Calls create and then startCommand with flags 0 and start id 1, the same calls Android
		// makes when a service is started.
		MoveService service = Robolectric.buildService(MoveService.class, intent).create().startCommand(0, 1).get();
		Phone.waitFor(() -> "Kill".equals(application.getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE).getString("MoveService", "")));
		return service;
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private static String title(Notification notification) {
		return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	@Test
	public void movesTheFourImagesAndPostsCompletion() throws Exception {
		for (String image : IMAGES) {
			Phone.write(Phone.slot("rom1", image), image + " of rom1");
		}
		// rom3 exists but is empty, so everything in it afterwards must come from the move.
		Phone.slot("rom3", "").mkdirs();
		MoveService service = move("rom1", "rom1", "rom3");
		for (String image : IMAGES) {
			assertEquals(image + " of rom1", Phone.read(Phone.slot("rom3", image)));
			assertFalse(Phone.slot("rom1", image).exists());
		}
		// The destination gets a name file reading phoneROM, even though the source was rom1.
		assertEquals("phoneROM\n", Phone.read(Phone.slot("rom3", "name")));
		assertEquals("Slot Move Complete!", title(notifications().getNotification(MoveService.NOTIFICATION_ID)));
		// After posting the completion notification under NOTIFICATION_ID, the service is expected
		// to have left the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	private static void sh(String command) throws Exception {
		// Fails the test on any non-zero exit, with the command as the message.
		assertEquals(command, 0, new ProcessBuilder("sh", "-c", command).inheritIO().start().waitFor());
	}

	@Test
	public void phoneMoveExtractsTheBootImgRamdisk() throws Exception {
		// Cleared first, so a ramdisk left by an earlier run cannot satisfy the asserts.
		sh("rm -rf " + ramdisk);
		File work = Files.createTempDirectory("boot").toFile();
		Phone.write(new File(work, "root/init.rc"), "on boot\n");
		Phone.write(new File(work, "kernel"), "kernel");
		File boot = Phone.slot("phoneRom", "boot.img");
		boot.getParentFile().mkdirs();
		// Packs root/ as a gzipped newc cpio ramdisk and joins it with the kernel into
		// phoneRom/boot.img.
		sh("cd " + work + "/root && find . | cpio -o -H newc --quiet | gzip > ../ramdisk.gz && mkbootimg --kernel ../kernel --ramdisk ../ramdisk.gz -o " + boot);
		move("phone", "phoneRom", "rom2");
		assertEquals("on boot\n", Phone.read(new File(ramdisk, "init.rc")));
		// Only the ramdisk's own files should remain. The extraction script and the compressed
		// ramdisk are expected to be removed.
		assertFalse(new File(ramdisk, "extractRam.sh").exists());
		assertFalse(new File(ramdisk, "boot.img-ramdisk.gz").exists());
		sh("rm -rf " + ramdisk);
	}

	@Test
	public void phoneMoveWithoutBootImgNotifiesIt() throws Exception {
		// phoneRom has no boot.img, so the move is expected to post exactly one notification, with
		// id 1.
		move("phone", "phoneRom", "rom2");
		assertEquals(1, notifications().size());
		assertEquals("No Boot Img Found", title(notifications().getNotification(1)));
	}
}
