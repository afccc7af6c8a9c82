/*
 * Picks its meta type once, in the constructor, from the network state at that moment. Wi-Fi wins
 * over mobile when both are reported, and isReady never changes the type chosen earlier.
 */
package com.lanviza.events;

import com.lanviza.library.net.NetworkStatus;

/**
 * Meta event with the device's connection at session start: Wi-Fi, mobile or none. It is ready
 * once the network state has been initialised; until then there is nothing to tell.
 */
public class ConditionalEvent extends MetaEvent {

  public ConditionalEvent() {
    super(NetworkStatus.hasWifi() ? META_TYPE_WIFI_CONNECTION
        : NetworkStatus.hasMobileNetwork() ? META_TYPE_MOBILE_CONNECTION : META_TYPE_NO_CONNECTION);
  }

  public boolean isReady() {
    return NetworkStatus.getWifiManager() != null;
  }
}
