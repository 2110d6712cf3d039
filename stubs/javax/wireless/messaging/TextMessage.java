// Stand-in for the Wireless Messaging API (JSR 120, javax.wireless.messaging), which MicroEmulator
// does not ship and no package registry serves. It holds only what the game uses.
package javax.wireless.messaging;

/**
 * A message whose payload is text.
 */
public interface TextMessage extends Message {

    String getPayloadText();

    void setPayloadText(String text);
}
