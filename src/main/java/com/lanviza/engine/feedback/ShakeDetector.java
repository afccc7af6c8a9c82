/*
 * Listens to accelerometer events and turns readings above about 2.7 g into at most one onShake
 * call per second. The g-force is the length of the three-axis vector divided by Earth gravity, so
 * a device at rest reads about 1 g. The only state is the time of the last reported shake;
 * readings ignored inside the slop window do not move it.
 */
package com.lanviza.engine.feedback;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Tells its listener when the accelerometer reads more than SHAKE_THRESHOLD_GRAVITY g. Readings
 * within SHAKE_SLOP_TIME_MS of the last shake are the same shake.
 */
public class ShakeDetector implements SensorEventListener {

    public interface OnShakeListener {
        void onShake();
    }

    static final float SHAKE_THRESHOLD_GRAVITY = 2.7f;
    static final long SHAKE_SLOP_TIME_MS = 1000;

    private OnShakeListener listener;
    /**
     * Starts one window before zero, so the first strong reading always counts, since
     * elapsedRealtime is never negative.
     */
    private long lastShakeTime = -SHAKE_SLOP_TIME_MS;

    public void setOnShakeListener(OnShakeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Also ignores readings when no listener is set or fewer than three axes are present.
        if (listener == null || event.values == null || event.values.length < 3) {
            return;
        }
        float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
        float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
        float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
        // For example (30, 0, 0) m/s² gives 30 / 9.80665 ≈ 3.06 g, which is above the threshold.
        double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);
        if (gForce <= SHAKE_THRESHOLD_GRAVITY) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // A second peak 600 ms after a reported shake is dropped, so a continuous shake fires at
        // most once per second.
        if (now - lastShakeTime < SHAKE_SLOP_TIME_MS) {
            return;
        }
        lastShakeTime = now;
        listener.onShake();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
