/*
 * Stand-in for a USB receipt or label printer, a device that cannot be plugged in here. attach
 * builds a printer-class UsbDevice with one bulk OUT endpoint and attaches it to Robolectric's
 * UsbManager, either with its permission already granted or with the answer that the system's
 * permission dialog gives when the app asks (see PrinterPermission). PrinterConnection takes the
 * bytes that the app sends to it.
 */
package printer;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

public final class StandInPrinter {
    /** The permission dialog's answer for each device name: true allows, false denies. */
    static final Map<String, Boolean> answers = new ConcurrentHashMap<>();
    private static int attached;

    private StandInPrinter() { }

    /** permission is "granted" (already), "allow" or "deny" (the dialog's answer when asked). */
    public static UsbDevice attach(int vendorId, int productId, String permission) {
        UsbInterface printer = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        // Address 0x01 is endpoint 1, direction OUT; attributes 2 is a bulk endpoint.
        printer.setEndpoints(new Parcelable[]{new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{printer});
        int number = ++attached;
        String name = String.format("/dev/bus/usb/001/%03d", number + 1);
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Stand-in", "Printer " + number,
                "1.0", new UsbConfiguration[]{configuration}, "SN" + number, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) { return "SN" + number; }
                });
        if (!"granted".equals(permission)) answers.put(name, "allow".equals(permission));
        UsbManager manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        shadowOf(manager).addOrUpdateUsbDevice(device, "granted".equals(permission));
        return device;
    }
}
