package com.zenbelor.maxdisplay.usbcommlib.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.zenbelor.maxdisplay.board.MaxDisplayBoard;
import com.zenbelor.maxdisplay.usbcommlib.OperationCallbackInterface;
import com.zenbelor.maxdisplay.usbcommlib.UsbSerialClient;
import com.zenbelor.maxdisplay.usbcommlib.UsbSerialInterface;
import com.zenbelor.maxdisplay.usbcommlib.UsbSerialService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Runs the library as an app does, with Robolectric as the Android host and the board stand-in of
 * stubs/ plugged in. It prints what happens and asserts nothing; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class MaxDisplayExample {

    /** The app's part: a UsbSerialInterface and callbacks that print and keep what they get. */
    public static class Events implements UsbSerialInterface {
        /**
         * A copy-on-write list, so await can read its size on the test thread while a callback
         * adds to it from any thread.
         */
        public final List<String> list = new CopyOnWriteArrayList<>();

        private void add(String event) {
            // trim drops the "\r\n" that responses and gestures end with, so each prints as one
            // line. The list keeps the untrimmed text, which the tests compare with "\r\n".
            System.out.println(event.trim());
            list.add(event);
        }

        /**
         * Each call makes a new callback that records "<command> success", "<command> fail" or
         * "<command> timeout".
         */
        public OperationCallbackInterface outcome(String command) {
            return new OperationCallbackInterface() {
                public void successCallback() { add(command + " success"); }
                public void failCallback() { add(command + " fail"); }
                public void timeoutCallback() { add(command + " timeout"); }
            };
        }

        public void onCommandResponse(String response) { add("response " + response); }
        public void onGesture(String gesture) { add("gesture " + gesture); }
        public void onData(float[] data) { add("data " + Arrays.toString(data)); }
        public void onDeviceConnected(String response) { add(response); }
        public void onDeviceDisconnected(String response) { add(response); }

        /** Runs the main looper until count events have come, for at most 5 s. */
        public void await(int count) {
            // count covers every event since this Events was made, not just new ones. For example,
            // await(3) after connecting and one command means connected, outcome and response.
            waitFor(() -> list.size() >= count);
        }
    }

    // The host's part

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Attaches the device to UsbManager and broadcasts that it was plugged in. */
    public static void plugIn(UsbDevice device) {
        // The true grants permission. The device is added before the broadcast so that a receiver
        // handling the attach can find and open it.
        shadowOf((UsbManager) app().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        // Runs the receivers queued on the main looper, so the attach is handled before plugIn
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void unplug(UsbDevice device) {
        // The device is removed before the detach broadcast, the reverse of plugIn.
        shadowOf((UsbManager) app().getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Creates the service and binds the client to it, as the system does on bindService. With the
     * board plugged in, the service asks for permission, the host grants it, and the service
     * reports the board connected 200 ms later: see {@link #idleFor}. Returns the service.
     */
    public static UsbSerialService bind(UsbSerialClient client) {
        Intent intent = new Intent(app(), UsbSerialService.class);
        UsbSerialService service = Robolectric.buildService(UsbSerialService.class, intent).create().get();
        // Robolectric binds nothing by itself. This tells it which binder bindService hands to the
        // client's connection.
        shadowOf(app()).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
        client.bindService(app(), intent);
        // Delivers onServiceConnected, and what the service posts without delay, before returning.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** Runs the main looper and moves its clock on, as time passes on a device. */
    public static void idleFor(long millis) {
        // Unlike idle, this moves the looper clock, so delayed messages such as the 200 ms connect
        // or a command timeout run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper, without moving its clock, until the condition holds or 5 s pass. */
    public static void waitFor(BooleanSupplier condition) {
        // A wall-clock deadline, because the looper clock stands still here while board data
        // arrives through reads that wait in real time.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
                return;
            }
            try {
                // Lets other threads move on between two idles.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, whether or not the condition holds.
                return;
            }
        }
    }

    @Test
    public void run() {
        UsbDevice device = MaxDisplayBoard.device(MaxDisplayBoard.VENDOR_ID, MaxDisplayBoard.PRODUCT_ID, true);
        Events events = new Events();
        UsbSerialClient client = new UsbSerialClient(events);

        plugIn(device);
        bind(client);
        idleFor(200);
        // 1 is DEVICE_CONNECTED.
        events.await(1);

        client.sendGetStatusMessage(events.outcome("getStatus"));
        // Each command adds two events, its outcome and the board's response, so 3, 5, 8, 10 and
        // 15 follow. A gesture or a data frame adds one.
        events.await(3);
        client.sendGestureOnMessage(events.outcome("gestureOn"));
        events.await(5);
        MaxDisplayBoard.current().send("GES:R\r\n");
        events.await(6);
        client.sendGestureOffMessage(events.outcome("gestureOff"));
        events.await(8);
        client.sendDataOnMessage(events.outcome("dataOn"));
        events.await(10);
        MaxDisplayBoard.current().send("!#00012#00034#00056#00078\r\n");
        events.await(11);
        client.sendDataOffMessage(events.outcome("dataOff"));
        // Both are sent at once: the second is queued and goes after the first completes, giving
        // four events.
        client.sendSystemResetMessage(events.outcome("systemReset"));
        events.await(15);

        unplug(device);
        client.unbindService();
    }
}
