/*
 * Helpers shared by the activities: the external storage path, root commands through
 * ShellCommand's su shell, logcat output under one tag, an error dialog with only an OK button,
 * zipping a folder tree, downloading, extracting a single entry, and copying files. zipper2,
 * downloadUtil and unzip catch IOException and only log it, so their callers learn nothing of a
 * failure. copy passes the exception on.
 */
package com.garrirel.bootmanager.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.garrirel.bootmanager.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class Utilities {
	/** Where the app's downloads come from; the system property bootmanager.baseUrl points it elsewhere. */
	public static final String BASE_URL = System.getProperty("bootmanager.baseUrl", "https://updates.example/downloads/V1.3/");
	private static final String TAG = "BootManager";

	public String getExternalDirectory() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/** Runs the line in a root shell and waits for it. */
	public void execCommand(String command) {
		// Each call makes a new ShellCommand. runWaitFor reports empty stderr as null, and reports
		// a failure to start or wait as stderr text with no exit value, so this one check logs
		// both error output and failed starts. The exit value is not looked at.
		ShellCommand.CommandResult result = new ShellCommand().su.runWaitFor(command);
		if (result.stderr != null) {
			log(result.stderr);
		}
	}

	public void log(String message) {
		Log.d(TAG, message);
	}

	public void errorDialog(Activity activity, String title, String message) {
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.okay, null).show();
	}

	/** Zips every file under dir into zip, each entry named relative to base. */
	public void zipper2(String dir, String zip, String base) {
		// Creates the Backup folder or other parent first, because FileOutputStream does not
		// create missing directories.
		new File(zip).getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// Entry names are paths relative to base. When dir and base are both BootManager/rom2,
			// the file rom2/boot.img becomes the entry "boot.img", which is what ManageTest
			// checks.
			addToZip(new File(dir), out, new File(base).toPath());
		} catch (IOException e) {
			log("Backup failed: " + e);
		}
	}

	private void addToZip(File file, ZipOutputStream out, Path base) throws IOException {
		File[] children = file.listFiles();
		// listFiles gives null for anything that is not a readable directory, so that path is
		// written as a single entry. An empty directory has no children and adds nothing to the
		// zip.
		if (children == null) {
			out.putNextEntry(new ZipEntry(base.relativize(file.toPath()).toString()));
			Files.copy(file.toPath(), out);
			out.closeEntry();
			return;
		}
		for (File child : children) {
			addToZip(child, out, base);
		}
	}

	/** Saves what url points at to the file dest. */
	public void downloadUtil(Context context, String url, String dest) {
		try (InputStream in = new URL(url).openStream()) {
			Files.copy(in, new File(dest).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			log("Download of " + url + " failed: " + e);
		}
	}

	/** Extracts the one entry of zip into destDir, executable. */
	public void unzip(String zip, String destDir, String entry, Context context) {
		// The entry name is resolved under destDir, so an entry "a/b" lands in destDir/a/b, and
		// mkdirs creates its parents.
		File out = new File(destDir, entry);
		try (ZipFile zipFile = new ZipFile(zip)) {
			out.getParentFile().mkdirs();
			Files.copy(zipFile.getInputStream(zipFile.getEntry(entry)), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
			// setExecutable(true, false) makes the file executable for every user, not just its
			// owner.
			out.setExecutable(true, false);
		} catch (IOException e) {
			log("Unzip of " + entry + " failed: " + e);
		}
	}

	public void copy(File src, File dst) throws IOException {
		Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
