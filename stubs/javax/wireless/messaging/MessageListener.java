/*
 * Stands in for the phone's Wireless Messaging API (JSR 120), which MicroEmulator lacks: only the
 * members that the game calls.
 */
package javax.wireless.messaging;

public interface MessageListener {
    void notifyIncomingMessage(MessageConnection connection);
}
