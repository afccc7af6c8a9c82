/*
 * Exercises LanviZaImpl before any session has begun. Pause and resume from the developer must do
 * no harm. A public key too short for the AES key must keep ulog from queuing any encrypted log
 * event.
 */
package com.lanviza.engine;

import static org.junit.Assert.assertFalse;

import com.lanviza.events.EncryptedLogEvent;
import com.lanviza.events.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The older engine (003) on its own, before any session: the developer's pause and resume, and the
 * public key.
 */
@RunWith(RobolectricTestRunner.class)
public class LanviZaImplTest {
    /** A real RSA public key, 384 bits: it parses, but is too short to wrap the 32-byte AES key. */
    private static final String SHORT_RSA_KEY = "MEwwDQYJKoZIhvcNAQEBBQADOwAwOAIxAJaVhBJQJdfG4yAJ4wIUgiW2WxJiVsoooutDDNW+5FshZPrsr66Ak/OYQFj09DKRuwIDAQAB";

    @Test
    public void resumeAndPauseBeforeBeginDoNothing() {
        // Passes as long as neither call throws when no session exists.
        LanviZaImpl engine = new LanviZaImpl();
        engine.resumeFromDeveloper();
        engine.pauseFromDeveloper();
    }

    /** The server never gets keys it could open such lines with, so none is queued. */
    @Test
    public void aKeyThatCannotWrapTheAesKeyEncryptsNoLogLine() {
        LanviZaImpl engine = new LanviZaImpl();
        engine.setPublicKey(SHORT_RSA_KEY);
        engine.ulog("tag", "a log line");
        // Reads the queue field directly from the same package. The loop also passes when nothing
        // is queued at all; it only rules out an EncryptedLogEvent.
        for (Event event : engine.eventQueue.getPendingEvents()) {
            assertFalse(event instanceof EncryptedLogEvent);
        }
    }
}
