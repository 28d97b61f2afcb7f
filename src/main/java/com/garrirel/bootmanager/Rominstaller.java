package com.garrirel.bootmanager;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class Rominstaller {
	private static final List<String> TOOLS = Arrays.asList("booteditor.zip", "unpackbootimg", "mkbootimg");

	/**
	 * Removes the work files that unpacking a boot.img leaves in /data/local/tmp. Folders, such as
	 * the cache and data mount points of a running wipe, stay.
	 */
	public void cleanUp(Context context) {
		// Matches boot.img, the boot.img-* pieces and the three tools. listFiles is null if the
		// folder is missing.
		File[] files = new File("/data/local/tmp").listFiles(
				(dir, name) -> name.equals("boot.img") || name.startsWith("boot.img-") || TOOLS.contains(name));
		if (files != null) {
			for (File file : files) {
				// boot.img-ramdisk is a folder, so it stays; only plain files are deleted.
				if (file.isFile()) {
					file.delete();
				}
			}
		}
	}
}
