/*
 * Acts as a second chat user that talks to the server over plain HTTP. Each post wraps the fields
 * in a body with the id, nick and a rising serial, sends it URL-encoded as form field dd, and
 * reads the reply line by line. A line starting with i sets the id, lines starting with <-> are
 * skipped, and the rest go into received.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A second chat user that speaks the applet's protocol in plain HTTP posts. */
class Peer {
    final URL server;
    final List<String> received = new CopyOnWriteArrayList<String>();
    String id = "";
    String nick = "";
    /**
     * Pre-incremented, so the first post sends serial 1001.
     */
    int serial = 1000;

    Peer(int port) throws Exception {
        server = new URL("http://127.0.0.1:" + port + "/");
    }

    Peer login(String name) {
        post("\tac");
        post("\tal\tn" + name);
        // The nick is set only after both login posts, so they carry an empty nick field.
        nick = name;
        return this;
    }

    /** Posts the fields with this peer's id and nick, and keeps the reply's command lines. */
    void post(String fields) {
        // The id field is left out until a reply has given one.
        String body = "xxxx" + (id.equals("") ? "" : "\ti" + id) + fields + "\tu" + nick + "\tl" + ++serial + "\txxxx";
        try {
            HttpURLConnection connection = (HttpURLConnection) server.openConnection();
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(("dd=" + URLEncoder.encode(body, "UTF-8")).getBytes("UTF-8"));
            out.close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            for (String line; (line = reader.readLine()) != null;) {
                if (line.startsWith("i")) {
                    id = line.substring(1);
                } else if (!line.startsWith("<->")) {
                    received.add(line);
                }
            }
            reader.close();
        } catch (Exception e) {
            // Failures are rethrown unchecked, so tests can call post inside lambdas.
            throw new RuntimeException(e);
        }
    }

    boolean polledFor(String line) {
        post("\tac");
        // received is never cleared, so once a line has arrived this stays true.
        return received.contains(line);
    }
}
