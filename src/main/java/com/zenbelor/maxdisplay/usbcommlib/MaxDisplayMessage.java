package com.zenbelor.maxdisplay.usbcommlib;

/**
 *	This class implements the message sent via CDC by the MaxDisplay IO capable product. The message can be one of three types:
 * int	MaxDisplayMessage.MSG_TYPE.CMD: Is a string containing a following uC mode or an error message
 * int	MaxDisplayMessage.MSG_TYPE.DATA: Is a vector containing the encoder data received by the uC
 * int	MaxDisplayMessage.MSG_TYPE.GESTURE: Is a string containing the gesture received by the uC
 */
public class MaxDisplayMessage
{
    /**
     *	The different types of message this class can be interpreted as, depending on received data:
     * 	UNKNOWN: an UNKNOWN event is reported when the MaxDisplayMessageManager doesn't know how to decode a string
     *	CMD: A command message is the one that can be received as a response to a command sent to the uC. It is recognised
     * 		by containing both the master and the slave identifiers
     *	DATA: A data message is received when the encoder data is enabled and the uC has new data to be transmitted. The message
     * 		contains "!#" followed by the encoder values separated by "#"
     * GESTURE: A gesture message is received when the gesture detection is enabled and the uC detected a swipe movement. The message
     * 		contains "GES:" followed by one character identifying the swipe detected
     */
    /*
     * The different types of messages interpreted by this class
     */
    enum MSG_TYPE {
        UNKNOWN,
        CMD,
        DATA,
        GESTURE
    }
    /**
     * Stays UNKNOWN when decodeMessage matches none of the markers; message and length are then
     * left unset, so message is null.
     */
    public MSG_TYPE message_type = MSG_TYPE.UNKNOWN;

    /**
     *
     * The message to interpret
     */
    public String message;

    /**
     * A vector containing the values of the four encoders if a DATA message was received, zeros otherwise
     */
    public float[] data = new float[4];

    /**
     * The length of the data vector, or of the message string for CMD and GESTURE messages
     */
    public int length = 0;

    /**
     *  The different types of gestures available
     */
    enum GESTURE_CODE{
        SWIPE_LEFT,
        SWIPE_RIGHT,
        SWIPE_UP,
        SWIPE_DOWN,
        DOUBLE_TAPS,
        SWIPE_UNKNOWN
    }
    /**
     * Defaults to SWIPE_UNKNOWN, so a GESTURE message whose text matches no known code reads the
     * same as an explicit "GES:O".
     */
    public GESTURE_CODE gesture = GESTURE_CODE.SWIPE_UNKNOWN;
}
