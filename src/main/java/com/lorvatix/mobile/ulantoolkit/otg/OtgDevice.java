/*
 * Owns the single USB OTG link: it scans for devices, asks for permission, opens a bulk in/out
 * endpoint pair, moves bytes and closes. startScan registers UsbReceiver, arms a 120-second
 * ScanTimeoutTask on the handler and offers attached devices to scanListener. A listener such as
 * OtgScanCallback then calls open, which on success starts a ReadThread and reports onConnected.
 * sendData, receiveResponse and readStatus are blocking bulk transfers that need a successful
 * open. deliverResponse hands a response to the read thread, and close tears everything down and
 * reports onDisconnected.
 */
package com.lorvatix.mobile.ulantoolkit.otg;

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
import android.os.Handler;

import com.lorvatix.mobile.ulantoolkit.apdu.ApduFormatter;
import com.lorvatix.mobile.ulantoolkit.common.CodeException;
import com.lorvatix.mobile.ulantoolkit.util.Logger2;
import com.lorvatix.mobile.ulantoolkit.transport.otg.OtgListener;

import java.util.Collection;

class OtgDevice {

    static final String TAG = OtgDevice.class.getSimpleName();
    final BroadcastReceiver usbReceiver;
    final Runnable timeoutTask;
    final CommandHeader header;
    byte[] response;
    UsbDevice device;
    UsbManager usbManager;
    UsbDeviceConnection connection;
    UsbEndpoint outEndpoint;
    Context context;
    OtgListener scanListener;
    private ReadThread readThread;
    private UsbEndpoint inEndpoint;
    private UsbInterface usbInterface;
    Handler handler;
    /**
     * Set by startScan and cleared by close or ScanTimeoutTask, so the receiver is registered and
     * unregistered at most once per scan.
     */
    boolean receiverRegistered;
    private static OtgDevice instance;

    private OtgDevice(Context context, OtgListener scanCallback) {
        this.header = new CommandHeader();
        this.handler = new Handler();
        this.usbReceiver = new UsbReceiver(this);
        this.timeoutTask = new ScanTimeoutTask(this);
        this.context = context;
        if (scanCallback != null) {
            this.scanListener = scanCallback;
        } else {
            this.scanListener = new NoopOtgScanCallback(this);
        }
    }

    /**
     * Not synchronized; once the object exists, later calls return it and ignore both arguments,
     * so the first caller's context and listener stay in use.
     */
    public static OtgDevice getInstance(Context context, OtgListener scanCallback) {
        if (instance == null) {
            instance = new OtgDevice(context, scanCallback);
        }
        return instance;
    }

    int sendData(byte[] data) {
        Logger2.log(OtgDevice.TAG, "[OTGDevice:sendData]data: " + ApduFormatter.toHexString(data));
        // Blocks up to 1200 ms and returns the byte count sent, or a negative value on failure;
        // connection and outEndpoint are set only by a successful open.
        return this.connection.bulkTransfer(this.outEndpoint, data, data.length, 1200);
    }

    private byte[] receiveData(int bufferLength) {
        byte[] buffer = new byte[bufferLength];
        int len = this.connection.bulkTransfer(this.inEndpoint, buffer, bufferLength, 17000);
        // Waits up to 17000 ms. A negative length yields null; otherwise the copy trims the
        // buffer, so 5 bytes read into a 147-byte buffer come back as a 5-byte array.
        if (len < 0) {
            return null;
        } else {
            byte[] data = new byte[len];
            System.arraycopy(buffer, 0, data, 0, len);
            Logger2.log(OtgDevice.TAG, "[OTGDevice:receiveData]data: " + ApduFormatter.toHexString(data));
            return data;
        }
    }

    byte[] receiveResponse() {
        return receiveData(147);
    }

    // Reads the 13-byte status reply and tells whether it reports success
    boolean readStatus() {
        // A null or non-13-byte reply leaves magic at zero, so isValid fails and the && never
        // reaches isAcknowledged. The count is checked against the length last set on header, and
        // only status 0 counts as success.
        ResponseHeader status = new ResponseHeader(receiveData(13), this.header);
        return status.isValid() && status.isAcknowledged() && status.getStatus() == 0;
    }

