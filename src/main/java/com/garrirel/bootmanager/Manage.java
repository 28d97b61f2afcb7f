/*
 * Manages four ROM slots kept in numbered folders under BootManager on external storage. It backs
 * a slot up to a zip, deletes a slot's files, or wipes a slot's data and cache images, and it
 * opens other screens to restore or rename slots. onCreate applies the theme, loads the slot
 * labels through getnames and connects each button to a dialog. When the positive button is
 * pressed, the backup and wipe dialogs start one BUThread or wipeThread for each checked slot.
 * Each of these threads dismisses a progress dialog in a finally block, so the dialog closes even
 * if its work throws.
 */
package com.garrirel.bootmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.garrirel.bootmanager.utilities.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Calendar;
import java.util.concurrent.locks.ReentrantLock;

public class Manage extends Activity
{
	/**
	 * Theme indexes 0, 1 and 2 each pick a background and logo in onCreate; any other index leaves
	 * the layout's defaults.
	 */
	protected Preferences themePrefs;
	/**
	 * Application context set in onCreate; delete and wipe use its files directory to locate the
	 * busybox and logwrapper binaries.
	 */
	Context context;
	Utilities utilities = new Utilities();
	Rominstaller romInstaller = new Rominstaller();
	/**
	 * Set just before each backup thread starts; when a thread finishes, it dismisses whatever
	 * dialog this field holds at that moment.
	 */
	ProgressDialog buDialog = null;
	/**
	 * A wipeThread copies this field when it is constructed, so the dialog must be assigned before
	 * the thread is created.
	 */
	ProgressDialog wipeDialog = null;
	// Every wipe mounts its images on the same /data/local/tmp/cache and data folders, so wipes run one at a time.
	private static final ReentrantLock wipeLock = new ReentrantLock();

	private Button Backup;
	private Button Restore;
	private Button Delete;
	private Button reset;
	private Button setnames;

	/**
	 * Slot labels for the dialogs: the first line of each slot's name file, or "rom1" to "rom4"
	 * when that file can't be read.
	 */
	String name1;
	String name2;
	String name3;
	String name4;

