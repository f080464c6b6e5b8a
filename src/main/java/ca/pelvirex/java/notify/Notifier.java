package ca.pelvirex.java.notify;

/** Something that sends events to listeners. */
public interface Notifier {
}
