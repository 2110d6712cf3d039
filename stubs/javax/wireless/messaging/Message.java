// Stand-in for the Wireless Messaging API (JSR 120, javax.wireless.messaging), which MicroEmulator
// does not ship and no package registry serves. It holds only what the game uses.
package javax.wireless.messaging;

/**
 * A message with the address it goes to.
 */
public interface Message {

    String getAddress();

    void setAddress(String address);
}
