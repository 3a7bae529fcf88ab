import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The applet in its test host against the chat server stand-in, with a second user posting. */
class ChatTest {
    ChatServer server;
    AppletHost host;
    Peer alice;

    @BeforeEach
    void start() throws Exception {
        server = new ChatServer(0, Arrays.asList(new File("web")), Collections.singleton("alice"));
        server.start();
        alice = new Peer(server.port()).login("alice");
        host = new AppletHost("http://127.0.0.1:" + server.port() + "/");
    }

    @AfterEach
    void stop() throws Exception {
        host.close();
        server.close();
    }

    void press(Object source) {
        host.view().actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, ""));
    }

    void logIn(String nick) {
        AppletHost.await(() -> host.view().settingsPanel.isVisible());
        host.view().nameField.setText(nick);
        press(host.view().sendButton);
    }

    void logInAsBob() {
        logIn("bob");
        AppletHost.await(() -> host.chat.panel.joined && host.roomText(0).contains("bob entered the chat"));
    }

    @Test
    void startsPollsAndLogsIn() {
        // init builds the panel and its first poll brings the login form
        assertNotNull(host.view());
        AppletHost.await(() -> host.view().settingsPanel.isVisible());
        assertFalse(host.view().inputField.isShowing());

        logIn("alice");
        AppletHost.await(() -> host.status().equals("Nickname is used"));
        logIn("   ");
        assertEquals("Nickname is used", host.status());

        logInAsBob();
        AppletHost.await(() -> host.view().inputField.isShowing());
        assertNotNull(host.view().channelView.find("bob"));
        assertNotNull(host.view().channelView.find("alice"));
    }
}
