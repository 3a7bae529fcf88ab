/*
 * Boots the chat applet. init reads applet parameters into shared static settings of other
 * classes. It then loads a "name value" settings file from the codebase that can override labels,
 * colours and URLs. startChat builds the ChatApplet panel, fills its pages from a room list file,
 * and starts refreshing only if the host check passes. openReader and readAll turn a
 * codebase-relative file into a reader that accepts gzip or plain bytes in the configured
 * codepage. logOut hands a final message to a worker thread through pendingMessage and run, then
 * resets the panel.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

public class Chat extends Applet implements Runnable {
    ChatApplet panel;
    Thread worker;
    
    /**
     * When false, startChat skips the room list file and uses the single "/" page; init sets it
     * only when the room-list parameter is present.
     */
    static boolean readRoomList = true;
    static String pageUrl = "";
    static String baseUrl = "";
    static String hostUrl = "";
    static String hostName = "";
    String versionCode = "423";
    static String appVersion = "4.23";
    static String codepage = "";
    static String logoutUrl = "";
    static boolean debugMode = false;
    static Color areaColor = new Color(0xffffff);
    static Color fontColor = new Color(0x8b4513);
    
    URL helpUrl = null;
    static boolean codepageWarned = false;
    /**
     * Handed from logOut to the worker thread; run reads and clears it.
     */
    String pendingMessage = "";
    boolean appletReady = false;
    public static int appletState;
    static int statusUrl;
    
    
    public String getAppletInfo() {
        return "Applet Messenger " + appVersion + " (c) 2006 www.vendor.example";
    }

    public void playBeep() {
        play(getCodeBase(), "beep.au");
    }
    
    public void init() {  
        UiText.initStrings();
        pageUrl = getDocumentBase().toString();
        hostUrl = pageUrl.substring(0, pageUrl.indexOf('/', 8));
        baseUrl = pageUrl.substring(0, pageUrl.lastIndexOf("/") + 1);
        hostName = getDocumentBase().getHost();
        
        try {
            helpUrl = new URL(UiText.decoded[26].concat(versionCode).concat("=").concat(pageUrl));
        } catch (Exception e) {}
        
        String protocol = getCodeBase().toString();
        // A codebase loaded from the local file system puts the panel into offline mode.
        if (protocol.startsWith("file")) {
            ChatApplet.offline = true;
        }
        
        PollingClient.appletContext = getAppletContext();
        
        // This must run before the settings file is read, because it replaces the path that
        // loading uses.
        String htmlHelpLink = getParameter(UiText.decoded[45]);
        if (htmlHelpLink != null) {
            UiText.decoded[12] = htmlHelpLink;
        }
    
        String textOnly = getParameter("text_only");
        if (textOnly != null) {
            ChatPanel.hideSidebar = textOnly.equalsIgnoreCase("on");
        }
    
        String roomList = getParameter(UiText.decoded[4]);
        if (roomList != null) {
            // Hiding the sidebar turns room-list reading off only when this parameter is given;
            // without it readRoomList stays true.
            readRoomList = !roomList.equalsIgnoreCase(UiText.decoded[3])
                && !ChatPanel.hideSidebar;
        }
        
        String logout = getParameter("logout");
        if (logout != null) {
            logoutUrl = logout;
        }
        
        String linkColor = getParameter(UiText.decoded[5]);
        if (linkColor != null) {
            MessageList.highlightColor = ChatListCanvas.selectionColor = ChatApplet.toColor(linkColor);
        }
        
        String smiles = getParameter(UiText.decoded[6]);
        if (smiles != null) {
            ChatPanel.smilesEnabled = (!smiles.equalsIgnoreCase(UiText.decoded[3]));
        }
        
        String baseAttr = getParameter(UiText.decoded[7]);
        if (baseAttr != null && !baseAttr.trim().equals(""))
            ChatPanel.setProfileUrl(resolveUrl(baseAttr, baseAttr));

        
        areaColor = new Color(UiText.parseHexOrDefault(getParameter("areaColor"), 0xffffff));
        fontColor = new Color(UiText.parseHexOrDefault(getParameter("fontColor"), 0x8b4513));
                
        ChatPanel.foregroundColor = new Color(UiText.parseHexOrDefault(getParameter(UiText.decoded[8]), 0x000000));
        setForeground(ChatPanel.foregroundColor);
        // Color(int) keeps only the low 24 bits, so the default 0xFFDDDDDD yields light grey
        // 0xDDDDDD.
        ChatPanel.backgroundColor = new Color(UiText.parseHexOrDefault(getParameter(UiText.decoded[9]), 0xFFDDDDDD));
        setBackground(ChatPanel.backgroundColor);
                    
        String debugParam = getParameter(UiText.decoded[10]);
        if (debugParam != null) {
            // Either of two accepted words turns on client debug output; any other value leaves it
            // off.
            if (debugParam.equalsIgnoreCase(UiText.decoded[2])
                || debugParam.equalsIgnoreCase(UiText.decoded[1])) {
                PollingClient.debugEnabled = true;
            }
        }
        
        String codepageParam = getParameter("Codepage");
        if (codepageParam != null) {
            codepage = codepageParam;
        }

        try {
            PollingClient.serverUrl = new URL( getCodeBase(), UiText.decoded[11]);
        } catch (Exception e) {}
        
        // Lines are "name value": lines starting with '#' or holding no space are skipped. The
        // name ends at the first space, and quotes in the value become spaces before trimming, so
        // 3 "Send" stores key "3" with value "Send".
        Hashtable<String,String> uiParams = new Hashtable<String,String>();
        try {
            String src = UiText.decoded[12];
            BufferedReader reader = openReader(src);

            if (reader != null) {
                String line, name, value; 
                int pos;
                while ((line = reader.readLine()) != null) {
                    if (line.indexOf("#") == 0) continue;
                    pos = line.indexOf(" ");
                    if (pos < 0) continue;

                    name = line.substring(0,pos);
                    value = line.substring(pos).replace('"',' ').trim();
                    uiParams.put(name, value);
                }
                
                reader.close();
            }
        } catch (Exception ex) {}

        
        // Numeric keys 1 to labels.length-1 replace the matching label; index 0 is never
        // overridden.
        for (int i = 1, n = UiText.labels.length; i < n; i++) {
            String arg = 
                uiParams.get(String.valueOf(i));
            if (arg != null) {
                UiText.labels[i] = arg;
            }
        }


        try {
            // When the file has no such key, the built-in name under baseUrl is used.
            ChatApplet.pageUrl = new URL(resolveUrl(uiParams.get(UiText.decoded[18]),UiText.decoded[19]));
        } catch (Exception ex1) {}
        
        String attrib = uiParams.get(UiText.decoded[24]);
        if (attrib != null) {
            // Both lists are lowercased and split on ';'.
            UiText.maskedWords = UiText.split(attrib.toLowerCase(), ";");
        } 
        attrib = uiParams.get(UiText.decoded[25]);
        if (attrib != null) {
            UiText.allowedHosts = UiText.split(attrib.toLowerCase(), ";");
        }
        // File values are applied after the applet parameters, so they win for the profile URL and
        // both colours.
        attrib = uiParams.get(UiText.decoded[7]);
        if (attrib != null && !attrib.trim().equals("")) {
            ChatPanel.setProfileUrl(resolveUrl(attrib,attrib));
        }
        attrib = uiParams.get(UiText.decoded[8]);
        if (attrib != null) {
            ChatPanel.foregroundColor = new Color(UiText.parseHexOrDefault(attrib, 0x000000));
            setForeground(ChatPanel.foregroundColor);
        }

        attrib = uiParams.get(UiText.decoded[9]);
        if (attrib != null) {
            ChatPanel.backgroundColor = new Color(UiText.parseHexOrDefault(attrib, 0xFFDDDDDD));
            setBackground(ChatPanel.backgroundColor);
        }
        
        uiParams = null;
        ChatPanel.sequence = getSize().height;

        startChat();
    }

    /**
     * Returns null when the URL cannot be built or opened, so callers must check before reading.
     */
    public BufferedReader openReader(String location) {
        InputStream fallbackStream = null;
        
        try {
            fallbackStream = new URL(getCodeBase(), location).openStream();
        } catch (Exception e) {           
        }
                
        if (fallbackStream != null) {
            return readAll(fallbackStream);
        }
        return null;
    }

    public static BufferedReader readAll(InputStream in) {       
        InputStream isr = null;
        try {
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            // The whole stream is read byte by byte into memory before choosing how to decode it.
            for (int c; (c = in.read()) != -1;) {
                bao.write(c);
            }
            in.close();
            
            // the content may be gzip-compressed; fall back to the raw bytes
            if (bao.size() > 0) {
                try {
                    // GZIPInputStream checks the header on construction, so plain content throws
                    // here and is wrapped raw instead.
                    isr = new GZIPInputStream(new ByteArrayInputStream(bao.toByteArray()));
                } catch (Exception e) {
                    isr = new ByteArrayInputStream(bao.toByteArray());
                }
            }
        } catch (Exception x) {
        }
        
        InputStreamReader reader = null;
        try {
            // An empty or unknown codepage throws here and the platform default charset is used
            // instead; the name is printed only on the first successful use.
            reader = new InputStreamReader(isr, codepage);
            if (!codepageWarned) {
                codepageWarned = true;
                System.out.println(codepage);
            }
        } catch (Exception ex) {
            reader = new InputStreamReader(isr);
        }
        return new BufferedReader(reader);
    }
    
    public void showUrl(String adr) {
        URL url = null;
        try {
            if (!adr.startsWith("http")) {
                adr = "http://" + adr;
            }
            url = new URL(adr);
            getAppletContext().showDocument(url, UiText.decoded[13]);
        } catch (Exception e) {}
    }

   public void showHelp() {
        getAppletContext().showDocument(helpUrl, UiText.decoded[13]);
    }
    
    public String resolveUrl(String param, String fallback) {
        if (param == null)
            return baseUrl + fallback;

        if (param.startsWith(UiText.decoded[14])) {
            return param;
        }

        if (param.startsWith("/")) {
            return hostUrl + param;
        } else {
            return baseUrl + param;
        }
    }
    
    public void startChat() {
        panel = new ChatApplet(this);
        setLayout(new BorderLayout());
        add(panel, BorderLayout.CENTER);
        
        Vector<String> rooms = new Vector<String>();
        boolean tracking = false;
        
        // The room list is read only while readRoomList is set. Otherwise rooms stays empty and
        // the single "/" channel is used.
        if (readRoomList) {
            ChatApplet.pages.removeAllElements();
            
            try {
                String src = UiText.decoded[15];
                BufferedReader reader = openReader(src);
                if (reader != null) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        line = line.trim();
                        // One matching line anywhere in the file forces the single "/" page even
                        // if rooms were read.
                        if (line.toLowerCase().indexOf(UiText.decoded[16]) != -1) {
                            tracking = true;
                        }
                        
                        // Blank lines and lines starting with '<' or '#' are not rooms.
                        if (line.length() > 0 && !line.startsWith("<")
                            && !line.startsWith("#")) {
                            rooms.addElement(line);
                        }
                    }
                    
                    reader.close();
                }
            } catch (Exception e) {}
        }
        
        int n = rooms.size();
        // With a single page the side panel is hidden and the south panel revalidated, so the
        // layout drops it.
        if (tracking || n <= 0) {
            panel.addPage("/");
            panel.view.sidePanel.setVisible(false);
            panel.view.sidePanel.invalidate();
            panel.view.southPanel.validate();
            ToolbarButton.showRoom = false;
        } else {
            for (int i = 0; i < n; i++) {
                panel.addPage(rooms.elementAt(i));
            }
            ToolbarButton.showRoom = true;
        }

        // Page 0 exists here because at least one page was added above.
        panel.activatePage(0);

        ChatApplet.currentRoom =
            ToolbarButton.roomName = panel.getPage(0).name;
            
        // runs only on a listed host, or anywhere when no host is listed
        boolean allowrun = true;
        for (int i = 0, len = UiText.allowedHosts.length; i < len; i++) {
            String site = UiText.allowedHosts[i];
            if (site == null || site.equals("")) continue;
            // Each non-empty entry overwrites allowrun, so the outcome is true only if some entry
            // equals hostName exactly.
            allowrun = site.equals(hostName);
            if (allowrun) break;
        }
        
        // A localhost codebase bypasses the host list; otherwise a status text is shown and no
        // refresh starts.
        if (allowrun || getCodeBase().getHost().toLowerCase().equals("localhost")) {
            panel.refresh();
        } else {
            panel.setStatus(UiText.decoded[43]);
        }
    }
    
    /**
     * This posts only when logged in. The text is followed by "ao\t", the channel name and "\tu"
     * plus the nick, so "x" in "/" as "bob" becomes "xao\t/\tubob". The channel is
     * left, and the logout page opened, in either case.
     */
    public void logOut(String text) {
        String sid = panel.currentNick;
        if (!sid.equals("")) {
            pendingMessage = text
                .concat("ao\t")
                .concat(panel.currentRoom)
                .concat("\tu")
                .concat(sid);
                
            // The post runs on a new thread so logOut does not wait for the network.
            worker = new Thread(this);
            worker.start();
        }
        
        panel.view.leaveChannel("-");
        panel.reset();
        panel.refresh();
        
        if (!logoutUrl.equals("")) {
            URL dest = null;
            try {
                // A logout URL that cannot be parsed ends the method without navigating.
                dest = new URL(resolveUrl(logoutUrl,""));
            } catch (Exception ex) {
                return;
            }
            getAppletContext().showDocument(dest);
        }
    }
    
    public void run() {
        try {
            // Clearing right after copying means each pending text is posted once.
            String message = pendingMessage;
            pendingMessage = "";
            PollingClient.postRequest(message);
        } catch (Exception e) {}
    }

    public void stop() {
        // Only finalization and garbage collection are requested; the panel is left as is.
        System.runFinalization(); 
        System.gc();
    }

    public void destroy() {
        // Leaves the channel with an empty argument, unlike the "-" that logOut passes.
        panel.view.leaveChannel("");
    }
}
