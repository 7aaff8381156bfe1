/*
 * Singleton that runs one request and reply exchange with a bridge over the shared bleConnection.
 * connectAndSend encodes the request into commandBytes, derives a pin from the bridge's challenge
 * and id, marks the controller busy and asks bleConnection to connect and send, while queueCommand
 * sends a new request over the same pin and port. Replies arrive through two observers:
 * connectObserver runs on each state change, sets the final lastResult, clears busy and fires
 * responseEvent, while partialObserver runs on received data and fires partialResponseEvent. Both
 * decode lazily through parseResponse and report a CommandEvent plus a debug CommandExchange.
 * getInstance and release keep a reference count, and the last release drops the singleton.
 */
package com.lannetro.rfconvertor.ble.controller;

import android.bluetooth.BluetoothDevice;
import android.os.SystemClock;
import android.util.Log;

import com.lannetro.rfconvertor.ble.device.BleConnection;
import com.lannetro.rfconvertor.ble.device.BleConnection.ControllerState;
import com.lannetro.rfconvertor.ble.device.BleConnection.StateTimings;
import com.lannetro.rfconvertor.codec.MessageFactory;
import com.lannetro.rfconvertor.events.CommandEvent;
import com.lannetro.rfconvertor.events.CommandExchange;
import com.lannetro.rfconvertor.message.request.DisconnectRequest;
import com.lannetro.rfconvertor.message.response.BaseResponse;
import com.lannetro.rfconvertor.message.response.PathResponse;
import com.lannetro.rfconvertor.model.ConnectionTimings;
import com.lannetro.rfconvertor.types.CommandType;
import com.lannetro.rfconvertor.types.ErrorCategory;
import com.lannetro.rfconvertor.types.ErrorCode;
import com.lannetro.rfconvertor.types.MessageType;
import com.lannetro.rfconvertor.types.ResultCode;
import com.lannetro.tools.model.TraceEvent;
import com.lannetro.tools.detect.BridgeBeacon;
import com.lannetro.tools.helpers.AppContextHolder;
import com.lannetro.tools.helpers.CryptoUtils;
import com.lannetro.tools.helpers.Event;
import com.lannetro.tools.helpers.log.Diagnostics;
import com.lannetro.utils.NativeUtils;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * use getInstance() to communicate with a bridge
 */
public class BleBridgeController extends BridgeController {
	
	private static final String TAG = "c";
	private static BleBridgeController instance;
	/**
	 * Number of getInstance calls not yet balanced by release; the instance is discarded when it
	 * falls back to zero.
	 */
	private static int refCount = 0;
	
	/**
	 * False after connectAndSend and true after queueCommand; it is only shown in the debug text.
	 */
	private boolean commandChanged;

	private BaseResponse response;
	
