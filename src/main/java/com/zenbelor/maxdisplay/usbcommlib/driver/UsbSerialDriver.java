package com.zenbelor.maxdisplay.usbcommlib.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

/**
 * Driver for USB serial devices.
 */
public interface UsbSerialDriver {

    /**
     * Returns the raw {@link UsbDevice} backing this port.
     *
     * @return the device
     */
    UsbDevice getDevice();

    /**
     * Returns all available ports for this device.
     *
     * @return the ports
     */
    List<UsbSerialPort> getPorts();
}
