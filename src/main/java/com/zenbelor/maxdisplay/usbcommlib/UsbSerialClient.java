package com.zenbelor.maxdisplay.usbcommlib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 *	This class implements the USBSerial Client of an android service. It binds to the service, forwards command requests
 *	and reports received data, gestures, command responses and device events to the caller
 */
public class UsbSerialClient
{
	/*
	 * Debug and libray TAGS
	 */
	private static final boolean DEBUG = false;
	private static final String TAG = "UsbSerialClient";

	/**
	 * Owns the operation queue, so every send...Message call on this client is serialised through
	 * one channel.
	 */
	private OperationManagerClient pOperationManagerClient = new OperationManagerClient();

	/**
	 * Private flags used to control the library internal mechanics
	 */
	static final int MSG_REGISTER_CLIENT = 1;
	static final int MSG_UNREGISTER_CLIENT = 2;
	static final int MSG_COMMAND  = 3;
	static final int MSG_DATA = 4;
	static final int MSG_GESTURE = 5;
	static final int DEVICE_CONNECTED = 6;
	static final int DEVICE_DISCONNECTED = 7;

	boolean status = false;
	Messenger mService = null;
	Context mContext;
	UsbSerialInterface mUsbSerialCallbackInterface;
	/**
	 * Passed as replyTo so the service can push data, gestures, responses and device events back
	 * to IncomingHandler.
	 */
	Messenger mMessenger = new Messenger(new IncomingHandler());

	/**
	 *
	 * Class implementing an ANDROID handler for incoming messages, see Android documentation
	 */
	class IncomingHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == DEVICE_CONNECTED)
			{
				mUsbSerialCallbackInterface.onDeviceConnected("DEVICE_CONNECTED");
			}
			else if (msg.what == DEVICE_DISCONNECTED)
			{
				mUsbSerialCallbackInterface.onDeviceDisconnected("DEVICE_DISCONNECTED");
			}
			else
			{
				Bundle bundle = msg.getData();
				// Every message other than connect and disconnect is assumed to carry its payload
				// under "data"; a message without it hands a null array to the decoder.
				byte[] dataBytes = bundle.getByteArray("data");
				// Decoding goes through the operation manager first, so a CMD reply completes the
				// pending operation before onCommandResponse is called.
				MaxDisplayMessage mMaxDisplayMessage = pOperationManagerClient.processMessage(dataBytes);

				switch(mMaxDisplayMessage.message_type)
				{
					// Unrecognised messages are dropped without notifying the caller.
					case UNKNOWN:
					{
						break;
					}
					case CMD:
					{
						mUsbSerialCallbackInterface.onCommandResponse(mMaxDisplayMessage.message);
						break;
					}
					case DATA:
					{
						mUsbSerialCallbackInterface.onData(mMaxDisplayMessage.data);
						break;
					}
					case GESTURE:
					{
						mUsbSerialCallbackInterface.onGesture(mMaxDisplayMessage.message);
						break;
					}
				}
			}
		}
	}

	/**
	 *	Class implementing an Android ServiceConnection, see Android documentation
	 */
	ServiceConnection mConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			mService = new Messenger(service);
			pOperationManagerClient.registerMessenger(mService);
			status = true;

			{
				// Registration must follow the Messenger setup so replies reach mMessenger; if
				// send fails, no events will arrive.
				Message message = Message.obtain(null, MSG_REGISTER_CLIENT, 0, 0, 0);
				message.replyTo = mMessenger;

				try
				{
					mService.send(message);
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			mService = null;
			pOperationManagerClient.unregisterMessenger();
			status = false;
		}
	};

	/**
	 *	Constructor
	 * @param	Callback	The interface receiving data, gestures, command responses and device events
	 */
	public UsbSerialClient(UsbSerialInterface Callback){
		mUsbSerialCallbackInterface = Callback;
	}

	/**
	 *	Binds to the ANDROID Service
	 * @param	context		The caller context
	 * @param	intent		The caller intent
	 */
	public void bindService(Context context, Intent intent){
		mContext = context;

		mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		// Set before the connection actually completes, so unbindService works even if
		// onServiceConnected never ran.
		status = true;
	}

	/**
	 * 	Unregisters this client from the service and unbinds from it.
	 */
	public void unbindService()
	{
		// Guards against unbinding twice, which would throw IllegalArgumentException from
		// Context.unbindService.
		if (status == true)
		{
			// Tell the service to stop sending messages to this client
			if (mService != null) {
				try {
					// Unregistering comes before unbinding so the service stops using this
					// Messenger while the binding still exists.
					Message msg = Message.obtain(null, MSG_UNREGISTER_CLIENT);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
					// There is nothing special we need to do if the service has crashed.
				}
			}
			mContext.unbindService(mConnection);
			mContext = null;
			status = false;
		}
	}

	/*
	 * 	Each request is queued and the callback is raised on success, failure or timeout of the command.
	 */
	public void sendDataOnMessage(OperationCallbackInterface mOperationCallbackInterface) {
		pOperationManagerClient.request(new Operation(MaxDisplayMessageManager.MAX_DATA_ON, mOperationCallbackInterface));
	}
	public void sendDataOffMessage(OperationCallbackInterface mOperationCallbackInterface) {
		pOperationManagerClient.request(new Operation(MaxDisplayMessageManager.MAX_DATA_OFF, mOperationCallbackInterface));
	}
	public void sendGetStatusMessage(OperationCallbackInterface mOperationCallbackInterface) {
		pOperationManagerClient.request(new Operation(MaxDisplayMessageManager.MAX_STATUS, mOperationCallbackInterface));
	}
	public void sendGestureOnMessage(OperationCallbackInterface mOperationCallbackInterface) {
		pOperationManagerClient.request(new Operation(MaxDisplayMessageManager.MAX_GESTURE_ON, mOperationCallbackInterface));
	}
	public void sendGestureOffMessage(OperationCallbackInterface mOperationCallbackInterface) {
		pOperationManagerClient.request(new Operation(MaxDisplayMessageManager.MAX_GESTURE_OFF, mOperationCallbackInterface));
	}
	public void sendSystemResetMessage(OperationCallbackInterface mOperationCallbackInterface) {
		pOperationManagerClient.request(new Operation(MaxDisplayMessageManager.MAX_SYSTEM_RESET, mOperationCallbackInterface));
	}

	private void sendCommand(String cmd) {
		Message message = Message.obtain(null, MSG_COMMAND, 0, 0, 0);
		Bundle b = new Bundle();
		b.putString("COMMAND", cmd);
		message.setData(b);
		message.replyTo = mMessenger;

		try
		{
			mService.send(message);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}
}
