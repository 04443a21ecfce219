package com.zenbelor.maxdisplay.host;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * STAND-IN for the Android system's side of a USB permission request (named in
 * robolectric.properties): Robolectric's UsbManager sends no answer, so this one answers each
 * request at once as a user who allows it would, by sending the request's PendingIntent with
 * EXTRA_PERMISSION_GRANTED true; after denyNextRequest, it answers the next one as a user who
 * denies it.
 */
@Implements(UsbManager.class)
public class PermissionGrantingUsbManager extends ShadowUsbManager {

    private boolean denyNext;

    public void denyNextRequest() {
        denyNext = true;
    }

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
        boolean granted = !denyNext;
        denyNext = false;
        if (granted) {
            grantPermission(device);
        }
        try {
            // Unlike Android, which also adds EXTRA_DEVICE, this reply Intent carries only
            // EXTRA_PERMISSION_GRANTED.
            pendingIntent.send(RuntimeEnvironment.getApplication(), 0,
                    new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }
}