	private long commandTime = 0;
	private DisconnectRequest command;
	private BridgeBeacon bridge;
	private int attempts = 0;
	private String bridgeInfo;
	/**
	 * When true, a failure while connecting does not fire connectionFailedEvent.
	 */
	private boolean retryDisabled;
	/**
	 * Produces the final outcome of an exchange each time bleConnection changes state.
	 */
	private Event.Observer<BleConnection> connectObserver = new Event.Observer<BleConnection>(this) {
		@Override
        public void action(BleConnection connection, Object[] arg) {
			// Clears the cache flag so parseResponse decodes this reply instead of returning the
			// previous response.
			parsed = false;

			TraceEvent<ResultCode> ev = connection.getResultEvent();
			if (ev.type == ResultCode.SUCCESS)
			{
				// This copy feeds the raw hex message and the debug report, while parseResponse
				// reads the connection buffer again itself.
				receivedBytes = connection.getOutgoingBytes();
		        response = parseResponse(BaseResponse.class);
		        if (response != null)
		        {
			        String extra = null;
					// extra stays null unless a PathResponse carries an error, and string
					// concatenation then prints the text null.
					if (response.result != ErrorCode.SUCCESS && response instanceof PathResponse)
					{
						extra = response.toString();
					}
					if (response.result == ErrorCode.COMMAND_NOT_SUPPORTED)
					{
			    		com.lannetro.tools.helpers.log.Diagnostics.logDebug("raw command: " + CryptoUtils.toHex(commandBytes));
					}
	        		// SUCCESS here means the reply decoded, even when response.result holds a
	        		// device error code.
	        		lastResult = new TraceEvent<Status>(this, Status.SUCCESS, extra + "\n" + bridgeInfo + "\n" + bridge.toString(), 
	        				ev);
		        }
		        else
		        {
	        		lastResult = new TraceEvent<Status>(this, Status.UNABLE_TO_PARSE, 
	        				"raw: " + CryptoUtils.toHex(receivedBytes) + "\n" + bridgeInfo + "\n" + bridge.toString(), 
	        				ev);
		        }
			}
			else
			{
		        // With no response, notifyResult and logDebugInfo report ErrorCode.UNKNOWN.
		        response = null;

        		lastResult = new TraceEvent<Status>(this, Status.BLE_FAILED, bridgeInfo + "\n" + bridge.toString(),
        				ev);

        		// Only TIMEOUT and UNABLE_TO_WRITE add a note to the connection; other failures
        		// are recorded in lastResult alone.
        		switch(ev.type)
        		{
    			case TIMEOUT:
    				bleConnection.onMessage("after timeout");
    				break;
    			case UNABLE_TO_WRITE:
    				bleConnection.onMessage("fail to write");
    				break;
    			default:
    				break;
    		    }

				// The previous state tells where the failure happened, so only failures out of
				// CONNECTING fire connectionFailedEvent.
				if (!retryDisabled && bleConnection.getPreviousState() == ControllerState.CONNECTING)
				{
	                connectionFailedEvent.invokeAll();
				}
			}

			// Busy clears on every state change, success or failure, so connectAndSend accepts the
			// next request afterwards.
			setBusy(false);

	        if (command != null)
	        {
	        	notifyResult(ev);
	        	logDebugInfo(ev);
	        }

	        // Fired last so listeners find lastResult, response and busy already updated.
	        responseEvent.invokeAll();
		}
	};

	/**
	 * Decodes like connectObserver but prefixes the message with partial response and leaves busy
	 * untouched; on a failed result it keeps the previous lastResult and response.
	 */
	private Event.Observer<BleConnection> partialObserver = new Event.Observer<BleConnection>(this) {
		@Override
        public void action(BleConnection connection, Object[] arg) {
			parsed = false;

			TraceEvent<ResultCode> ev = connection.getResultEvent();
			if (ev.type == ResultCode.SUCCESS)
			{
				receivedBytes = connection.getOutgoingBytes();
		        response = parseResponse(BaseResponse.class);
		        if (response != null)
		        {
			        String extra = null;
					if (response.result != ErrorCode.SUCCESS && response instanceof PathResponse)
					{
						extra = response.toString();
					}
	        		lastResult = new TraceEvent<Status>(this, Status.SUCCESS, "partial response\n" + extra + "\n" + bridgeInfo + "\n" + bridge.toString(), 
	        				ev);
		        }
		        else
		        {
	        		lastResult = new TraceEvent<Status>(this, Status.UNABLE_TO_PARSE,
	        				"partial response\n" + "raw: " + CryptoUtils.toHex(receivedBytes) + "\n" + bridgeInfo + "\n" + bridge.toString(),
	        				ev);
		        }
			}
			
        	notifyResult(ev);
        	logDebugInfo(ev);
	        partialResponseEvent.invokeAll();
		}
	};

	private boolean continuous = false;

    /**
     * Both observers are attached once here, so each instance holds one subscription of each for
     * its whole life.
     */
    private BleBridgeController()
    {
    	bleConnection.onStateChanged.attachObserver(connectObserver);
    	bleConnection.onDataReceived.attachObserver(partialObserver);
    	
    	AppContextHolder.getContext();
    }
    
	/**
	 * Creates the instance on first use; every call must be paired with one release.
	 */
	public static BleBridgeController getInstance()
	{
		if (null == instance)
		{
			instance = new BleBridgeController();
		}
		refCount++;
		return instance;
	}
	
	public void setRetryDisabled(boolean disabled)
	{
		retryDisabled = disabled;
	}
	
