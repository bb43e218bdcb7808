/*
 * Routes each event to handlers registered for its exact type, running each handler on the
 * executor given for it. Until drainPendingEvents runs, publish only queues events; draining
 * replays them in order, and from then on publish dispatches at once. Registrations change under
 * this object's lock, while each type's handlers sit in a ConcurrentHashMap, so publish can walk
 * them outside the lock.
 */
package com.google.firebase.components;

import androidx.annotation.GuardedBy;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class EventBus implements Publisher, Subscriber {

    /**
     * Matched on event.getType() only, with no supertype lookup. Each handler maps to one
     * executor, so subscribing the same handler again replaces its executor.
     */
    @GuardedBy("this")
    private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> handlersByType =
            new HashMap<>();

    /**
     * Non-null only before drainPendingEvents; once set to null it is never restored.
     */
    @GuardedBy("this")
    private Queue<Event<?>> pendingEvents = new ArrayDeque<>();

    private final Executor defaultExecutor;

    EventBus(Executor defaultExecutor) {
        this.defaultExecutor = defaultExecutor;
    }

    @Override
    public void publish(Event<?> event) {
        Preconditions.checkNotNull(event);
        // Checked under the lock, so a publish racing a drain either joins the queue before it is
        // taken or dispatches directly.
        synchronized (this) {
            if (pendingEvents != null) {
                pendingEvents.add(event);
                return;
            }
        }

        // Runs outside the lock and submits one task per handler, so delivery order and thread
        // depend on each executor.
        for (Map.Entry<EventHandler<Object>, Executor> entry : getHandlers(event)) {
            entry.getValue().execute(() -> entry.getKey().handle((Event<Object>) event));
        }
    }

    /**
     * Gives the live ConcurrentHashMap entry set; a subscribe during iteration may or may not be
     * seen, and no ConcurrentModificationException occurs.
     */
    private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getHandlers(Event<?> event) {
        Map<EventHandler<Object>, Executor> handlers = handlersByType.get(event.getType());
        if (handlers == null) {
            return Collections.emptySet();
        }
        return handlers.entrySet();
    }

    @Override
    public synchronized <T> void subscribe(
            Class<T> type, Executor executor, EventHandler<? super T> handler) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(handler);
        Preconditions.checkNotNull(executor);

        if (!handlersByType.containsKey(type)) {
            handlersByType.put(type, new ConcurrentHashMap<>());
        }

        handlersByType.get(type).put((EventHandler<Object>) handler, executor);
    }

    @Override
    public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
        this.subscribe(type, defaultExecutor, handler);
    }

    @Override
    public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(handler);

        if (!handlersByType.containsKey(type)) {
            return;
        }

        ConcurrentHashMap<EventHandler<Object>, Executor> handlers = handlersByType.get(type);
        handlers.remove(handler);
        // Dropping emptied maps keeps handlersByType holding only types that still have handlers.
        if (handlers.isEmpty()) {
            handlersByType.remove(type);
        }
    }

    /**
     * Detaches the queue under the lock, then republishes outside it; since pendingEvents is now
     * null, those calls dispatch directly. A second call finds null and does nothing.
     */
    final void drainPendingEvents() {
        Queue<Event<?>> queue;
        synchronized (this) {
            if (pendingEvents != null) {
                queue = pendingEvents;
                pendingEvents = null;
            } else {
                queue = null;
            }
        }

        if (queue != null) {
            Iterator<Event<?>> iterator = queue.iterator();
            while (iterator.hasNext()) {
                publish(iterator.next());
            }
        }
    }
}
