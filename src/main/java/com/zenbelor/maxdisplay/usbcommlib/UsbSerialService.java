/*
 * Bridges a USB serial device and bound Android clients that talk to the service through
 * Messengers. On bind, the service registers a USB broadcast receiver, probes for a device with
 * the configured vendor and product IDs, and asks the user for permission. A granted-permission
 * broadcast then opens the first port, configures it, hands it to the message manager for outgoing
 * commands, and starts a reader on a single-thread executor. The reader's listener forwards each
 * received chunk to every registered client as MSG_DATA. Attach and detach broadcasts for the
 * matching device repeat setup or tear the port down, using pPort and bPortPrimaryOpened as shared
 * state.
 */
package com.zenbelor.maxdisplay.usbcommlib;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.zenbelor.maxdisplay.usbcommlib.driver.CdcAcmSerialDriver;
import com.zenbelor.maxdisplay.usbcommlib.driver.ProbeTable;
import com.zenbelor.maxdisplay.usbcommlib.driver.UsbSerialDriver;
import com.zenbelor.maxdisplay.usbcommlib.driver.UsbSerialPort;
import com.zenbelor.maxdisplay.usbcommlib.driver.UsbSerialProber;
import com.zenbelor.maxdisplay.usbcommlib.util.SerialInputOutputManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UsbSerialService extends Service {
    // TAG
    private static final String TAG = "UsbSerialService";

    // UsbSerialService receiver
    private BroadcastReceiver receiver;

    // UsbSerialService handler
    private Handler handler = new Handler();

    // usb manager
    private UsbManager usbManager;

    // usb device & port
    private UsbSerialDriver usbDriver;
    /**
     * Set by setupUsbDevice before permission is granted, so non-null does not by itself mean the
     * port is open. Cleared on open failure and in destroyUsbDevice.
     */
    private static UsbSerialPort pPort = null;

    /**
     * True only after usbDeviceInitializeConnection opened and configured the port and submitted
     * the reader. It makes onBind and setupUsbDevice skip probing while a port is live.
     */
    private boolean bPortPrimaryOpened = false;

    // usb controller
    private SerialInputOutputManager pSerialIoManager;
    /**
     * Runs the SerialInputOutputManager loop off the main thread, one reader at a time. It is shut
     * down in onDestroy.
     */
    private final ExecutorService pExecutor = Executors.newSingleThreadExecutor();

    // message manager
    private MaxDisplayMessageManager pMaxDisplayMsgManager = new MaxDisplayMessageManager();

    // usb parameters
    private int mVendorID = 1234;
    /**
     * The vendor ID, product ID and manufacturer name must all match for attach or detach
     * broadcasts to act. The two IDs also key the custom probe table.
     */
    private int mProductID = 4321;
    private String mManufactureName = "STMicroelectronics";

    // Client messenger for message transmission
    Messenger mClient = null;

    // Linked clients collection, used from the main thread and the executor thread
    List<Messenger> mClients = Collections.synchronizedList(new ArrayList<Messenger>());

    // binding messenger
    Messenger messenger = new Messenger(new MessageHandler());

    /* Message Definition*/
    // Register client message
    static final int MSG_REGISTER_CLIENT = 1;

    // Unregister client message
    static final int MSG_UNREGISTER_CLIENT = 2;

    // Command message
    static final int MSG_COMMAND = 3;

    // data message
    static final int MSG_DATA = 4;

    // Gesture data message
    static final int MSG_GESTURE = 5;

    // Device connected
    static final int DEVICE_CONNECTED = 6;

    // Device disconnected
    static final int DEVICE_DISCONNECTED = 7;

    // message handler
    class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the thread whose Looper created this handler when the service field was
            // initialised.
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    mClient = msg.replyTo;
                    // There is no duplicate check, so a client that registers twice gets every
                    // broadcast twice. Each unregister removes a single entry.
                    mClients.add(msg.replyTo);
                    Log.d(TAG, "MSG_REGISTER_CLIENT");
                    break;
                case MSG_UNREGISTER_CLIENT:
                    mClients.remove(msg.replyTo);
                    break;
                case MSG_COMMAND:
                    Bundle bundle = msg.getData();
                    String message = bundle.getString("COMMAND");

                    // An empty command or a port that was never found is only logged. Anything
                    // else is passed on to the message manager.
                    if(!"".equals(message) && pPort != null) {
                        pMaxDisplayMsgManager.writeCommand(message);
                    }
                    else {
                        Log.d(TAG, "usb port not available");
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    private void addText(String text) {
        Log.d(TAG, text + "\n");
    }

    // Listener
    private final SerialInputOutputManager.Listener pListener = new SerialInputOutputManager.Listener() {

        @Override
        public void onRunError(Exception e) {
            Log.d(TAG, "Runner stopped.");
        }

        @Override
        public void onNewData(final byte[] data) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", data);
            Message msg = Message.obtain(null, MSG_DATA, 0, 0, 0);
            msg.setData(bundle);
            // Iterating from the end to the start, a client that is gone (RemoteException) is
            // removed and the others still get this message. Each client gets its own copy, as a
            // Message can be queued only once.
            synchronized (mClients) {
                for (int i = mClients.size() - 1; i >= 0; i--) {
                    try {
                        // With three clients, a failing send at index 2 removes it, and indices 1
                        // and 0 are still valid for the rest of the loop.
                        mClients.get(i).send(Message.obtain(msg));
                    }
                    catch (RemoteException e) {
                        e.printStackTrace();
                        mClients.remove(i);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate() {
        Log.d(TAG, "Service Created!");

        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Receiver registration (once) and device setup run only while no port is open; binding
        // again with an open port just returns the shared binder.
        if(!bPortPrimaryOpened) {
            // The receiver field doubles as a flag, so a second bind does not register the same
            // receiver twice.
            if(receiver == null) registerUsbStatusBroadcastReceiver();
            // Only requests permission here; the port is opened later, from the permission
            // broadcast.
            setupUsbDevice();
        }

        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases what onBind set up: the receiver, the port and the reader's thread
        if(receiver != null) unregisterReceiver(receiver);
        // Stops the reader and closes the port before the executor is shut down, so the reader's
        // task is asked to stop first.
        destroyUsbDevice();
        pExecutor.shutdown();
        Log.d(TAG, "Service Ended!");
    }

    private void registerUsbStatusBroadcastReceiver() {
        receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                addText("action : " + action);

                // A broadcast carrying EXTRA_PERMISSION_GRANTED starts the connection attempt
                // when permission was granted; after a denial the device is not opened.
                if (intent.hasExtra(UsbManager.EXTRA_PERMISSION_GRANTED)) {
                    boolean permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    addText("permissionGranted : " + permissionGranted);

                    // Opening is driven only by this extra. A denial leaves pPort set but unopened
                    // and bPortPrimaryOpened false.
                    if (permissionGranted) usbDeviceInitializeConnection();
                }

                switch (action) {
                    case "android.hardware.usb.action.USB_STATE":
                        // These extras are only logged; nothing in this branch changes the
                        // service's state.
                        boolean connected = intent.getBooleanExtra("connected", false);
                        addText("connected : " + connected);

                        boolean configured = intent.getBooleanExtra("configured", false);
                        addText("configured : " + configured);

                        boolean function_adb = intent.getBooleanExtra("adb", false);
                        addText("function_adb : " + function_adb);

                        boolean function_rndis = intent.getBooleanExtra("rndis", false);
                        addText("function_rndis : " + function_rndis);

                        boolean function_mtp = intent.getBooleanExtra("mtp", false);
                        addText("function_mtp : " + function_mtp);

                        boolean function_ptp = intent.getBooleanExtra("ptp", false);
                        addText("usb_function_ptp : " + function_ptp);

                        boolean function_audio_source = intent.getBooleanExtra("audio_source", false);
                        addText("function_audio_source : " + function_audio_source);

                        boolean function_midi = intent.getBooleanExtra("midi", false);
                        addText("function_midi : " + function_midi);
                        break;

                    case UsbManager.ACTION_USB_ACCESSORY_ATTACHED:
                    case UsbManager.ACTION_USB_ACCESSORY_DETACHED:
                        UsbAccessory accessory =
                                intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                        addText(accessory.toString());
                        break;

                    case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    case UsbManager.ACTION_USB_DEVICE_DETACHED:
                        UsbDevice device =
                                intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        addText(device.toString());

                        // getManufacturerName() is null for a device without one.
                        if (mManufactureName.equals(device.getManufacturerName())
                                && device.getVendorId() == mVendorID
                                && device.getProductId() == mProductID) {

                            // An attach re-probes the device, which triggers a fresh permission
                            // request; the connection opens only when the grant arrives.
                            if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                                setupUsbDevice();
                            }
                            else {
                                // Clients are told of the disconnect first, then the reader is
                                // stopped and the port is closed.
                                sendUsbConnectivityMessage(DEVICE_DISCONNECTED);
                                destroyUsbDevice();
                            }
                        }

                        break;
                }
            }
        };

        // Registration happens only after the receiver object exists, because setFilter passes the
        // receiver field to registerReceiver.
        setFilter();
    }

    private void setFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        intentFilter.addAction("android.hardware.usb.action.USB_STATE");
        // This action matches the Intent wrapped in the PendingIntent given to requestPermission,
        // so the grant result is delivered to this receiver.
        intentFilter.addAction("com.zenbelor.maxdisplay.USB_PERMISSION");

        registerReceiver(receiver, intentFilter);
    }

    private void setupUsbDevice() {

        // This guard keeps an attach broadcast from re-probing and replacing pPort while a port is
        // already open.
        if(bPortPrimaryOpened) return;

        ProbeTable customTable = new ProbeTable();
        // Maps the configured IDs to the CDC ACM driver, so the prober can recognise the device by
        // its IDs.
        customTable.addProduct(mVendorID, mProductID, CdcAcmSerialDriver.class);

        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

        UsbSerialProber prober = new UsbSerialProber(customTable);
        final List<UsbSerialDriver> availableDrivers = prober.findAllDrivers(usbManager);

        if (availableDrivers.isEmpty()) {
            return;
        }

        // Only the first matching driver, and below only its first port, is used. Any further
        // devices or ports are ignored.
        usbDriver = availableDrivers.get(0);
        if (usbDriver == null) {
            return;
        }

        UsbDevice device = usbDriver.getDevice();

        PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.zenbelor.maxdisplay.USB_PERMISSION"), 0);
        // The answer comes back asynchronously as a broadcast carrying EXTRA_PERMISSION_GRANTED,
        // handled by the receiver.
        usbManager.requestPermission(device, permissionIntent);

        pPort = usbDriver.getPorts().get(0);
        if (pPort == null) {
            return;
        }
    }

    private void usbDeviceInitializeConnection() {
        try {
            // Relies on usbManager and usbDriver set by an earlier setupUsbDevice. A null
            // connection returns silently, leaving the port closed and the flag false.
            final UsbDeviceConnection connection = usbManager.openDevice(usbDriver.getDevice());
            if (connection == null) {
                return;
            }
            pPort.open(connection);

            // Sets 460800 baud, 8 data bits, 1 stop bit and no parity. Each byte costs 10 bits on
            // the line, about 46080 bytes per second.
            pPort.setParameters(460800, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
            // From this point MSG_COMMAND writes go through the message manager to this port.
            pMaxDisplayMsgManager.registerUsbSerialPort(pPort);

            // A new reader is built on every successful open, and destroyUsbDevice stops the
            // current one.
            pSerialIoManager = new SerialInputOutputManager(pPort, pListener);
            pExecutor.submit(pSerialIoManager);

            // Set only after every step above succeeded; an IOException anywhere leaves it false.
            bPortPrimaryOpened = true;

            // The handler was created with the service, so the connected notice is sent on that
            // thread 200 ms after opening.
            handler.postDelayed(new Runnable() {
                public void run() {
                    sendUsbConnectivityMessage(DEVICE_CONNECTED);
                }
            }, 200);

        }
        catch (IOException e) {
            // A close failure is ignored. Nulling pPort makes later commands log "usb port not
            // available", and a later destroyUsbDevice skips the close.
            try {
                pPort.close();
            }
            catch (IOException e2) {
            }
            pPort = null;
            return;
        }
    }

    /**
     * Sends an empty bundle; clients tell connected from disconnected only by the message's what
     * value.
     */
    private void sendUsbConnectivityMessage(int connectivity) {
        Bundle bundle = new Bundle();
        Message msg = Message.obtain(null, connectivity, 0, 0, 0);
        msg.setData(bundle);
        synchronized (mClients) {
            for (int i = mClients.size() - 1; i >= 0; i--) {
                try {
                    mClients.get(i).send(Message.obtain(msg));
                }
                catch (RemoteException e) {
                    e.printStackTrace();
                    mClients.remove(i);
                }
            }
        }
    }

    private void sendTimeoutResponse() {
        Bundle bundle = new Bundle();
        bundle.putString("COMMAND", "M01:TIMEOUT:S01:TIMEOUT\r\n");
        Message msg = Message.obtain(null, MSG_COMMAND, 0, 0, 0);
        if(msg != null) {
            msg.setData(bundle);
            synchronized (mClients) {
                for (int i = mClients.size() - 1; i >= 0; i--) {
                    try {
                        mClients.get(i).send(Message.obtain(msg));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        mClients.remove(i);
                    }
                }
            }
        }
    }

    /**
     * Runs from the detach broadcast and from onDestroy.
     */
    private void destroyUsbDevice() {
        try {
            if (pPort != null) {
                // pSerialIoManager is still null if no port was opened yet
                if (pSerialIoManager != null) pSerialIoManager.stop();
                // The manager is unregistered before close, so commands stop reaching the port
                // first.
                pMaxDisplayMsgManager.unregisterUsbSerialPort();
                pPort.close();
            }
        }
        catch (IOException e) {
        }

        // Both resets run even when close threw, so a later bind or attach can probe and open the
        // device again.
        pPort = null;
        bPortPrimaryOpened = false;
    }
}
