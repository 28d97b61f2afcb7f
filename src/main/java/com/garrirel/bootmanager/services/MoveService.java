/*
 * Moves a boot slot's image files on external storage, or for the "phone" slot unpacks the phone
 * ROM's boot.img and extracts its ramdisk, on a background thread while a foreground progress
 * notification is shown. onStart records "Live" under the "MoveService" key in the DeviceInfo
 * preferences, reads the slot, source and destination extras, builds an ongoing notification and
 * starts moveThread. The thread runs Phonemover or move, and its finally block leaves foreground
 * mode and calls finalNotify, which posts a completion notification only on success and records
 * "Kill" in the same preferences. notify reuses the notification, contentIntent and StartId set in
 * onStart, so it may only run after onStart.
 */
package com.garrirel.bootmanager.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.IBinder;

import com.garrirel.bootmanager.Install;
import com.garrirel.bootmanager.R;
import com.garrirel.bootmanager.Romswitcher;
import com.garrirel.bootmanager.utilities.Utilities;

import java.io.File;
import java.io.IOException;

public class MoveService extends Service {
	private static final String PREFS_DEVICE = "DeviceInfo";
	Utilities utilities = new Utilities();
	/**
	 * Id of the completion notification posted through the manager; the progress notification
	 * instead uses the start id given to startForeground.
	 */
	public static final int NOTIFICATION_ID = 1;
    public NotificationManager myNotificationManager;
    Notification notification;
    Intent notificationIntent;
    PendingIntent contentIntent;
    Context context;
    /**
     * Kept so notify can reissue startForeground with the same id, which replaces the progress
     * text instead of adding a second notification.
     */
    int StartId;
    Boolean threadStop;
    String slot, src, dest;
    
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
    /**
     * Expects extras moveSlot, moveSRC and moveDEST; moveSlot must be non-null because the thread
     * calls slot.equals on it.
     */
    public void onStart(Intent intent, int startId) {

		// get context
    	context = this.getApplicationContext();
		// The "Live" marker here is paired with the "Kill" marker that finalNotify writes once the
		// thread ends.
		final SharedPreferences LiveServ = getSharedPreferences(PREFS_DEVICE, MODE_PRIVATE);
		final Editor editor = LiveServ.edit();
		editor.putString("MoveService","Live");
		editor.commit();
		
		// set start id
		StartId = startId;
		
		// get passed in extras
		Bundle extras = intent.getExtras();
		slot = extras.getString("moveSlot");
		src = extras.getString("moveSRC");
		dest = extras.getString("moveDEST");
		
    	// set notification manager
        myNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        
    	 // build notification
    	CharSequence NotificationTicket = "Boot Manager is moving slot";
    	CharSequence NotificationTitle = "Moving " + src + " to " + dest;
    	CharSequence NotificationContent = "Moving slot";
    	// A when of 0 is passed as the notification time.
    	notification = new Notification(R.drawable.icon, NotificationTicket, 0);
        notificationIntent = new Intent(context, Install.class);
        // Tapping the progress notification opens the Install activity.
        contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        notification.setLatestEventInfo(context, NotificationTitle,
               NotificationContent, contentIntent);
        // Ongoing, so the user cannot dismiss it while the move runs.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;	
        startForeground(startId, notification);
        
        // start thread
    	moveThread threadActivity = new moveThread(slot, src, dest);
    	// The work runs off the main thread so onStart returns at once.
    	threadActivity.start(); 

    }
    private class moveThread extends Thread {  
    	String slot, src, dest;
    	public moveThread(String SLOT, String SRC, String DEST) {
            slot = SLOT;
            src = SRC;
            dest = DEST;
    	 }
    	public void run() {       		
    		boolean moved = false;
    		try {
         		// The literal slot "phone" selects boot.img editing; any other slot is treated as
         		// a directory to move from src to dest.
         		if (slot.equals("phone")) {
         			moved = Phonemover(dest);
         		} else {
         			moved = move(src, dest);
         		}
    		} finally {
        		// clear progress notification and report completion; a failed move keeps its error notification
    			stopForeground(moved);
                finalNotify(moved);
    		}
    	}
    }
    
	private void notify(String Title, String Message) {	
   		notification.setLatestEventInfo(this, Title, Message, contentIntent);
    	startForeground(StartId, notification);
	}
	
