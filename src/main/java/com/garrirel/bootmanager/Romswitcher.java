/*
 * Lets the user pick one of five ROM slots kept under BootManager on external storage and boot it.
 * onCreate applies the theme, reads each slot's name file through getnames and labels the buttons,
 * and onResume repeats that through getnames and setbuttons. A button press goes to Confirm. After
 * a yes, Confirm either queues a recovery install of the slot's update.zip (device "sholes") or
 * flashes the slot's boot.img through flashboot. Both paths end in a reboot unless flashing is
 * judged to have failed. The DeviceInfo preferences hold the device type, the boot block path and
 * the service stop flags this screen reads.
 */
package com.garrirel.bootmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.garrirel.bootmanager.services.BootManagerService;
import com.garrirel.bootmanager.services.MoveService;
import com.garrirel.bootmanager.services.NandRestoreService;
import com.garrirel.bootmanager.utilities.ShellCommand;
import com.garrirel.bootmanager.utilities.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class Romswitcher extends Activity implements View.OnClickListener {
	Button rom1Button, rom2Button, rom3Button, rom4Button, phoneRomButton, spareButton;
	/**
	 * Display names read from each slot's name file, in slot order rom1 to rom4 then phoneRom;
	 * each is null when its file is missing, unreadable or empty.
	 */
	String name1, name2, name3, name4, name5;
	ShellCommand shellCommand = new ShellCommand();
	/**
	 * Application context set in onCreate; recoveryInstall, flashboot, eraseboot and reboot build
	 * binary paths from its files directory, so they rely on onCreate having run first.
	 */
	Context context;
	Utilities utilities = new Utilities();
	Boolean useemmc;
	/**
	 * Preferences file name shared with Setnames; it holds "device", "boot" and the service flags
	 * read here.
	 */
	private static final String PREFS_DEVICE = "DeviceInfo";
	protected Preferences themePrefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.romswitcher);
		context = getApplicationContext();

		themePrefs = new Preferences(getApplicationContext());

		// Each index from 0 to 6 picks a matching background and logo; any other value runs none
		// of these blocks and keeps the layout's own background and logo.
		if (themePrefs.getThemeIndex() == 0) {
			getWindow().setBackgroundDrawableResource(R.drawable.background_alt);
			 ImageView i = (ImageView) findViewById(R.id.mainLogo);
				i.setImageResource(R.drawable.alt_logo);
		}
		if (themePrefs.getThemeIndex() == 1) {
			getWindow().setBackgroundDrawableResource(R.drawable.background_red);
			 ImageView i = (ImageView) findViewById(R.id.mainLogo);
				i.setImageResource(R.drawable.red_logo);
		}
		if (themePrefs.getThemeIndex() == 2) {
			getWindow().setBackgroundDrawableResource(R.drawable.background_dark);
			 ImageView i = (ImageView) findViewById(R.id.mainLogo);
				i.setImageResource(R.drawable.logo);
		}
		if (themePrefs.getThemeIndex() == 3) {
			getWindow().setBackgroundDrawableResource(R.drawable.chaos_bg);
			 ImageView i = (ImageView) findViewById(R.id.mainLogo);
				i.setImageResource(R.drawable.chaos_logo);
		}
		if (themePrefs.getThemeIndex() == 4) {
			getWindow().setBackgroundDrawableResource(R.drawable.exec_bg);
			 ImageView i = (ImageView) findViewById(R.id.mainLogo);
				i.setImageResource(R.drawable.exec_logo);
		}
		if (themePrefs.getThemeIndex() == 5) {
			getWindow().setBackgroundDrawableResource(R.drawable.scan_bg);
			 ImageView i = (ImageView) findViewById(R.id.mainLogo);
				i.setImageResource(R.drawable.scan_logo);
		}
		if (themePrefs.getThemeIndex() == 6) {
			getWindow().setBackgroundDrawableResource(R.drawable.frost_bg);
			 ImageView i = (ImageView) findViewById(R.id.mainLogo);
				i.setImageResource(R.drawable.frost_logo);
		}
		// Names are read before the buttons are looked up so each label can be set at once; a null
		// name leaves the layout's text on that button.
		getnames();
		rom1Button = (Button) findViewById(R.id.rom1);
		rom1Button.setOnClickListener(this);
		if (name1 != null) {
			rom1Button.setText(name1);
		}
		rom2Button = (Button) findViewById(R.id.rom2);
		rom2Button.setOnClickListener(this);
		if (name2 != null) {
			rom2Button.setText(name2);
		}
		rom3Button = (Button) findViewById(R.id.rom3);
		rom3Button.setOnClickListener(this);
		if (name3 != null) {
			rom3Button.setText(name3);
		}
		rom4Button = (Button) findViewById(R.id.rom4);
		rom4Button.setOnClickListener(this);
		if (name4 != null) {
			rom4Button.setText(name4);
		}
		phoneRomButton = (Button) findViewById(R.id.phone);
		phoneRomButton.setOnClickListener(this);
		if (name5 != null) {
			phoneRomButton.setText(name5);
		}
		SharedPreferences settings = getSharedPreferences(PREFS_DEVICE, MODE_PRIVATE);
		// Each flag is read with an empty-string default, so a missing key never stops a service;
		// only the exact value "Kill" stops the matching one.
		if (settings.getString("Service","").equals("Kill")) {
			{
		    	Intent service = new Intent(this, BootManagerService.class);
		    	stopService(service);
		    }
		}
		if (settings.getString("NandService","").equals("Kill")) {
			{
		    	Intent service = new Intent(this, NandRestoreService.class);
		    	stopService(service);
		    }
		}
		if (settings.getString("MoveService","").equals("Kill")) {
			{
		    	Intent service = new Intent(this, MoveService.class);
		    	stopService(service);
		    }
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Re-reading on every resume lets names saved in Setnames show when the user comes back to
		// this screen.
		getnames();
		setbuttons();
	}
	private void Confirm(final String slot, String name) {
		// A slot with no name file keeps its layout label, the slot's folder name.
		if (name == null) {
			name = slot;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to boot " + name)
		       .setCancelable(true)
		       .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
		           @Override
				public void onClick(final DialogInterface dialog, final int id) {
		        	   // The "device" setting picks the route: "sholes" installs through recovery,
		        	   // and every other value flashes boot.img directly. Both routes first
		        	   // require BootManager/<slot>/boot.img under external storage to exist, else
		        	   // a toast reports that nothing is installed to the slot.
		        	   SharedPreferences settings = context.getSharedPreferences(PREFS_DEVICE, MODE_PRIVATE);
		        		if (settings.getString("device","").equals("sholes")) {
		        			File bootdotimg = new File(utilities.getExternalDirectory() + "/BootManager/" + slot + "/boot.img");
		        			if (bootdotimg.exists()) {
		        			recoveryInstall(slot);
		        			}
		        			else {
		        				Toast.makeText(Romswitcher.this, "No ROM installed to " + slot, Toast.LENGTH_LONG).show();		        				
		        			}
		        		}
		        		else {
		        			final File bootdotimg = new File(utilities.getExternalDirectory() + "/BootManager/" + slot + "/boot.img");
		        			if (bootdotimg.exists()) {
		        			flashboot(utilities.getExternalDirectory() + "/BootManager/" + slot + "/boot.img");
		        			}
		        			else {
		        				Toast.makeText(Romswitcher.this, "No ROM installed to " + slot, Toast.LENGTH_LONG).show();		        				
		        			}
		        		}
		           }
		       })
		       .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		           @Override
				public void onClick(final DialogInterface dialog, final int id) {
		                dialog.cancel();		           }
		       })
		.show();
	}
	@Override
	public void onClick(final View view) {
		// Buttons are matched by reference, each to a fixed folder name; the phone button maps to
		// "phoneRom", the same folder getnames reads name5 from.
		if (rom1Button == view) {
			Confirm("rom1", name1);
		}
		if (rom2Button == view) {
			Confirm("rom2", name2);
		}
		if (rom3Button == view) {
			Confirm("rom3", name3);
		}
		if (rom4Button == view) {
			Confirm("rom4", name4);
		}
		if (phoneRomButton == view) {
			Confirm("phoneRom", name5);
		}
	}
	
	/**
	 * Runs the reboot binary from the app's files directory with no argument; recoveryInstall
	 * calls the same binary with "recovery" instead.
	 */
	private void reboot() {
		utilities.execCommand(context.getFilesDir().getAbsolutePath() + "/reboot");
	}
	
	private void recoveryInstall(String slot) {
		// Each of the two kernel modules is loaded only if its file is present, and both are
		// loaded before the mount below.
		File mbcache = new File("/system/lib/modules/mbcache.ko");
		if (mbcache.exists()) {
		utilities.execCommand(context.getFilesDir().getAbsolutePath() + "/busybox insmod /system/lib/modules/mbcache.ko");
		}
		File ext2 = new File("/system/lib/modules/ext2.ko");
		if (ext2.exists()) {
		utilities.execCommand(context.getFilesDir().getAbsolutePath() + "/busybox insmod /system/lib/modules/ext2.ko");
		}
		// Creates the mount point, opens its permissions and mounts the block device on it, so the
		// recovery folder made next lands on that partition.
		utilities.execCommand(context.getFilesDir().getAbsolutePath() + "/busybox mkdir /data/local/tmp/cache");
		utilities.execCommand(context.getFilesDir().getAbsolutePath() + "/busybox chmod 777 /data/local/tmp/cache");
		utilities.execCommand(context.getFilesDir().getAbsolutePath() + "/busybox mount /dev/block/mtdblock5 /data/local/tmp/cache");
		File thisdir = new File("/data/local/tmp/cache/recovery");
        if (!thisdir.exists()) {
            thisdir.mkdir();
        }
        // Appends one line to extendedcommand. The inner busybox echo prints
        // /sdcard/BootManager/<slot>/update.zip and sed strips "/sdcard/", so for rom2 the line
        // reads install_zip SDCARD:BootManager/rom2/update.zip. Because of >>, lines from earlier
        // runs stay in the file.
        utilities.execCommand(context.getFilesDir().getAbsolutePath()
				+ "/busybox echo " + "\"install_zip SDCARD:\"`" + context.getFilesDir().getAbsolutePath() + "/busybox echo " + "/sdcard/BootManager/" + slot + "/update.zip | " + context.getFilesDir().getAbsolutePath() + "/busybox sed 's|/sdcard/||'`\"\"" + " >> /data/local/tmp/cache/recovery/extendedcommand");
		// Unmounts before rebooting into recovery; this route reboots whatever the earlier
		// commands returned.
		utilities.execCommand(context.getFilesDir().getAbsolutePath()
				+ "/busybox umount /data/local/tmp/cache");
		utilities.execCommand(context.getFilesDir().getAbsolutePath()
				+ "/reboot recovery");
	}
	/**
	 * Writes the image at boot to the boot partition with a tool chosen by the "device" setting,
	 * compared case-insensitively. Every route except "tegra" reboots only when the write is
	 * judged a success; the "tegra" route reboots unconditionally.
	 */
	private void flashboot(final String boot) {

		utilities.log("Flashing boot");
		SharedPreferences settings = getSharedPreferences(PREFS_DEVICE, MODE_PRIVATE);
		String board = settings.getString("device","");
		if (board.equalsIgnoreCase("tegra")) {
			// On "tegra" the target is the block path stored under "boot": the first dd copies
			// from /dev/zero into it, then the second copies the image over it. Output is only
			// logged and never checked.
			String bootblock = settings.getString("boot","");
			ShellCommand.CommandResult result = shellCommand.su.runWaitFor(context.getFilesDir().getAbsolutePath() + "/busybox dd if=/dev/zero of=" + bootblock);
			if (result.stderr != null) {
		        utilities.log(result.stderr);
		    }
			if (result.stdout != null) {
                utilities.log(result.stdout);

        }
			ShellCommand.CommandResult result2 = shellCommand.su.runWaitFor(context.getFilesDir().getAbsolutePath() + "/busybox dd if=" + boot + " of=" + bootblock);
			if (result2.stderr != null) {
				utilities.log(result2.stderr);
			}
			if (result2.stdout != null) {
                utilities.log(result2.stdout);

			}
        reboot();	
		}
		else if(board.equalsIgnoreCase("aloha") || board.equalsIgnoreCase("buzz")) {
    		// "aloha" and "buzz" use flash_image from the morebinarys folder; the final else
    		// repeats the same steps with flash_image from the files directory.
    		ShellCommand.CommandResult result = shellCommand.su.runWaitFor(context.getFilesDir().getAbsolutePath() + "/morebinarys/flash_image boot " + boot);
    		// A missing exit value counts as 0, so a run with no exit code and no "header is the
    		// same" output leads to a reboot.
    		int exit = 0;
    		if (result.exit_value != null) {
    			exit = result.exit_value;
    			}
    		if (result.stderr != null) {
                utilities.log(result.stderr);

            }
			if (result.stdout != null) {
	                utilities.log(result.stdout);
			}
			String theresult = result.stdout;
			// Null stdout becomes "ok" so the contains check cannot throw; "ok" never matches, so
			// control falls through to the exit-code check.
			if (theresult == null) {
				theresult = "ok";
			}
			// When flash_image reports the same header, the partition is erased and the flash is
			// tried once more. The retry succeeds only with a non-null exit value of 0, whereas a
			// null exit value passes on the first try.
			if (theresult.contains("header is the same")) {
	            utilities.log("header is same...erasing boot");
	    		eraseboot();
	    		ShellCommand.CommandResult result2 = shellCommand.su.runWaitFor(context.getFilesDir().getAbsolutePath() + "/morebinarys/flash_image boot " + boot);
	    		if (result2.stderr != null) {
	                utilities.log(result2.stderr);


	            }
				if (result2.stdout != null) {
	                utilities.log(result2.stdout);

	                }
	    		if (result2.exit_value == null || result2.exit_value.intValue() != 0) {
	                utilities.log("Error Flashing boot.img");

	                		        	   // The error dialog takes the place of the reboot, so
	                		        	   // the device stays up and the failure is logged.
	                		        	   runOnUiThread(new Runnable() {
	                		        	         @Override
	                				public void run() {
	                		                    utilities.errorDialog(Romswitcher.this, "Error","Boot.img failed to flash. Not rebooting");
	                		                  }
	                		        		});

	            }
	            else {
	            	reboot();
	            }
			}
			else if (exit != 0) {
                utilities.log("Error Flashing boot.img");

                		        	   runOnUiThread(new Runnable() {
                		        	         @Override
                				public void run() {
                		                    utilities.errorDialog(Romswitcher.this, "Error","Boot.img failed to flash. Not rebooting");
                		                  }
                		        		});

            }
            else {
            	reboot();
            }
    	}
		else {
		// Same sequence as the aloha/buzz branch: erase and retry on "header is the same", show an
		// error dialog on a nonzero exit, and reboot otherwise.
		ShellCommand.CommandResult result = shellCommand.su.runWaitFor(context.getFilesDir().getAbsolutePath() + "/flash_image boot " + boot);
		int exit = 0;
		if (result.exit_value != null) {
			exit = result.exit_value;
			}
		if (result.stderr != null) {
            utilities.log(result.stderr);


        }
		if (result.stdout != null) {
                utilities.log(result.stdout);

        }
		String theresult = result.stdout;
		if (theresult == null) {
			theresult = "ok";
		}
		if (theresult.contains("header is the same")) {
            utilities.log("header is same...erasing boot");

    		eraseboot();
    		ShellCommand.CommandResult result2 = shellCommand.su.runWaitFor(context.getFilesDir().getAbsolutePath() + "/flash_image boot " + boot);
    		if (result2.stderr != null) {
                utilities.log(result2.stderr);

            }
			if (result2.stdout != null) {
                utilities.log(result2.stdout);
			}
    		if (result2.exit_value == null || result2.exit_value.intValue() != 0) {
                utilities.log("Error Flashing boot.img");	        	   
                        	   
                        	   runOnUiThread(new Runnable() {
                        	         @Override
                				public void run() {
                                    utilities.errorDialog(Romswitcher.this, "Error","Boot.img failed to flash. Not rebooting");
                                  }
                        		});
    		      }

            else {
            	reboot();
            }
		}
		else if (exit != 0) {
            utilities.log("Error Flashing boot.img");    
            
            runOnUiThread(new Runnable() {
                    	         @Override
				public void run() {
                            utilities.errorDialog(Romswitcher.this, "Error","Boot.img failed to flash. Not rebooting");
                          }
                    		});
}
        else {
        	reboot();
        }
		}
	}
	/**
	 * Runs erase_image on the boot partition; flashboot calls it only between a "header is the
	 * same" result and the retry.
	 */
	private void eraseboot() {
		utilities.execCommand(context.getFilesDir().getAbsolutePath() + "/erase_image boot");

	}
	
