// Stand-in for the SMS network: the emulator opens sms: URLs through this class, and every message
// stays in this process. sms://:PORT receives on PORT; a message sent to sms://NUMBER:PORT reaches
// the connection receiving on PORT, whatever the number.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    /** The open connections, by the port each receives on */
    private static final Map<String, Connection> receivers = new ConcurrentHashMap<String, Connection>();

    private final Queue<Message> received = new ConcurrentLinkedQueue<Message>();

    private String port;

    private MessageListener listener;

    public javax.microedition.io.Connection open(String name) throws IOException {
	port = port(name);
	receivers.put(port, this);
	return this;
    }

    /** @return the port of an sms://[NUMBER]:PORT address */
    private static String port(String address) throws IOException {
	int colon = address.indexOf(':', "sms://".length());
	if (colon < 0) {
	    throw new IOException("No port in the address " + address);
	}
	return address.substring(colon + 1);
    }

    public Message newMessage(String type, String address) {
	Sms message = type.equals(TEXT_MESSAGE) ? new Text() : new Binary();
	message.address = address;
	return message;
    }

    /** Hands msg to the connection receiving on its port; with none there, the message is lost. */
    public void send(Message msg) throws IOException {
	Connection receiver = receivers.get(port(msg.getAddress()));
	if (receiver != null) {
	    receiver.received.add(msg);
	    if (receiver.listener != null) {
		receiver.listener.notifyIncomingMessage(receiver);
	    }
	}
    }

    public Message receive() {
	return received.poll();
    }

    public void setMessageListener(MessageListener l) {
	listener = l;
    }

    public void close() {
	receivers.remove(port, this);
    }

    private static class Sms implements Message {
	String address;

	public String getAddress() {
	    return address;
	}
    }

    private static class Text extends Sms implements TextMessage {
	private String text;

	public String getPayloadText() {
	    return text;
	}

	public void setPayloadText(String data) {
	    text = data;
	}
    }

    private static class Binary extends Sms implements BinaryMessage {
	private byte[] data;

	public byte[] getPayloadData() {
	    return data;
	}

	public void setPayloadData(byte[] data) {
	    this.data = data;
	}
    }
}