	/**
	 * Returns false if boot.img is missing or cannot be copied; otherwise it returns true, and the
	 * results of the shell commands are not checked.
	 */
	private boolean Phonemover(String dest) {
 		// check for boot.img
 		File file = new File(utilities.getExternalDirectory() + "/BootManager/phoneRom/boot.img");
     	if (file.exists()) {
 			notify("Moving " + src + " to " + dest, "Editing boot.img almost done ...");

     		// download files needed (mkbootimg and unpackbootimg)
			utilities.downloadUtil(context, utilities.BASE_URL + "files/booteditor.zip", "/data/local/tmp/booteditor.zip");
			// Only the unpackbootimg and mkbootimg entries are taken from the downloaded zip,
			// which is deleted right after.
			utilities.unzip("/data/local/tmp/booteditor.zip", "/data/local/tmp/", "unpackbootimg", context);
			utilities.unzip("/data/local/tmp/booteditor.zip", "/data/local/tmp/", "mkbootimg", context);
			new File("/data/local/tmp/booteditor.zip").delete();
			
 			// copy boot.img to local tmp
			try {
				utilities.copy(new File(utilities.getExternalDirectory() + "/BootManager/phoneRom/boot.img"), new File("/data/local/tmp/boot.img"));
			} catch (IOException e) {
				e.printStackTrace();
				notify("Boot.img Not Copied", "Phone ROM Boot.img could not be copied!");
				return false;
			}
 			//unpack boot.img
			utilities.execCommand("/data/local/tmp/unpackbootimg -i /data/local/tmp/boot.img -o /data/local/tmp/");
 			
 			//extract ramdisk
			new File("/data/local/tmp/boot.img-ramdisk").mkdir();
			// The gzipped ramdisk is moved into the new directory so that cpio unpacks its files
			// there.
			new File("/data/local/tmp/boot.img-ramdisk.gz").renameTo(new File("/data/local/tmp/boot.img-ramdisk/boot.img-ramdisk.gz"));
			// Writes a busybox sh script that changes into the ramdisk directory and pipes gzip
			// -dc into cpio -i; it is written as a script so the pipe and cd run in one shell.
			utilities.execCommand(context.getFilesDir().getAbsolutePath() + "/busybox echo '#!" + context.getFilesDir().getAbsolutePath() + "" +
					"/busybox sh\n#\ncd /data/local/tmp/boot.img-ramdisk\n" + context.getFilesDir().getAbsolutePath() + "/busybox gzip -dc " +
					"/data/local/tmp/boot.img-ramdisk/boot.img-ramdisk.gz | " + context.getFilesDir().getAbsolutePath() +
					"/busybox cpio -i' > /data/local/tmp/boot.img-ramdisk/extractRam.sh");
 			utilities.execCommand(context.getFilesDir().getAbsolutePath() + "/busybox chmod 755 /data/local/tmp/boot.img-ramdisk/extractRam.sh");
 			// Runs the script once chmod has made it executable; the script and the archive are
 			// then deleted, leaving only the extracted ramdisk files.
 			utilities.execCommand("/data/local/tmp/boot.img-ramdisk/extractRam.sh");
 			new File("/data/local/tmp/boot.img-ramdisk/extractRam.sh").delete();
 			
 			// delete tmp files
 			new File("/data/local/tmp/boot.img-ramdisk/boot.img-ramdisk.gz").delete();
 			return true;
 		} else {
     		// our logic cannot continue (no boot.img, so we cannot edit):
 			// display error notification
 			notify("No Boot Img Found", "Phone ROM Boot.img Missing!");
 			return false;
 		}
	}
	/**
	 * Each renameTo result is ANDed into moved, so one failure makes the result false while later
	 * renames are still tried; for example, system succeeds and data fails gives true & false =
	 * false, and cache and boot are still moved.
	 */
	private boolean move(String src, String dest) {
		boolean moved = true;
		notify("Moving " + src + " to " + dest, "Moving system");
		moved &= new File(utilities.getExternalDirectory() + "/BootManager/" + src + "/system.img").renameTo(
				new File(utilities.getExternalDirectory() + "/BootManager/" + dest + "/system.img"));
		notify("Moving " + src + " to " + dest, "Moving data");
		moved &= new File(utilities.getExternalDirectory() + "/BootManager/" + src + "/data.img").renameTo(
				new File(utilities.getExternalDirectory() + "/BootManager/" + dest + "/data.img"));
		notify("Moving " + src + " to " + dest, "Moving cache");
		moved &= new File(utilities.getExternalDirectory() + "/BootManager/" + src + "/cache.img").renameTo(
				new File(utilities.getExternalDirectory() + "/BootManager/" + dest + "/cache.img"));
		notify("Moving " + src + " to " + dest, "Moving boot.img");
		moved &= new File(utilities.getExternalDirectory() + "/BootManager/" + src + "/boot.img").renameTo(
				new File(utilities.getExternalDirectory() + "/BootManager/" + dest + "/boot.img"));
		notify("Moving " + src + " to " + dest, "Editing boot.img almost done ...");
		// Appends "phoneROM" to the destination slot's name file whether or not the renames
		// succeeded.
		utilities.execCommand(context.getFilesDir().getAbsolutePath() + "/busybox echo phoneROM " +
				">> " + utilities.getExternalDirectory() + "/BootManager/" + dest + "/name");
		if (!moved) {
			notify("Slot Not Moved", "Some images of " + src + " could not be moved!");
		}
		return moved;
	}
	
	/**
	 * Called from the thread's finally block after both success and failure.
	 */
	private void finalNotify(boolean moved) {
		// Notify user of slot complete
    	myNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    	CharSequence NotificationTicket = "Boot Manager Slot Move Complete";
    	CharSequence NotificationTitle = "Slot Move Complete!";
    	CharSequence NotificationContent = "Slot Successfully Moved!";
        Notification notification = new Notification(R.drawable.icon, NotificationTicket, 0);
        Intent notificationIntent = new Intent(context, Romswitcher.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        notification.setLatestEventInfo(context, NotificationTitle,
                NotificationContent, contentIntent);
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        // On failure no completion notification is posted, so the error text kept by
        // stopForeground(false) is what the user sees.
        if (moved) {
        	myNotificationManager.notify(NOTIFICATION_ID, notification);
        }
        
        // mark the service as killed in preferences
		final SharedPreferences KillServ = getSharedPreferences(PREFS_DEVICE, MODE_PRIVATE);
		final Editor killeditor = KillServ.edit();
		killeditor.putString("MoveService","Kill");
		killeditor.commit();
	}
	
}
