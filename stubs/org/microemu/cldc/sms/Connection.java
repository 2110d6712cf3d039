// STAND-IN, NOT A REAL SMS SERVICE. MicroEmulator 2.0.4 has no "sms" protocol: its
// javax.microedition.io.Connector looks for the class org.microemu.cldc.<scheme>.Connection, so
// Connector.open("sms://<number>") lands here. No message ever leaves the machine, nobody is
// charged, and every send fails unless a test sets sendSucceeds itself; nothing in the game, its
// start-up or its settings sets it. Connector finds this class with Class.forName from
// MicroEmulator's jar, so the copy in use is the application class loader's: a test sets
// org.microemu.cldc.sms.Connection.sendSucceeds directly (the MIDlet class loader's copy, which
// GameDriver.set would reach, is never used).
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * The sms:// connection MicroEmulator opens: makes text messages and "sends" them.
 */
public class Connection implements ConnectionImplementation, MessageConnection {

    /** Only a test sets this to true; while it is false every send throws IOException. */
    public static boolean sendSucceeds = false;

    /** The TextMessages whose send succeeded, oldest first, for tests to read. */
    public static Vector sent = new Vector();

    private String address;

    private boolean closed;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        if (!name.startsWith("sms://") || name.length() == "sms://".length()) {
            throw new IllegalArgumentException("not an sms:// address: " + name);
        }
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages: " + type);
        }
        Text message = new Text();
        message.setAddress(address);
        return message;
    }

    /**
     * JSR 120's send throws NullPointerException for a null message. This stub, with sendSucceeds
     * true, stores the null in sent.
     */
    public void send(Message message) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        if (!sendSucceeds) {
            throw new IOException("SMS stand-in: no network, the message was not sent");
        }
        sent.addElement(message);
    }

    public void close() {
        closed = true;
    }

    static class Text implements TextMessage {
        private String address;
        private String text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