	@Override
	public TraceEvent<Status> getResult()
	{
		return lastResult;
	}
	
	public BaseResponse getResponse()
	{
		return response;
	}
	
	public void setTiming(int interruptDelay, int connectionTimeout)
	{
		bleConnection.setTimeouts(interruptDelay, connectionTimeout);
	}

	public ControllerState getState()
	{
		return bleConnection.getCurrentState();
	}
	
	public void setPaused(boolean paused)
	{
		bleConnection.setPaused(paused);
	}
	
	public ArrayList<Byte> getBuffer()
	{
		return bleConnection.getOutgoingBytes();
	}

	/**
	 * Decodes at most once per reply: parsed is set before decoding, so a failed decode is not
	 * retried until an observer clears the flag. The cached response is returned only when it is
	 * an instance of classType; for example, asking for PathResponse after a different subtype
	 * decoded yields null while response keeps that other subtype.
	 */
	@SuppressWarnings("unchecked")
	public <T extends BaseResponse> T parseResponse(Class<T> classType)
    {
        if (!parsed)
        {
			parsed = true;

            try
            {
				// When the last connection result is not SUCCESS, nothing is decoded and response
				// keeps whatever it already held.
				if (bleConnection.getResultEvent().type == ResultCode.SUCCESS)
				{
		        	// The copy keeps the header removal below from altering the connection's own
		        	// buffer.
		        	ArrayList<Byte> value = new ArrayList<Byte>(bleConnection.getOutgoingBytes());
		        	// drop the 20 byte header before decoding
		        	for (int i = 0; i < 20; i++)
		        	{
		        		// With fewer than 20 bytes this throws. The catch below logs it and clears
		        		// response.
		        		value.remove(0);
		        	}
					// If the factory returns null, the toString call below throws and the catch
					// clears response.
					response = (BaseResponse) MessageFactory.createFromBytes(value, ErrorCategory.class);
                    Diagnostics.writeLog(Log.DEBUG, TAG, response.toString());
				}
			}
			catch (Exception e)
			{
				Diagnostics.logException(TAG, e);
				response = null;
			}
        }

        T result = null;

        if (classType.isInstance(response))
        {
            result = (T)response;
        }

        return result;
    }

	/**
	 * A refused interrupt is returned as BUSY, with its event attached.
	 */
	public TraceEvent<Status> interrupt(boolean force)
	{
		// force is passed straight to the connection; only a SUCCESS result maps to SUCCESS.
		TraceEvent<ResultCode> ev = bleConnection.interrupt(force);
		if (ev.type != ResultCode.SUCCESS)
		{
			return new TraceEvent<Status>(this, Status.BUSY, ev);
		}
		return new TraceEvent<Status>(this, Status.SUCCESS);
	}
	
	@Override
	public double getProgress()
	{
		return bleConnection.getProgress();
	}
	
    @Override
    public boolean isReady()
    {
        return bleConnection.isBridgeReady();
    }
		
	/**
	 * Sends a new request with the pin and port from the last connectAndSend, without checking
	 * busy. If encoding throws, the method logs and returns without sending, but command and
	 * commandTime have already been replaced.
	 */
	public void queueCommand(DisconnectRequest command, long startTs)
	{
		DisconnectRequest previousCommand = this.command;
		long previousTs = commandTime;
		commandTime = startTs;
		this.command = command;
		response = null;
		
		// Cleared first so bytes of the previous request are not sent along with the new one.
		commandBytes.clear();
		commandChanged = true;
		try
		{
			command.writeTo(commandBytes);
		}
		catch (Exception e)
		{
			Diagnostics.logException(TAG, "", e);
			return;
		}

		bleConnection.sendData(commandBytes, pin, port, commandTime);
	}

