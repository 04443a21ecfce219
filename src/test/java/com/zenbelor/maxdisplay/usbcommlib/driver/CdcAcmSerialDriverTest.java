/*
 * Tests probing and the CdcAcmSerialDriver port against MaxDisplayBoard through Robolectric's
 * UsbManager. The prober must pick only the board's ids, setParameters must send the expected line
 * coding, and open must fail when the connection or the data interface is missing.
 */
package com.zenbelor.maxdisplay.usbcommlib.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.zenbelor.maxdisplay.board.MaxDisplayBoard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CdcAcmSerialDriverTest {

    private final UsbManager usbManager =
            (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);

    /**
     * Attaches the device, probes with a table holding only the board's ids, and returns the one
     * port of the one driver found.
     */
    private UsbSerialPort probeBoard(UsbDevice device) {
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        ProbeTable table = new ProbeTable();
        table.addProduct(MaxDisplayBoard.VENDOR_ID, MaxDisplayBoard.PRODUCT_ID, CdcAcmSerialDriver.class);
        List<UsbSerialDriver> drivers = new UsbSerialProber(table).findAllDrivers(usbManager);
        assertEquals(1, drivers.size());
        // The driver wraps the attached device object itself.
        assertSame(device, drivers.get(0).getDevice());
        return drivers.get(0).getPorts().get(0);
    }

    @Test
    public void proberLeavesOutDevicesWithOtherIds() {
        // These devices differ from the board in product id or vendor id alone; the prober must
        // leave them out, so probeBoard's count of one holds.
        shadowOf(usbManager).addOrUpdateUsbDevice(MaxDisplayBoard.device(MaxDisplayBoard.VENDOR_ID, 9999, true), true);
        shadowOf(usbManager).addOrUpdateUsbDevice(MaxDisplayBoard.device(4321, MaxDisplayBoard.PRODUCT_ID, true), true);
        probeBoard(MaxDisplayBoard.device(MaxDisplayBoard.VENDOR_ID, MaxDisplayBoard.PRODUCT_ID, true));
    }

    @Test
    public void setParametersSendsTheLineCodingFor460800_8N1() throws IOException {
        UsbDevice device = MaxDisplayBoard.device(MaxDisplayBoard.VENDOR_ID, MaxDisplayBoard.PRODUCT_ID, true);
        UsbSerialPort port = probeBoard(device);
        port.open(usbManager.openDevice(device));
        port.setParameters(460800, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
        // 460800 is 0x00070800, sent least significant byte first, then 1 stop bit (0), no parity
        // (0) and 8 data bits.
        assertArrayEquals(new byte[] {0x00, 0x08, 0x07, 0x00, 0, 0, 8}, MaxDisplayBoard.current().lineCoding());
        port.close();
    }

    @Test
    public void openFailsWithoutAConnectionOrTheDataInterface() {
        // This device has no data interface.
        UsbDevice device = MaxDisplayBoard.device(MaxDisplayBoard.VENDOR_ID, MaxDisplayBoard.PRODUCT_ID, false);
        UsbSerialPort port = probeBoard(device);
        // A null connection throws before anything is claimed.
        assertThrows(IOException.class, () -> port.open(null));
        // The control interface gets claimed but the data one is missing, so open throws and
        // closes the connection, as the next line checks.
        assertThrows(IOException.class, () -> port.open(usbManager.openDevice(device)));
        assertTrue(MaxDisplayBoard.current().isClosed());
    }
}
