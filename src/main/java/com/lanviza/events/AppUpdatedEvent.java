/*
 * A meta event with nothing of its own but the meta type set in its constructor.
 */
package com.lanviza.events;

/**
 * Meta event: the app runs a newer build than the one it had when it was asked to update.
 */
public class AppUpdatedEvent extends MetaEvent {

  public AppUpdatedEvent() {
    super(META_TYPE_UPDATED_FROM_OLDER_BUILD);
  }
}
