/*
 * Loads the bootmanagerSS native library and exposes its screenshot call.
 */
package com.garrirel.bootmanager.screenshot;

public class ScreenShotLib {
    static {
        // Runs at class load, so a missing library fails before any call.
        System.loadLibrary("bootmanagerSS");
    }

    public native int takeScreenShot(String path);
}
