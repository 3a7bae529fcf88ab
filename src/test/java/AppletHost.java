/*
 * Hosts the Chat applet for tests by acting as its stub and context. The constructor sets the
 * stub, adds the applet to a visible Frame, then runs init, validate and start, in that order.
 * Helpers drive the view by setting text fields and by building ActionEvents and MouseEvents, and
 * await polls a condition every 50 ms, failing the test after 10 seconds. The documents and sounds
 * that the applet asks for go into copy-on-write lists, which a test can read while other threads
 * append to them. Call close after each use: it stops the poll loop before disposing the frame.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Test-side applet host: puts Chat in a Frame, makes it displayable before init() as applet hosts
 * do, and records the documents, statuses and sounds that the applet asks of it.
 */
class AppletHost implements AppletStub, AppletContext {
    final Chat chat = new Chat();
    final Frame frame = new Frame();
    final URL codeBase;
    final URL documentBase;
    final Map<String, String> parameters = new HashMap<String, String>();
    final List<String> documents = new CopyOnWriteArrayList<String>();
    final List<String> sounds = new CopyOnWriteArrayList<String>();

    AppletHost(String codeBase, String... parameters) throws Exception {
        this.codeBase = new URL(codeBase);
        this.documentBase = new URL("http://127.0.0.1/chat/chat.html");
        // Parameters come in name, value pairs, so ("Codepage", "ISO-8859-1") maps Codepage to
        // ISO-8859-1. An odd count throws ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < parameters.length; i += 2) {
            this.parameters.put(parameters[i], parameters[i + 1]);
        }
        // The stub is set before init, so getParameter and getCodeBase already answer inside init.
        chat.setStub(this);
        frame.add(chat);
        frame.setSize(640, 480);
        frame.setVisible(true);
        chat.init();
        // Lays out whatever init placed in the applet before start runs.
        frame.validate();
        chat.start();
    }

    ChatPanel view() {
        return chat.panel.view;
    }

    /** An action of a control, as ChatPanel gets it. */
    void press(Object source) {
        view().actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, ""));
    }

    /** A left-button mouse event, handed to the component's own listeners. */
    void mouse(Component source, int id, int x, int y) {
        // The event has a when of 0, the BUTTON1_MASK modifier, a click count of 1 and no popup
        // trigger.
        MouseEvent event = new MouseEvent(source, id, 0, InputEvent.BUTTON1_MASK, x, y, 1, false, MouseEvent.BUTTON1);
        // dispatchEvent runs the component's listeners at once on the calling thread, not through
        // the event queue, so callers can assert right after it returns.
        source.dispatchEvent(event);
    }

    void click(Component source, int x, int y) {
        // A move comes before the press, so listeners that track the pointer already hold the spot
        // when the press arrives.
        mouse(source, MouseEvent.MOUSE_MOVED, x, y);
        mouse(source, MouseEvent.MOUSE_PRESSED, x, y);
        mouse(source, MouseEvent.MOUSE_RELEASED, x, y);
    }

    /** Clicks a row of the user list and waits until the strip's slots are enabled for it. */
    void selectUser(int row) {
        // Presses at y = 3 + 15 * row + 5, so row 0 gives 8 and row 1 gives 23.
        mouse(view().userList, MouseEvent.MOUSE_PRESSED, 10, 3 + 15 * row + 5);
        await(() -> view().userToolbar.slotsEnabled);
    }

    /** Types the nick once the login form shows and the first poll has ended, as a person would. */
    void logIn(String nick) {
        await(() -> view().loginPanel.isVisible() && !chat.panel.sender.running);
        view().nameField.setText(nick);
        press(view().loginButton);
    }

    void logInAs(String nick) {
        logIn(nick);
        // Also waits for the joined flag and for the entry line in room 0, so callers can act as a
        // member straight away.
        await(() -> chat.panel.joined && roomText(0).contains(nick + " entered the chat"));
    }

    void say(String text) {
        view().inputField.setText(text);
        // The input field itself is the action's source, as when Enter is pressed in it.
        press(view().inputField);
    }

    /** Wakes the poll loop (as its timer would) until the condition holds. */
    void pollUntil(BooleanSupplier condition) {
        PollingClient sender = chat.panel.sender;
        await(() -> {
            // notify needs the sender's monitor, or it throws IllegalMonitorStateException. Each
            // round of await wakes the loop once and then checks the condition.
            synchronized (sender) {
                sender.notify();
            }
            return condition.getAsBoolean();
        });
    }

    String status() {
        return view().statusLabel.getText();
    }

    /** The lines of a room, oldest first. */
    String roomText(int room) {
        StringBuilder text = new StringBuilder();
        List<?> lines = chat.panel.getPage(room).messages;
        // Messages are stored newest at index 0, so walking from the end gives the oldest-first
        // order.
        for (int i = lines.size() - 1; i >= 0; i--) {
            text.append(((TextSegment) lines.get(i)).text).append('\n');
        }
        return text.toString();
    }

    void close() {
        PollingClient sender = chat.panel.sender;
        // The flag is set first, and pollUntil keeps waking a waiting loop until it sees the flag
        // and stops running. Only then is the frame disposed.
        sender.stopped = true;
        pollUntil(() -> !sender.running);
        frame.dispose();
    }

    static void await(BooleanSupplier condition) {
        // The condition is checked before any sleep, so one that already holds returns at once.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in 10 s");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt is rethrown unchecked, so callers and lambdas need no throws
                // clause.
                throw new RuntimeException(e);
            }
        }
    }

    public boolean isActive() { return true; }
    public URL getDocumentBase() { return documentBase; }
    public URL getCodeBase() { return codeBase; }
    public String getParameter(String name) { return parameters.get(name); }
    public AppletContext getAppletContext() { return this; }
    /**
     * Resize requests are ignored, so the frame stays 640 by 480.
     */
    public void appletResize(int width, int height) { }

    public AudioClip getAudioClip(final URL url) {
        return new AudioClip() {
            // Only play is recorded, as the URL string; ChatTest compares it with the code base
            // plus beep.au.
            public void play() { sounds.add(url.toString()); }
            public void loop() { }
            public void stop() { }
        };
    }
    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().createImage(url); }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.<Applet>emptyList()); }
    public void showDocument(URL url) { documents.add(url.toString()); }
    /**
     * The target is ignored, and both forms record the URL the same way.
     */
    public void showDocument(URL url, String target) { documents.add(url.toString()); }
    /**
     * Statuses are dropped here; tests read the status label instead.
     */
    public void showStatus(String status) { }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.<String>emptyList().iterator(); }
}
