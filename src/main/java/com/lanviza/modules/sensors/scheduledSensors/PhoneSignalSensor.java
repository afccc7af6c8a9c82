/*
 * Turns telephony callbacks into queued events. The constructor registers a listener with the
 * TelephonyManager at once. From then on, signal-strength changes become phone-signal events and
 * call-state changes become phone-call events on the shared EventQueue. All the work happens in
 * the listener, so collect() does nothing, and quit() must be called to unregister it. A signal
 * reading is sent only when it differs from the previous one, and call events are flushed straight
 * away instead of waiting for a full batch.
 */
package com.lanviza.modules.sensors.scheduledSensors;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.lanviza.events.Event;
import com.lanviza.queue.EventQueue;
import com.lanviza.util.lifecycle.Quittable;

import java.util.HashMap;
import java.util.Map;

public class PhoneSignalSensor extends SensorBase implements Quittable {

    private static final String KEY_IS_GSM = "isGsm";

    private static final String KEY_GSM_SIGNAL_STRENGTH = "gsmSignalStrength";
    private static final String KEY_GSM_BIT_ERROR_RATE = "gsmBitErrorRate";

    private static final String KEY_CDMA_DBM = "cdmaDbm";
    private static final String KEY_CDMA_ECIO = "cdmaEcio";

    private static final String KEY_EVDO_DBM = "evdoDbm";
    private static final String KEY_EVDO_ECIO = "evdoEcio";
    private static final String KEY_EVDO_SNR = "evdoSnr";

    /**
     * Text form of the last reported reading; it is null until the first report, so the first
     * reading is always sent.
     */
    private String lastStrength = null;

    private PhoneStateListener listener;
    private final TelephonyManager telephonyManager;
    /**
     * Service-state and data-connection callbacks are requested too, but their overrides below
     * only call super and produce no events.
     */
    private static final int LISTEN_FLAGS = PhoneStateListener.LISTEN_SERVICE_STATE
            | PhoneStateListener.LISTEN_CALL_STATE
            | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
            | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;

    public PhoneSignalSensor(EventQueue queue, TelephonyManager tm) {
        super(queue);
        listener = new PhoneStateListener() {

            @Override
            public void onServiceStateChanged(ServiceState serviceState) {
                super.onServiceStateChanged(serviceState);
            }

            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                super.onSignalStrengthsChanged(signalStrength);
                sendSignalStrength(signalStrength);
            }

            @Override
            public void onDataConnectionStateChanged(int state, int networkType) {
                super.onDataConnectionStateChanged(state, networkType);
            }

            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);
                sendCallState(state, incomingNumber);
            }

            @Override
            public void onDataConnectionStateChanged(int state) {
                super.onDataConnectionStateChanged(state);
            }
        };

        telephonyManager = tm;
        // Registration happens inside the constructor, so callbacks can arrive before the caller
        // holds the sensor; quit() undoes it.
        tm.listen(listener, LISTEN_FLAGS);
    }

    /**
     * The session ended: the listener is unregistered.
     */
    @Override
    public void quit() {
        telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * The first call-state callback clears this flag and is dropped; only later callbacks are
     * reported.
     */
    private boolean skipFirstCallState = true;

    private void sendCallState(int state, String incomingNumber) {
        if (skipFirstCallState) {
            skipFirstCallState = false;
            return;
        }

        try {
            // Only the state goes into the event; the incoming number passed in is not added to
            // the data.
            Map<String, Object> data = new HashMap<String, Object>(1);
            data.put("state", state);
            getQueue().add(new Event(Event.EVENT_TYPE_PHONE_CALL, data));
            // Asks the uploader to send what is queued even when fewer events than a batch are
            // pending; exceptions are swallowed so a queue problem does not escape the listener.
            getQueue().flush();
        } catch (Exception e) {
            // allowed
        }
    }

    /**
     * Nothing to poll: readings arrive through the listener registered in the constructor.
     */
    @Override
    public void collect() {
    }

    private void sendSignalStrength(SignalStrength signalStrength) {
        // Deduplicates on the full string form, so two callbacks with identical readings yield one
        // event, while a change in any field yields a new one.
        if (lastStrength == null || !lastStrength.equals(signalStrength.toString())) {
            lastStrength = signalStrength.toString();

            try {
                Map<String, Object> data = new HashMap<String, Object>(16);
                data.put(KEY_GSM_SIGNAL_STRENGTH, signalStrength.getGsmSignalStrength());
                data.put(KEY_GSM_BIT_ERROR_RATE, signalStrength.getGsmBitErrorRate());
                data.put(KEY_CDMA_DBM, signalStrength.getCdmaDbm());
                data.put(KEY_CDMA_ECIO, signalStrength.getCdmaEcio());
                data.put(KEY_EVDO_DBM, signalStrength.getEvdoDbm());
                data.put(KEY_EVDO_ECIO, signalStrength.getEvdoEcio());
                data.put(KEY_EVDO_SNR, signalStrength.getEvdoSnr());
                // Stored as 1 or 0 rather than as a boolean.
                data.put(KEY_IS_GSM, signalStrength.isGsm() ? 1 : 0);

                getQueue().add(new Event(Event.EVENT_TYPE_PHONE_SIGNAL, data));
            } catch (Throwable e) {
            }
        }
    }
}
