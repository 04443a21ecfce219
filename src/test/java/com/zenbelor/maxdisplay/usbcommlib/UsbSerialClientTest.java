/*
 * Runs UsbSerialClient, UsbSerialService, the message manager and CdcAcmSerialDriver together on
 * Robolectric's main looper, with MaxDisplayBoard answering on the USB connection. Most tests plug
 * the device in, bind the client through MaxDisplayExample's helpers and move the looper clock 200
 * ms, the delay before the service reports the board connected. events records every callback in
 * order. The tests then drive commands, board output, detach, unbind and destroy, and compare the
 * recorded lists.
 */
package com.zenbelor.maxdisplay.usbcommlib;

import static com.zenbelor.maxdisplay.usbcommlib.example.MaxDisplayExample.app;
import static com.zenbelor.maxdisplay.usbcommlib.example.MaxDisplayExample.bind;
import static com.zenbelor.maxdisplay.usbcommlib.example.MaxDisplayExample.idleFor;
import static com.zenbelor.maxdisplay.usbcommlib.example.MaxDisplayExample.plugIn;
import static com.zenbelor.maxdisplay.usbcommlib.example.MaxDisplayExample.unplug;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.os.DeadObjectException;
import android.os.IMessenger;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.zenbelor.maxdisplay.board.MaxDisplayBoard;
import com.zenbelor.maxdisplay.host.PermissionGrantingUsbManager;
import com.zenbelor.maxdisplay.usbcommlib.example.MaxDisplayExample.Events;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

