package com.zenbelor.maxdisplay.usbcommlib.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * One serial port of a {@link UsbSerialDriver}.
 */
public interface UsbSerialPort {

    /** 8 data bits, as SET_LINE_CODING carries it (bDataBits). */
    int DATABITS_8 = 8;

    /** 1 stop bit, as SET_LINE_CODING carries it (bCharFormat). */
    int STOPBITS_1 = 0;

    /** No parity, as SET_LINE_CODING carries it (bParityType). */
    int PARITY_NONE = 0;

    /**
     * Claims the port's interfaces on an opened connection.
     *
     * @param connection the connection to the port's device
     * @throws IOException when the connection is null or the device lacks what the port needs
     */
    void open(UsbDeviceConnection connection) throws IOException;

    /**
     * Releases the port's interfaces and closes its connection.
     */
    void close() throws IOException;

    /**
     * Reads what the device has sent.
     *
     * @return the number of bytes read, 0 when nothing came within the timeout
     */
    int read(byte[] dest, int timeoutMillis) throws IOException;

    /**
     * Writes all of src to the device.
     */
    void write(byte[] src, int timeoutMillis) throws IOException;

    /**
     * Sets the line's baud rate, data bits, stop bits and parity.
     */
    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;
}
