package com.gartaro.saas.android;

import android.os.Looper;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import printer.PrinterConnection;
import printer.StandInPrinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UsbPrinterTest {
    private final UsbPrinter printer = new UsbPrinter(Robolectric.buildActivity(MainActivity.class).setup().get());

    @Test
    public void aMissingDeviceIsRefused() {
        StandInPrinter.attach(1155, 22304, "granted");
        assertEquals("打印机未连接或已重新插拔，请刷新设备后重新选择",
                assertThrows(Exception.class, () -> printer.send("label:1155:22304:0", false, new byte[1])).getMessage());
    }

    @Test
    public void aJobStillRunningRefusesTheNextAndARefusedPermissionSendsNothing() throws Exception {
        StandInPrinter.attach(1155, 22304, "deny");
        int jobs = PrinterConnection.jobs.size();
        // The first send waits for the permission, which the main thread asks for when it runs.
        CompletableFuture<Object> first = CompletableFuture.supplyAsync(() -> {
            try {
                return printer.send("usb:1155:22304:0", false, new byte[1]);
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        });
        while (shadowOf(Looper.getMainLooper()).isIdle() && !first.isDone()) Thread.sleep(5);
        assertEquals("上一份打印任务尚未完成，请稍候",
                assertThrows(Exception.class, () -> printer.send("usb:1155:22304:0", false, new byte[1])).getMessage());
        while (!first.isDone()) shadowOf(Looper.getMainLooper()).idle();
        // join rethrows the CompletionException made above, whose cause is the send's own
        // exception.
        Throwable refused = assertThrows(Exception.class, first::join).getCause();
        assertEquals("尚未获得USB打印机授权，请允许后重新提交；本次未发送打印数据", refused.getMessage());
        // No new job file means no bulk transfer reached the connection.
        assertEquals(jobs, PrinterConnection.jobs.size());
    }
}
