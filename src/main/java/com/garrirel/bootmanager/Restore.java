/*
 * Lists the zip backups kept in BootManager/Backup on external storage and restores the one
 * tapped. onCreate gathers and sorts the file names into backups, and the same list backs the
 * adapter, so a tapped position indexes the same name. The tap works out the target slot from the
 * name and extracts every entry of that zip into the slot's folder through Utilities.unzip.
 */
package com.garrirel.bootmanager;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.garrirel.bootmanager.utilities.Utilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Lists the backups in BootManager/Backup; choosing one puts its files back into its slot. */
public class Restore extends ListActivity {
	Utilities utilities = new Utilities();
	List<String> backups = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] names = new File(utilities.getExternalDirectory() + "/BootManager/Backup").list();
		// list() returns null when the Backup folder does not exist, which leaves the list empty.
		if (names != null) {
			for (String name : names) {
				if (name.endsWith(".zip")) {
					backups.add(name);
				}
			}
		}
		Collections.sort(backups);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, backups));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String name = backups.get(position);
		// s1 -> rom1 ... s4 -> rom4
		String slot = "rom" + name.charAt(1);
		String zip = utilities.getExternalDirectory() + "/BootManager/Backup/" + name;
		try (ZipFile zipFile = new ZipFile(zip)) {
			for (ZipEntry entry : Collections.list(zipFile.entries())) {
				// A name like s2-….zip is extracted into BootManager/rom2. unzip reopens the zip
				// for each entry and only logs its own failures, so the catch below is reached
				// only when this ZipFile cannot be opened or read.
				utilities.unzip(zip, utilities.getExternalDirectory() + "/BootManager/" + slot, entry.getName(), this);
			}
			Toast.makeText(this, name + " restored to " + slot, Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			utilities.errorDialog(this, "Error", "Could not restore " + name);
		}
	}
}
