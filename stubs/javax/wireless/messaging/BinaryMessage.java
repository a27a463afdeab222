/*
 * Stands in for the phone's Wireless Messaging API (JSR 120), which MicroEmulator lacks: only the
 * members that the game calls.
 */
package javax.wireless.messaging;

public interface BinaryMessage extends Message {
    byte[] getPayloadData();

    void setPayloadData(byte[] data);
}
