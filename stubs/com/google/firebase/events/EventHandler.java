// Stand-in for Firebase events: receives events.
package com.google.firebase.events;

public interface EventHandler<T> {
    void handle(Event<T> event);
}
