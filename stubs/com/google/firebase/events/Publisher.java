// Stand-in for Firebase events: publishes events.
package com.google.firebase.events;

public interface Publisher {
    void publish(Event<?> event);
}
