package com.garrirel.bootmanager;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

/** The phone around the app: its tools in the app's files dir and its sdcard. */
final class Phone {
	/**
	 * Copied from the stubs folder under the same relative paths.
	 */
	static final String[] TOOLS = {"flash_image", "erase_image", "reboot", "logwrapper", "morebinarys/flash_image"};

	/** Puts Debian's busybox and the stand-ins of stubs/ into the app's files dir; makes the phone's /data/local/tmp. */
	static File install() throws IOException {
		// The app's code uses this absolute path, so it has to exist on the test machine.
		new File("/data/local/tmp").mkdirs();
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		// morebinarys/flash_image needs its folder before the copy.
		new File(files, "morebinarys").mkdirs();
		for (String tool : TOOLS) {
			// COPY_ATTRIBUTES keeps the executable bit, so the tools can run.
			Files.copy(new File("stubs", tool).toPath(), new File(files, tool).toPath(),
					StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
		}
		Files.copy(new File("/bin/busybox").toPath(), new File(files, "busybox").toPath(),
				StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
		return files;
	}

	/** A file of the slot folder BootManager/slot on the sdcard. */
	static File slot(String slot, String name) {
		return new File(Environment.getExternalStorageDirectory(), "BootManager/" + slot + "/" + name);
	}

	static File write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
		return file;
	}

	static String read(File file) throws IOException {
		return Files.readString(file.toPath());
	}

	/** Runs the main looper until the condition holds, for work done on other threads. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 600 rounds of 50 ms: about 30 seconds before giving up.
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// One last idle so work posted to the main looper runs before the final check.
		shadowOf(Looper.getMainLooper()).idle();
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}
}
