package com.zenbelor.maxdisplay.board;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN for the MaxDisplay IO board, a USB device that is not rebuilt here. It is a Robolectric
 * shadow of UsbDeviceConnection (named in robolectric.properties) that plays the board behind each
 * connection the host opens: it takes each bulk OUT transfer as one command and answers it on the
 * IN side, and it makes the board's UsbDevice for Robolectric's UsbManager.
 */
@Implements(UsbDeviceConnection.class)
public class MaxDisplayBoard {

    public static final int VENDOR_ID = 1234;
    public static final int PRODUCT_ID = 4321;

    private static final List<String> COMMANDS = Arrays.asList(
            "MAX:STATUS", "MAX:DATA-ON", "MAX:DATA-OFF", "MAX:GEST-ON", "MAX:GEST-OFF", "MAX:SYSRESET");
    private static final int SET_LINE_CODING = 0x20;

    /** The board behind the connection whose interfaces were claimed last. */
    private static volatile MaxDisplayBoard current;

    private final BlockingDeque<byte[]> toHost = new LinkedBlockingDeque<>();
    private final List<String> commands = new CopyOnWriteArrayList<>();
    private volatile boolean refuseNext;
    private volatile boolean closed;
    private volatile byte[] lineCoding;

    /**
     * The board's UsbDevice: a CDC communication interface with an interrupt endpoint and, when
     * withData, a CDC data interface with bulk IN and OUT endpoints.
     */
    public static UsbDevice device(int vendorId, int productId, boolean withData) {
        UsbInterface control = new UsbInterface(0, 0, "CDC control", UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new Parcelable[] {new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16)});
        UsbInterface data = new UsbInterface(1, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "CDC", 0x80, 50);
        configuration.setInterfaces(withData ? new Parcelable[] {control, data} : new Parcelable[] {control});
        return new UsbDevice.Builder("/dev/bus/usb/" + vendorId + "/" + productId, vendorId, productId,
                UsbConstants.USB_CLASS_COMM, 0, 0, "STMicroelectronics", "MaxDisplay IO", "1.0",
                new UsbConfiguration[] {configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    public static MaxDisplayBoard current() {
        return current;
    }

    /** Sends text to the host, as the board does with a gesture line or an encoder frame. */
    public void send(String text) {
        toHost.add(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Makes the board answer the next command with ERR. */
    public void refuseNextCommand() {
        refuseNext = true;
    }

    /** The commands received, in order. */
    public List<String> commands() {
        return commands;
    }

    /** The last SET_LINE_CODING data received, or null. */
    public byte[] lineCoding() {
        return lineCoding;
    }

    /** True once the host closed this connection. */
    public boolean isClosed() {
        return closed;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        current = this;
        return !closed;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return !closed;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
            int length, int timeout) {
        if (closed) {
            return -1;
        }
        if (request == SET_LINE_CODING) {
            lineCoding = Arrays.copyOf(buffer, length);
        }
        return length;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (closed) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            String command = new String(buffer, 0, length, StandardCharsets.UTF_8);
            commands.add(command);
            String result = refuseNext ? "ERR" : COMMANDS.contains(command) ? "OK" : "UNKNOWN_CMD";
            refuseNext = false;
            send("M01:" + command + ":S01:" + result + "\r\n");
            return length;
        }
        try {
            byte[] chunk = toHost.poll(timeout, TimeUnit.MILLISECONDS);
            if (chunk == null) {
                return 0;
            }
            int count = Math.min(length, chunk.length);
            System.arraycopy(chunk, 0, buffer, 0, count);
            if (count < chunk.length) {
                toHost.addFirst(Arrays.copyOfRange(chunk, count, chunk.length));
            }
            return count;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    @Implementation
    protected void close() {
        closed = true;
    }
}
