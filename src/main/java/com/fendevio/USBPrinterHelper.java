package com.fendevio;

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
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Owns one USB connection to a printer and streams image bytes to a bulk OUT endpoint. openDevice
 * sets the connection and endpoint fields and close clears them. printImage refuses to run until
 * both connection and outEndpoint are set.
 */
public class USBPrinterHelper {

    private static final String TAG = "USBPrinter";
    /**
     * The same action string builds the PendingIntent and the receiver filter, so the two must
     * match for the permission result to reach the callback.
     */
    private static final String ACTION_USB_PERMISSION = "com.fendevio.USB_PRINTER_PERMISSION";

    // Vendor and Product IDs for DNP Photo Printer
    private static final int DNP_VENDOR_ID = 0x1343;  // 4931 in decimal
    private static final int DNP_PRODUCT_ID = 0x0005;

    private Context context;
    private UsbManager usbManager;
    private UsbDevice connectedDevice;
    private UsbDeviceConnection connection;
    private UsbEndpoint outEndpoint;
    private UsbEndpoint inEndpoint;
    private PendingIntent permissionIntent;
    private BroadcastReceiver usbReceiver;

    public interface PrintCallback {
        void onSuccess(String message);
        void onError(String message);
    }

    public interface PermissionCallback {
        void onSuccess();
        void onError(String message);
    }

