/*
 * Exercises the USB printer plugin by calling execute with an action name and JSON string
 * arguments, then taking each reply from a queue that the overridden CallbackContext fills. The
 * attach helper builds a device with one printer-class interface and registers it with a shadow
 * UsbManager, which records the device opened, the connection and the permission requests. Bytes
 * the plugin writes are read back from that connection's outgoing stream. Print and close depend
 * on an earlier init having opened a connection. Replies may arrive on other threads, so every
 * wait is a bounded poll.
 */
package com.fendevio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import com.sun.net.httpserver.HttpServer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Drives the plugin as Cordova does. The app's activity and the WebView side of CallbackContext
 * are stand-ins; the printer is Robolectric's USB shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = USBPrinterPluginTest.RecordingUsbManager.class)
public class USBPrinterPluginTest {

    /** Also records which device was opened, and the permission requests that the system would answer. */
    @Implements(UsbManager.class)
    public static class RecordingUsbManager extends ShadowUsbManager {
        /**
         * Volatile so that the test thread sees a device opened from another thread.
         */
        volatile UsbDevice openedDevice;
        /**
         * Only the most recent connection is kept, so each init replaces the stream that sent()
         * reads from.
         */
        volatile UsbDeviceConnection connection;
        final BlockingQueue<PendingIntent> permissionRequests = new LinkedBlockingQueue<>();

