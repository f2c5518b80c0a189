import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

/**
 The WMAExample MIDlet demonstrates how to send messages using the Wireless Messaging API (WMA).
 It also demonstrates how to set up a listener to receive the messages.
*/
public class WMAExample extends MIDlet implements CommandListener,
						   MessageListener,
						   ItemStateListener {

    /** The port number on this system for listening to incoming messages */
    private String MessageServerPort;

    /** Application property id for the destination address */
    private final static String MIDletMessageAddressAttribute = "Message-Address";

    /** Application property id for the port number this MIDlet listens to */
    private final static String MIDletServerPortAttribute = "ServerPort";

    /** Application property id for the text message that will be sent */
    private final static String MIDletMessageTextBodyAttribute = "Message-Text-Body";

    /** Application property id for the binary file that will be sent */
    private final static String MIDletBinaryMessageBodyFileAttribute = "Binary-Message-Body-File";

    /** Default destination address for sending Messages */
    private final static String DefaultMIDletMessageAddress = "3300001:7500";

    /** Default port number to listen to */
    private final static String DefaultMIDletServerPort = "7500"; /* Port number */

    /** Default text message body -- "Test message" */
    private final static String DefaultMIDletTextMessage = "Test message"; /* text message body */

    /** The destination address for this Message */
    private String MessageAddress;

    /** The message body of the Text message */
    private String TextMessageBody;

    /** The message body of the binary message */
    private byte[] BinaryMessageBody;

    /** The name of the binary file */
    private String BinaryMessageBodyFile;

    /** GUI element: Command for exiting the application. */
    private Command exitCommand;

    /** GUI element: Command for sending a message. */
    private Command sendCommand;

    /** The MessageConnection for sending or listening to Messages */
    private MessageConnection con;

    /** GUI element: The message screen. */
    private Form form;

    /** GUI element: The choice group for selecting text or binary messages */
    private ChoiceGroup cg;

    /** GUI element: Message address field. */
    private TextField MessageAddressField;

    /** GUI element: Message text body field. */
    private TextField TextMessageBodyField;

    /** GUI element: Item shown in place of the text field for binary messages */
    private StringItem binaryFormText;

    /** GUI element: Screen alert for the sent confirmation */
    private Alert alert;

    /** Image for the alert */
    private Image thumbUp;

    /** The Display instance for this MIDlet */
    private Display display;

    /**
     * Processes the commands.
     * <UL>
     * <LI>EXIT command: exits the MIDletSuite.
     * <LI>SEND command: sends the selected type of message.
     * </UL>.
     *
     * @param c the Command that was invoked
     * @param d the Displayable that invoked the command
     */
    public void commandAction(Command c, Displayable d) {

	// The user selected to exit
	if (c == exitCommand) {
	    destroyApp(false);
	    notifyDestroyed();
	}

	// The user selected to send a text message
	if (c == sendCommand &&
	    cg.getSelectedIndex() == 0) {

	    // Send the text message if it has been set
	    if (TextMessageBody != null) {
		// The send is gated on the configured TextMessageBody, but the body sent is whatever the
		// field holds now, which may be empty.
		String destAddress = MessageAddressField.getString();
		String messageBody = TextMessageBodyField.getString();
		// The connection opened for listening is also the one used for sending.
		sendTextMessage(con, destAddress, messageBody);
	    }
	} else if (c == sendCommand &&
		   cg.getSelectedIndex() == 1) {

	    // Send the binary message if it has been set
	    if (BinaryMessageBodyFile != null) {
		String destAddress = MessageAddressField.getString();
		sendBinaryMessage(con, destAddress, BinaryMessageBody);
	    }
	}
    }

    /**
     * Exits the MIDlet.
     * @param unconditional true if MIDlet must be destroyed
     */
    public void destroyApp(boolean unconditional) {
	// The catch also covers the case where listen never opened con.
	try {
	    con.close();
	} catch (Exception ex) {}
    }

    /**
     * Initializes the application state.
     */
    private void init() {

	// Get the application properties
	MessageAddress = getAppProperty(MIDletMessageAddressAttribute);
	if (MessageAddress == null) {
	    MessageAddress = DefaultMIDletMessageAddress;
	}

	MessageServerPort = getAppProperty(MIDletServerPortAttribute);
	if (MessageServerPort == null) {
	    MessageServerPort = DefaultMIDletServerPort;
	}

	TextMessageBody = getAppProperty(MIDletMessageTextBodyAttribute);
	BinaryMessageBodyFile = getAppProperty(MIDletBinaryMessageBodyFileAttribute);

	// Set the default text message body if neither have been set
	if (TextMessageBody == null &&
	    BinaryMessageBodyFile == null ) {
	    // The default text applies only when neither property is set; with only a binary file
	    // configured, TextMessageBody stays null and text sends are skipped.
	    TextMessageBody = DefaultMIDletTextMessage;
	}


	// Attempt to read in the binary message body
	if (BinaryMessageBodyFile != null) {
	    log("Reading resource file: " +BinaryMessageBodyFile);
	    try {
		InputStream is = getClass().getResourceAsStream(BinaryMessageBodyFile);
		if (is != null) {
		    DataInputStream dataStream = new DataInputStream(is);

		    // Reads one byte per call into a 500-byte buffer, so the resource must fit in 500
		    // bytes; a longer one raises an exception that is logged below and leaves
		    // BinaryMessageBody unset.
		    byte[] tempBuffer = new byte[500];
		    byte[] data = new byte[1];
		    int size = 0;

		    // A return value of -1 marks the end of the stream and ends the loop.
		    int byteRead = dataStream.read(data, 0, data.length);

		    try {
			while (byteRead >= 0) {
			    tempBuffer[size++] = data[0];
			    byteRead = dataStream.read(data, 0, data.length);
			}
		    } finally {
			dataStream.close();
		    }

		    // Copy data to binary message array
		    if (size > 0) {
			BinaryMessageBody = new byte[size];
		    }
		    for ( int i = 0; i < size; i++) {
			BinaryMessageBody[i] = tempBuffer[i];
		    }

		} else {
		    log("Resource file " +BinaryMessageBodyFile+ " not found in the JAR file.");
		    // Clearing the name makes commandAction skip binary sends when the resource is missing
		    // from the JAR.
		    BinaryMessageBodyFile = null;
		}
	    } catch (Exception ex) {
		log("Exception: " +ex.toString());
	    }
	}
    }

    /**
     * Switches the form between the text and binary message types:
     * <OL>
     * <LI> When Binary Message type is selected, the text field is replaced
     *      by a StringItem naming the binary file to send
     * <LI> When Text Message type is selected, the text field for the
     *      message text string is put back
     * </OL>
     * @param item The selected item
     */
    public void itemStateChanged(Item item) {

	// The user changed the type of Message to send
	if (item.equals(cg)) {

	    // Selected binary message type
	    if (cg.getSelectedIndex() == 1) {

		// Remove the text field and show the form bound items for
		// sending a binary file.
		for ( int i = 0; i < form.size(); i++ ) {
		    // The swap happens only while the text field is on the form, and return stops the loop
		    // after the deletion shifts the indices, so reselecting Binary adds no second
		    // StringItem.
		    if ( form.get(i) == TextMessageBodyField ) {
			form.delete(i);
			binaryFormText = new StringItem("Message:", "Ready to send " +BinaryMessageBodyFile);
			form.append(binaryFormText);
			return;
		    }
		}

		// Selected text message type
	    } else if (cg.getSelectedIndex() == 0) {

		// Make sure the text field is in place
		for ( int i = 0; i < form.size(); i++ ) {
		    // Each replacement appends at the end, so the restored field ends up after any log
		    // lines already on the form.
		    if ( form.get(i) == binaryFormText ) {
			form.delete(i);
			form.append(TextMessageBodyField);

		    }
		}
	    }
	}
    }

    /**
     * Listens for incoming messages.
     *
     * @param MessageServerPort port number for listening for incoming messages
     */
    public void listen(String MessageServerPort) {
	try {
	// An sms URL with no host opens a server connection that receives on the given port.
	con = (MessageConnection)Connector.open("sms://:" +MessageServerPort);
	con.setMessageListener(this);
	} catch (Exception ex) {
	    log("Exception during listen: " +ex.toString());
	}
    }

    /**
     * Append a log message to the form.
     *
     * @param logMessage the Message to append.
     */
    private void log(String logMessage) {

	// Display the log message to the text console
	System.out.println(logMessage);

	// Log the error by adding it to the form
	if (form != null) {
	    // Each log line is added as a new item, so log lines keep growing the form.
	    form.append(logMessage);
	}
    }


    /**
     * Handler for binary messages.
     * This method is called by notifyIncomingMessage in this example.
     * @param receivedMessage the received binary Message
     */
    public void messageReceivedHandler(BinaryMessage receivedMessage) {
	byte[] receivedMessageBody = receivedMessage.getPayloadData();
	log("Binary Message received: " + receivedMessageBody.length + " bytes.");
    }

    /**
     * Handler for text messages.
     * @param receivedMessage the received text Message
     */
    public void messageReceivedHandler(TextMessage receivedMessage) {
	String receivedMessageBody = receivedMessage.getPayloadText();
	log("Text Message received: " + receivedMessageBody);
    }

    /**
     * This method implements the MessageListener. It is invoked
     * by an underlying transport stream when new data has arrived.
     *
     * @param mscon message connection that is notifying
     */
    public void notifyIncomingMessage(MessageConnection mscon) {
	// Only notifications from this MIDlet's own listening connection are handled.
	if (con == mscon) {
	    try {
		// A new message was received, now call receive to
		// get the Binary or Text message
		Message receivedMessage = mscon.receive();

		// An incoming text message is available
		if (receivedMessage instanceof TextMessage) {
		    // Text and binary are the only message kinds handled; any other Message is received
		    // and dropped.
		    messageReceivedHandler((TextMessage)receivedMessage);
		}

		// An incoming binary message is available
		if (receivedMessage instanceof BinaryMessage) {
		    messageReceivedHandler((BinaryMessage)receivedMessage);
		}
	    } catch (Exception ex) {
		log("Exception: " +ex.toString());
	    }
	}
    }

    /**
     * Pauses the MIDlet.
     */
    public void pauseApp() {
	try {
	    // Closing here stops listening; on resume startApp runs again, which reopens the
	    // connection and builds a new form.
	    con.close();
	} catch (Exception ex) {}
    }

    /**
     * Send a binary message
     *
     * @param connection the connection on which to send the message
     * @param destAddress the destination address for this message
     * @param Body the message body to send
     */
    public void sendBinaryMessage(MessageConnection connection, String destAddress, byte[] Body) {

	try {
	    // Open a binary type message
	    BinaryMessage Message = (BinaryMessage)connection.newMessage(MessageConnection.BINARY_MESSAGE,
									 "sms://" + destAddress);
	    // Set its data
	    Message.setPayloadData(Body);

	    // Send the Message
	    connection.send(Message);

	    // Create the confirmation alert image
	    thumbUp = Image.createImage("/thumbsup.png");

	    // Create the confirmation alert screen
	    alert = new Alert("Message Sent",
			      "Binary Message sent: " +Body.length+ " bytes.",
			      thumbUp, AlertType.CONFIRMATION);

	    // Go back to the message sending screen after the confirmation is displayed
	    alert.setTimeout(3000);
	    // After the 3000 ms timeout the display returns to form instead of the previous screen.
	    display.setCurrent(alert, form);

	} catch (IOException ioex) {
	    log("IOException: " +ioex.toString());
	} catch (SecurityException syex) {
	    log("SecurityException: " +syex.toString());
	} catch (Exception ex) {
	    log("Exception: " +ex.toString());
	}
    }

    /**
     * Send a text message
     *
     * @param connection the connection on which to send the message
     * @param destAddress the destination address for this message
     * @param Body The message body to send
     */
    public void sendTextMessage(MessageConnection connection, String destAddress, String Body) {

	try {
	    // Open a text type message
	    TextMessage Message = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE,
								     "sms://" + destAddress);
	    // Set its data
	    Message.setPayloadText(Body);

	    // Send the message
	    connection.send(Message);

	    // Create the confirmation alert image
	    thumbUp = Image.createImage("/thumbsup.png");

	    // Create the confirmation alert
	    alert = new Alert("Message Sent",
			      "Text Message sent: " +Body,
			      thumbUp, AlertType.CONFIRMATION);

	    // Go back to the message sending screen after the confirmation is displayed
	    alert.setTimeout(3000);
	    // After the 3000 ms timeout the display returns to form instead of the previous screen.
	    display.setCurrent(alert, form);

	} catch (IOException ioex) {
	    log("IOException: " +ioex.toString());
	} catch (SecurityException syex) {
	    log("SecurityException: " +syex.toString());
	} catch (Exception ex) {
	    log("Exception: " +ex.toString());
	}

    }

    /**
     * Creates the GUI, starts listening, and sets up the user input handler.
     */
    public void startApp() {

	// Initialize the application and start listening
	init();
	// This runs before the form is built, so on first start any failure logged by init or listen
	// goes only to the console.
	listen(MessageServerPort);

	// Create the UI
	exitCommand = new Command("Exit", Command.EXIT, 2);
	// The lower priority value gives Send precedence over Exit when the device places commands.
	sendCommand = new Command("Send", Command.OK, 1);
	form = new Form("WMAExample");

	// Add the message type chooser
	cg = new ChoiceGroup(null, Choice.EXCLUSIVE);
	// Index 0 must stay Text and index 1 Binary, since commandAction and itemStateChanged test
	// those indices.
	cg.append("Text", null );
	cg.append("Binary", null );
	form.append(cg);
	form.setItemStateListener(this);

	// Add the destination address
	MessageAddressField = new TextField("Address:", MessageAddress, 20, TextField.PHONENUMBER);
	// TextField throws IllegalArgumentException if the initial address is longer than the
	// 20-character limit or breaks the PHONENUMBER constraint.
	form.append(MessageAddressField);

	// Add the message text body
	TextMessageBodyField = new TextField("Message:", TextMessageBody, 435, TextField.ANY);
	// The same applies to a Message-Text-Body property longer than 435 characters.
	form.append(TextMessageBodyField);

	// Set-up command listener and menu commands
	form.addCommand(exitCommand);
	form.addCommand(sendCommand);
	form.setCommandListener(this);

	// Display the form
	display = Display.getDisplay(this);
	display.setCurrent(form);
    }
}
