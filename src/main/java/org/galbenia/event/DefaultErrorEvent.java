/*
 * The analytics event recorded for an error (FXFeatures.recordError): named "error", tagged with
 * the exception's class, its message and the frame that threw it.
 */
package org.galbenia.event;

/**
 * An event describing an exception.
 */
public class DefaultErrorEvent extends DefaultEvent {
	/** The event name of every error event. */
	public static final String NAME = "error";

	/** Creates an empty error event. */
	public DefaultErrorEvent() {
		super(NAME, 0);
	}

	/**
	 * Builds the event for an exception: tags "exception" (class name), "message" (when present)
	 * and "location" (the first stack frame, when present).
	 */
	public static DefaultErrorEvent forException(Throwable e) {
		DefaultErrorEvent event = new DefaultErrorEvent();
		event.getTags().put("exception", e.getClass().getName());
		if (e.getMessage() != null) event.getTags().put("message", e.getMessage());

		StackTraceElement[] trace = e.getStackTrace();
		if (trace != null && trace.length > 0) {
			event.getTags().put("location", trace[0].toString());
		}

		return event;
	}
}
