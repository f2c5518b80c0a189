// Stand-in for the Wireless Messaging API, which no registry serves: only what WMAExample calls.
package javax.wireless.messaging;

public interface Message {

    /** @return the address this message is sent to; the sms: stand-in routes by it */
    String getAddress();
}
