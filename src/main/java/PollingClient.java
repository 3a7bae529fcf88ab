/*
 * Sends chat traffic to a server by HTTP POST and polls it for replies on a background thread.
 * Callers queue outgoing text through exchange, which keeps one pending string under the object's
 * monitor. run takes that string, adds a room change request and the nick marker, and passes the
 * payload to dispatchResponse, which posts it through postRequest and feeds status-3 reply text to
 * the host. A batch is re-sent until a status-3 reply arrives, and raising requestSerial through
 * resetPending ends the loop and discards replies already in flight. Connection state and counters
 * are static, so each constructor resets them for all instances.
 */
import java.applet.AppletContext;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class PollingClient implements Runnable {

    ChatApplet host;
    static AppletContext appletContext;
    /**
     * Both strings go in front of every payload, and resetPending clears them.
     */
    String pendingPrefix = "";
    String pendingSuffix = "";
    Thread pollThread;
    /**
     * Room last confirmed by a status-3 reply; run compares ChatApplet.activePage against it to
     * decide whether to send a room request.
     */
    int lastSentRoom = 0;
    /**
     * Generation number that run and dispatchResponse capture; once resetPending raises it, the
     * loop stops and the pending reply is discarded.
     */
    int requestSerial = 0;
    /**
     * The queued outgoing text, changed only by the constructor and exchange; empty means nothing
     * is queued.
     */
    String pendingOutgoing = "";
    boolean running = false;
    boolean aborted = false;
    boolean stopped = false;
    /**
     * When set, run keeps polling after a confirmed round and waits 5000 ms instead of 1000
     * between idle rounds.
     */
    boolean urgent = false;
    static URL serverUrl;
    static boolean connected = false;
    static boolean unused = false;
    /**
     * Set by the first status-3 reply; it then decides how later failures and the second completed
     * request are reported.
     */
    static boolean sawRepeatError = false;
    static boolean disabled = false;
    static boolean notifyOnFailure = true;
    /**
     * Consecutive failed requests; any request that completes resets it to 0.
     */
    static int failureCount;
    /**
     * Raised before each request and sent as its id; the constructor sets 0x2a, so the first id is
     * 43.
     */
    static int sessionCounter;
    /**
     * Counts requests whose reply was read to the end, whatever their status.
     */
    static int successCount;
    static boolean debugEnabled = false;

    public PollingClient(ChatApplet parent) {
        host = parent;
        connected = false;
        unused = false;
        sawRepeatError = false;
        disabled = false;
        failureCount = 0;
        sessionCounter = 0x2a;
        successCount = 0;
        // The first batch starts with the "\tv" token and a time-based salt; enqueue appends after
        // it, while sendMessage and trySend fail until run has taken it.
        UiText.salt = String.valueOf(System.currentTimeMillis());
        pendingOutgoing = "\tv".concat(UiText.salt);
    }

    /**
     * A non-empty ChatApplet.lastPrompt is sent with its prefix tokens instead of a plain poll;
     * either way, enqueue only acts when no thread is running.
     */
    public void flushOrPoll() {
        if (!ChatApplet.lastPrompt.equals("")) {
            enqueue("\taa\tn".concat(ChatApplet.lastPrompt));
        } else {
            sendPoll();
        }
    }

    /**
     * Raising requestSerial ends the running loop at its next check and makes dispatchResponse
     * drop the reply it is waiting for; notify wakes a thread sleeping in pause so it sees the
     * change at once.
     */
    public synchronized void resetPending() {
        requestSerial++;
        notify();
        pendingPrefix = "";
        pendingSuffix = "";
        urgent = false;
    }

    public void sendPoll() {
        enqueue("\tac");
    }

    public void startThread() {
        pollThread = new Thread(this);
        pollThread.start();
    }

    /**
     * Returns false when sending is disabled, or when other text is already queued and not yet
     * taken by run; the text is not queued in that case.
     */
    public boolean sendMessage(String s) {
        if (disabled) {
            return false;
        }
        return exchange("\tm".concat(s), false) != null;
    }

    public boolean trySend(String s) {
        if (disabled) {
            return false;
        }
        return exchange(s, false) != null;
    }

    /**
     * Acts only when no poll thread is running: the text is appended to whatever is queued and a
     * new thread starts. While a thread runs, the text is dropped.
     */
    public void enqueue(String s) {
        if (!running) {
            running = true;
            exchange(s, true);
            startThread();
        }
    }

    /**
     * Has three modes. An empty s takes and clears the queue, returning what was there. Otherwise
     * s is stored if the queue is empty, or appended if flag is set; both return "" after waking
     * pause. A busy queue with flag false returns null and is left unchanged. Example: with
     * "\tmhi" queued, exchange("\tac", true) leaves "\tmhi\tac".
     */
    synchronized String exchange(String s, boolean flag) {
        String result = pendingOutgoing;
        if (s.equals("")) {
            pendingOutgoing = "";
            return result;
        }
        if (result.equals("")) {
            pendingOutgoing = s;
            notify();
            return "";
        }
        if (flag) {
            pendingOutgoing = result.concat(s);
            notify();
            return "";
        }
        return null;
    }

    @Override
    public void run() {
        running = true;
        // Captured once, so a resetPending call during the loop makes it differ from requestSerial
        // and ends the thread.
        int generation = requestSerial;
        int roomResent = 0;
        String batch = "";
        while (generation == requestSerial && !aborted && !stopped) {
            int room = ChatApplet.activePage;
            int hasWork = 0;
            String roomRequest = "";
            // lastSentRoom changes only after a status-3 reply, so the room request is
            // repeated until one succeeds.
            if (lastSentRoom != room) {
                roomRequest = "\th".concat(ChatApplet.letter(room, 0x1f)).concat(host.currentNick);
                hasWork = 1;
                roomResent = 1;
            }
            // A new batch is taken only after the last one was confirmed, so a failed batch is
            // sent again next round rather than lost.
            if (batch.equals("")) {
                batch = exchange("", false);
            }
            if (!batch.equals("")) {
                hasWork = 1;
            }
            // The nick marker goes out only with a room request or a batch; an idle poll carries
            // just the prefix and suffix.
            String payload = pendingPrefix
                    .concat(pendingSuffix)
                    .concat(roomRequest)
                    .concat(batch)
                    .concat(hasWork != 0 ? "\tu".concat(host.currentNick) : "");
            int status = dispatchResponse(payload, generation);
            // Status 3 confirms the room and the batch; without urgent, one confirmed round ends
            // the thread.
            if (status == 3) {
                if (roomResent != 0) {
                    lastSentRoom = room;
                    roomResent = 0;
                }
                batch = "";
                if (!urgent) {
                    break;
                }
            } else if (!urgent && sawRepeatError && notifyOnFailure) {
                host.setStatus(UiText.labels[43]);
                break;
            }
            // The wait is skipped while text is queued so it goes out next round, unless sending
            // is disabled; notify from exchange or resetPending cuts the wait short.
            if (batch.equals("") && pendingOutgoing.equals("") || disabled) {
                pause(urgent ? 5000 : 1000);
            }
        }
        // Cleared so the next enqueue starts a new thread.
        running = false;
    }

    public synchronized void pause(int ms) {
        try {
            wait(ms);
        } catch (InterruptedException ex) {
            // ignore
        }
    }

    /**
     * Returns the reply status from postRequest, 0 if resetPending ran during the request, or -1
     * if the request threw.
     */
    public int dispatchResponse(String payload, int generation) {
        int result;
        try {
            TextBuffer buffer = postRequest(payload);
            // A stale reply returns here, before any host update below.
            if (generation != requestSerial) {
                return 0;
            }
            result = buffer.status;
            if (result == 3 && host != null) {
                host.processInput(buffer.text);
                if (!sawRepeatError) {
                    sawRepeatError = true;
                    host.processInput(UiText.decoded[20]);
                }
            }
            failureCount = 0;
            connected = true;
            // successCount is raised for every completed request, so this fires when the second
            // one completes without any status-3 reply, and the loop stops through aborted.
            if (!sawRepeatError && successCount == 2) {
                aborted = true;
                host.setStatus(serverUrl.toString().concat(UiText.decoded[33]));
            } else if (disabled && result == 3) {
                disabled = false;
                host.addMessageToSelected(UiText.labels[45]);
            }
        } catch (Exception ex) {
            // Two failures before any request completed stop the loop; the fourth consecutive
            // failure after a status-3 reply disables sending, which a later status-3 reply
            // undoes.
            failureCount++;
            if (failureCount == 2 && !connected) {
                host.setStatus(UiText.decoded[34].concat(serverUrl.toString()));
                stopped = true;
            } else if (failureCount == 4 && sawRepeatError) {
                disabled = true;
                host.addMessageToSelected(UiText.labels[44]);
            }
            result = -1;
        }
        // These host refreshes run after every request that is not stale, failed or not.
        host.view.screenView.loadMore();
        host.view.userList.refreshIfChanged();
        host.flushPending();
        host.startThread();
        return result;
    }

    /**
     * Builds one request, posts it and parses the reply into a TextBuffer. Its status is 0 if the
     * echoed id never appears, 1 if the reply ends after the id without a marker, 3 for a marker
     * starting with "<->e" after the id, and 2 for any other marker.
     */
    public static TextBuffer postRequest(String encoded) throws Exception {
        boolean odd = SettingsDialog.disabled;
        TextBuffer buffer = new TextBuffer();
        int status = 0;
        // Each request gets a fresh id, so a reply is matched to its own request by the echoed
        // header line.
        sessionCounter++;
        String sessionId = String.valueOf(sessionCounter);
        URLConnection conn = serverUrl.openConnection();
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setUseCaches(false);
        conn.setAllowUserInteraction(false);
        conn.setRequestProperty(UiText.decoded[38], UiText.decoded[39]);
        if (!odd) {
            if (encoded.length() > 0) {
                // For the first request after construction the id is 43, so encoded "\tac" becomes
                // "xxxx\t\tac\tl43\txxxx" before URL encoding.
                String request = "xxxx\t".concat(
                        encoded.concat("\tl")
                                .concat(sessionId)
                        )
                        .concat("\txxxx").replace('\\', '\f');
                byte[] rawBytes;
                try {
                    // Falls back to the platform charset if Chat.codepage cannot be used.
                    rawBytes = request.getBytes(Chat.codepage);
                } catch (Exception ex) {
                    rawBytes = request.getBytes();
                }
                // Backslashes became form feeds above, before encoding. Reply lines get the
                // reverse mapping when they are appended. ISO-8859-1 maps each byte to one
                // character and back, so the bytes are sent as they are.
                request = "dd=".concat(URLEncoder.encode(new String(rawBytes, "ISO-8859-1"), "ISO-8859-1"));
                debugLog(request);
                OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
                BufferedWriter bufWriter = new BufferedWriter(writer);
                debugLog(request);
                appletContext.showStatus("");
                bufWriter.write(request);
                bufWriter.flush();
                bufWriter.close();
            }
            appletContext.showStatus("");
        }
        InputStream in = conn.getInputStream();
        BufferedReader bufReader = Chat.readAll(in);
        // Lines before this id line are skipped, so anything the server prints ahead of it never
        // reaches the buffer.
        String expectedHeader = "<->".concat(sessionId);
        boolean headerSeen = false;
        while (true) {
            String line = bufReader.readLine();
            if (line == null && !odd) {
                break;
            }
            debugLog(line);
            if (odd) {
                continue;
            }
            // The id line is tested before the marker test, so "<->43" counts as the header, while
            // any other "<->" line, even one before it, ends the reply with status 2.
            if (!headerSeen && line.equals(expectedHeader)) {
                status = 1;
                headerSeen = true;
                continue;
            }
            if (line.startsWith("<->")) {
                // any other marker line ends the response; "<->e" after the header means success
                status = headerSeen && line.startsWith("<->e") ? 3 : 2;
                while (bufReader.readLine() != null) {
                    // skip the rest of the response
                }
                break;
            }
            // Lines of zero or one character are dropped.
            if (headerSeen && line.length() > 1) {
                buffer.append(line.replace('\f', '\\').concat("\n"));
            }
        }
        bufReader.close();
        appletContext.showStatus("");
        buffer.status = status;
        successCount++;
        return buffer;
    }

    static void debugLog(String s) {
        if (debugEnabled) {
            System.out.println(s);
        }
    }
}
