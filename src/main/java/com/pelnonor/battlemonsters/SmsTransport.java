package com.pelnonor.battlemonsters;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

/**
 * this class is very simple. it only helps sending and receiving of sms messages
 * on port 2000, polling its flags from a background thread.
 */
public final class SmsTransport implements Runnable, MessageListener {
    /**
     * These flags are set by callers and by the platform's listener thread. The worker thread
     * reads them every 60 ms.
     */
    private volatile boolean waitRequested = false;
    private volatile boolean messageReceived = false;
    private volatile boolean payloadPending = false;
    private MessageConnection connection;
    private BinaryMessage message;
    private Thread worker;
    private byte[] payload;
    private String address;

    /**
     * The worker starts with the object and loops for as long as the program runs.
     */
    public SmsTransport() {
        worker = new Thread(this);
        worker.start();
    }

    public final void requestWait() {
        waitRequested = true;
    }

    /**
     * The send happens later, on the worker thread. A second call before then replaces the first
     * address and payload.
     */
    public final void queueSend(String address, byte[] payload) {
        this.address = address;
        this.payload = payload;
        payloadPending = true;
    }

    public final String getSenderAddress() {
        return message.getAddress().substring(6);

    }

    public final void run() {
        while (true) {
            if (waitRequested) {
                startWaiting();
                waitRequested = false;
            }
            if (payloadPending) {
                // Cleared before the send, so a payload queued during it goes on the next pass.
                payloadPending = false;
                sendMessage();
                // After each send the worker reopens the listening connection on the next pass.
                waitRequested = true;
            }
            try {
                Thread.sleep(60);
            } catch (InterruptedException ex) {
            }
        }
    }
    
    public final boolean isMessageReceived() {
        return messageReceived;
    }

    public final void notifyIncomingMessage(
        MessageConnection connection) {
        // Notices from any other connection are ignored. This one only raises a flag for the
        // worker's callers to poll.
        if (this.connection == connection) {
            messageReceived = true;
        }
    }

//sends the queued payload to the queued address on port 2000.
    private void sendMessage() {
        // Only one connection is held at a time, so the listening one is closed before sending.
        closeConnection();

        System.out.println("Sending...");
        try {
            connection = (MessageConnection) Connector.open(
                "sms://" + address + ":2000");

            message = (BinaryMessage) connection.newMessage(
                MessageConnection.BINARY_MESSAGE);

            message.setPayloadData(payload);
            connection.send(message);
            closeConnection();
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
    }

//opens a server connection on port 2000 and listens for incoming messages.
    private void startWaiting() {
        // Replaces any current connection with a server connection on port 2000, with this object
        // as its listener.
        closeConnection();
        System.out.println("Waiting...");
        try {
            connection = (MessageConnection) Connector.open(
                "sms://:2000");
            connection.setMessageListener(this);
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
    }

//when executed sets messageReceived to false and returns the payload,
//or null on failure.
    public final byte[] receiveMessage() {
        try {
            // The flag is cleared before the blocking receive, so a notice that arrives during the
            // call is not lost.
            messageReceived = false;
            System.out.println("Receiving...");
            message = (BinaryMessage) connection.receive();
            System.out.println(message.getAddress());
            return message.getPayloadData();
        } catch (Exception ex) {
            return null;
        }
    }

    private void closeConnection() {
        try {
            if (connection != null) {
                connection.close();
                connection = null;
            }
        } catch (IOException ex) {
            System.out.println(ex.getMessage());
        }
    }
}
