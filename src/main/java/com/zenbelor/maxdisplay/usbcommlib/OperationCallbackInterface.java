package com.zenbelor.maxdisplay.usbcommlib;

/**
 *	This class implements the interface for a certain operation. An operation is defined by a command to send to the uC, and 3 different outcomes
 */
public interface OperationCallbackInterface
{
	/**
	 * The manager calls exactly one of these three per operation.
	 */
	void successCallback();
	void failCallback();
	void timeoutCallback();
}
