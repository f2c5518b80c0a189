// Stand-in for the Wireless Messaging API, which no registry serves: only what WMAExample calls.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

    String TEXT_MESSAGE = "text";

    String BINARY_MESSAGE = "binary";

    /** Makes a TextMessage or a BinaryMessage, by type, addressed to address. */
    Message newMessage(String type, String address);

    void send(Message msg) throws IOException;

    /** @return the oldest message that has arrived */
    Message receive() throws IOException;

    void setMessageListener(MessageListener l) throws IOException;
}
