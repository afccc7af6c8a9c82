/*
 * A single-method factory: an endpoint string goes in and an EventSender comes out.
 */
package com.lanviza.network.sender;

/**
 * Makes the client a session sends its events through.
 */
public interface EventSenderFactory {
    EventSender create(String endpoint);
}
