// Stand-in for the chat server and the web server that the applet is loaded from. It is not the
// real server: it serves the launch file, the jar and the sound from the folders it is given, and
// answers the applet's POST polling with the commands that the applet's own code reads.
//
// Run: java stubs/ChatServer.java PORT FOLDER... [--admins NICK...]
// It binds 127.0.0.1 only.

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class ChatServer implements Runnable {

    /** One applet, known by the id it was given; nick is null while nobody is logged in there. */
    static class Client {
        List<String> queue = new ArrayList<String>();
        String nick;
    }

    final ServerSocket socket;
    final List<File> folders;
    final Set<String> admins;
    final Map<String, Client> clients = new HashMap<String, Client>();
    final Map<String, Client> users = new LinkedHashMap<String, Client>();
    final Map<String, Character> rooms = new HashMap<String, Character>();
    int nextId = 1;
    int nextLogin = 1;

    public static void main(String[] args) throws IOException {
        List<File> folders = new ArrayList<File>();
        Set<String> admins = new HashSet<String>();
        boolean adminList = false;
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--admins")) {
                adminList = true;
            } else if (adminList) {
                admins.add(args[i]);
            } else {
                folders.add(new File(args[i]));
            }
        }
        ChatServer server = new ChatServer(Integer.parseInt(args[0]), folders, admins);
        System.out.println("Chat server stand-in on http://127.0.0.1:" + server.port() + "/");
        server.run();
    }

    public ChatServer(int port, List<File> folders, Collection<String> admins) throws IOException {
        this.socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        this.folders = folders;
        this.admins = new HashSet<String>(admins);
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void start() {
        Thread thread = new Thread(this, "chat-server");
        thread.setDaemon(true);
        thread.start();
    }

    public void close() throws IOException {
        socket.close();
    }

    public void run() {
        while (!socket.isClosed()) {
            try {
                final Socket connection = socket.accept();
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        serve(connection);
                    }
                });
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    void serve(Socket connection) {
        try {
            InputStream in = connection.getInputStream();
            OutputStream out = connection.getOutputStream();
            String[] request = readLine(in).split(" ");
            int length = 0;
            for (String header; !(header = readLine(in)).equals("");) {
                // The applet sends a header whose name and value are both empty; such lines are
                // skipped like any other header that is not needed here.
                int colon = header.indexOf(':');
                if (colon > 0 && header.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                    length = Integer.parseInt(header.substring(colon + 1).trim());
                }
            }
            if (request[0].equals("POST")) {
                byte[] body = new byte[length];
                for (int read = 0; read < length;) {
                    int n = in.read(body, read, length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
                String text = new String(body, "ISO-8859-1");
                String reply = text.startsWith("dd=") ? answer(URLDecoder.decode(text.substring(3), "UTF-8")) : "";
                send(out, "200 OK", "text/plain; charset=UTF-8", reply.getBytes("UTF-8"), 0, true);
            } else {
                sendFile(out, request.length > 1 ? request[1] : "/", !request[0].equals("HEAD"));
            }
            connection.close();
        } catch (Exception e) {
            try {
                connection.close();
            } catch (IOException ignored) {
            }
        }
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != -1 && c != '\n';) {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    void sendFile(OutputStream out, String path, boolean withBody) throws IOException {
        path = URLDecoder.decode(path.split("\\?")[0], "UTF-8");
        // The applet reads its smile strip from its code base URL, the folder itself. It reads its
        // settings text and room list there too; web/strip.gif holds no space, so it gives them no
        // setting and the one room "/".
        if (path.endsWith("/")) {
            path += "strip.gif";
        }
        String type = path.endsWith(".jnlp") ? "application/x-java-jnlp-file"
                : path.endsWith(".jar") ? "application/java-archive"
                : path.endsWith(".au") ? "audio/basic"
                : path.endsWith(".gif") ? "image/gif" : null;
        if (type != null && path.indexOf("..") < 0) {
            for (File folder : folders) {
                File file = new File(folder, path);
                if (file.isFile()) {
                    send(out, "200 OK", type, Files.readAllBytes(file.toPath()), file.lastModified(), withBody);
                    return;
                }
            }
        }
        send(out, "404 Not Found", "text/plain", "Not found".getBytes("UTF-8"), 0, withBody);
    }

    static void send(OutputStream out, String status, String type, byte[] body, long modified, boolean withBody)
            throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.0 ").append(status)
                .append("\r\nContent-Type: ").append(type)
                .append("\r\nContent-Length: ").append(body.length);
        if (modified > 0) {
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            head.append("\r\nLast-Modified: ").append(format.format(new Date(modified)));
        }
        head.append("\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n");
        out.write(head.toString().getBytes("ISO-8859-1"));
        if (withBody) {
            out.write(body);
        }
        out.flush();
    }

    /**
     * The request is "xxxx", the fields, "l" and the request number, and "xxxx", all split by tabs.
     * The reply is the header with that number, the lines for this client, and the end marker.
     */
    synchronized String answer(String request) {
        String[] fields = request.split("\t", -1);
        int last = fields.length - 2;
        String id = null;
        String user = "";
        String nick = "";
        boolean leaving = false;
        for (int i = 1; i < last; i++) {
            String field = fields[i];
            if (field.equals("ao")) {
                leaving = true;
                i++; // the room name follows, whatever letter it starts with
            } else if (field.startsWith("i")) {
                id = field.substring(1);
            } else if (field.startsWith("u")) {
                user = field.substring(1);
            } else if (field.startsWith("n")) {
                nick = field.substring(1);
            }
        }
        Client client = id == null ? null : clients.get(id);
        if (client == null && !leaving) {
            client = new Client();
            id = String.valueOf(nextId++);
            clients.put(id, client);
            client.queue.add("i" + id);
            client.queue.add("b-");
        }
        for (int i = 1; i < last; i++) {
            String field = fields[i];
            if (field.equals("ao")) {
                i++;
                logOut(user, "f");
            } else if ((field.equals("al") || field.equals("aa")) && client != null) {
                logIn(client, nick);
            } else if (field.startsWith("m") && client != null && client.nick != null) {
                String packet = field.substring(1);
                int end = packet.indexOf('\b');
                String prefix = end < 0 ? packet : packet.substring(0, end);
                if (prefix.length() == 4) {
                    queueAll("d" + packet);
                } else if (prefix.length() > 4) {
                    client.queue.add("d" + packet);
                    Client recipient = users.get(prefix.substring(4));
                    if (recipient != null && recipient != client) {
                        recipient.queue.add("d" + packet);
                    }
                }
            } else if (field.startsWith("h") && field.length() > 2 && users.containsKey(field.substring(2))) {
                rooms.put(field.substring(2), field.charAt(1));
                queueAll(field);
            } else if ((field.startsWith("p") || field.startsWith("k")) && client != null
                    && client.nick != null && admins.contains(client.nick)) {
                Client kicked = users.get(field.substring(1));
                if (kicked != null) {
                    kicked.queue.add("g" + kicked.nick);
                    logOut(kicked.nick, "l");
                }
            }
        }
        StringBuilder reply = new StringBuilder("<->").append(fields[last].substring(1)).append('\n');
        if (client != null) {
            for (String line : client.queue) {
                reply.append(line).append('\n');
            }
            client.queue.clear();
        }
        return reply.append("<->e\n").toString();
    }

    void logIn(Client client, String nick) {
        if (nick.equals("") || client.nick != null) {
            return;
        }
        if (users.containsKey(nick)) {
            client.queue.add("e1");
            return;
        }
        client.queue.add("a0" + nextLogin++ + "\t" + nick);
        for (Map.Entry<String, Client> other : users.entrySet()) {
            client.queue.add("h" + rooms.get(other.getKey()) + other.getKey());
        }
        client.nick = nick;
        users.put(nick, client);
        rooms.put(nick, 'A');
        if (admins.contains(nick)) {
            client.queue.add("p-");
        }
        queueAll("hA" + nick);
    }

    /** Logs the nick out and tells everyone still in with the given command letter. */
    void logOut(String nick, String command) {
        Client client = users.remove(nick);
        if (client != null) {
            client.nick = null;
            rooms.remove(nick);
            queueAll(command + nick);
        }
    }

    void queueAll(String line) {
        for (Client client : users.values()) {
            client.queue.add(line);
        }
    }
}
