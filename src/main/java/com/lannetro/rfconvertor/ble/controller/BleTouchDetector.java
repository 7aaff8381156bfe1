/*
 * Singleton that raises touchEvent when a bridge beacon shows up strongly enough and untouchEvent
 * afterwards. touchObserver copies each beacon from ScanManager into a ScanFilter. Once
 * startScanning runs, pollTask takes the first device in the sorted list and checks its sighting
 * count and average RSSI against the app settings. On a first qualifying device, or a change of
 * id, it fires touch events, and untouchTask later clears touched and fires untouchEvent.
 * getInstance and release share a reference count with the scanner and source.
 */
package com.lannetro.rfconvertor.ble.controller;

import android.util.Log;

import com.lannetro.rfconvertor.scan.ble.ScanManager;
import com.lannetro.rfconvertor.ble.scan.ScanFilter;
import com.lannetro.rfconvertor.ble.scan.DeviceTracker.DeviceEntry;
import com.lannetro.tools.connectivity.Scheduler;
import com.lannetro.tools.detect.ExtendedBeacon;
import com.lannetro.tools.helpers.Event;
import com.lannetro.tools.helpers.log.Diagnostics;

import java.util.ArrayList;

/**
 * use getInstance() to get the events when a bridge is touched or released
 */
public class BleTouchDetector extends BaseManager {
	private static final String TAG = "d";
	private static BleTouchDetector instance;
	private static int refCount = 0;

	/**
	 * Applied to the scanner only when startScanning runs; the touch decision itself reads the
	 * thresholds from the app settings.
	 */
	private static int rssiThreshold = -95;
	private static int appearanceThreshold = 5;
	private int touchedId;

	private boolean touched = false;
	private Event.Observer<ScanManager> touchObserver = new Event.Observer<ScanManager>(this) {
		@Override
        public void action(ScanManager scan, Object[] arg) {
            onScanEvent(scan, arg);
        }
    	
    	public void onScanEvent(ScanManager scan, Object... args) {
    		scanner.addScanResult(scan.getDevice(), 
    				scan.getRssi(), 
    				scan.getScanRecord(), 
    				scan.getLastSeen());
    	}
    };
	
	
	private final Scheduler.Callback pollTask = new Scheduler.Callback() {
        @Override
        public void run() {
        	scanner.expire(1000L);
        	ArrayList<DeviceEntry> result = scanner.getSortedDevices();
        	if (result.size() > 0)
    		{
        		DeviceEntry entry = result.get(0);
    			// The cast avoids integer division; for example, an rssiSum of -300 over a count
    			// of 5 gives -60.0.
    			double averageRssi = entry.rssiSum / (double) entry.count;
    			int id = ((ExtendedBeacon) entry.frame).id;
        		int appearence = entry.count;
        		com.lannetro.tools.helpers.log.Diagnostics.writeLog(Log.DEBUG, TAG, "ID: " + id + ", APPEARANCE: " + appearence + ", RSSI: " + averageRssi);
        		// Both limits must pass, and the RSSI check is strict, so an average equal to
        		// bleTouchMinRssi does not count.
        		if (appearence >= appState.getSettings().bleTouchMinAppearances && averageRssi > appState.getSettings().bleTouchMinRssi)
        		{
        			if (!touched)
        			{
            			com.lannetro.tools.helpers.log.Diagnostics.writeLog(Log.VERBOSE, TAG, "BLE TOUCH");
            			touched = true;
            			touchedId = id;
            			touchEvent.invokeAll();
        			}
        			else if (touchedId != id)
        			{
        				// Switching to a new id fires untouch for the old one first, so listeners
        				// see untouch and then touch.
        				untouchTask.run();
            			touched = true;
            			touchedId = ((ExtendedBeacon) entry.frame).id;
            			touchEvent.invokeAll();
        			}
        			// Scheduled on every qualifying poll, including repeat sightings of the
        			// already touched id.
        			com.lannetro.tools.connectivity.Scheduler.schedule(appState.getSettings().bleUntouchTimeout, untouchTask);
        		}
    		}
        	// Reschedules itself after each run, so polling repeats until stopScanning cancels it.
        	com.lannetro.tools.connectivity.Scheduler.schedule(100, this);
        }
    };
	private Scheduler.Callback untouchTask = new Scheduler.Callback() {
        @Override
        public void run() {
			com.lannetro.tools.helpers.log.Diagnostics.writeLog(Log.ERROR, TAG, "BLE UNTOUCH");
			touched = false;
			untouchEvent.invokeAll();
        }
    };
	
	public static BleTouchDetector getInstance()
	{
		if (null == instance)
		{
			instance = new BleTouchDetector();
		}
		refCount++;
		return instance;
	}
	
	/**
	 * Each call detaches the caller's observers from both events; the last call also releases the
	 * scanner and the source.
	 */
	@Override
	public void release(Object reason)
	{
		if (refCount == 0)
		{
			com.lannetro.tools.helpers.log.Diagnostics.logException(new Exception("release called on a released object"));
		}
		else
		{
			super.release(reason);

			touchEvent.detachObservers(reason);
			untouchEvent.detachObservers(reason);

	    	refCount--;
	    	if (refCount == 0)
	    	{
	    		super.release(this);
	    		scanner.release(this);
	    		touchSource.release(this);
	    		instance = null;
	    	}
		}
	}
	
	public Event<BleTouchDetector> touchEvent = new Event<BleTouchDetector>(this);
	public Event<BleTouchDetector> untouchEvent = new Event<BleTouchDetector>(this);
	
	private ScanFilter scanner;
	private ScanManager touchSource;
	
	public int getTouchedId() {
		return touchedId;
	}

	public void startScanning()
	{
		scanner.configure(1000, rssiThreshold);
		com.lannetro.tools.connectivity.Scheduler.schedule(0, pollTask);
	}
	
	public void stopScanning()
	{
		pollTask.cancel();
	}
	
	public void setThresholds(int appearance, int rssi)
	{
		rssiThreshold = rssi;
		appearanceThreshold = appearance;
	}
	
	public boolean isTouched()
	{
		return touched;
	}
	
	/**
	 * touchObserver is attached once, when the singleton is created.
	 */
	private BleTouchDetector()
	{
		scanner = ScanFilter.getInstance();
		touchSource = ScanManager.getInstance();
		touchSource.onBeaconFound.attachObserver(touchObserver);
	}
}