    public USBPrinterHelper(Context context) {
        this.context = context;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Request USB permission and connect to printer
     */
    public void requestPermission(PermissionCallback callback) {
        // Find USB printer
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        // An empty list means nothing is attached at all, and it is reported apart from "no
        // suitable device".
        if (deviceList.isEmpty()) {
            callback.onError("No USB devices found. Please connect the printer.");
            return;
        }
        UsbDevice targetDevice = null;

        // Look for DNP printer by vendor/product ID
        for (UsbDevice device : deviceList.values()) {
            Log.d(TAG, "Found USB device: vendorId=" + device.getVendorId() +
                       " productId=" + device.getProductId() +
                       " deviceName=" + device.getDeviceName());

            if (device.getVendorId() == DNP_VENDOR_ID && device.getProductId() == DNP_PRODUCT_ID) {
                targetDevice = device;
                Log.d(TAG, "Found DNP printer: " + device.getDeviceName());
                break;
            }
        }

        // Devices are chosen in priority order: exact vendor and product ID, then the printer
        // device class, then whichever device comes first.
        if (targetDevice == null) {
            // If specific printer not found, try to find any USB printer class device
            Log.d(TAG, "No DNP printer found, searching for printer class devices...");
            for (UsbDevice device : deviceList.values()) {
                if (device.getDeviceClass() == UsbConstants.USB_CLASS_PRINTER) {
                    targetDevice = device;
                    break;
                }
            }
        }

        if (targetDevice == null) {
            // Last resort: use first available USB device
            Iterator<UsbDevice> iterator = deviceList.values().iterator();
            // HashMap iteration order is unspecified, so with several unmatched devices which one
            // is picked is not predictable.
            if (iterator.hasNext()) {
                targetDevice = iterator.next();
            }
        }

        if (targetDevice == null) {
            callback.onError("No suitable USB device found.");
            return;
        }

        // With permission already held, openDevice runs now on this thread. Otherwise it runs
        // later in the receiver, on the main thread, once the user answers.
        if (usbManager.hasPermission(targetDevice)) {
            // Permission already granted
            openDevice(targetDevice, callback);
        } else {
            // Request permission. The PendingIntent is mutable so that the system can fill in
            // EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED, and explicit as Android 14 requires then.
            permissionIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);

            usbReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (ACTION_USB_PERMISSION.equals(action)) {
                        // One answer per request, so the receiver is released once it has come.
                        USBPrinterHelper.this.context.unregisterReceiver(this);
                        synchronized (this) {
                            UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                                if (dev != null) {
                                    openDevice(dev, callback);
                                }
                            } else {
                                callback.onError("USB permission denied by user.");
                            }
                        }
                    }
                }
            };

            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            // Android 14 refuses a receiver that doesn't say whether it is exported, a flag that
            // Android 13 brought. The PendingIntent is sent as this app, so it needs no export.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(usbReceiver, filter);
            }

            usbManager.requestPermission(targetDevice, permissionIntent);
        }
    }

    /**
     * Walks interfaces in index order, claiming each one, and stops at the first that yields a
     * bulk OUT endpoint. After onSuccess, outEndpoint is non-null, while inEndpoint may still be
     * null.
     */
    private void openDevice(UsbDevice device, PermissionCallback callback) {
        connectedDevice = device;

        // Open device connection
        // Find the appropriate interface and endpoints
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);

            // Log interface info
            Log.d(TAG, "Interface " + i + ": " + usbInterface.toString());

            connection = usbManager.openDevice(device);
            if (connection == null) {
                callback.onError("Failed to open USB connection.");
                return;
            }

            // Claim the interface
            if (!connection.claimInterface(usbInterface, true)) {
                callback.onError("Failed to claim USB interface.");
                connection.close();
                connection = null;
                return;
            }

            // Find IN and OUT endpoints
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                // Only bulk endpoints count, and interrupt endpoints are ignored. If an interface
                // has several bulk endpoints in one direction, the last one wins.
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        outEndpoint = endpoint;
                        Log.d(TAG, "Found OUT endpoint: " + j);
                    } else if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        inEndpoint = endpoint;
                        Log.d(TAG, "Found IN endpoint: " + j);
                    }
                }
            }

            // If we found the OUT endpoint, we're good
            if (outEndpoint != null) {
                break;
            }
            // This interface has none: release its connection before the next one is opened.
            connection.close();
            connection = null;
        }

        // Reached when no interface has a bulk OUT endpoint. The loop has already released each
        // interface's connection, so nothing stays open after a failed open.
        if (outEndpoint == null) {
            callback.onError("No suitable USB endpoints found.");
            return;
        }

        Log.d(TAG, "USB device opened successfully");
        callback.onSuccess();
    }

    /**
     * Print image to USB printer
     * @param imageData Base64 encoded image data (data:image/jpeg;base64,... or raw base64) or http(s):// URL
     * @param callback Callback for success/error
     */
    public void printImage(final String imageData, final PrintCallback callback) {
        // This check runs on the caller's thread, so this failure is reported before any worker
        // thread starts.
        if (connection == null || outEndpoint == null) {
            callback.onError("USB printer not connected. Please connect the printer first.");
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Convert base64 or URL to bytes
                    byte[] imageBytes;
                    // For a "data:" URI everything after the first comma is payload. With no
                    // comma, indexOf gives -1 and the whole string is decoded.
                    if (imageData.startsWith("data:")) {
                        // Base64 encoded image
                        String base64Image = imageData.substring(imageData.indexOf(",") + 1);
                        // Base64.decode throws IllegalArgumentException on malformed input, which
                        // the catch below turns into onError.
                        imageBytes = Base64.decode(base64Image, Base64.DEFAULT);
                    } else if (imageData.startsWith("http://") || imageData.startsWith("https://")) {
                        // URL - need to download first
                        imageBytes = downloadImage(imageData);
                    } else {
                        // Assume it's raw base64
                        imageBytes = Base64.decode(imageData, Base64.DEFAULT);
                    }

                    if (imageBytes == null || imageBytes.length == 0) {
                        callback.onError("Failed to decode image data.");
                        return;
                    }

                    Log.d(TAG, "Image decoded, size: " + imageBytes.length + " bytes");

                    // Send image data to USB printer in chunks
                    int chunkSize = 8192; // 8KB chunks
                    int totalSent = 0;

                    for (int offset = 0; offset < imageBytes.length; offset += chunkSize) {
                        int length = Math.min(chunkSize, imageBytes.length - offset);
                        byte[] chunk = new byte[length];
                        System.arraycopy(imageBytes, offset, chunk, 0, length);

                        // bulkTransfer returns the bytes the device accepted. The loop still
                        // advances by a full chunk, so totalSent can be below imageBytes.length.
                        int sent = connection.bulkTransfer(outEndpoint, chunk, chunk.length, 10000);
                        if (sent < 0) {
                            callback.onError("USB write failed at offset " + offset);
                            return;
                        }
                        totalSent += sent;
                    }

                    Log.d(TAG, "Image sent successfully. Total: " + totalSent + " bytes");

                    // Try to read response (optional)
                    if (inEndpoint != null) {
                        byte[] response = new byte[64];
                        int received = connection.bulkTransfer(inEndpoint, response, response.length, 5000);
                        if (received > 0) {
                            // Decoded with the platform default charset, for logging only.
                            String responseStr = new String(response, 0, received);
                            Log.d(TAG, "Printer response: " + responseStr);
                        }
                    }

                    // The value handed to onSuccess is a status message, not a job number.
                    callback.onSuccess("Print job sent to USB printer successfully. Total: " + totalSent + " bytes");

                } catch (Exception e) {
                    Log.e(TAG, "Print error: " + e.getMessage(), e);
                    callback.onError("Print failed: " + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Download image from URL
     */
    private byte[] downloadImage(String imageUrl) throws IOException {
        // An HTTP status of 400 or above makes getInputStream throw IOException, which printImage
        // reports. The whole body is buffered in memory, with a 10-second limit on connect and on
        // each read.
        URL url = new URL(imageUrl);
        HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
        httpConnection.setRequestMethod("GET");
        httpConnection.setConnectTimeout(10000);
        httpConnection.setReadTimeout(10000);
        httpConnection.connect();

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // The stream and the connection are released on a failed read too.
        try (InputStream inputStream = httpConnection.getInputStream()) {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        } finally {
            httpConnection.disconnect();
        }

        outputStream.close();

        return outputStream.toByteArray();
    }

    /**
     * Close USB connection and cleanup
     */
    public void close() {
        if (connection != null) {
            connection.close();
            connection = null;
        }

        if (usbReceiver != null) {
            try {
                context.unregisterReceiver(usbReceiver);
            } catch (Exception e) {
                // Receiver was not registered
            }
            usbReceiver = null;
        }

        connectedDevice = null;
        outEndpoint = null;
        inEndpoint = null;
    }
}