/**
 * The jobs end to end: client, service, message manager and driver against the board stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbSerialClientTest {

    /**
     * The text onDeviceConnected delivers, which Events records unchanged.
     */
    private static final String CONNECTED = "DEVICE_CONNECTED";

    private final UsbDevice device = MaxDisplayBoard.device(MaxDisplayBoard.VENDOR_ID, MaxDisplayBoard.PRODUCT_ID, true);
    private final Events events = new Events();
    /**
     * The client under test reports every callback to events.
     */
    private final UsbSerialClient client = new UsbSerialClient(events);
    private UsbSerialService service;

    /**
     * Brings up a connected board and checks that connecting gave exactly one event.
     */
    private MaxDisplayBoard connect() {
        plugIn(device);
        service = bind(client);
        // Moves the clock past the delay before the service reports the board connected.
        idleFor(200);
        assertEquals(Arrays.asList(CONNECTED), events.list);
        return MaxDisplayBoard.current();
    }

    /** The service keeps its port in a static field: unplugging clears it for the next test. */
    @After
    public void unplugBoard() {
        unplug(device);
    }

    @Test
    public void connectsWhenBoundWithTheBoardAttached() {
        assertFalse(connect().isClosed());
    }

    @Test
    public void deniedBoardIsNotConnectedAndItsDetachIsHandled() {
        ((PermissionGrantingUsbManager) Shadow.extract(app().getSystemService(Context.USB_SERVICE))).denyNextRequest();
        // With permission refused, no connected event comes, yet the later detach still yields
        // DEVICE_DISCONNECTED.
        plugIn(device);
        bind(client);
        idleFor(200);
        unplug(device);
        assertEquals(Arrays.asList("DEVICE_DISCONNECTED"), events.list);
    }

    @Test
    public void commandsGoOneAfterAnotherAndEachReplyCompletesItsOperation() {
        MaxDisplayBoard board = connect();
        // How many commands the board had got when each operation completed
        List<Integer> received = new ArrayList<>();
        // Wraps events.outcome so that each success or failure also records how many commands the
        // board had by then; timeouts are only logged.
        Function<String, OperationCallbackInterface> outcome = command -> new OperationCallbackInterface() {
            public void successCallback() { received.add(board.commands().size()); events.outcome(command).successCallback(); }
            public void failCallback() { received.add(board.commands().size()); events.outcome(command).failCallback(); }
            public void timeoutCallback() { events.outcome(command).timeoutCallback(); }
        };
        // The first command, MAX:STATUS, gets an ERR reply and so completes as a failure.
        board.refuseNextCommand();
        // All six are queued at once, and the checks below show they go out one at a time.
        client.sendGetStatusMessage(outcome.apply("MAX:STATUS"));
        client.sendGestureOnMessage(outcome.apply("MAX:GEST-ON"));
        client.sendGestureOffMessage(outcome.apply("MAX:GEST-OFF"));
        client.sendDataOnMessage(outcome.apply("MAX:DATA-ON"));
        client.sendDataOffMessage(outcome.apply("MAX:DATA-OFF"));
        client.sendSystemResetMessage(outcome.apply("MAX:SYSRESET"));
        // 13 events: the connected one, plus an outcome and a response for each of the six
        // commands.
        events.await(13);

        List<String> commands = Arrays.asList(
                "MAX:STATUS", "MAX:GEST-ON", "MAX:GEST-OFF", "MAX:DATA-ON", "MAX:DATA-OFF", "MAX:SYSRESET");
        // For each reply, the outcome comes before the response line.
        List<String> expected = new ArrayList<>(Arrays.asList(CONNECTED,
                "MAX:STATUS fail", "response M01:MAX:STATUS:S01:ERR\r\n"));
        // Skips MAX:STATUS, which failed.
        for (String command : commands.subList(1, 6)) {
            expected.add(command + " success");
            expected.add("response M01:" + command + ":S01:OK\r\n");
        }
        assertEquals(commands, board.commands());
        assertEquals(expected, events.list);
        // Each operation completed when exactly its own command had reached the board, counts 1
        // through 6. So a command goes out only after the reply to the one before.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6), received);
    }

    @Test
    public void commandWithNoBoardTimesOutAndTheNextQueuedOneGoes() {
        // The first is sent before the service connects
        client.sendGetStatusMessage(events.outcome("MAX:STATUS"));
        // Bound with no board attached, so nothing can answer.
        bind(client);
        client.sendGestureOnMessage(events.outcome("MAX:GEST-ON"));
        idleFor(200);
        // After 200 ms only the first command has timed out; the second was still waiting in the
        // queue.
        assertEquals(Arrays.asList("MAX:STATUS timeout"), events.list);
        // Another 200 ms times out the second, so it was sent only once the first had ended.
        idleFor(200);
        assertEquals(Arrays.asList("MAX:STATUS timeout", "MAX:GEST-ON timeout"), events.list);
    }

    @Test
    public void encoderFrameReachesOnDataAsFourRoundedValues() throws Exception {
        MaxDisplayBoard board = connect();
        // Registered after this client: another client of this process, and one whose process died
        Events others = new Events();
        // Two extra clients: a live one in this process, and one whose send always throws
        // DeadObjectException, as a client in a dead process would.
        for (Messenger other : new Messenger[] {new UsbSerialClient(others).mMessenger, new Messenger(new IMessenger.Stub() {
            @Override
            public void send(Message message) throws DeadObjectException {
                throw new DeadObjectException();
            }
        })}) {
            Message register = Message.obtain(null, UsbSerialService.MSG_REGISTER_CLIENT);
            register.replyTo = other;
            // Registers each one straight with the service, through the client's messenger to it.
            client.mService.send(register);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // A frame split across two reads is not decoded
        board.send("!#00012#0003");
        board.send("4#00056#00078\r\n");
        // The whole frame in one read decodes to 12, 34, 56 and 78.
        board.send("!#00012#00034#00056#00078\r\n");
        events.await(2);
        others.await(1);
        assertEquals(Arrays.asList(CONNECTED, "data [12.0, 34.0, 56.0, 78.0]"), events.list);
        // The throwing client does not keep the frame from the live ones.
        assertEquals(Arrays.asList("data [12.0, 34.0, 56.0, 78.0]"), others.list);
    }

    @Test
    public void gestureReachesOnGestureAndAnUnknownLineNoCallback() {
        MaxDisplayBoard board = connect();
        // An unknown line gives no callback, so the gesture is the second event.
        board.send("HELLO\r\n");
        board.send("GES:L\r\n");
        events.await(2);
        assertEquals(Arrays.asList(CONNECTED, "gesture GES:L\r\n"), events.list);
    }

    @Test
    public void detachClosesThePortAndAttachSetsItUpAgain() {
        MaxDisplayBoard first = connect();
        // Detaching closes the connection the port used.
        unplug(device);
        assertEquals(Arrays.asList(CONNECTED, "DEVICE_DISCONNECTED"), events.list);
        assertTrue(first.isClosed());

        // Reattaching needs no new bind: the service still holds the client and sets up a new
        // connection.
        plugIn(device);
        idleFor(200);
        // A new connection brings a new board object, with its own command list.
        MaxDisplayBoard second = MaxDisplayBoard.current();
        assertNotSame(first, second);
        client.sendGetStatusMessage(events.outcome("MAX:STATUS"));
        events.await(5);
        assertEquals(Arrays.asList(CONNECTED, "DEVICE_DISCONNECTED", CONNECTED,
                "MAX:STATUS success", "response M01:MAX:STATUS:S01:OK\r\n"), events.list);
        assertEquals(Arrays.asList("MAX:STATUS"), second.commands());
    }

    @Test
    public void unbindUnregistersTheClientAndUnbinds() {
        connect();
        // After unbinding, the detach below no longer reaches this client.
        client.unbindService();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app()).getUnboundServiceConnections().contains(client.mConnection));
        unplug(device);
        assertEquals(Arrays.asList(CONNECTED), events.list);
    }

    /** As the system does once no client is bound */
    @Test
    public void destroyingTheServiceClosesThePortAndUnregistersItsReceiver() {
        MaxDisplayBoard board = connect();
        // Closes the board's connection and leaves no receivers registered with the app.
        service.onDestroy();
        assertTrue(board.isClosed());
        assertTrue(shadowOf(app()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void boardWithOtherIdsIsNeverConnected() {
        // Same vendor with another product id, so the probe table has no driver for it.
        UsbDevice other = MaxDisplayBoard.device(MaxDisplayBoard.VENDOR_ID, 9999, true);
        plugIn(other);
        bind(client);
        // A device with no manufacturer name
        plugIn(new UsbDevice.Builder("/dev/bus/usb/1/2", 1, 2, 0, 0, 0, null, null, "1.0", new UsbConfiguration[0],
                null, false, false, false, false, false).build(new IUsbSerialReader.Default()));
        // Plugs in the other board again after binding.
        plugIn(other);
        // Well past the 200 ms delay, and still no event arrives.
        idleFor(1000);
        assertEquals(Arrays.asList(), events.list);
    }
}
