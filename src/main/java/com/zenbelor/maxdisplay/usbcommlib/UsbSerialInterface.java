package com.zenbelor.maxdisplay.usbcommlib;

/**
 *	This class implements the interface receiving the events reported by UsbSerialClient.
 *	Here we have the response callbacks and they have following meanings:
 *
 *	onCommandResponse:	callback to be called on a response from uC on a specific command
 *	onGesture:			callback to be called when a gesture occurs
 *	onData:				callback to be called when encoder data is sent by the uC
 *	onDeviceConnected:	callback to be called when the service reports the device as connected
 *	onDeviceDisconnected:	callback to be called when the service reports the device as disconnected
 *
 */
public interface UsbSerialInterface {
	/**
	 * Receives the raw reply text, including the terminator, for every CMD message, whether or not
	 * an operation was waiting.
	 */
	void onCommandResponse(String response);
	void onGesture(String gesture);
	/**
	 * Receives the four rounded encoder values.
	 */
	void onData(float[] data);
	void onDeviceConnected(String response);
	void onDeviceDisconnected(String response);
}
