/*
 * Watches the device NFC adapter and notifies observers when it settles in the on or off state,
 * through one shared, reference-counted instance. getInstance creates the monitor on first use,
 * which registers a broadcast receiver for adapter state changes. Each release returns one
 * reference, and the last one unregisters the receiver.
 */
package com.lannetro.tools.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;

import com.lannetro.tools.helpers.AppContextHolder;
import com.lannetro.tools.helpers.Event;
import com.lannetro.tools.helpers.ReleasableObject;
import com.lannetro.tools.helpers.log.Diagnostics;

// класс следит за адаптером NFC и отправляет уведомление
// в случае если адаптер был включен или выключен
public final class NfcAdapterMonitor
        extends ReleasableObject {
    /**
     * Transitional states are ignored, so observers hear only the settled on and off states; a
     * missing state extra defaults to STATE_OFF and so also fires.
     */
    private final BroadcastReceiver adapterStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)) {
                int state = intent.getIntExtra(
                        NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF);

                switch (state) {
                    case NfcAdapter.STATE_OFF:
                    case NfcAdapter.STATE_ON:
                        events.invokeAll();
                        break;

                    case NfcAdapter.STATE_TURNING_OFF:
                    case NfcAdapter.STATE_TURNING_ON:
                        break;
                }
            }
        }
    };
    private static NfcAdapterMonitor instance = null;
    private static int instanceCount = 0;
    public final Event<NfcAdapterMonitor> events;
    private final NfcAdapter adapter;
    private final NfcAdapter.ReaderCallback readerCallback;

    /**
     * Throws when the device has no NFC adapter; getInstance then leaves the singleton unset and
     * the count unchanged, so a later call tries again.
     */
    private NfcAdapterMonitor()
            throws Exception {
        Context context = AppContextHolder.getContext();
        adapter = NfcAdapter.getDefaultAdapter(context);
        if (adapter == null) {
            throw new RuntimeException("no adapter was found");
        }

        events = new Event<>(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
        context.registerReceiver(adapterStateReceiver, filter);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            readerCallback = new NfcAdapter.ReaderCallback() {
                @Override
                public void onTagDiscovered(Tag tag) {

                }
            };
        } else {
            readerCallback = null;
        }
    }

    public static NfcAdapterMonitor getInstance()
            throws Exception {
        if (instance == null) {
            instance = new NfcAdapterMonitor();
        }

        instanceCount++;
        return instance;
    }

    /**
     * Reads the adapter's current state directly instead of relying on the last broadcast.
     */
    public boolean isEnabled() {
        return adapter.isEnabled();
    }

    /**
     * Detaches the owner's observers and returns one reference. An unmatched call is logged and
     * ignored, and the last reference unregisters the receiver so that the next getInstance
     * registers a new one.
     */
    @Override
    public void release(Object owner) {
        if (instanceCount == 0) {
            Diagnostics.logException(new Exception("release called on a released object"));
            return;
        }

        super.release(owner);
        events.detachObservers(owner);

        instanceCount--;
        if (instanceCount == 0) {
            super.release(this);
            AppContextHolder.getContext().unregisterReceiver(adapterStateReceiver);
            instance = null;
        }
    }
}
