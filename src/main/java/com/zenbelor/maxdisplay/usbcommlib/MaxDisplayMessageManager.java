package com.zenbelor.maxdisplay.usbcommlib;

import android.util.Log;

import com.zenbelor.maxdisplay.usbcommlib.driver.UsbSerialPort;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * This class implements an abstraction layer for the message exchange between Android and Microcontroller on MaxDisplay IO product.
 * An example of communication can be seen below:
 *
 *  ANDROID: Turn On gestures
 *  UC: Acknowledge command
 *  ANDROID: Swipe Right
 *  UC: Notify Android
 *  ANDROID: Turn Off gestures
 *  UC: Acknowledge command
 *  ANDROID: Turn On data transmission
 *  UC: Acknowledge command
 *     .
 *     .
 *     .
 *  ANDROID: Turn Off data transmission
 *  UC: Acknowledge command
 *
 */
public class MaxDisplayMessageManager
{
    /**
     * The debug TAG to identify logs from this class
     */
    private static final String TAG = "MaxDisplayMsgManager";

    /**
     * Debug flag to see additional logs about library execution
     */
    private static final boolean DEBUG = false;
    /**
     * A message containing both of these strings is treated as a command response from the uC
     */
    private static final String MAX_MASTER = "M01";
    private static final String MAX_SLAVE = "S01";

    /**
     * List of all possible commands that can be send to uC.
     * These must be used with 'writeCommand' method.
     * Additional info about each command can be found in the comments for each command.
     */
    /**
     *  Returns current status of the microcontroller. Responses can be (see ':OK' and ':ERR' for full Response String):
     *  - idle (When uC has no mode set, only responds to messages, doesn't take initiatives itself like sending data)
     *  - gesture detection (When uC waits for gestures, it notifies host only when one is detected)
     *  - encoders (When encoder data is sent autonomously on a specified interval, the uC takes initiatives itself)
     */
    public static final String MAX_STATUS = "MAX:STATUS";
    /**
     *  Turn on encoders data transmisson.
     */
    public static final String MAX_DATA_ON = "MAX:DATA-ON";
    /**
     *  Turn off encoders data transmisson. To be used in conjunction with 'setDataOn'
     */
    public static final String MAX_DATA_OFF = "MAX:DATA-OFF";
    /**
     *  Turn on gesture detection mode. To be used in conjunction with 'setGestureOff'
     */
    public static final String MAX_GESTURE_ON = "MAX:GEST-ON";
    /**
     *  Turn off gesture detection mode. To be used in conjunction with 'setGestureOn'
     */
    public static final String MAX_GESTURE_OFF = "MAX:GEST-OFF";
    /**
     *  Makes the uC performn a reboot. Can be used at any time.
     */
    public static final String MAX_SYSTEM_RESET = "MAX:SYSRESET";

    /**
     * List of all possible responses received from uC.
     * These must be used with 'decodeMessage' method.
     * Additional info about each response can be found in the comments for each response.
     */

    /**
     * When received from uC it means:
     *  1) Command received is succesfully parsed
     *  2) Command received is acknowledged
     *  3) If it was a status request it's successful and one of the following states are returned:
     *      - idle
     *      - gesture detection
     *      - encoder data
     */
    private static final String MAX_OK = ":OK\r\n";
    /**
     * When received from uC it means:
     *  1) Command received is not succesfully parsed
     *  2) Command is ignored because of a system error
     */
    private static final String MAX_ERROR = ":ERR\r\n";
    /**
     * When received from uC it means:
     *  1) Command was not received
     *  2) Command was not parsed
     */
    private static final String MAX_TIMEOUT = ":TIMEOUT\r\n";
    /**
     * When received from uC it means:
     *  1) Command received is not recognised as one of the commands accepted (see commands above)
     */
    private static final String MAX_UNKNOWN_COMMAND = ":UNKNOWN_CMD\r\n";
    /**
     * When received from uC it means:
     *  1) Message received is not recognised as a command at all
     */
    private static final String MAX_NOT_A_COMMAND = ":NOT_CMD\r\n";

    /**
     * List of all possible gestures notifications received from uC.
     * These must be used with 'decodeMessage' method.
     * Additional info about each notification can be found in the comments for each response.
     */

