import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Drives WMAExample as the emulator starts it, the way a user does. */
public class WMAExampleTest {

    private WMAExample midlet;

    private Form form;

    /** The test's own phone, receiving on another port than the MIDlet */
    private MessageConnection outside;

    @Before
    public void start() throws IOException {
	// Lets the emulator run with no screen attached.
	System.setProperty("java.awt.headless", "true");
	Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
				    "WMAExample", "--propertiesjad", "WMAExample.jad"});
	midlet = (WMAExample)MIDletBridge.getCurrentMIDlet();
	// Passing null accepts the first Form shown, since no earlier form exists yet.
	form = shownForm(null);
	// Port 7501 keeps this connection from taking the stub's port-7500 slot, which open would
	// overwrite.
	outside = (MessageConnection)Connector.open("sms://:7501");
    }

    @After
    public void stop() throws IOException {
	// Closing drops this connection's port-7501 entry from the stub's static receiver map.
	outside.close();
	midlet.destroyApp(true);
    }

    @Test
    public void startShowsTheFormAndReceivesOn7500() throws IOException {
	assertEquals("WMAExample", form.getTitle());
	ChoiceGroup type = (ChoiceGroup)form.get(0);
	assertEquals("Text", type.getString(0));
	assertEquals("Binary", type.getString(1));
	assertEquals("3300001:7500", ((TextField)form.get(1)).getString());
	assertEquals("Hello from WMAExample", ((TextField)form.get(2)).getString());

	sendFromOutside("to 7500");
	assertEquals("Text Message received: to 7500", lastLine(form));
    }

    @Test
    public void sendTextConfirmsAndComesBack() throws Exception {
	midlet.commandAction(command("Send"), form);

	Alert alert = (Alert)current();
	assertEquals("Message Sent", alert.getTitle());
	assertEquals("Text Message sent: Hello from WMAExample", alert.getString());
	// The default address 3300001:7500 is the MIDlet's own port, so its message comes straight
	// back to it.
	assertEquals("Text Message received: Hello from WMAExample", lastLine(form));
    }

    @Test
    public void switchTypeSwapsTheMessageField() {
	TextField messageField = (TextField)form.get(2);

	select(1);
	assertFalse(items().contains(messageField));
	assertEquals("Ready to send /test.bin", lastLine(form));

	select(0);
	assertTrue(items().contains(messageField));
	assertFalse(lines(form).contains("Ready to send /test.bin"));
    }

    @Test
    public void sendBinaryConfirmsAndComesBackOnce() throws Exception {
	long size = new File("src/main/resources/test.bin").length();
	select(1);
	int before = form.size();
	midlet.commandAction(command("Send"), form);

	assertEquals("Binary Message sent: " + size + " bytes.", ((Alert)current()).getString());
	// Exactly one item is added, the received line, so the sent binary message is logged once.
	assertEquals(before + 1, form.size());
	assertEquals("Binary Message received: " + size + " bytes.", lastLine(form));
    }

    @Test
    public void pauseStopsListeningAndStartListensAgain() throws IOException {
	midlet.pauseApp();
	sendFromOutside("while paused");
	// A text sent while the MIDlet is paused must not appear on its form.
	assertFalse(lines(form).contains("Text Message received: while paused"));

	midlet.startApp();
	Form again = shownForm(form);
	// startApp shows a fresh Form, so later lines must be read from `again`.
	assertNotSame(form, again);
	sendFromOutside("after start");
	assertEquals("Text Message received: after start", lastLine(again));
    }

    @Test
    public void exitClosesTheConnectionAndEndsTheMidlet() throws Exception {
	midlet.commandAction(command("Exit"), form);

	// After Exit the emulator no longer reports this MIDlet as current.
	assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	sendFromOutside("after exit");
	assertFalse(lines(form).contains("Text Message received: after exit"));
    }

    @Test
    public void sendToAnAddressWithNoPortIsLogged() throws Exception {
	((TextField)form.get(1)).setString("3300001");
	midlet.commandAction(command("Send"), form);

	assertTrue(lastLine(form).startsWith("IOException: "));
	// A failed send leaves the form current, with no alert.
	assertEquals(form, current());
    }

    private Displayable current() {
	return Display.getDisplay(midlet).getCurrent();
    }

    /** @return the form that startApp shows in place of previous: the display changes on a thread of its own */
    private Form shownForm(Form previous) {
	// The display changes on its own thread, so this polls every 10 ms up to 500 times, about 5
	// seconds, then returns whatever is current.
	for (int wait = 0; (!(current() instanceof Form) || current() == previous) && wait < 500; wait++) {
	    try {
		Thread.sleep(10);
	    } catch (InterruptedException ex) {}
	}
	return (Form)current();
    }

    private void select(int index) {
	ChoiceGroup type = (ChoiceGroup)form.get(0);
	type.setSelectedIndex(index, true);
	// MIDP does not notify listeners of changes the application makes itself, so the MIDlet's
	// handler is called by hand.
	midlet.itemStateChanged(type);
    }

    /** @return the command on the form with that label */
    private Command command(String label) throws Exception {
	// Displayable has no public way to list its commands, so reflection reaches the non-public
	// getCommands.
	Method commands = Displayable.class.getDeclaredMethod("getCommands");
	commands.setAccessible(true);
	for (Object c : (List<?>)commands.invoke(form)) {
	    if (((Command)c).getLabel().equals(label)) {
		return (Command)c;
	    }
	}
	throw new AssertionError("No command " + label);
    }

    private List<Object> items() {
	List<Object> items = new ArrayList<Object>();
	for (int i = 0; i < form.size(); i++) {
	    items.add(form.get(i));
	}
	return items;
    }

    /** @return the texts of the StringItems on f, in order */
    private static List<String> lines(Form f) {
	List<String> lines = new ArrayList<String>();
	for (int i = 0; i < f.size(); i++) {
	    if (f.get(i) instanceof StringItem) {
		lines.add(((StringItem)f.get(i)).getText());
	    }
	}
	return lines;
    }

    private static String lastLine(Form f) {
	List<String> lines = lines(f);
	// Returns null when the form holds no StringItem.
	return lines.isEmpty() ? null : lines.get(lines.size() - 1);
    }

    private void sendFromOutside(String text) throws IOException {
	// Addressed to port 7500, the MIDlet's receiving port, so the stub delivers it to the MIDlet
	// and notifies its listener if one is set.
	TextMessage message = (TextMessage)outside.newMessage(MessageConnection.TEXT_MESSAGE,
							      "sms://3300001:7500");
	message.setPayloadText(text);
	outside.send(message);
    }
}
