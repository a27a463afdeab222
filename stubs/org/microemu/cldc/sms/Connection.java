/*
 * Stands in for the phone network, which MicroEmulator lacks. Its Connector finds this class for
 * "sms://" addresses by its naming rule (org.microemu.cldc.<protocol>.Connection). Messages travel
 * between emulator processes on this machine as files in a shared folder, the system property
 * sms.folder (by default midlet-sms in the temp folder), one folder for each number and port. A
 * phone's own number is the system property sms.number.
 */
package org.microemu.cldc.sms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection, Runnable {
    private static final int POLL_MILLIS = 50;

    private final String ownNumber;
    private File box;
    private MessageListener listener;
    private volatile boolean open;

    public Connection() {
        this(System.getProperty("sms.number", "5550000"));
    }

    /**
     * A connection of the phone with the given number.
     */
    public Connection(String ownNumber) {
        this.ownNumber = ownNumber;
    }

    /**
     * sms://NUMBER:PORT sends to that number and port (a leading + names the same number), and
     * with no port as a plain text SMS. sms://:PORT receives what was sent to this phone's own
     * number and PORT.
     */
    public javax.microedition.io.Connection openConnection(String name, int mode,
                                                           boolean timeouts) {
        String target = name.substring("sms://".length());
        int colon = target.indexOf(':');
        String number = colon < 0 ? target : target.substring(0, colon);
        if (number.startsWith("+")) {
            number = number.substring(1);
        }
        if (colon != 0 && number.length() == 0) {
            throw new IllegalArgumentException("no number in " + name);
        }
        File folder = new File(System.getProperty("sms.folder",
            new File(System.getProperty("java.io.tmpdir"), "midlet-sms").getPath()));
        box = new File(folder, (colon == 0 ? ownNumber : number) + "_"
                       + (colon < 0 ? "" : target.substring(colon + 1)));
        box.mkdirs();
        open = true;
        return this;
    }

    /**
     * One kind of message serves both types: a text is kept as its UTF-8 bytes.
     */
    public Message newMessage(String type) {
        return new Sms(null, new byte[0]);
    }

    public void send(Message message) throws IOException {
        File part = File.createTempFile("sms", ".part", box);
        DataOutputStream out = new DataOutputStream(new FileOutputStream(part));
        try {
            out.writeUTF("sms://" + ownNumber);
            byte[] data = ((Sms) message).data;
            out.writeInt(data.length);
            out.write(data);
        } finally {
            out.close();
        }
        // Named by the time it was sent, so that the oldest is received first.
        if (!part.renameTo(new File(box, System.currentTimeMillis() + "-" + part.getName()
                                    + ".sms"))) {
            throw new IOException("cannot send to " + box);
        }
    }

    /**
     * Blocks until a message is there. The rename hands each message to one receiver only.
     */
    public Message receive() throws IOException {
        while (open) {
            String[] names = waiting();
            for (int i = 0; i < names.length; i++) {
                File taken = new File(box, names[i] + ".taken");
                if (new File(box, names[i]).renameTo(taken)) {
                    DataInputStream in = new DataInputStream(new FileInputStream(taken));
                    try {
                        String address = in.readUTF();
                        byte[] data = new byte[in.readInt()];
                        in.readFully(data);
                        return new Sms(address, data);
                    } finally {
                        in.close();
                        taken.delete();
                    }
                }
            }
            pause();
        }
        throw new InterruptedIOException("connection closed");
    }

    public void setMessageListener(MessageListener listener) {
        this.listener = listener;
        new Thread(this).start();
    }

    /**
     * Notifies the listener once for each message already waiting and each one that arrives,
     * until the connection is closed.
     */
    public void run() {
        Set<String> notified = new HashSet<String>();
        while (open && listener != null) {
            String[] names = waiting();
            notified.retainAll(Arrays.asList(names));
            for (int i = 0; i < names.length; i++) {
                if (notified.add(names[i])) {
                    listener.notifyIncomingMessage(this);
                }
            }
            pause();
        }
    }

    public void close() {
        open = false;
    }

    private String[] waiting() {
        String[] names = box.list((folder, name) -> name.endsWith(".sms"));
        Arrays.sort(names);
        return names;
    }

    private static void pause() {
        try {
            Thread.sleep(POLL_MILLIS);
        } catch (InterruptedException ex) {
        }
    }

    private static final class Sms implements BinaryMessage, TextMessage {
        private final String address;
        private byte[] data;

        Sms(String address, byte[] data) {
            this.address = address;
            this.data = data;
        }

        public String getAddress() {
            return address;
        }

        public byte[] getPayloadData() {
            return data;
        }

        public void setPayloadData(byte[] data) {
            this.data = data;
        }

        public String getPayloadText() {
            return new String(data, StandardCharsets.UTF_8);
        }

        public void setPayloadText(String text) {
            data = text.getBytes(StandardCharsets.UTF_8);
        }
    }
}
