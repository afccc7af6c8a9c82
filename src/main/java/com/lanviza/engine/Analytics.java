package com.lanviza.engine;

import com.lanviza.events.Event;
import com.lanviza.queue.EventQueue;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Tracks method names and reports each one to the event queue once. Names arriving before the
 * queue is set are held and sent when it arrives.
 */
public class Analytics {

    private EventQueue eventQueue;
    private final HashSet<String> unsentMethods = new HashSet<>();
    private final HashSet<String> sentMethods = new HashSet<>();

    public void setEventQueue(EventQueue eventQueue) {
        this.eventQueue = eventQueue;

        // Names collected while there was no queue are sent now, and the pending set is then
        // emptied.
        synchronized (unsentMethods) {
            if (unsentMethods.size() > 0) {
                for (String unsentMethod : unsentMethods) {
                    send(unsentMethod);
                }
                unsentMethods.clear();
            }
        }
    }

    void trackMethod(String methodName)  {
        // Checked and sent under the same lock as the flush in setEventQueue, so no name is held
        // after the flush and the sent set is never changed by two threads at once.
        synchronized (unsentMethods) {
            if (eventQueue == null) {
                unsentMethods.add(methodName);
            } else {
                send(methodName);
            }
        }
    }

    private void send(String method) {
        // A name already sent is skipped, so repeats cost nothing.
        if (sentMethods.contains(method)) {
            return;
        }

        eventQueue.addMetaEvent(Event.META_TYPE_METHOD_USE,
                "method",
                method);

        sentMethods.add(method);
    }

    Set<String> getSentMethods() {
        return Collections.unmodifiableSet(sentMethods);
    }

    Set<String> getUnsentMethods() {
        return Collections.unmodifiableSet(unsentMethods);
    }
}
