package com.zenbelor.maxdisplay.usbcommlib;

/**
 *	This class implements the abstraction layer for an operation request
 */
public class Operation
{
	private String command;
	public OperationCallbackInterface mOperationCallbackInterface;

	/**
	 *	Constructor
	 *
	 * @param	command		The string to write into the USB serial port
	 * @param	operationCallbackInterface		Callback to be called once for a certain result
	 */
	public Operation(String command, OperationCallbackInterface operationCallbackInterface)
	{
		// The command string is sent exactly as stored here; the manager reads it again only when
		// this operation reaches the head of the queue.
		this.command = command;
		this.mOperationCallbackInterface = operationCallbackInterface;
	}

	/**
	 *	Returns the command this operation is waiting to complete
	 * @return	command			The string to write into the USB serial port
	 */
	public String getCommand()
	{
		return command;
	}
}