    /**
     * All the different types of gestures received from uC
     * 1) Swipe Left
     * 2) Swipe Right
     * 3) Swipe Up
     * 4) Swipe Down
     * 5) Double Taps
     * 6) Unknown (a gesture the uC doesn't know how to interpret)
     */
    private static final String MAX_SWIPE_LEFT = "GES:L\r\n";
    private static final String MAX_SWIPE_RIGHT = "GES:R\r\n";
    private static final String MAX_SWIPE_UP = "GES:U\r\n";
    private static final String MAX_SWIPE_DOWN = "GES:D\r\n";
    private static final String MAX_DOUBLE_TAPS = "GES:T\r\n";
    private static final String MAX_SWIPE_UNKNOWN = "GES:O\r\n";

    /**
     * Data received associated headers
     * 1) Header indicating encoder data start
     * 2) Header indicating encoder data separator (between encoder0 and encoder1 for example)
     */
    private static final String MAX_DATA_HEADER = "!#";
    private static final String MAX_DATA_SEPARATOR = "#";

    /**
     * Gesture received associated headers
     * 1) Header indicating gesture received
     */
    private static final String MAX_GESTURE_HEADER = "GES:";

    /**
     * Local object used to send messages to the uC via CDC
     */
    private static UsbSerialPort pPort = null;

    /**
     *  Function to provide a valid serial port to object, to be used in CDC communication
     */
    public void registerUsbSerialPort(UsbSerialPort port){
        // A null argument is ignored and keeps any port already registered; use
        // unregisterUsbSerialPort to clear it.
        if (port != null){
            pPort = port;
        }
    }

    public void unregisterUsbSerialPort(){
        if (pPort != null){
            pPort = null;
        }
    }

    /**
     * Writes the command to the USB serial port.
     * To be used internally by this library methods.
     * String to be a valid IO capable command, otherwise nothing happens on the uC.
     *
     * @param command String containing the command to be sent to uC
     */
    public void writeCommand(String command)
    {
        if (pPort != null) {
            try {
                // The second argument is the write timeout passed to UsbSerialPort. No line
                // terminator is appended, so the command bytes are sent exactly as given.
                pPort.write(command.getBytes(StandardCharsets.UTF_8), 2);//send data to serial port
            } catch (IOException e) {
                // A failed write is only printed; callers get no signal, and a queued operation
                // will then end by timeout.
                e.printStackTrace();
            }
        }else {
            Log.d(TAG, "Port not available");
        }
    }

    /**
     * Decodes an incoming message from uC.
     *
     * @param data  A byte array containing the data received from USB serial
     * @return	A MaxDisplayMessage object, see typedef for fields
     */
    public MaxDisplayMessage decodeMessage(byte[] data)
    {
        /*
         * The different types of message we can receive are commands, data and gestures,
         * to be separated use the markers sent.
         */
        /*
         * The received info from CDC messages is a byte array, must be converted to string
         */
        String asciiData = new String(data, StandardCharsets.UTF_8);

        MaxDisplayMessage ret = new MaxDisplayMessage();

        /*
         * Command responses contain both the master and the slave identifiers
         */
        if (asciiData.contains(MAX_MASTER) && asciiData.contains(MAX_SLAVE)){
            ret.message_type = MaxDisplayMessage.MSG_TYPE.CMD;
            ret.message = asciiData;
            ret.length = asciiData.length();
        }else{
            /*
             * Data is always identified by a prefix followed by the encoder values at fixed positions
             */
            if (asciiData.contains(MAX_DATA_HEADER)){

                ret.message = asciiData;
                ret.message_type = MaxDisplayMessage.MSG_TYPE.DATA;

                // Fixed offsets assume the layout "!#" + 5 chars + "#" + 5 chars, and so on; a
                // shorter message, such as a frame split across reads, or a non-numeric field
                // cannot be decoded and is returned as UNKNOWN.
                try {
                    ret.data[0] = Math.round(Float.parseFloat(asciiData.substring(2, 7)));
                    ret.data[1] = Math.round(Float.parseFloat(asciiData.substring(8, 13)));
                    ret.data[2] = Math.round(Float.parseFloat(asciiData.substring(14, 19)));
                    ret.data[3] = Math.round(Float.parseFloat(asciiData.substring(20, 25)));
                    ret.length = 4;
                } catch (StringIndexOutOfBoundsException | NumberFormatException e) {
                    ret = new MaxDisplayMessage();
                }
            }else{
                /*
                 * Gestures are always identified by a prefix
                 */
                if (asciiData.contains(MAX_GESTURE_HEADER)){
                    ret.message_type = MaxDisplayMessage.MSG_TYPE.GESTURE;
                    ret.message = asciiData;
                    ret.length = asciiData.length();

                    // The switch compares the whole decoded string, including the trailing "\r\n";
                    // any extra bytes in the same buffer leave gesture at its default.
                    switch (asciiData)
                    {
                        case MAX_SWIPE_LEFT:
                            ret.gesture = MaxDisplayMessage.GESTURE_CODE.SWIPE_LEFT;
                            break;
                        case MAX_SWIPE_RIGHT:
                            ret.gesture = MaxDisplayMessage.GESTURE_CODE.SWIPE_RIGHT;
                            break;
                        case MAX_SWIPE_UP:
                            ret.gesture = MaxDisplayMessage.GESTURE_CODE.SWIPE_UP;
                            break;
                        case MAX_SWIPE_DOWN:
                            ret.gesture = MaxDisplayMessage.GESTURE_CODE.SWIPE_DOWN;
                            break;
                        case MAX_DOUBLE_TAPS:
                            ret.gesture = MaxDisplayMessage.GESTURE_CODE.DOUBLE_TAPS;
                            break;
                        case MAX_SWIPE_UNKNOWN:
                            ret.gesture = MaxDisplayMessage.GESTURE_CODE.SWIPE_UNKNOWN;
                            break;
                    }
                }
            }
        }
        /*
         * Return the object used with all the information
         */
        return ret;
    }

