// Stand-in for the Wireless Messaging API, which no registry serves: only what WMAExample calls.
package javax.wireless.messaging;

public interface BinaryMessage extends Message {

    byte[] getPayloadData();

    void setPayloadData(byte[] data);
}
