/*
 * Checks an event bus that holds events published before drainPendingEvents and then delivers them
 * through each handler's executor, and that an unsubscribed handler gets nothing further. The
 * executors only append runnables to lists, so the test decides when handlers run and can count
 * what was queued. A second test checks that a value component factory returns the very value it
 * was given.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;

public class EventBusTest {

	private final List<Runnable> defaultQueue = new ArrayList<>();
	private final List<Runnable> handlerQueue = new ArrayList<>();
	private final List<Object> received = new ArrayList<>();
	private final EventHandler<String> handler = new EventHandler<String>() {
		@Override
		public void handle(Event<String> event) {
			received.add(event.getPayload());
		}
	};

	@Test
	public void deliversOnTheHandlersExecutorOnlyAfterTheDrainAndNotOnceUnsubscribed() {
		// Handlers subscribed without their own executor use this default, which is why the
		// Integer event lands in defaultQueue.
		EventBus bus = new EventBus(defaultQueue::add);
		bus.subscribe(String.class, (Executor) handlerQueue::add, handler);
		bus.subscribe(Integer.class, new EventHandler<Integer>() {
			@Override
			public void handle(Event<Integer> event) {
				received.add(event.getPayload());
			}
		});

		bus.publish(new Event<>(String.class, "before drain"));
		// Publishing before the drain queues nothing for the handler.
		assertTrue(handlerQueue.isEmpty());

		// Draining releases the held "before drain" event, so the handler queue reaches two
		// entries after the next publish.
		bus.drainPendingEvents();
		bus.publish(new Event<>(String.class, "after drain"));
		bus.publish(new Event<>(Integer.class, 7));
		assertEquals(2, handlerQueue.size());
		assertEquals(1, defaultQueue.size());
		runAll(handlerQueue);
		runAll(defaultQueue);
		// The handler queue runs first, so both strings come before 7 in received.
		assertEquals(List.of("before drain", "after drain", 7), received);

		bus.unsubscribe(String.class, handler);
		bus.publish(new Event<>(String.class, "unsubscribed"));
		assertTrue(handlerQueue.isEmpty());
	}

	@Test
	public void valueComponentFactoryCreatesTheValue() {
		Object value = new Object();
		assertSame(value, ValueComponentFactory.of(value).create(null));
	}

	private static void runAll(List<Runnable> queue) {
		for (Runnable runnable : queue) {
			runnable.run();
		}
		// Clearing after running lets later checks see an empty queue.
		queue.clear();
	}
}
