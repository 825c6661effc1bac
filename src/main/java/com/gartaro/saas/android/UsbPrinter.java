/*
 * Finds USB printer-class devices that have a bulk OUT endpoint, lists them as JSON, and sends a
 * prepared byte stream to one of them, asking for permission first when needed. A receiver
 * registered in the constructor releases the latch that send waits on during the permission
 * dialog; close unregisters it and also wakes a waiting send. The busy flag lets only one send run
 * at a time. Ids from list must come back unchanged to send, which recomputes them for each
 * attached device.
 */
package com.gartaro.saas.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UsbPrinter {
    private final Activity activity;
    private final UsbManager manager;
    private final String permissionAction;
    private final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Written by send before the dialog and read on the receiver's thread, hence volatile.
     */
    private volatile CountDownLatch permissionLatch;
    private volatile String permissionDevice;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (!permissionAction.equals(intent.getAction())) return;
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // Any permission broadcast for the awaited device releases the latch, grant or denial,
            // so send re-checks hasPermission afterwards.
            if (device != null && device.getDeviceName().equals(permissionDevice)) {
                CountDownLatch latch = permissionLatch;
                if (latch != null) latch.countDown();
            }
        }
    };

    public UsbPrinter(Activity owner) {
        activity = owner;
        manager = (UsbManager) owner.getSystemService(Context.USB_SERVICE);
        permissionAction = owner.getPackageName() + ".USB_PERMISSION";
        IntentFilter filter = new IntentFilter(permissionAction);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) owner.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else owner.registerReceiver(receiver, filter);
    }

    /**
     * Counting down lets a send blocked on permission return early and fail its hasPermission
     * check.
     */
    public void close() {
        activity.unregisterReceiver(receiver);
        CountDownLatch latch = permissionLatch;
        if (latch != null) latch.countDown();
    }

    // Returns the first printer-class interface that has a bulk OUT endpoint
    private UsbInterface printerInterface(UsbDevice device) {
        for (int index = 0; index < device.getInterfaceCount(); index += 1) {
            UsbInterface candidate = device.getInterface(index);
            if (candidate.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER) continue;
            for (int slot = 0; slot < candidate.getEndpointCount(); slot += 1) {
                UsbEndpoint endpoint = candidate.getEndpoint(slot);
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT
                    && endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) return candidate;
            }
        }
        return null;
    }

    private String id(UsbDevice device, boolean label) {
        // The prefix keeps receipt and label ids distinct for one device; vendor 1155, product
        // 22304, device id 1002 gives usb:1155:22304:1002.
        return (label ? "label:" : "usb:") + device.getVendorId() + ":" + device.getProductId() + ":" + device.getDeviceId();
    }

    public JSONObject list(boolean label) throws JSONException {
        JSONArray devices = new JSONArray();
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (printerInterface(device) == null) continue;
            String name;
            // getProductName can throw SecurityException before permission is granted, so both
            // that and null fall back to a generic name.
            try { name = device.getProductName() == null ? "USB打印机" : device.getProductName(); }
            catch (SecurityException exception) { name = "USB打印机"; }
            devices.put(new JSONObject().put("id", id(device, label))
                .put("name", name + " [" + device.getVendorId() + ":" + device.getProductId() + "]")
                .put("transport", "usb").put("paperWidth", 58));
        }
        return new JSONObject().put("ok", true).put("devices", devices);
    }

    public JSONObject send(String selected, boolean label, byte[] data) throws Exception {
        if (!busy.compareAndSet(false, true)) throw new Exception("上一份打印任务尚未完成，请稍候");
        try {
            UsbDevice device = null;
            for (UsbDevice candidate : manager.getDeviceList().values()) {
                // The loop does not stop on a match, so the last device with that id wins.
                if (id(candidate, label).equals(selected) && printerInterface(candidate) != null) device = candidate;
            }
            if (device == null) throw new Exception("打印机未连接或已重新插拔，请刷新设备后重新选择");
            if (!manager.hasPermission(device)) {
                permissionDevice = device.getDeviceName();
                permissionLatch = new CountDownLatch(1);
                Intent intent = new Intent(permissionAction).setPackage(activity.getPackageName());
                // From API 31 the intent must be mutable so the system can add the device extra
                // the receiver reads.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                PendingIntent pending = PendingIntent.getBroadcast(activity, 0, intent, flags);
                UsbDevice requested = device;
                // send blocks just below on the latch, and the receiver is delivered on the main
                // thread, so send must not run on the UI thread.
                activity.runOnUiThread(() -> manager.requestPermission(requested, pending));
                // Wait for the permission broadcast, giving up after a minute
                boolean approved = permissionLatch.await(60, TimeUnit.SECONDS);
                // Cleared so later broadcasts and close find no latch.
                permissionLatch = null;
                if (!approved || !manager.hasPermission(device)) throw new Exception("尚未获得USB打印机授权，请允许后重新提交；本次未发送打印数据");
            }
            UsbInterface selectedInterface = printerInterface(device);
            UsbEndpoint endpoint = null;
            // printerInterface already found a bulk OUT endpoint here, so endpoint is non-null;
            // the last matching one is used.
            for (int index = 0; index < selectedInterface.getEndpointCount(); index += 1) {
                if (selectedInterface.getEndpoint(index).getDirection() == UsbConstants.USB_DIR_OUT
                    && selectedInterface.getEndpoint(index).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    endpoint = selectedInterface.getEndpoint(index);
                }
            }
            UsbDeviceConnection connection = manager.openDevice(device);
            if (connection == null) throw new Exception("无法打开USB打印机，请检查连接");
            try {
                // force true detaches any kernel driver bound to the interface before claiming it.
                if (!connection.claimInterface(selectedInterface, true)) throw new Exception("USB打印机正被其它应用使用");
                try {
                    int position = 0;
                    while (position < data.length) {
                        // Chunks are at most 4096 bytes with a 10 s timeout each. Position
                        // advances by what was accepted, so a short write resumes from there.
                        int size = Math.min(4096, data.length - position);
                        int sent = connection.bulkTransfer(endpoint, data, position, size, 10000);
                        // Bytes already sent are not rolled back, so part of the job may already
                        // have printed.
                        if (sent <= 0) throw new Exception("USB传输中断，可能已部分出纸，请先检查打印机，不要连续重复提交");
                        position += sent;
                    }
                } finally {
                    connection.releaseInterface(selectedInterface);
                }
            } finally {
                connection.close();
            }
            return new JSONObject().put("ok", true).put("accepted", true).put("message", "USB数据已发送，请检查实际出纸").put("jobId", UUID.randomUUID().toString());
        } finally {
            // Reset on every path, including permission failures and failed transfers.
            busy.set(false);
        }
    }
}
