package com.lanviza.modules.sensors;

import com.lanviza.features.monitors.SensorScheduler;

/**
 * The sensor scheduler under the name LanviZaImpl uses.
 */
public class SensorsCollectorTask extends SensorScheduler {
}
