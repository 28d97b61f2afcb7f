/*
 * Edits the display names of the five ROM slots whose name files Romswitcher reads. onCreate
 * applies the theme background, loads each slot's current name through getnames and fills the
 * matching text field with it. Pressing a slot's button writes the field's text to that slot's
 * name file with a shell echo, shows a toast and also stores the text in the DeviceInfo
 * preferences.
 */
package com.garrirel.bootmanager;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.garrirel.bootmanager.utilities.Utilities;

import java.io.BufferedReader;
import java.io.FileReader;

public class Setnames extends Activity implements View.OnClickListener {
	Button rom1Button, rom2Button, rom3Button, rom4Button, phoneRomButton;
	TextView rom1NameField, rom2NameField, rom3NameField, rom4NameField, phoneRomNameField;

	String name1, name2, name3, name4, name5;
	Utilities utilities = new Utilities();
	private static final String PREFS_DEVICE = "DeviceInfo";

	protected Preferences themePrefs;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setnames);
		themePrefs = new Preferences(getApplicationContext());
// Indexes 0 to 6 change only the background here, not the logo; any other value keeps the layout's
// background.
if (themePrefs.getThemeIndex() == 0) {
	getWindow().setBackgroundDrawableResource(R.drawable.background_alt);
}
if (themePrefs.getThemeIndex() == 1) {
	getWindow().setBackgroundDrawableResource(R.drawable.background_red);
}
if (themePrefs.getThemeIndex() == 2) {
	getWindow().setBackgroundDrawableResource(R.drawable.background_dark);
}
if (themePrefs.getThemeIndex() == 3) {
	getWindow().setBackgroundDrawableResource(R.drawable.chaos_bg);
}
if (themePrefs.getThemeIndex() == 4) {
	getWindow().setBackgroundDrawableResource(R.drawable.exec_bg);
}
if (themePrefs.getThemeIndex() == 5) {
	getWindow().setBackgroundDrawableResource(R.drawable.scan_bg);
}
if (themePrefs.getThemeIndex() == 6) {
	getWindow().setBackgroundDrawableResource(R.drawable.frost_bg);
}		
getnames();
		
		// button1 to button5 and editText1 to editText5 pair up by position with the slots rom1 to
		// rom4 and phoneRom.
		rom1Button = (Button) findViewById(R.id.button1);
		rom1Button.setOnClickListener(this);
		rom2Button = (Button) findViewById(R.id.button2);
		rom2Button.setOnClickListener(this);
		rom3Button = (Button) findViewById(R.id.button3);
		rom3Button.setOnClickListener(this);
		rom4Button = (Button) findViewById(R.id.button4);
		rom4Button.setOnClickListener(this);
		phoneRomButton = (Button) findViewById(R.id.button5);
		phoneRomButton.setOnClickListener(this);
		rom1NameField = (TextView) findViewById(R.id.editText1);
		// A field whose slot has no readable name file keeps the layout's text.
		if (name1 != null) {
		rom1NameField.setText(name1);
		}
		rom2NameField = (TextView) findViewById(R.id.editText2);
		if (name2 != null) {
			rom2NameField.setText(name2);
		}
		rom3NameField = (TextView) findViewById(R.id.editText3);
		if (name3 != null) {
			rom3NameField.setText(name3);
		}
		rom4NameField = (TextView) findViewById(R.id.editText4);
		if (name4 != null) {
			rom4NameField.setText(name4);
		}
		phoneRomNameField = (TextView) findViewById(R.id.editText5);
		if (name5 != null) {
			phoneRomNameField.setText(name5);
		}

	}

	@Override
	public void onClick(final View view) {
		if (rom1Button == view) {
			// Each press writes the name file, shows the toast, then stores the same text in
			// preferences. The name file is what Romswitcher displays. The preference key is the
			// slot name for rom1 to rom4 and "rom5" for the phone slot.
			setname("rom1", rom1NameField.getEditableText());
			Toast.makeText(this, "Rom1 name set to " + rom1NameField.getEditableText(), Toast.LENGTH_LONG).show();
			savename("rom1", rom1NameField.getEditableText().toString());
		}
		if (rom2Button == view) {
			setname("rom2", rom2NameField.getEditableText());
			Toast.makeText(this, "Rom2 name set to " + rom2NameField.getEditableText(), Toast.LENGTH_LONG).show();
			savename("rom2", rom2NameField.getEditableText().toString());
		}
		if (rom3Button == view) {
			setname("rom3", rom3NameField.getEditableText());
			Toast.makeText(this, "Rom3 name set to " + rom3NameField.getEditableText(), Toast.LENGTH_LONG).show();
			savename("rom3", rom3NameField.getEditableText().toString());
		}
		if (rom4Button == view) {
			setname("rom4", rom4NameField.getEditableText());
			Toast.makeText(this, "Rom4 name set to " + rom4NameField.getEditableText(), Toast.LENGTH_LONG).show();
			savename("rom4", rom4NameField.getEditableText().toString());
		}
		if (phoneRomButton == view) {
			setname("phoneRom", phoneRomNameField.getEditableText());
			Toast.makeText(this, "PhoneRom name set to " + phoneRomNameField.getEditableText(), Toast.LENGTH_LONG).show();
			savename("rom5", phoneRomNameField.getEditableText().toString());
		}
	}

	private void setname(String rom, Editable name) {
		// single-quote the user text so the shell takes it literally
		String quoted = "'" + String.valueOf(name).replace("'", "'\\''") + "'";
		utilities.execCommand("echo " + quoted + " > " + utilities.getExternalDirectory() + "/BootManager/" + rom + "/name");
	}
	private void savename(String romNUM, String NAME) {

		// commit writes DeviceInfo synchronously before returning; each slot has one key,
		// overwritten on every press.
		SharedPreferences settings = getSharedPreferences(PREFS_DEVICE, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(romNUM, NAME);
		editor.commit();
	}
	/**
	 * Same reader as in Romswitcher: returns the first line, or null for a missing, unreadable or
	 * empty file, and closes the reader either way.
	 */
	private static String readRomName(final String fname) {
		final BufferedReader br;
	    try {
	        br = new BufferedReader(new FileReader(fname), 512);
	        try {
	            return br.readLine();
	        } finally {
	            br.close();
	        }
	    } catch (final Exception e) {
	        return null;
	    }
	}
	
	/**
	 * Only onCreate calls this, so the fields show the files as they were when the screen opened.
	 */
	public void getnames() {
		name1 = readRomName(utilities.getExternalDirectory() + "/BootManager/rom1/name");
		name2 = readRomName(utilities.getExternalDirectory() + "/BootManager/rom2/name");
		name3 = readRomName(utilities.getExternalDirectory() + "/BootManager/rom3/name");
		name4 = readRomName(utilities.getExternalDirectory() + "/BootManager/rom4/name");
		name5 = readRomName(utilities.getExternalDirectory() + "/BootManager/phoneRom/name");
		}
}
