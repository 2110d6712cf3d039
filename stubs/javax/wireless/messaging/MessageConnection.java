// Stand-in for the Wireless Messaging API (JSR 120, javax.wireless.messaging), which MicroEmulator
// does not ship and no package registry serves. It holds only what the game uses.
// Connector.open("sms://<number>") returns org.microemu.cldc.sms.Connection, the stand-in network.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * A connection that makes and sends messages.
 */
public interface MessageConnection extends Connection {

    String TEXT_MESSAGE = "text";

    /** Makes a message of the given type addressed to the connection's address. */
    Message newMessage(String type);

    /** Sends the message; throws IOException when it cannot be sent. */
    void send(Message message) throws IOException;
}
