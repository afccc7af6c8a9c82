package com.lanviza.network.api;

import com.lanviza.library.net.NetworkStatus;

/**
 * The queue's name for {@link NetworkStatus}.
 */
public class NetworkState extends NetworkStatus {
}