	/**
	 * Read once in onCreate; when true, backup zips get an "-EMMC" suffix.
	 */
	Boolean useemmc;
	private Intent restoreIntent;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage);

		final SharedPreferences emmc = PreferenceManager.getDefaultSharedPreferences(this);
		useemmc = emmc.getBoolean("useemmc", false);

		themePrefs = new Preferences(getApplicationContext());

		if (themePrefs.getThemeIndex() == 0)
		{
			getWindow().setBackgroundDrawableResource(R.drawable.background_alt);	
			((ImageView) findViewById(R.id.mainLogo)).setImageResource(R.drawable.alt_logo);
		}
		if (themePrefs.getThemeIndex() == 1)
		{
			getWindow().setBackgroundDrawableResource(R.drawable.background_red);	
			((ImageView) findViewById(R.id.mainLogo)).setImageResource(R.drawable.red_logo);
		}
		if (themePrefs.getThemeIndex() == 2)
		{
			getWindow().setBackgroundDrawableResource(R.drawable.background_dark);	
			((ImageView) findViewById(R.id.mainLogo)).setImageResource(R.drawable.logo);
		}

		// Keeps the screen on while this screen is shown, since backups and wipes run long shell
		// operations.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		context = getApplicationContext();

		Backup = (Button) findViewById(R.id.backupButton);
		Restore = (Button) findViewById(R.id.restoreButton);
		Delete = (Button) findViewById(R.id.deleteButton);
		reset = (Button) findViewById(R.id.factoryreset);
		setnames = (Button) findViewById(R.id.setnames);

		// Must run before any dialog opens, because every dialog builds its item list from name1
		// to name4.
		getnames();

		Backup.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				BackupROM();
			}
		});

		Restore.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				RestoreROM();
			}   
		});

		Delete.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				DeleteROM();
			}   
		});

		reset.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				ResetROM();
			}   
		});

		setnames.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				Intent intent = new Intent(Manage.this,
						Setnames.class);
				startActivity(intent);

			}   
		});
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Removes a leftover Backup/tmp.zip whenever the screen is paused; nothing happens if it
		// is absent.
		File tmpZip = new File(utilities.getExternalDirectory() + "/BootManager/Backup/tmp.zip");
		if (tmpZip.exists())
			tmpZip.delete();
	}

	private void BackupROM() 
	{
		CharSequence[] items = {name1, name2, name3, name4}; 
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Backup ROM Slots");
		// Single choice with position 0 preselected, so exactly one slot is checked and the four
		// checks below start at most one backup.
		builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int item) 
			{
				//Dialog is dismissed when button clicked
			}

		});
		builder.setPositiveButton("Backup", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				Calendar c = Calendar.getInstance();
				// Calendar.MONTH counts from 0, hence the +1.
				int month = c.get(Calendar.MONTH) + 1;
				int minute = c.get(Calendar.MINUTE);
				String minutes = String.valueOf(minute);
				if (minutes.length() < 2)
					minutes = "0" + minutes;
				// Minutes are padded to two digits but hour, day and month are not; in March, on
				// day 5 at 9:07, the suffix begins "-3-5-" and ends "-9.07".
				String sDate = "-" + month + "-" + c.get(Calendar.DAY_OF_MONTH) + "-" + c.get(Calendar.YEAR) + "-" + c.get(Calendar.HOUR_OF_DAY) + "." + minutes;

				final AlertDialog alert = (AlertDialog) dialog;
				final ListView slotList = alert.getListView();
				// SparseBooleanArray.get returns false for positions never checked, so unset slots
				// are skipped.
				SparseBooleanArray checked = slotList.getCheckedItemPositions();


				if (checked.get(0)) 
				{
					buDialog = ProgressDialog.show(Manage.this, "Backing Up Slot 1", "Please wait ...", true, false);
					BUThread threadbu = new BUThread("rom1", "s1", sDate);
					threadbu.start(); 
				}
				if (checked.get(1)) 
				{
					buDialog = ProgressDialog.show(Manage.this, "Backing Up Slot 2", "Please wait ...", true, false);
					BUThread threadbu = new BUThread("rom2", "s2", sDate);
					threadbu.start(); 
				}
				if (checked.get(2)) 
				{
					buDialog = ProgressDialog.show(Manage.this, "Backing Up Slot 3", "Please wait ...", true, false);
					BUThread threadbu = new BUThread("rom3", "s3", sDate);
					threadbu.start(); 
				}

				if (checked.get(3)) 
				{
					buDialog = ProgressDialog.show(Manage.this, "Backing Up Slot 4", "Please wait ...", true, false);
					BUThread threadbu = new BUThread("rom4", "s4", sDate);
					threadbu.start(); 
				}
			} 

		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{

				dialog.dismiss();
			}
		}).show();
	}

	private void RestoreROM()
	{
		restoreIntent = new Intent(Manage.this, Restore.class);
		startActivity(restoreIntent);

	}

	private void DeleteROM()
	{
		CharSequence[] items = {name1, name2, name3, name4};
		// All false, so the dialog opens with no slot checked.
		boolean[] states = new boolean[4];
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Delete Installed ROMs");
		builder.setMultiChoiceItems(items, states, new DialogInterface.OnMultiChoiceClickListener()

		{

			public void onClick(DialogInterface dialogInterface, int item, boolean state) 
			{

				//Dialog is dismissed when button clicked

			}

		});

		builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				final AlertDialog alert = (AlertDialog) dialog;
				final ListView slotList = alert.getListView();
				SparseBooleanArray checked = slotList.getCheckedItemPositions();

				if (checked.get(0)) 
				{
					// busybox rm without -r removes only the files in the slot folder; subfolders
					// and the folder itself remain.
					utilities.execCommand(context.getFilesDir().getAbsolutePath() + "/busybox rm " + utilities.getExternalDirectory() + "/BootManager/rom1/*");          
				}

				if (checked.get(1)) 
				{
					utilities.execCommand(context.getFilesDir().getAbsolutePath() + "/busybox rm " + utilities.getExternalDirectory() + "/BootManager/rom2/*");          
				}
				if (checked.get(2)) 
				{
					utilities.execCommand(context.getFilesDir().getAbsolutePath() + "/busybox rm " + utilities.getExternalDirectory() + "/BootManager/rom3/*");          
				}
				if (checked.get(3)) 
				{
					utilities.execCommand(context.getFilesDir().getAbsolutePath() + "/busybox rm " + utilities.getExternalDirectory() + "/BootManager/rom4/*");          
				}
				
				// Reloads labels so that a slot whose name file was deleted shows its "romN"
				// fallback next time.
				getnames();

			}   
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				dialog.cancel();
			}
		}).show();
	}

	private void ResetROM()
	{
		CharSequence[] items = {name1, name2, name3, name4};
		boolean[] states = new boolean[4];
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Wipe Data and Cache (Factory Reset)");
		builder.setMultiChoiceItems(items, states, new DialogInterface.OnMultiChoiceClickListener()

		{

			public void onClick(DialogInterface dialogInterface, int item, boolean state) 
			{

				//Dialog is dismissed when button clicked

			}

		});

		builder.setPositiveButton("Wipe", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				final AlertDialog alert = (AlertDialog) dialog;
				final ListView slotList = alert.getListView();
				SparseBooleanArray checked = slotList.getCheckedItemPositions();

				if (checked.get(0)) 
				{
					wipeDialog = ProgressDialog.show(Manage.this, "Wiping Data", "Please wait ...", true, false);
					wipeThread threadwipe = new wipeThread("rom1");
					threadwipe.start();
				}

				if (checked.get(1)) 
				{
					wipeDialog = ProgressDialog.show(Manage.this, "Wiping Data", "Please wait ...", true, false);
					wipeThread threadwipe = new wipeThread("rom2");
					threadwipe.start();
				}
				if (checked.get(2)) 
				{
					wipeDialog = ProgressDialog.show(Manage.this, "Wiping Data", "Please wait ...", true, false);
					wipeThread threadwipe = new wipeThread("rom3");
					threadwipe.start();
				}
				if (checked.get(3)) 
				{
					wipeDialog = ProgressDialog.show(Manage.this, "Wiping Data", "Please wait ...", true, false);
					wipeThread threadwipe = new wipeThread("rom4");
					threadwipe.start();
				}

				// Runs on the UI thread straight after the threads start, without waiting for any
				// wipe to finish.
				romInstaller.cleanUp(context);
			}   
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				dialog.cancel();
			}
		}).show();
	}

	/**
	 * Zips one slot folder into BootManager/Backup as name + date + ".zip", or + "-EMMC.zip"; for
	 * slot rom2 the file starts with "s2" followed by the date suffix.
	 */
	private class BUThread extends Thread 
	{
		String slot;
		String name;
		String date;

		public BUThread(String SLOT, String NAME, String DATE) 
		{
			slot = SLOT;
			name = NAME;
			date = DATE;
		}

		@Override
		public void run() 
		{
			try 
			{
				// Unboxes the Boolean loaded in onCreate, which is never null after getBoolean.
				if (useemmc) {
					utilities.zipper2(utilities.getExternalDirectory() + "/BootManager/" + slot, utilities.getExternalDirectory() + "/BootManager/Backup/" + name + date + "-EMMC.zip", utilities.getExternalDirectory() + "/BootManager/" + slot);

				}
				else {
					utilities.zipper2(utilities.getExternalDirectory() + "/BootManager/" + slot, utilities.getExternalDirectory() + "/BootManager/Backup/" + name + date + ".zip", utilities.getExternalDirectory() + "/BootManager/" + slot);

				}
			}
			finally
			{
				// In finally, so the progress dialog closes even if zipper2 throws.
				buDialog.dismiss();
			}
		}
	}

	/**
	 * Resets one slot to a clean state. It mounts the slot's cache.img and data.img on fixed
	 * temporary folders and empties both. It then puts a fresh BootManager.apk into data/app,
	 * unmounts both images and runs e2fsck on the slot's images.
	 */
	private class wipeThread extends Thread 
	{
		String rom;
		// The dialog shown for this slot, just before the thread is made.
		ProgressDialog dialog = wipeDialog;

		public wipeThread(String ROM) 
		{
			rom = ROM;

		}
		@Override
		public void run() 
		{
			// Taken before any mount and released in finally, so a failed wipe can't leave the
			// lock held for the wipes waiting behind it.
			wipeLock.lock();
			try 
			{
				//start redo cache and data folders
				utilities.log("Making cache folder");
				// Return values are ignored, so mkdir failing because the folder already exists
				// does not stop the wipe.
				utilities.execCommand(context.getFilesDir().getAbsolutePath() + "/busybox mkdir /data/local/tmp/cache");
				utilities.log("Making data folder");
				utilities.execCommand(context.getFilesDir().getAbsolutePath() + "/busybox mkdir /data/local/tmp/data");
				//end redo cache and data folders

				//start mount cache & data img's
				utilities.log("Mounting cache.img");
				// If a mount fails, the rm -r steps below act on the bare temporary folder instead
				// of the image.
				utilities.execCommand(context.getFilesDir().getAbsolutePath() + "/logwrapper " + context.getFilesDir().getAbsolutePath() + "/busybox mount " + utilities.getExternalDirectory() + "/BootManager/" + rom + "/cache.img /data/local/tmp/cache");
				utilities.log("Mounting data.img");
				utilities.execCommand(context.getFilesDir().getAbsolutePath() + "/logwrapper " + context.getFilesDir().getAbsolutePath() + "/busybox mount " + utilities.getExternalDirectory() + "/BootManager/" + rom + "/data.img /data/local/tmp/data");
				utilities.log("Img's Mounted");
				//end mount cache & data img's

				utilities.execCommand(context.getFilesDir().getAbsolutePath() + "/busybox chmod 777 /data/local/tmp/cache");
				// Opens the mounted roots so the app's own File calls below can create data/app.
				utilities.execCommand(context.getFilesDir().getAbsolutePath() + "/busybox chmod 777 /data/local/tmp/data");


				//start wipe
				utilities.execCommand(context.getFilesDir().getAbsolutePath() + "/busybox rm -r /data/local/tmp/cache/*");
				// Emptying both mounted images is the factory reset itself; the image files stay
				// in place.
				utilities.execCommand(context.getFilesDir().getAbsolutePath() + "/busybox rm -r /data/local/tmp/data/*");
				File app = new File("/data/local/tmp/data/app");
				if(!app.exists())
				{
					// Created at 755 and then opened to 777, so downloadUtil can write the apk
					// into it.
					app.mkdir();
					utilities.execCommand(context.getFilesDir().getAbsolutePath() + "/busybox chmod 755 /data/local/tmp/data/app");

				}
				utilities.execCommand(context.getFilesDir().getAbsolutePath() + "/busybox chmod 777 /data/local/tmp/data/app");
				// Fetches BootManager.apk from BASE_URL into the wiped data image's app folder.
				utilities.downloadUtil(context,utilities.BASE_URL + "files/BootManager.apk","/data/local/tmp/data/app/BootManager.apk");
				// Hands the app folder and apk to uid and gid 1000, the Android system user, then
				// sets 771 and 644.
				utilities.execCommand(context.getFilesDir().getAbsolutePath() + "/busybox chown 1000.1000 /data/local/tmp/data/app");
				utilities.execCommand(context.getFilesDir().getAbsolutePath() + "/busybox chmod 771 /data/local/tmp/data/app");
				utilities.execCommand(context.getFilesDir().getAbsolutePath() + "/busybox chown 1000.1000 /data/local/tmp/data/app/*");
				utilities.execCommand(context.getFilesDir().getAbsolutePath() + "/busybox chmod 644 /data/local/tmp/data/app/*");
				// Unmounted before e2fsck so the filesystem checks run on images not in use;
				// system.img is checked too, although this thread never mounted it.
				utilities.execCommand(context.getFilesDir().getAbsolutePath() + "/busybox umount /data/local/tmp/data");
				utilities.execCommand(context.getFilesDir().getAbsolutePath() + "/busybox umount /data/local/tmp/cache");
				utilities.execCommand("e2fsck -p " + utilities.getExternalDirectory() + "/BootManager/" + rom + "/cache.img");
				utilities.execCommand("e2fsck -p " + utilities.getExternalDirectory() + "/BootManager/" + rom + "/data.img");
				utilities.execCommand("e2fsck -p " + utilities.getExternalDirectory() + "/BootManager/" + rom + "/system.img");

			}

			finally 
			{
				// Released before the dialog is dismissed, so the next queued wipe can begin at
				// once.
				wipeLock.unlock();
				dialog.dismiss();
			}
		}
	}

	/**
	 * Returns the first line of the file, or null if the file is missing, unreadable or empty,
	 * because every exception is swallowed and readLine returns null at end of file.
	 */
	private static String readRomName(String fname) 
	{
		BufferedReader br;
		String line = null;
		try 
		{
			br = new BufferedReader(new FileReader(fname), 512);
			try 
			{
				line = br.readLine();
			} 
			finally 
			{
				br.close();
			}
		}
		catch (Exception e) {}
		return line;
	}

	/**
	 * Refreshes name1 to name4 from each slot's name file, falling back to "romN" when readRomName
	 * returns null.
	 */
	public void getnames()
	{	            
		name1 = readRomName(utilities.getExternalDirectory() + "/BootManager/rom1/name");
		name2 = readRomName(utilities.getExternalDirectory() + "/BootManager/rom2/name");
		name3 = readRomName(utilities.getExternalDirectory() + "/BootManager/rom3/name");
		name4 = readRomName(utilities.getExternalDirectory() + "/BootManager/rom4/name");
		if(name1 == null)
		{
			name1 = "rom1";
		}
		if(name2 == null)
		{
			name2 = "rom2";
		}
		if(name3 == null)
		{
			name3 = "rom3";
		}
		if(name4 == null)
		{
			name4 = "rom4";
		}


	}

}
