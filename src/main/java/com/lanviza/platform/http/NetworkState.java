package com.lanviza.platform.http;

import com.lanviza.library.net.NetworkStatus;

/**
 * The engine's name for {@link NetworkStatus}.
 */
public class NetworkState extends NetworkStatus {
}
