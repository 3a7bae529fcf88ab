/*
 * Checks what the applet shows when no chat server answers it. The host is started against a port
 * with nothing listening, against a ChatServer that is closed or restarted on the same port, or
 * against notAChatServer. notAChatServer's thread reads headers until a blank line and reads
 * exactly Content-Length bytes of body, which it stores as US-ASCII. It then writes a fixed reply
 * and closes the connection. Tests wait on PollingClient's stopped or aborted flags or on the
 * status label, then close both ends.
 */
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** What the applet shows when the server is missing, lost or not a chat server. */
class ConnectionTest {
    /**
     * Port 0 picks a free port; passing a real port lets a test bring the server back where the
     * applet expects it.
     */
    static ChatServer server(int port) throws Exception {
        ChatServer server = new ChatServer(port, Arrays.asList(new File("web")), Collections.<String>emptyList());
        server.start();
        return server;
    }

    @Test
    void stopsWhenNoServerAnswers() throws Exception {
        // The port is taken and released, so it is known to be free with nothing listening on it.
        ServerSocket free = new ServerSocket(0);
        String url = "http://127.0.0.1:" + free.getLocalPort() + "/";
        free.close();
        AppletHost host = new AppletHost(url);
        AppletHost.await(() -> host.chat.panel.sender.stopped);
        // On a failed first request, the status shows the code base URL.
        assertEquals(url, host.status());
        host.close();
    }

    @Test
    void reportsALostServerBeforeLogin() throws Exception {
        ChatServer server = server(0);
        AppletHost host = new AppletHost("http://127.0.0.1:" + server.port() + "/");
        AppletHost.await(() -> host.view().loginPanel.isVisible());
        // The server goes away only after the first poll brought the login form, so the failure
        // happens on the login post.
        server.close();
        host.logIn("bob");
        AppletHost.await(() -> host.status().equals("can not connect to server"));
        host.close();
    }

    /** A web server that is not a chat server; it keeps the request bodies it gets. */
    static ServerSocket notAChatServer(List<String> bodies) throws Exception {
        // The socket listens on loopback only, with a backlog of 50.
        ServerSocket other = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread answers = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = other.accept();
                    InputStream in = socket.getInputStream();
                    int length = 0;
                    // readLine returns an empty string at the blank line that ends the headers.
                    for (String header; !(header = ChatServer.readLine(in)).equals("");) {
                        if (header.toLowerCase().startsWith("content-length:")) {
                            // substring(15) skips "content-length:", which is 15 characters; the
                            // match ignores case.
                            length = Integer.parseInt(header.substring(15).trim());
                        }
                    }
                    // With no Content-Length header the length stays 0 and an empty body is
                    // stored.
                    byte[] body = new byte[length];
                    new DataInputStream(in).readFully(body);
                    bodies.add(new String(body, "US-ASCII"));
                    OutputStream out = socket.getOutputStream();
                    out.write("HTTP/1.0 200 OK\r\n\r\nnot a chat server\n".getBytes("UTF-8"));
                    socket.close();
                }
            } catch (Exception closed) {
            }
        });
        answers.start();
        return other;
    }

    @Test
    void stopsOnAServerWithoutTheHeader() throws Exception {
        ServerSocket other = notAChatServer(new CopyOnWriteArrayList<String>());
        String url = "http://127.0.0.1:" + other.getLocalPort() + "/";
        AppletHost host = new AppletHost(url);
        // A reply without the chat server's header sets aborted, and the status shows the URL.
        AppletHost.await(() -> host.chat.panel.sender.aborted);
        assertEquals(url, host.status());
        host.close();
        other.close();
    }

    @Test
    void sendsTextInTheCodepage() throws Exception {
        List<String> bodies = new CopyOnWriteArrayList<String>();
        ServerSocket other = notAChatServer(bodies);
        AppletHost host = new AppletHost("http://127.0.0.1:" + other.getLocalPort() + "/", "Codepage", "ISO-8859-1");
        try {
            PollingClient.postRequest("\tmcaf\u00e9 \\o/");
            // In ISO-8859-1, é is sent as the single byte %E9. The tab goes out as %09 and the
            // space as +, as in form encoding.
            assertTrue(bodies.toString().contains("%09mcaf%E9+%0Co%2F"), bodies.toString());
        } finally {
            // codepage is static, so it is reset for the tests that follow.
            Chat.codepage = "";
            host.close();
            other.close();
        }
    }

    @Test
    void breaksAndRestoresTheConnection() throws Exception {
        ChatServer server = server(0);
        int port = server.port();
        AppletHost host = new AppletHost("http://127.0.0.1:" + port + "/");
        host.logInAs("bob");
        server.close();
        host.pollUntil(() -> host.roomText(0).contains("connection broken"));
        host.say("lost");
        // While the connection is broken, sending fails and the text stays in the field.
        assertEquals("lost", host.view().inputField.getText());

        // A new server on the same port lets the applet's next poll reach it.
        server = server(port);
        host.pollUntil(() -> host.roomText(0).contains("connection restored"));
        host.say("back");
        assertEquals("", host.view().inputField.getText());
        // Both notices must appear in room 0, broken before restored.
        assertTrue(host.roomText(0).indexOf("connection broken") < host.roomText(0).indexOf("connection restored"));
        host.close();
        server.close();
    }
}
