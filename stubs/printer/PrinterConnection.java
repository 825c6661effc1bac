/*
 * Stand-in for the printer's end of a USB connection. Robolectric's own connection writes bulk
 * transfers into a small pipe that nothing reads, so a job past 1 KB would block; here the printer
 * takes every byte and keeps each connection's job in a file under target/usb/.
 */
package printer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class PrinterConnection extends ShadowUsbDeviceConnection {
    /** The job files in the order their first bytes arrived. */
    public static final List<File> jobs = new CopyOnWriteArrayList<>();
    private File job;

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        try {
            if (job == null) {
                File folder = new File("target/usb");
                folder.mkdirs();
                job = File.createTempFile("job-", ".bin", folder);
                jobs.add(job);
            }
            try (FileOutputStream out = new FileOutputStream(job, true)) {
                out.write(buffer, offset, length);
            }
            return length;
        } catch (IOException e) {
            return -1;
        }
    }
}
