package com.lanviza.utils.common;

/**
 * The engine's name for {@link com.lanviza.util.common.ClockSync}.
 */
public class ClockSync extends com.lanviza.util.common.ClockSync {
}
