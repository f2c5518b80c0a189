// Stand-in for the Wireless Messaging API, which no registry serves: only what WMAExample calls.
package javax.wireless.messaging;

public interface MessageListener {

    /** Called when a message has arrived on conn, to be taken with receive. */
    void notifyIncomingMessage(MessageConnection conn);
}
