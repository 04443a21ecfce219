/*
 * Exposes a USB device as a single serial port. open claims the device's CDC communication and
 * data interfaces on a connection the caller opened, and picks the data interface's bulk
 * endpoints. After that, read and write move bytes over those endpoints, and setParameters sends
 * the line settings through the communication interface. Each I/O method first fetches the
 * connection through openConnection, so any call before open or after close throws IOException. A
 * second open without a close in between also throws, and close ends the connection by closing it.
 */
package com.zenbelor.maxdisplay.usbcommlib.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Driver for a USB CDC-ACM serial device: one port over the device's communication and data
 * interfaces.
 */
public class CdcAcmSerialDriver implements UsbSerialDriver {

    /** Class request to the communication interface: set baud rate, stop bits, parity, data bits. */
    private static final int SET_LINE_CODING = 0x20;
    /**
     * bmRequestType 0x21: host to device, class request, addressed to an interface.
     */
    private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;
    /**
     * Timeout in milliseconds for the SET_LINE_CODING control transfer.
     */
    private static final int CONTROL_TIMEOUT_MILLIS = 5000;

    private final UsbDevice mDevice;
    /**
     * One port per driver: getPorts hands out this same instance every time, so all callers share
     * its open state.
     */
    private final UsbSerialPort mPort = new CdcAcmSerialPort();

    public CdcAcmSerialDriver(UsbDevice device) {
        mDevice = device;
    }

    @Override
    public UsbDevice getDevice() {
        return mDevice;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(mPort);
    }

    class CdcAcmSerialPort implements UsbSerialPort {

        /**
         * Volatile so that a close on one thread is seen by a reader looping on another; the other
         * fields are written only in open.
         */
        private volatile UsbDeviceConnection mConnection;
        private UsbInterface mControlInterface;
        private UsbInterface mDataInterface;
        private UsbEndpoint mReadEndpoint;
        private UsbEndpoint mWriteEndpoint;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (connection == null) {
                throw new IOException("No connection to the device");
            }
            if (mConnection != null) {
                throw new IOException("Port already open");
            }
            // Set before claiming, because claim and the error path's close both read it.
            mConnection = connection;
            // Cleared so that values from an earlier open never carry into this one.
            mControlInterface = null;
            mDataInterface = null;
            mReadEndpoint = null;
            mWriteEndpoint = null;
            try {
                for (int i = 0; i < mDevice.getInterfaceCount(); i++) {
                    UsbInterface usbInterface = mDevice.getInterface(i);
                    // Each interface of a matching class is claimed as it is found; if several
                    // match, the field keeps the last one.
                    if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                        mControlInterface = claim(usbInterface);
                    } else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                        mDataInterface = claim(usbInterface);
                    }
                }
                if (mControlInterface == null || mDataInterface == null) {
                    throw new IOException("No CDC communication and data interfaces");
                }
                for (int i = 0; i < mDataInterface.getEndpointCount(); i++) {
                    UsbEndpoint endpoint = mDataInterface.getEndpoint(i);
                    // Only bulk endpoints count; an interrupt endpoint, such as the one on the
                    // communication interface, is skipped.
                    if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        continue;
                    }
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        mReadEndpoint = endpoint;
                    } else {
                        mWriteEndpoint = endpoint;
                    }
                }
                if (mReadEndpoint == null || mWriteEndpoint == null) {
                    throw new IOException("No bulk IN and OUT endpoints");
                }
            } catch (IOException e) {
                // Any failure releases what was claimed and closes the connection, leaving the
                // port closed so open can be tried again with a new connection.
                close();
                throw e;
            }
        }

        private UsbInterface claim(UsbInterface usbInterface) throws IOException {
            if (!mConnection.claimInterface(usbInterface, true)) {
                throw new IOException("Cannot claim interface " + usbInterface.getId());
            }
            return usbInterface;
        }

        @Override
        public void close() throws IOException {
            // Throws when the port is not open, so a second close fails.
            UsbDeviceConnection connection = openConnection();
            // Cleared before releasing, so other threads stop getting the connection from here on.
            mConnection = null;
            for (UsbInterface usbInterface : new UsbInterface[] {mControlInterface, mDataInterface}) {
                if (usbInterface != null) {
                    connection.releaseInterface(usbInterface);
                }
            }
            connection.close();
        }

        @Override
        public int read(byte[] dest, int timeoutMillis) throws IOException {
            UsbDeviceConnection connection = openConnection();
            // A negative result from bulkTransfer turns into 0, the same as no data within the
            // timeout.
            int length = connection.bulkTransfer(mReadEndpoint, dest, dest.length, timeoutMillis);
            return Math.max(length, 0);
        }

        @Override
        public void write(byte[] src, int timeoutMillis) throws IOException {
            UsbDeviceConnection connection = openConnection();
            // A short or failed transfer throws, so a normal return means all of src went out.
            if (connection.bulkTransfer(mWriteEndpoint, src, src.length, timeoutMillis) != src.length) {
                throw new IOException("Write failed");
            }
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // CDC line coding layout: four bytes of baud rate, least significant first, then stop
            // bits, parity and data bits. For 460800 (0x00070800) at 8N1 this gives 00 08 07 00 00
            // 00 08.
            byte[] lineCoding = {
                    (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    (byte) stopBits, (byte) parity, (byte) dataBits};
            UsbDeviceConnection connection = openConnection();
            // wValue is 0 and wIndex is the communication interface's id, which the request
            // addresses; a negative result means the transfer failed.
            if (connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_LINE_CODING, 0,
                    mControlInterface.getId(), lineCoding, lineCoding.length, CONTROL_TIMEOUT_MILLIS) < 0) {
                throw new IOException("SET_LINE_CODING failed");
            }
        }

        private UsbDeviceConnection openConnection() throws IOException {
            // Reads the volatile field once, so the caller keeps one connection value even if
            // close runs meanwhile.
            UsbDeviceConnection connection = mConnection;
            if (connection == null) {
                throw new IOException("Port not open");
            }
            return connection;
        }
    }
}
