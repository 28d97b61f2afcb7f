package com.garrirel.bootmanager;

import android.content.Context;

import java.io.File;

public class Rominstaller {
	/**
	 * Removes the work files that unpacking a boot.img leaves in /data/local/tmp. Folders, such as
	 * the cache and data mount points of a running wipe, stay.
	 */
	public void cleanUp(Context context) {
		for (String name : new String[] {"boot.img", "booteditor.zip", "unpackbootimg", "mkbootimg"}) {
			new File("/data/local/tmp", name).delete();
		}
		File[] parts = new File("/data/local/tmp").listFiles((dir, name) -> name.startsWith("boot.img-"));
		if (parts != null) {
			for (File part : parts) {
				if (part.isFile()) {
					part.delete();
				}
			}
		}
	}
}
