/*
 * Buffers custom events by name until an EventQueue is attached, then sends each distinct name
 * once. Events logged before setQueue go into the deferred set; setQueue drains that set through
 * enqueueOnce, and later logEvent calls go straight through it. The sent set records every name
 * already queued, so a name is queued at most once for the life of this object, with the
 * attributes of the first accepted occurrence.
 */
package com.lanviza.engine;

import androidx.annotation.Nullable;

import com.lanviza.events.CustomEvent;
import com.lanviza.queue.EventQueue;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PendingEvents {
    private final HashSet<PendingEvent> deferred = new HashSet<>();
    private final HashSet<PendingEvent> sent = new HashSet<>();
    private EventQueue queue;

    private class PendingEvent {
        public final String name;
        public final Map<String, String> attributes;

        public PendingEvent(String name, Map<String, String> attributes) {
            this.name = name;
            this.attributes = attributes;
        }

        public PendingEvent(String name) {
            this.name = name;
            this.attributes = null;
        }

        /**
         * Identity is the name alone, so two events with the same name but different attributes
         * count as duplicates in both sets.
         */
        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (obj instanceof PendingEvent) {
                PendingEvent that = (PendingEvent) obj;
                return this.name.equals(that.name);
            } else {
                return super.equals(obj);
            }
        }

    }

    /**
     * Callers hold the object lock. A name already in sent is dropped, e.g. logging "purchase"
     * twice queues one CustomEvent.
     */
    private void enqueueOnce(PendingEvent event) {
        if (sent.contains(event)) {
            return;
        }
        queue.add(new CustomEvent(event.name, event.attributes));
        sent.add(event);
    }

    public synchronized void setQueue(EventQueue queue) {
        this.queue = queue;
        synchronized (deferred) {
            if (deferred.size() > 0) {
                for (PendingEvent event : deferred) {
                    enqueueOnce(event);
                }
                deferred.clear();
            }
        }
    }

    synchronized void logEvent(String eventName) {
        if (queue == null) {
            synchronized (deferred) {
                deferred.add(new PendingEvent(eventName));
            }
        } else {
            enqueueOnce(new PendingEvent(eventName));
        }
    }

    synchronized void logEvent(String eventName, Map<String, String> attributes) {
        if (queue == null) {
            synchronized (deferred) {
                // While deferred, a second event whose name is already stored leaves the first one
                // in place, because HashSet.add does not replace an equal element.
                deferred.add(new PendingEvent(eventName, attributes));
            }
        } else {
            enqueueOnce(new PendingEvent(eventName, attributes));
        }
    }

    // The names SessionEngine calls.

    void attach(EventQueue queue) {
        setQueue(queue);
    }

    void add(String eventName) {
        logEvent(eventName);
    }

    void addWithAttributes(String eventName, Map<String, String> attributes) {
        logEvent(eventName, attributes);
    }

    /**
     * Returns a fresh set of names, which later sends do not change.
     */
    Set<String> getSentNames() {
        Set<PendingEvent> events = Collections.unmodifiableSet(sent);
        Set<String> names = new HashSet<>();
        for (PendingEvent e : events) {
            names.add(e.name);
        }
        return names;
    }

    Set<String> getDeferredNames() {
        Set<PendingEvent> events = Collections.unmodifiableSet(deferred);
        Set<String> names = new HashSet<>();
        for (PendingEvent e : events) {
            names.add(e.name);
        }
        return names;
    }

}