/**
 * Returns the file's first line without its line ending. Returns null when the file is empty
 * (readLine at end of stream) or when opening or reading throws; the finally block closes the
 * reader on both the return and the exception path.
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
 * Reads all five name files from fixed paths; each result overwrites its field, including with
 * null.
 */
public void getnames() {
	name1 = readRomName(utilities.getExternalDirectory() + "/BootManager/rom1/name");
	name2 = readRomName(utilities.getExternalDirectory() + "/BootManager/rom2/name");
	name3 = readRomName(utilities.getExternalDirectory() + "/BootManager/rom3/name");
	name4 = readRomName(utilities.getExternalDirectory() + "/BootManager/rom4/name");
	name5 = readRomName(utilities.getExternalDirectory() + "/BootManager/phoneRom/name");
	}
/**
 * Applies only non-null names, so a slot whose name file has disappeared keeps whatever label it
 * already shows.
 */
public void setbuttons() {
	if (name1 != null) {
		rom1Button.setText(name1);
	}
	if (name2 != null) {
		rom2Button.setText(name2);
	}
	if (name3 != null) {
		rom3Button.setText(name3);
	}
	if (name4 != null) {
		rom4Button.setText(name4);
	}
	if (name5 != null) {
		phoneRomButton.setText(name5);
	}
}
}
