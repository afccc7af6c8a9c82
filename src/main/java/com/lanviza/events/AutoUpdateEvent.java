/*
 * Adds nothing: the reason goes unchanged to AutoUpgradeIgnoredEvent.
 */
package com.lanviza.events;

/**
 * The engine's name for {@link AutoUpgradeIgnoredEvent}.
 */
public class AutoUpdateEvent extends AutoUpgradeIgnoredEvent {

  public AutoUpdateEvent(int reason) {
    super(reason);
  }
}
