/*
 * Tests MaxDisplayMessageManager on its own. Commands written through a registered
 * CdcAcmSerialDriver port must reach the MaxDisplayBoard shadow behind the connection.
 * decodeMessage and isSuccessCommandResponse must sort what the board sends into command replies,
 * gestures and unknown lines.
 */
package com.zenbelor.maxdisplay.usbcommlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.zenbelor.maxdisplay.board.MaxDisplayBoard;
import com.zenbelor.maxdisplay.usbcommlib.driver.CdcAcmSerialDriver;
import com.zenbelor.maxdisplay.usbcommlib.driver.UsbSerialPort;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MaxDisplayMessageManagerTest {

    private final MaxDisplayMessageManager manager = new MaxDisplayMessageManager();

    /** The registered port is static: clear it for the next test. */
    @After
    public void unregisterPort() {
        manager.unregisterUsbSerialPort();
    }

    /**
     * Turns the text into UTF-8 bytes, the form in which the port delivers it.
     */
    private MaxDisplayMessage decode(String text) {
        return manager.decodeMessage(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void eachCommandIsWrittenToTheRegisteredPort() throws Exception {
        UsbDevice device = MaxDisplayBoard.device(MaxDisplayBoard.VENDOR_ID, MaxDisplayBoard.PRODUCT_ID, true);
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        UsbSerialPort port = new CdcAcmSerialDriver(device).getPorts().get(0);
        // Opening claims the interfaces, which makes this connection's board the one
        // MaxDisplayBoard.current returns.
        port.open(usbManager.openDevice(device));
        manager.registerUsbSerialPort(port);

        manager.getStatus();
        manager.setDataOn();
        manager.setDataOff();
        manager.setGestureOn();
        manager.setGestureOff();
        manager.systemReset();
        // A command the board does not know still goes out as given.
        manager.writeCommand("MAX:NOPE");

        // The board records each bulk OUT transfer as one string. So each command went out in its
        // own write, in call order, with no line ending.
        assertEquals(Arrays.asList("MAX:STATUS", "MAX:DATA-ON", "MAX:DATA-OFF", "MAX:GEST-ON", "MAX:GEST-OFF",
                "MAX:SYSRESET", "MAX:NOPE"), MaxDisplayBoard.current().commands());
        port.close();
    }

    @Test
    public void decodeMessageAndIsSuccessCommandResponseClassifyWhatTheBoardSends() {
        // The board's reply form: M01, the command, S01 and the result, ending in CRLF.
        MaxDisplayMessage ok = decode("M01:MAX:STATUS:S01:OK\r\n");
        assertEquals(MaxDisplayMessage.MSG_TYPE.CMD, ok.message_type);
        // message keeps the whole text, line ending included.
        assertEquals("M01:MAX:STATUS:S01:OK\r\n", ok.message);
        assertTrue(manager.isSuccessCommandResponse(ok));
        // The same reply with ERR is still a command reply, but not a success.
        assertFalse(manager.isSuccessCommandResponse(decode("M01:MAX:STATUS:S01:ERR\r\n")));

        // Listed in the order GESTURE_CODE declares its values, since the loop matches them by
        // index.
        String[] lines = {"GES:L\r\n", "GES:R\r\n", "GES:U\r\n", "GES:D\r\n", "GES:T\r\n", "GES:O\r\n"};
        for (int i = 0; i < lines.length; i++) {
            MaxDisplayMessage gesture = decode(lines[i]);
            assertEquals(MaxDisplayMessage.MSG_TYPE.GESTURE, gesture.message_type);
            assertEquals(MaxDisplayMessage.GESTURE_CODE.values()[i], gesture.gesture);
        }
        // Only a CMD message counts as success, even when it holds ":OK"
        assertFalse(manager.isSuccessCommandResponse(decode("GES:OK\r\n")));

        MaxDisplayMessage unknown = decode("HELLO\r\n");
        assertEquals(MaxDisplayMessage.MSG_TYPE.UNKNOWN, unknown.message_type);
        assertFalse(manager.isSuccessCommandResponse(unknown));
    }
}