        @Implementation
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            openedDevice = device;
            // The super call still opens a shadow connection, which is what lets the test read the
            // outgoing data.
            return connection = super.openDevice(device);
        }

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
            // Super is not called, so nothing is granted here; the test replies itself by sending
            // the recorded intent.
            permissionRequests.add(pendingIntent);
        }
    }

    private static final String INITIALIZED = "USB printer initialized successfully";
    private static final String SENT = "Print job sent to USB printer successfully. Total: ";
    /**
     * Address 0x01 has the IN bit clear, so this is the one bulk OUT endpoint; 0x81 and the
     * interrupt endpoint are the two that do not qualify.
     */
    private static final UsbEndpoint BULK_OUT = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
    private static final UsbEndpoint BULK_IN = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
    private static final UsbEndpoint INTERRUPT_OUT = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1);

    private final Application app = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
    private final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();
    /**
     * No WebView is given; overriding sendPluginResult routes every reply into the results queue
     * instead.
     */
    private final CallbackContext callbackContext = new CallbackContext("USBPrinter1", null) {
        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }
    };
    private final USBPrinterPlugin plugin = new USBPrinterPlugin();

    @Before
    public void initializePlugin() {
        // A new Cordova app targets SDK 35 or later, where Android refuses a receiver that doesn't say
        // whether it is exported (checked here as robolectric.validateReceiverExportFlags in pom.xml).
        app.getApplicationInfo().targetSdkVersion = 35;
        // Returns the Robolectric Application, so whatever the plugin asks of the application
        // context reaches the app whose UsbManager is shadowed.
        AppCompatActivity activity = new AppCompatActivity() {
            @Override
            public Context getApplicationContext() {
                return app;
            }
        };
        // Service name "USBPrinter"; the WebView and preferences arguments are left null.
        plugin.privateInitialize("USBPrinter", new CordovaInterfaceImpl(activity), null, null);
    }

    @Test
    public void initConnectsToAttachedPrinter() throws Exception {
        attach("/dev/bus/usb/001/003", 0x1343, 0x0005, 0, true, BULK_OUT);
        assertResult(true, INITIALIZED, call("init"));
    }

    @Test
    public void printSendsDataUriImageToBulkOutEndpoint() throws Exception {
        attachAndInit();
        // Five bytes, so the reply must report "5 bytes"; the data URI prefix has to be stripped
        // before decoding.
        byte[] image = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 0x10, 0x4A};
        assertResult(true, SENT + "5 bytes",
                call("print", "data:image/jpeg;base64," + Base64.encodeToString(image, Base64.NO_WRAP)));
        assertArrayEquals(image, sent(image.length));
    }

    @Test
    public void closeDisconnectsPrinter() throws Exception {
        attachAndInit();
        assertResult(true, "USB printer connection closed", call("close"));
        // "AQID" is raw base-64 for three bytes, but print still fails because close dropped the
        // connection.
        assertResult(false, "USB printer not connected. Please connect the printer first.", call("print", "AQID"));
    }

    @Test
    public void unknownActionIsRefused() throws Exception {
        // An unknown action makes execute return false and still sends an error result.
        assertFalse(plugin.execute("scan", new JSONArray(), callbackContext));
        assertResult(false, "Unknown action: scan", next());
    }

    @Test
    public void initPrefersVendorAndProductThenPrinterClassThenAnyDevice() throws Exception {
        // Named so that the device of last resort comes first in the device list's order.
        UsbDevice other = attach("/dev/bus/usb/001/002", 0x1343, 0x0006, 0, true, BULK_OUT);
        UsbDevice printerClass = attach("/dev/bus/usb/001/001", 0x04B8, 0x0005,
                UsbConstants.USB_CLASS_PRINTER, true, BULK_OUT);
        UsbDevice printer = attach("/dev/bus/usb/001/003", 0x1343, 0x0005, 0, true, BULK_OUT);
        // After each match the device is removed, so the next init must fall back a level: vendor
        // 0x1343 with product 0x0005, then printer class, then whatever is left.
        for (UsbDevice expected : new UsbDevice[] {printer, printerClass, other}) {
            assertResult(true, INITIALIZED, call("init"));
            assertEquals(expected, usb().openedDevice);
            shadowOf(usbManager).removeUsbDevice(expected);
        }
    }

    @Test
    public void initWithoutPermissionWaitsForTheUsersAnswer() throws Exception {
        UsbDevice printer = attach("/dev/bus/usb/001/003", 0x1343, 0x0005, 0, false, BULK_OUT);
        // Denial comes first and a grant second, with close between them so the second round
        // starts unconnected.
        for (boolean granted : new boolean[] {false, true}) {
            execute("init");
            PendingIntent request = usb().permissionRequests.poll(10, TimeUnit.SECONDS);
            assertNotNull("no permission request", request);
            // The system answers by sending the app's PendingIntent with these extras filled in.
            request.send(app, 0, new Intent()
                    .putExtra(UsbManager.EXTRA_DEVICE, printer)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
            // The reply reaches the plugin's receiver only once the main looper runs.
            shadowOf(getMainLooper()).idle();
            assertResult(granted, granted ? INITIALIZED : "USB permission denied by user.", next());
            call("close");
        }
    }

    @Test
    public void initReportsMissingDeviceAndMissingBulkOutEndpoint() throws Exception {
        assertResult(false, "No USB devices found. Please connect the printer.", call("init"));
        // A printer-class device whose only endpoints are bulk IN and interrupt OUT, so it has no
        // bulk OUT endpoint to write to.
        attach("/dev/bus/usb/001/003", 0x1343, 0x0005, UsbConstants.USB_CLASS_PRINTER, true,
                BULK_IN, INTERRUPT_OUT);
        assertResult(false, "No suitable USB endpoints found.", call("init"));
    }

    @Test
    public void printSendsRawBase64AndDownloadedImagesInChunks() throws Exception {
        // 20000 bytes is many times the 512-byte packet size; seed 7 makes the data the same on
        // every run.
        byte[] image = new byte[20000];
        new Random(7).nextBytes(image);
        // Port 0 lets the system choose a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/photo.jpg", exchange -> {
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        server.start();
        try {
            attach("/dev/bus/usb/001/003", 0x1343, 0x0005, 0, true, BULK_OUT);
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/photo.jpg";
            // Base64.DEFAULT breaks the text into lines, unlike the NO_WRAP data URI test, and the
            // URL form makes the plugin download the image.
            for (String imageData : new String[] {Base64.encodeToString(image, Base64.DEFAULT), url}) {
                // A new connection each time: its pipe fails a read once the last print thread has ended.
                assertResult(true, INITIALIZED, call("init"));
                // The bytes are read before the reply is awaited, while the print thread is still
                // alive to feed the pipe.
                execute("print", imageData);
                assertArrayEquals(image, sent(image.length));
                assertResult(true, SENT + "20000 bytes", next());
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void printReportsImageThatCannotBeDecoded() throws Exception {
        attachAndInit();
        // With no argument at all, print reports a decode failure rather than throwing.
        assertResult(false, "Failed to decode image data.", call("print"));
        // A single base-64 character cannot be decoded; Android's Base64 reports "bad base-64",
        // which the plugin prefixes.
        assertResult(false, "Print failed: bad base-64", call("print", "data:image/png;base64,A"));
    }

    private UsbDevice attach(String name, int vendorId, int productId, int deviceClass, boolean permitted,
                             UsbEndpoint... endpoints) {
        // Every device gets the same single interface with printer class, so selection among
        // devices rests on the device-level fields passed in.
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        usbInterface.setEndpoints(endpoints);
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 50);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        // Only the name, vendor, product and device class vary between tests; the other builder
        // values are fixed.
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, deviceClass, 0, 0, "maker", "printer",
                "1.0", new UsbConfiguration[] {configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    private void attachAndInit() throws Exception {
        attach("/dev/bus/usb/001/003", 0x1343, 0x0005, 0, true, BULK_OUT);
        assertResult(true, INITIALIZED, call("init"));
    }

    private RecordingUsbManager usb() {
        return (RecordingUsbManager) shadowOf(usbManager);
    }

    private void execute(String action, String... args) throws Exception {
        // Every known action must be accepted by execute, even when it later reports an error.
        assertTrue(plugin.execute(action, new JSONArray(Arrays.asList(args)), callbackContext));
    }

    private PluginResult call(String action, String... args) throws Exception {
        execute(action, args);
        return next();
    }

    private PluginResult next() throws InterruptedException {
        // Waits at most ten seconds, so a missing reply fails the test rather than hanging it.
        PluginResult result = results.poll(10, TimeUnit.SECONDS);
        assertNotNull("no result", result);
        return result;
    }

    private byte[] sent(int length) throws Exception {
        // Blocks until length bytes have arrived, so callers must ask for exactly as many bytes as
        // the print sends.
        return shadowOf(usb().connection).getOutgoingDataStream().readNBytes(length);
    }

    private static void assertResult(boolean ok, String message, PluginResult result) {
        assertEquals(message, result.getStrMessage());
        // getStatus returns an int, so the expected status is compared by its ordinal.
        assertEquals((ok ? PluginResult.Status.OK : PluginResult.Status.ERROR).ordinal(), result.getStatus());
    }
}