    /**
     * Returns BUSY at once while an exchange is in flight. SUCCESS only means the connection
     * attempt started; the reply arrives later through connectObserver. UNABLE_TO_CONNECT clears
     * busy and returns BLE_FAILED, and any other failure returns BUSY with busy still set until
     * connectObserver sees a state change.
     */
    public TraceEvent<Status> connectAndSend(BluetoothDevice device, BridgeBeacon bridge, DisconnectRequest command, long startTs, boolean continueous, short port)
    {
        if (true == busy)
        {
        	return new TraceEvent<Status>(this, Status.BUSY);
        }
        
		commandChanged = false;
        attempts = 0;
        continuous = continueous;
        commandTime = startTs;
        this.device = device;
        this.bridge = bridge;
        this.command = command;
        this.response = null;
        commandBytes.clear();
        try
        {
    		command.writeTo(commandBytes);
        }
        catch (Exception e)
        {
        	// This return happens before setBusy, so the controller stays free, though device,
        	// bridge and command already point at the new request.
        	return new TraceEvent<Status>(this, Status.UNABLE_TO_SEND);
        }
        this.port = port;
    	// The pin is also copied into bridgeInfo, which is appended to every result message.
    	pin = (int) NativeUtils.generatePin(bridge.challenge, bridge.id);
    	bridgeInfo = "bridge id: " + bridge.id + " bridge sub id: " + bridge.subId + " bridge challenge: " + bridge.challenge + " pin: " + pin;
    	com.lannetro.tools.helpers.log.Diagnostics.writeLog(Log.DEBUG, TAG, "bridge id: " + bridge.id + " bridge sub id: " + bridge.subId + " bridge challenge: " + bridge.challenge);
        setBusy(true);

		com.lannetro.tools.helpers.log.Diagnostics.writeLog(Log.DEBUG, TAG, "# BleBridgeController : send " + this.command.type.name() + " command ");
		sendTime = SystemClock.elapsedRealtime();
		
		// The listed command types set the transaction flag that connect receives; all others send
		// with it false.
		boolean transaction = this.command.type == CommandType.RF_TRANSACTION
				|| this.command.type == CommandType.EXECUTE
				|| this.command.type == CommandType.QUICK_EXECUTE
				|| this.command.type == CommandType.DATA_TRANSACTION
				|| this.command.type == CommandType.RETRIEVE_RESPONSE
				|| this.command.type == CommandType.CHAINED_EXECUTE
				|| this.command.type == CommandType.CHAINED_QUICK_EXECUTE
				|| this.command.type == CommandType.CONFIRM_CONFIGURATION
				|| this.command.type == CommandType.FACTORY_RESET
				|| this.command.type == CommandType.GET_CONVERTER_STATUS
				|| this.command.type == CommandType.RESTORE_CONFIGURATION
				|| this.command.type == CommandType.SET_CONFIGURATION
				|| this.command.type == CommandType.SET_TECHNICIAN_STATE
				|| this.command.type == CommandType.SOFT_RESET
				|| this.command.type == CommandType.VALIDATE_TRIP
				|| this.command.type == CommandType.VALIDATE_HISTORY;

        TraceEvent<ResultCode> ev = bleConnection.connect(
        		this.device, 
        		commandBytes,
        		pin, 
        		this.port, 
        		commandTime, 
        		continuous, 
        		transaction
        );
		if (ev.type == ResultCode.SUCCESS)
		{
			return new TraceEvent<Status>(this, Status.SUCCESS);
		}
		else if (ev.type == ResultCode.UNABLE_TO_CONNECT)
		{
	    	busy = false;
			return new TraceEvent<Status>(this, Status.BLE_FAILED, ev);
		}
		else
		{
			return new TraceEvent<Status>(this, Status.BUSY, ev);
		}
    }

    private void setBusy(boolean busy)
    {
        this.busy = busy;
    }
    
    public void restartScan(String input)
    {
    	bleConnection.restartScan(input);
    }

	/**
	 * A disconnect whose previous state was READY is not reported. Every other result is logged
	 * with the port as text, the bridge id, the command type, the device result (UNKNOWN when
	 * nothing decoded), the transport result and the ordinal of the previous state.
	 */
	private void notifyResult(TraceEvent<ResultCode> ev)
	{
		ErrorCode result = response == null? ErrorCode.UNKNOWN: response.result;
		if (ev.type == ResultCode.DISCONNECTED && bleConnection.getPreviousState() == ControllerState.READY)
		{
			return;
		}
		else
		{
			CommandEvent ce = new CommandEvent(
					MessageType.COMMAND, 
					ev.toString(), 
					port + "", 
					bridge.id, 
					command.type, 
					result, 
					ev.type, 
					bleConnection.getPreviousState().ordinal()
			);
			reporter.log(ce);
		}
	}

