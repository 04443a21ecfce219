package com.zenbelor.maxdisplay.usbcommlib.util;

import com.zenbelor.maxdisplay.usbcommlib.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Arrays;

/**
 * Reads a port in a loop on the thread that runs it and hands what it reads to a listener.
 */
public class SerialInputOutputManager implements Runnable {

    /**
     * Also bounds how long the loop takes to notice stop.
     */
    private static final int READ_TIMEOUT_MILLIS = 50;

    private final UsbSerialPort mPort;
    private final Listener mListener;
    /**
     * Reused for every read, so each chunk is copied out before the next read overwrites it.
     */
    private final byte[] mBuffer = new byte[4096];
    private volatile boolean mRunning = true;

    public interface Listener {
        /** Called with each non-empty chunk read from the port. */
        void onNewData(byte[] data);

        /** Called when reading fails; the loop has ended. */
        void onRunError(Exception e);
    }

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        mPort = port;
        mListener = listener;
    }

    /**
     * Ends the loop after the read in progress.
     */
    public void stop() {
        mRunning = false;
    }

    @Override
    public void run() {
        try {
            // Only an IOException reaches onRunError. A RuntimeException, for example from the
            // listener, ends run without it.
            while (mRunning) {
                int length = mPort.read(mBuffer, READ_TIMEOUT_MILLIS);
                // A timeout reads 0 bytes and is skipped.
                if (length > 0) {
                    mListener.onNewData(Arrays.copyOf(mBuffer, length));
                }
            }
        } catch (IOException e) {
            mListener.onRunError(e);
        }
    }
}
