/*
 * Stand-in for the system's USB permission dialog. Robolectric's UsbManager.requestPermission
 * never answers; here the answer that StandInPrinter.attach set for the device is applied, and,
 * as the system does, the app's PendingIntent is sent with the device in EXTRA_DEVICE.
 */
package printer;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class PrinterPermission extends ShadowUsbManager {
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) throws PendingIntent.CanceledException {
        Boolean allow = StandInPrinter.answers.get(device.getDeviceName());
        if (allow == null) return;
        if (allow) grantPermission(device);
        pendingIntent.send(RuntimeEnvironment.getApplication(), 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device));
    }
}