	/**
	 * Returns quietly when the connection has no timings or on a disconnect out of READY.
	 * Otherwise it appends the summary to lastResult.message and reports the full exchange. Any
	 * exception is logged and swallowed, so reporting cannot break the observers.
	 */
	private void logDebugInfo(TraceEvent<ResultCode> ev)
	{
		try
		{
			ErrorCode result = response == null? ErrorCode.UNKNOWN: response.result;
			StateTimings timing = bleConnection.getTimings();
			if (timing == null)
			{
				return;
			}
			
			// Arguments bind by index, so each label shows whatever value sits at its position,
			// such as size showing maxWrites. The # pattern prints numbers without grouping, so
			// 12345 rather than 12,345.
			String text = MessageFormat.format("HW (v{0,number,#}, b{1,number,#}, s{2,number,#}), " + 
					"stat: (size: {3,number,#}, batch: {4,number,#}, interval: {5,number,#} connect: {6,number,#}, discover: {7,number,#}, write: {8,number,#}, write_ack: {9,number,#}, wait: {10,number,#}, read: {11,number,#}, read_ack: {12,number,#}), " + 
					"total: {13,number,#} msec, background: {14},  change command: {15}", 
					bridge.index,
					bridge.branch,
					bridge.subId,
					timing.maxWrites,
					timing.maxRetries,
					timing.maxMissing,
					timing.connectingTime,
					timing.discoverTime,
					timing.writeTime,
					timing.waitAckTime,
					timing.waitResTime,
					timing.readChunkTime,
					timing.writeAckTime,
					timing.getReadyDuration(),
					appState.isInBackground(),
					commandChanged
			);
			
			if (ev.type == ResultCode.DISCONNECTED && bleConnection.getPreviousState() == ControllerState.READY)
			{
				return;
			}
			else
			{
				ConnectionTimings connectionTimings = new ConnectionTimings(
						timing.connectingTime,
						timing.discoverTime, 
						timing.writeTime, 
						timing.waitAckTime, 
						timing.waitResTime, 
						timing.readChunkTime, 
						timing.getReadyDuration(), 
						timing.maxWrites, 
						timing.maxMissing, 
						timing.maxRetries, 
						"" + bridge.index,
						"" + bridge.branch
				);
				// The summary goes after a newline when the result already has a message.
				if (lastResult.message == null) {
                    lastResult.message = text + ", " + connectionTimings.toString();
                } else {
                    lastResult.message = lastResult.message + "\n" + text + ", " + connectionTimings.toString();
                }

				// Holds the connection's incoming bytes followed by the encoded request, in that
				// order.
				ArrayList<Byte> reportedBytes = new ArrayList<Byte>();
				reportedBytes.addAll(bleConnection.getIncomingBytes());
				reportedBytes.addAll(commandBytes);
				CommandExchange debugEvent = new CommandExchange(
						MessageType.DEBUG_COMMAND, 
						text, 
						port + "", 
						bridge.id, 
						result, 
						command.type, 
						ev.type, 
						bleConnection.getPreviousState().ordinal(), 
						reportedBytes, 
						receivedBytes, 
						command, 
						response, 
						connectionTimings
				);
				reporter.log(debugEvent);
			}
		}
		catch (Exception e)
		{
			Diagnostics.logException(TAG, e);
		}
	}
	
	/**
	 * Each call passes its own reason to super.release. The last call also releases with this and
	 * drops the instance, so the next getInstance builds a new controller with fresh
	 * subscriptions. A call with the count already at zero only logs.
	 */
	@Override
    public void release(Object reason)
    {
		if (refCount == 0)
		{
			Diagnostics.logException(TAG, new Exception("release called on a released object"));
		}
		else
		{
	    	super.release(reason);

	    	refCount--;
	    	if (refCount == 0)
	    	{
	    		super.release(this);
	    		instance = null;
	    	}
		}
    }
}
