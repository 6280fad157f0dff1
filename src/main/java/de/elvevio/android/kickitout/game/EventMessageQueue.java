/*
 * Persistent queue of event messages. enqueue first offers each message to the subscriber. Only if
 * the subscriber does not consume it does enqueue stamp it with an expiry minute, add it and write
 * the whole queue to Paper storage. poll drops expired messages from the head and returns the next
 * one. The constructor reads the queue back from storage, so queued messages outlive the process.
 */
package de.elvevio.android.kickitout.game;

import android.util.Log;

import de.elvevio.android.kickitout.model.Message;

import io.paperdb.Paper;

import java.util.concurrent.ConcurrentLinkedQueue;

public class EventMessageQueue {

	private static final int MESSAGE_EXPIRATION_MIN = 10;
	private static final int MESSAGE_EXPIRATION_MIN_SHORT = 2;
	private static EventMessageQueue instance;
	private static final String EVENT_QUEUE_DB_NAME = "EventQueue";
	private static final String EVENT_QUEUE_KEY = "Events";
	private ConcurrentLinkedQueue<Message> queue;
	private OnIncomingMessage subscriber;

	public OnIncomingMessage getSubscriber() {
		return subscriber;
	}

	public void setSubscriber(OnIncomingMessage subscriber) {
		this.subscriber = subscriber;
	}

	public static EventMessageQueue getInstance() {
		if (instance==null) instance = new EventMessageQueue();
		return instance;
	}
	
	public EventMessageQueue() {
		queue = Paper.book(EVENT_QUEUE_DB_NAME).
			read(EVENT_QUEUE_KEY, new ConcurrentLinkedQueue<Message>());
	}

	private int expiration(Message msg) {
		// Buddy friendly messages expire after 2 minutes and all others after 10.
		if (msg.what==EventType.BUDDY_FRIENDLY) return MESSAGE_EXPIRATION_MIN_SHORT;
		else return MESSAGE_EXPIRATION_MIN;
	}
	
	public void enqueue(Message msg) {
		// A subscriber that returns true consumes the message, which is then neither stamped,
		// queued nor stored.
		if (subscriber!=null) if (subscriber.onIncomingMessage(msg)) return;
		// arg2 holds the absolute expiry minute; for example, a non-buddy message enqueued at
		// epoch minute 28 000 000 gets 28 000 010.
		msg.arg2 = minutes() + expiration(msg);
		queue.add(msg);
		// The whole queue is written after every enqueue and after poll removes a message. cleanup
		// alone removes messages without writing.
		Paper.book(EVENT_QUEUE_DB_NAME).
			write(EVENT_QUEUE_KEY, queue);
		Log.d("KiO", "enqueued message " + msg.what + ", now enqueued:"+queue.size());
	}

	private int minutes() {
		// Minutes since the epoch, truncated by integer division and cast to int.
		return (int)(System.currentTimeMillis() / (60*1000)); 
	}

	public Message poll() {
		cleanup();
		Message msg = queue.poll();
		if (msg!=null) Paper.book(EVENT_QUEUE_DB_NAME).
			write(EVENT_QUEUE_KEY, queue);
		return msg;
	}

	public void enqueue(EventType type) {
		enqueue(new Message(type));
	}
	
	public void enqueue(EventType type, int arg1) {
		enqueue(new Message(type, arg1));
	}

	public void enqueue(EventType type, int arg1, Object obj) {
		enqueue(new Message(type, arg1, obj));
	}

	public void enqueue(EventType type, String txt) {
		enqueue(new Message(type, txt));
	}

	/**
	 * Stops at the first unexpired head, so an expired message queued behind it stays; a message
	 * is still valid during its expiry minute, when arg2 equals the current minute.
	 */
	public void cleanup() {
		while (true) {
			Message top = queue.peek();
			if (top==null) break;
			if (top.arg2 >= minutes()) break;
			else {
				Log.d("KiO", "removing expired message from queue...");
				queue.poll();
			}
		}
	}

	public interface OnIncomingMessage {
		
		public boolean onIncomingMessage(Message msg);
		
	}
	
}
