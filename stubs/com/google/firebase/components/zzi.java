// Stand-in for Firebase components: the runnable EventBus dispatches to deliver one event to one handler.
package com.google.firebase.components;

import com.google.firebase.events.Event;

import java.util.Map;

final class zzi implements Runnable {
    private final Map.Entry<?, ?> entry;
    private final Event<?> event;

    private zzi(Map.Entry<?, ?> entry, Event<?> event) {
        this.entry = entry;
        this.event = event;
    }

    static Runnable zza(Map.Entry<?, ?> entry, Event<?> event) {
        return new zzi(entry, event);
    }

    @Override
    public void run() {
        EventBus.access$7100(entry, event);
    }
}