    /**
     * Returns true if command sent was executed sucessfully or false.
     *
     * @param mMaxDisplayMessage object returned by uC as response for request
     */
    public boolean isSuccessCommandResponse(MaxDisplayMessage mMaxDisplayMessage)
    {
        // A non-CMD message never counts as success, even when it contains ":OK".
        if (mMaxDisplayMessage.message_type == MaxDisplayMessage.MSG_TYPE.CMD)
        {
            // Success is only a substring test for ":OK\r\n"; every other CMD reply, such as
            // ":ERR" or ":TIMEOUT", counts as failure.
            if (mMaxDisplayMessage.message.contains(MAX_OK))
                return true;
            else
                return false;
        }
        else
        {
            return false;
        }
    }
    /**
     * Basic command to check library communication with uC.
     */
    public void getStatus()
    {
        if (pPort != null) {
            try {
                pPort.write(MAX_STATUS.getBytes(StandardCharsets.UTF_8), 2);//send data to serial port
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else {
            Log.d(TAG, "Port not available");
        }
    }

    /**
     * Command used to turn on encoding data transmission.
     */
    public void setDataOn()
    {
        if (pPort != null) {
            try {
                pPort.write(MAX_DATA_ON.getBytes(StandardCharsets.UTF_8), 2);//send data to serial port
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else {
            Log.d(TAG, "Port not available");
        }
    }

    /**
     * Command used to turn off encoding data transmission.
     */
    public void setDataOff()
    {
        if (pPort != null) {
            try {
                pPort.write(MAX_DATA_OFF.getBytes(StandardCharsets.UTF_8), 2);//send data to serial port
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else {
            Log.d(TAG, "Port not available");
        }
    }

    /**
     * Command used to turn on gesture detection.
     */
    public void setGestureOn()
    {
        if (pPort != null) {
            try {
                pPort.write(MAX_GESTURE_ON.getBytes(StandardCharsets.UTF_8), 2);//send data to serial port
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else {
            Log.d(TAG, "Port not available");
        }
    }

    /**
     * Command used to turn off gesture detection.
     */
    public void setGestureOff()
    {
        if (pPort != null) {
            try {
                pPort.write(MAX_GESTURE_OFF.getBytes(StandardCharsets.UTF_8), 2);//send data to serial port
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else {
            Log.d(TAG, "Port not available");
        }
    }

    /**
     * Command used to reset the uC connected via USB.
     */
    public void systemReset()
    {
        if (pPort != null) {
            try {
                pPort.write(MAX_SYSTEM_RESET.getBytes(StandardCharsets.UTF_8), 2);//send data to serial port
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else {
            Log.d(TAG, "Port not available");
        }
    }
}
