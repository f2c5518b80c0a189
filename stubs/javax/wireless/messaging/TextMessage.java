// Stand-in for the Wireless Messaging API, which no registry serves: only what WMAExample calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {

    String getPayloadText();

    void setPayloadText(String data);
}
