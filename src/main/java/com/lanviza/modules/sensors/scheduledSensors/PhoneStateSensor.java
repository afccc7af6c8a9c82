/*
 * Turns telephony callbacks into phone call and signal strength events. The constructor registers
 * a listener for call, service, data connection and signal strength changes. Events are therefore
 * pushed as the system reports them rather than gathered in collect, which does nothing. A call
 * state change is queued and flushed at once, except for the first callback. A signal strength
 * event is queued only when the reading's string form differs from the last one. Service and data
 * connection callbacks only defer to the base listener.
 */
package com.lanviza.modules.sensors.scheduledSensors;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.lanviza.events.Event;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;

public class PhoneStateSensor extends BaseSensor {

    // last reported signal strength, used to skip duplicates
    private String currentSignalStrength = null;

    // which callbacks we want to register
    private static final int FLAGS = PhoneStateListener.LISTEN_DATA_CONNECTION_STATE |
            PhoneStateListener.LISTEN_CALL_STATE |
            PhoneStateListener.LISTEN_SERVICE_STATE |
            PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;

    private static final String IS_GSM = "isGsm";
    private static final String CDMA_DBM = "cdmaDbm";
    private static final String EVDO_DBM = "evdoDbm";
    private static final String EVDO_SNR = "evdoSnr";
    private static final String CDMA_ECIO = "cdmaEcio";
    private static final String EVDO_ECIO = "evdoEcio";
    private static final String GSM_BIT_ERROR_RATE = "gsmBitErrorRate";
    private static final String GSM_SIGNAL_STRENGTH = "gsmSignalStrength";

    public PhoneStateSensor(EventQueue queue, TelephonyManager manager) {
        super(queue);
        // Field initializers run before this body, so phoneStateListener is already built when it
        // is registered here.
        manager.listen(phoneStateListener, FLAGS);
    }

    /**
     * Left empty because every event in this sensor comes from listener callbacks.
     */
    @Override
    public void collect() {

    }


    /**
     * Cleared by the first call state callback, which is swallowed rather than reported.
     */
    private boolean firstPhoneCallStateUpdate = true;

    private void onPhoneCallStateChanged(int callState, String incomingNumber) {

        // Skip event when listener creates.
        if (firstPhoneCallStateUpdate) {
            firstPhoneCallStateUpdate = false;
            return;
        }

        try {
            Map<String, Object> values;
            values = new HashMap<String, Object>(1);
            values.put("state", callState);
            getEventQueue().add(new Event(Event.EVENT_TYPE_PHONE_CALL, values));
            // Flushed at once so a call event goes out right away instead of waiting in the queue.
            getEventQueue().flush(); // quickly
        } catch (Exception e) {
            // ignored
        }
    }

    private void onPhoneSignalStrengthChanged(SignalStrength signalStrength) {
        // Compares the whole string form, so a change in any reported field counts as a new
        // reading. The cached string is updated before the try, so a reading that fails to queue
        // is not retried.
        if (currentSignalStrength != null &&
                currentSignalStrength.equals(signalStrength.toString())) {
            return;
        }

        currentSignalStrength = signalStrength.toString();

        try {

            Map<String, Object> values;

            values = new HashMap<String, Object>(16);
            values.put(GSM_SIGNAL_STRENGTH, signalStrength.getGsmSignalStrength());
            values.put(GSM_BIT_ERROR_RATE, signalStrength.getGsmBitErrorRate());
            values.put(CDMA_DBM, signalStrength.getCdmaDbm());
            values.put(CDMA_ECIO, signalStrength.getCdmaEcio());
            values.put(EVDO_DBM, signalStrength.getEvdoDbm());
            values.put(EVDO_ECIO, signalStrength.getEvdoEcio());
            values.put(EVDO_SNR, signalStrength.getEvdoSnr());
            // Stored as 1 or 0, so every value in the map is an integer.
            values.put(IS_GSM, signalStrength.isGsm() ? 1 : 0);

            getEventQueue().add(new Event(Event.EVENT_TYPE_PHONE_SIGNAL, values));


        } catch (Throwable t) {
            // ignored
        }
    }

    private PhoneStateListener phoneStateListener = new PhoneStateListener() {

        @Override
        public void onServiceStateChanged(ServiceState state) {
            super.onServiceStateChanged(state);
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            onPhoneSignalStrengthChanged(signalStrength);
        }

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            super.onDataConnectionStateChanged(state, networkType);
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            onPhoneCallStateChanged(state, incomingNumber);
        }

        @Override
        public void onDataConnectionStateChanged(int state) {
            super.onDataConnectionStateChanged(state);
        }
    };
}
