package dk.jalvilio.tn5250;

import android.view.MotionEvent;

/**
 * Wraps a MotionEvent for DotView's touch and pinch-zoom handling: the members it reads, with
 * pointer indices for the two fingers of a pinch.
 */
public class WrapMotionEvent {
	protected final MotionEvent event;

	/**
	 * Callers go through wrap, which makes a new wrapper on every call; each wrapper reads
	 * straight from the event it was given.
	 */
	protected WrapMotionEvent(MotionEvent event) {
		this.event = event;
	}

	public static WrapMotionEvent wrap(MotionEvent event) {
		return new WrapMotionEvent(event);
	}

	public int getAction() {
		return event.getAction();
	}

	public long getEventTime() {
		return event.getEventTime();
	}

	public int getPointerCount() {
		return event.getPointerCount();
	}

	public float getX() {
		return event.getX();
	}

	public float getY() {
		return event.getY();
	}

	/**
	 * pointerIndex runs from 0 to getPointerCount() - 1.
	 */
	public float getX(int pointerIndex) {
		return event.getX(pointerIndex);
	}

	public float getY(int pointerIndex) {
		return event.getY(pointerIndex);
	}
}
