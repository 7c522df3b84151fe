/*
 * Passes Cordova actions from JavaScript to one shared USBPrinterHelper: "init" gets USB
 * permission and opens the printer, "print" sends an image string, and "close" releases the
 * connection. The helper is created once in pluginInitialize, so the connection opened by init is
 * the one that print uses until close or onDestroy releases it.
 */
package com.fendevio;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class USBPrinterPlugin extends CordovaPlugin {

    private static final String TAG = "USBPrinterPlugin";
    private USBPrinterHelper printerHelper;

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        Log.d(TAG, "USBPrinter plugin initialized");
        // The application context is used rather than the activity, so the helper and the receiver
        // it registers are not bound to the activity's lifecycle.
        printerHelper = new USBPrinterHelper(cordova.getActivity().getApplicationContext());
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Executing action: " + action);

        switch (action) {
            case "init":
                init(callbackContext);
                return true;

            case "print":
                // A missing argument becomes an empty string, which the helper decodes as raw
                // base64 to zero bytes and reports as "Failed to decode image data."
                String imageData = args.optString(0, "");
                print(imageData, callbackContext);
                return true;

            case "close":
                close(callbackContext);
                return true;

            default:
                callbackContext.error("Unknown action: " + action);
                return false;
        }
    }

    private void init(final CallbackContext callbackContext) {
        // When permission is still missing, the result arrives later through the helper's
        // broadcast receiver, so the callback can fire long after this task has returned.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                // The catch sees only what requestPermission throws before it returns; failures
                // found later come back through onError.
                try {
                    printerHelper.requestPermission(new USBPrinterHelper.PermissionCallback() {
                        @Override
                        public void onSuccess() {
                            Log.d(TAG, "USB printer initialized successfully");
                            callbackContext.success("USB printer initialized successfully");
                        }

                        @Override
                        public void onError(String message) {
                            Log.e(TAG, "USB printer init failed: " + message);
                            callbackContext.error(message);
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "USB printer init exception: " + e.getMessage(), e);
                    callbackContext.error("USB printer init exception: " + e.getMessage());
                }
            }
        });
    }

    private void print(final String imageData, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    // printImage starts its own thread, so this pool task ends at once and
                    // decoding or transfer errors reach the page through onError, not the catch.
                    printerHelper.printImage(imageData, new USBPrinterHelper.PrintCallback() {
                        @Override
                        public void onSuccess(String message) {
                            Log.d(TAG, "Print success: " + message);
                            callbackContext.success(message);
                        }

                        @Override
                        public void onError(String message) {
                            Log.e(TAG, "Print error: " + message);
                            callbackContext.error(message);
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "Print exception: " + e.getMessage(), e);
                    callbackContext.error("Print exception: " + e.getMessage());
                }
            }
        });
    }

    private void close(final CallbackContext callbackContext) {
        // Runs on the calling thread, since it only releases the connection and receiver.
        printerHelper.close();
        callbackContext.success("USB printer connection closed");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (printerHelper != null) {
            printerHelper.close();
        }
    }
}
