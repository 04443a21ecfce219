package com.zenbelor.maxdisplay.usbcommlib;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.LinkedList;
import java.util.Queue;

/**
 * 	This class implements the Operation Manager. Requested operations are queued and their commands are sent to the
 * 	service one at a time; the next command is only sent once the current one got a response or timed out.
 */
public class OperationManagerClient
{
	private final boolean DEBUG = false;
	/**
	 * Operations wait here in FIFO order; only currentOp has been sent, and it is null exactly
	 * when nothing is in flight.
	 */
	private Queue<Operation> operations = new LinkedList<Operation>();
	private Operation currentOp = null;

	Messenger mService = null;

	private Handler handler = new Handler();
	private boolean timeout = false;
	private TimeoutTask mTimeoutTask = new TimeoutTask();
	private MaxDisplayMessageManager pMaxDisplayMsgManager = new MaxDisplayMessageManager();

	/**
	 *	Constructor
	 */
	public OperationManagerClient(){}

	/**
	 * Decode a received message and complete the pending operation if it is a command response
	 *
	 * @param	message		The bytes received from the service
	 */
	public MaxDisplayMessage processMessage(byte[] message)
	{
		/*
		 * Decode the message and fill a local object
		 */
		MaxDisplayMessage pMaxDisplayMessage = pMaxDisplayMsgManager.decodeMessage(message);

		/*
		 * If commands were sent parsed them to the entity waiting for response
		 */
		if (currentOp != null && pMaxDisplayMessage.message_type == MaxDisplayMessage.MSG_TYPE.CMD)
		{
			operationCompleted(pMaxDisplayMessage);
		}
		return pMaxDisplayMessage;
	}

	public void registerMessenger(Messenger service)
	{
		mService = service;
	}

	public void unregisterMessenger()
	{
		if (mService != null)
			mService = null;
	}

	/**
	 * 	Send a command to USB serial so uC can find it on the port
	 * @param cmd string containing the command to be sent
	 */
	public void sendCommand(String cmd) {
		Message message = Message.obtain(null, UsbSerialClient.MSG_COMMAND, 0, 0, 0);
		Bundle b = new Bundle();
		b.putString("COMMAND", cmd);
		message.setData(b);
		try
		{
			// With no Messenger registered yet, for example when a request is made before the
			// service connects, the command is dropped and the operation ends by timeout.
			if (mService != null)
				mService.send(message);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Add the received operation to the pending list and start the timer if necessary
	 *
	 * @param	operation	The operation from the caller
	 */
	public synchronized void request(Operation operation)
	{
		operations.add(operation);

		// Sends immediately only when idle; otherwise operationCompleted starts the next command
		// after the current one finishes.
		if (currentOp == null)
		{
			currentOp = operations.poll();
			sendCommand(currentOp.getCommand());
			setTimeoutTask();
		}
	}

	/**
	 * Process the response and call the user callback
	 *
	 * @param 	pMaxDisplayMessage 	The commmand response obtained on the usb serial port
	 */
	public synchronized void operationCompleted(MaxDisplayMessage pMaxDisplayMessage)
	{
		// A response reaching this point after the timeout path has already run finds currentOp
		// null, so completion is not guarded against a late reply.
		if (timeout == false)
		{
			clearTimeoutTask();
			if (pMaxDisplayMessage != null && pMaxDisplayMsgManager.isSuccessCommandResponse(pMaxDisplayMessage)) {
				// Notify the sender a positive response
				currentOp.mOperationCallbackInterface.successCallback();
			}else if (pMaxDisplayMessage != null && pMaxDisplayMsgManager.isSuccessCommandResponse(pMaxDisplayMessage) == false){
				// Notify the sender a negative response
				currentOp.mOperationCallbackInterface.failCallback();
			}
		}
		else
		{
			currentOp.mOperationCallbackInterface.timeoutCallback();
		}

		// Cleared before the next poll so that request() seen in between does not send a second
		// command concurrently.
		currentOp = null;
		if(operations.peek() != null)
		{
			currentOp = operations.poll();
			sendCommand(currentOp.getCommand());
			setTimeoutTask();
		}
	}

	/**
	 *	Implementation of a critical task needed to be executed after a specified amount of time. If no response was received in time to a command, report timeout
	 */
	public class TimeoutTask implements Runnable {
		@Override
		public void run()
		{
			// Set before the call so operationCompleted reports timeoutCallback instead of success
			// or fail.
			timeout = true;
			operationCompleted(null);
		}
	}

	/**
	 *	Start the timeout task, timer task
	 */
	public void setTimeoutTask()
	{
		timeout = false;
		// Each command gets 200 ms for its response; the single shared task means at most one
		// timeout is pending.
		handler.postDelayed(mTimeoutTask, 200);
	}

	/**
	 *	Stop the timeout task, timer task
	 */
	public void clearTimeoutTask()
	{
		timeout = false;
		handler.removeCallbacks(mTimeoutTask);
	}
}
