package com.lannetro.rfconvertor.ble.controller;

import android.bluetooth.BluetoothDevice;

import com.lannetro.rfconvertor.ble.BleTransferController;
import com.lannetro.rfconvertor.ble.ChunkedSender;
import com.lannetro.rfconvertor.ble.device.BleConnection;
import com.lannetro.rfconvertor.ble.report.ReportLogger;
import com.lannetro.tools.helpers.Event;
import com.lannetro.tools.model.TraceEvent;

import java.util.ArrayList;

/**
 * Base of the controllers that send one command to a bridge and read its response over a
 * {@link BleConnection}.
 */
public abstract class BridgeController extends BaseManager {

    /**
     * Outcome of the last command.
     */
    public enum Status {
        UNKNOWN,
        SUCCESS,
        BUSY,
        BLE_FAILED,
        UNABLE_TO_SEND,
        UNABLE_TO_PARSE
    }

    /**
     * The transport. It is set here, before the subclass constructor attaches its observers: the
     * phone's GATT client (BleTransferController) when the settings' androidCommunicator is on,
     * else the phone's GATT server (ChunkedSender).
     */
    protected BleConnection bleConnection;
    protected ReportLogger reporter;
    protected TraceEvent<Status> lastResult;
    protected boolean parsed;
    protected ArrayList<Byte> receivedBytes;
    protected final ArrayList<Byte> commandBytes = new ArrayList<>();
    protected int pin;
    protected short port;
    protected BluetoothDevice device;
    protected long sendTime;
    protected boolean busy;

    /**
     * Fired when the link could not be set up.
     */
    public final Event<BridgeController> connectionFailedEvent = new Event<BridgeController>(this);
    /**
     * Fired when an exchange has finished, successfully or not.
     */
    public final Event<BridgeController> responseEvent = new Event<BridgeController>(this);
    /**
     * Fired for each part of a response that announces more parts.
     */
    public final Event<BridgeController> partialResponseEvent = new Event<BridgeController>(this);

    protected BridgeController() {
        // The transport is picked once, from the settings at construction; turning
        // androidCommunicator on or off later does not by itself move an existing controller to
        // the other transport.
        bleConnection = sdk.getSettings().androidCommunicator ? BleTransferController.getInstance() : ChunkedSender.getInstance();
        // Each getInstance adds one reference to the logger's count, matched by the
        // reporter.release(this) call in release.
        reporter = ReportLogger.getInstance();
        lastResult = new TraceEvent<Status>(this, Status.UNKNOWN);
    }

    public abstract TraceEvent<Status> getResult();

    public abstract double getProgress();

    public abstract boolean isReady();

    /**
     * Detaches the owner's observers. The release aimed at this object also hands back the
     * transport and the report logger.
     */
    @Override
    public void release(Object owner) {
        super.release(owner);
        connectionFailedEvent.detachObservers(owner);
        responseEvent.detachObservers(owner);
        partialResponseEvent.detachObservers(owner);
        if (owner == this) {
            // Handed back only when this object itself is released. Releasing them for every owner
            // would drop the logger's count below the one reference this controller holds.
            bleConnection.release(this);
            reporter.release(this);
        }
    }
}