    public final void close() {
        // The timeout and receiver are dropped only if startScan registered them, because
        // unregisterReceiver throws for a receiver that is not registered.
        if (this.receiverRegistered) {
            this.receiverRegistered = false;
            this.handler.removeCallbacks(this.timeoutTask);
            this.context.unregisterReceiver(this.usbReceiver);
        }
        if (this.connection != null) {
            if (this.device != null) {
                // open sets device and connection together before starting the read thread, so it
                // exists here; the join waits at most one second and then carries on.
                this.readThread.requestStop();
                Logger2.log(OtgDevice.TAG, "stop");
                try {
                    this.readThread.join(1000L);
                } catch (java.lang.InterruptedException e) {
                    Logger2.log(OtgDevice.TAG, "InterruptedException");
                }
                Logger2.log(OtgDevice.TAG, "join");
            }
            if (this.usbInterface != null) {
                this.connection.releaseInterface(this.usbInterface);
                this.usbInterface = null;
            }
            this.connection.close();
            this.device = null;
            this.connection = null;
        }
        // Reported even when nothing was open, so every close produces one onDisconnected.
        this.scanListener.onDisconnected();
    }

    public final void open(final UsbDevice usbDevice, UsbInterface usbInterface) throws CodeException {
        if (this.usbManager == null) {
            this.usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
        }
        if (usbDevice == null || usbInterface == null) {
            return;
        }
        UsbDeviceConnection connection = this.usbManager.openDevice(usbDevice);
        if (connection == null) {
            Logger2.log(TAG, "open failed");
            // Without permission, the one-shot PendingIntent brings back the custom action, which
            // UsbReceiver turns into another onDeviceAttached and so a second open attempt. If
            // permission exists but opening failed anyway, nothing is reported.
            if (!this.usbManager.hasPermission(usbDevice)) {
                Logger2.log(TAG, "No permission. Next is requestPermission");
                this.usbManager.requestPermission(usbDevice,
                        PendingIntent.getBroadcast(this.context, 0,
                                new Intent("com.lorvatix.mobile.ulantoolkit.connection.otg.OTGDevice"),
                                PendingIntent.FLAG_ONE_SHOT));
            }
            return;
        }
        Logger2.log(TAG, "open succeeded");
        if (!connection.claimInterface(usbInterface, true)) {
            Logger2.log(TAG, "claim interface failed");
            connection.close();
            throw new CodeException(CodeException.CFCA_ERROR_OTG_CONNECTION,
                    "claim interface failed");
        }

        Logger2.log(TAG, "claim interface succeeded");

        // Initialize
        Logger2.log(TAG, "call start");
        this.response = null;
        UsbEndpoint in = null;
        UsbEndpoint out = null;
        // Only bulk endpoints count; if several share a direction the last one wins.
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            final UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    out = endpoint;
                } else {
                    in = endpoint;
                }
            }
        }

        // Like a failed claim, missing endpoints close the connection and keep nothing of it.
        if (in == null || out == null) {
            connection.close();
            throw new CodeException(CodeException.CFCA_ERROR_OTG_CONNECTION,
                    "not all endpoints found");
        }

        // Fields are assigned only after every check passes, so a failed open keeps none of the
        // new connection.
        this.device = usbDevice;
        this.connection = connection;
        this.usbInterface = usbInterface;

        this.outEndpoint = out;
        this.inEndpoint = in;

        // Start the thread listening for responses
        this.readThread = new ReadThread(this);
        this.readThread.start();

        this.scanListener.onConnected();
    }

    public final void deliverResponse(byte[] response) {
        // Stores the response and wakes threads waiting on the read thread's monitor; readThread
        // exists only after a successful open.
        synchronized (this.readThread) {
            this.response = response;
            this.readThread.notifyAll();
        }
    }

    public final boolean isConnected() {
        return this.connection != null;
    }

    public final void startScan() {
        if (this.usbManager == null) {
            this.usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
        }

        if (!this.receiverRegistered) {
            this.receiverRegistered = true;
            // The timeout fires after 120 s unless close removes it first; calling startScan again
            // while registered neither re-arms it nor registers again.
            this.handler.postDelayed(this.timeoutTask, 120000L);
            IntentFilter filter = new IntentFilter();
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            filter.addAction("com.lorvatix.mobile.ulantoolkit.connection.otg.OTGDevice");
            this.context.registerReceiver(this.usbReceiver, filter);
        }
        Collection<UsbDevice> devices = this.usbManager.getDeviceList().values();
        for (UsbDevice usbDevice : devices) {
            this.scanListener.onDeviceAttached(usbDevice);
        }
    }
}
