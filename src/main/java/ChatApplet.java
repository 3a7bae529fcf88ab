/*
 * Drives the chat client's panel. processInput splits server text into newline-separated lines,
 * each a command letter plus an argument, and dispatches them to page, user-list and status
 * updates. Pages are Contact entries in a static Vector addressed by index, and each keeps its
 * messages newest first. activePage is the page the user is in and selectedPage is the one on
 * screen; switchToSelected and activatePage keep both in step with the view. Events from other
 * users only set beepPending, and flushPending later turns that into at most one beep.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Central applet controller: owns chat pages, and handles input/output.
 */
class ChatApplet extends Panel
        implements Runnable {

    /**
     * Set by an 'a1' line in processInput; nothing else in this class reads it.
     */
    boolean modeFlag = false;
    /**
     * Static, so the page list is shared by every instance; the constructor resets the page
     * indices but does not empty this list.
     */
    static Vector pages = new Vector();
    ChatPanel view;
    /**
     * Sixteen RGB values; a color index from 0 to 15 decoded in handleUserEvent picks one, and
     * entry 0 is used for local and status lines.
     */
    static int[] palette = {
            0x000000, 0x00ffff, 0x0000ff, 0xff00ff,
            0x808080, 0x008000, 0x00ff00, 0x800000,
            0x000080, 0x808000, 0x800080, 0xff0000,
            0xc0c0c0, 0x008080, 0xffff00, 0xf0e68c
    };
    /**
     * Filled from palette in the constructor, so entries are null until an instance is built.
     */
    static Color[] paletteColors = new Color[16];
    Chat chat;
    static String lastPrompt = "";
    /**
     * Set by the note methods and consumed and cleared by flushPending, so several events between
     * flushes give a single beep.
     */
    boolean beepPending = false;
    PollingClient sender;
    /**
     * The page the user is in; selectedPage below is the page shown, with -1 meaning none.
     */
    static int activePage = 0;
    int pendingIndex = -1;
    static int selectedPage = -1;
    String currentNick = "";
    String pendingNote = "";
    boolean joined = false;
    static boolean offline = false;
    Thread worker;
    static URL pageUrl;
    /**
     * Holds the value of joined at the previous flushPending, so no beep sounds on the pass where
     * joining happens.
     */
    boolean wasJoined = false;
    static String currentRoom = "";

    /**
     * Resets the static page state, then builds shared resources: a 1x1 image from the Chat
     * supplies the Graphics that WrappedTextCanvas uses for measuring, and the palette becomes
     * Color objects before the sprites and view are made.
     */
    public ChatApplet(Chat chat) {
        this.chat = chat;
        currentRoom = "";
        activePage = 0;
        selectedPage = -1;
        sender = new PollingClient(this);
        Image image = chat.createImage(1, 1);
        WrappedTextCanvas.measureGraphics = image.getGraphics();
        for (int i = 0; i < 16; i++)
            paletteColors[i] = new Color(palette[i]);
        this.setLayout(new BorderLayout());
        initImages();
        createView();
    }

    /**
     * Runs run on a new thread; each call makes a fresh thread.
     */
    public void startThread() {
        worker = new Thread(this);
        worker.start();
    }

    /**
     * Waits 700 ms, then repaints the room list, user list and screen once; an interrupt only cuts
     * the wait short.
     */
    public void run() {
        try {
            Thread.sleep(700L);
        } catch (InterruptedException interruptedexception) {
        }
        view.roomList.repaint();
        view.userList.repaint();
        view.screenView.repaint();
    }

    public void setStatus(String message) {
        view.statusLabel.setText(message);
    }

    public void refresh() {
        if (offline)
            setStatus(UiText.labels[40]);
        else
            sender.flushOrPoll();
    }

    /**
     * Returns to the logged-out state. It clears pending output, the nick and the flags, closes
     * any open dialog, and empties every page's messages while keeping the pages themselves, then
     * drops back to page 0 with nothing selected.
     */
    public void reset() {
        sender.resetPending();
        wasJoined = false;
        currentNick = "";
        if (view.dialogWindow.isShowing())
            view.dialogWindow.dispose();
        joined = false;
        sender.urgent = false;
        int i = pages.size();
        for (int j = 0; j < i; j++) {
            Contact contact = getPage(j);
            if (contact != null)
                contact.clearMessages();
        }

        view.screenView.reset();
        activePage = 0;
        selectedPage = -1;
        currentRoom = "";
    }

    /**
     * Needs at least one page in pages, since element 0 is read directly. The nick is set first so
     * switchToSelected posts lines under it; while joined is still false, addStatusLine drops
     * those lines.
     */
    public void open(String s) {
        currentNick = s;
        switchToSelected();
        activatePage(0);
        view.roomList.selectedRoom = ((Contact) pages.elementAt(0)).name;
        view.showMainCard();
        sender.urgent = true;
        joined = true;
    }

    public void noteEntered(String nick, int i) {
        // Another user entering the active or selected page asks for a beep.
        if (!currentNick.equals(nick))
            if (i == selectedPage || i == activePage)
                if (SettingsDialog.beepOnEnterSetting)
                    beepPending = true;
    }

    public void noteLeft(String nick, int i) {
        // Leaving follows the same rules as entering.
        if (!currentNick.equals(nick))
            if (i == selectedPage || i == activePage)
                if (SettingsDialog.beepOnLeaveSetting)
                    beepPending = true;
    }

    /**
     * Private lines beep whatever page is shown; lines the user sent are ignored.
     */
    public void notePrivateLine(String nick) {
        if (!currentNick.equals(nick)) {
            if (SettingsDialog.beepOnPrivateSetting)
                beepPending = true;
        }
    }

    public void flushPending() {
        // Signal noted activity only if already joined on the previous pass.
        if (beepPending && wasJoined)
            chat.playBeep();
        wasJoined = joined;
        beepPending = false;
    }

    /**
     * Puts a new ChatPanel in the center of the border layout; most other methods read view, so it
     * must exist first.
     */
    public void createView() {
        view = new ChatPanel(this);
        add(view, "Center");
    }

    /**
     * Returns null for any index outside the list, including the -1 used for no selection, so
     * callers can pass selectedPage directly.
     */
    public Contact getPage(int i) {
        if (pages.size() <= i || i < 0) {
            return null;
        } else {
            return (Contact) pages.elementAt(i);
        }
    }

    /**
     * Moves the user from activePage to selectedPage when a different valid page is selected,
     * adding a label 37 line to the old page and a label 38 line to the new one through
     * addStatusLine. The room name shown by ToolbarButton is synced in both branches, so
     * getPage(activePage) must not be null here.
     */
    synchronized void switchToSelected() {
        if (activePage != selectedPage && selectedPage >= 0) {
            addStatusLine(activePage, currentNick, 2);
            activePage = selectedPage;
            addStatusLine(activePage, currentNick, 3);
            view.screenView.loadMore();
            ToolbarButton.roomName = currentRoom = getPage(activePage).name;
            view.headerBar.repaint();
            // The user's own entry in the user list is moved to the new page index and marked
            // dirty so the list redraws.
            WindowEntry win = view.userList.find(currentNick);
            if (win != null) {
                win.index = activePage;
                view.setEditing(true);
                view.userList.dirty = true;
                view.userList.refreshIfChanged();
            }
        } else {
            ToolbarButton.roomName = currentRoom = getPage(activePage).name;
        }
    }

    /**
     * Shows page i without moving the user. Editing is allowed only when i is the active page. The
     * old selected page's scrollbar position is stored in its Contact, and the new page's stored
     * position is restored. An invalid index does nothing.
     */
    synchronized void activatePage(int i) {
        Contact contact = getPage(i);
        if (contact != null) {
            view.setEditing(i == activePage);
            view.screenView.setCurrentIndex(i);
            Contact prev = getPage(selectedPage);
            if (prev != null) {
                prev.scrollValue = view.userScrollbar.getValue();
            }

            // Only a real change of page forces the user list to rebuild.
            if (selectedPage != i) {
                view.userList.dirty = true;
            }

            selectedPage = i;
            view.userList.selectedGroup = i;
            view.userList.refreshIfChanged();
            view.userScrollbar.setValue(contact.scrollValue);
        }
    }

    /**
     * Parses s as hex through UiText, falling back to light grey 0xDDDDDD.
     */
    static Color toColor(String s) {
        return new Color(UiText.parseHexOrDefault(s, 0xDDDDDD));
    }

    /**
     * Replaces tab, backspace and form feed with spaces before trimming; tab and backspace are the
     * separators that processInput and handleUserEvent split on.
     */
    public static String trimControls(String s) {
        return s.replace('\t', ' ').replace('\b', ' ')
                .replace('\f', ' ').trim();
    }

    /**
     * Duplicates are decided by Contact equality through indexOf; returns true only when a new
     * page was appended.
     */
    public boolean addPage(String s) {
        Contact contact = new Contact(s);
        if (pages.indexOf(contact) == -1) {
            pages.addElement(contact);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Maps an index to a capital letter counted from 'A', the coding that handleUserEvent reads
     * back by subtracting 65: letter(2, 5) gives "C", while letter(7, 5) is over the limit and
     * gives "A".
     */
    public static String letter(int i, int j) {
        if (i > j) {
            i = 0;
        }
        char ac[] = {
                (char) (65 + i)
        };
        return new String(ac);
    }

    public void addMessageToSelected(String s) {
        addLine(selectedPage, s);
    }

    /**
     * Pages outside 0 to 31 are ignored; the line uses palette entry 0 and goes in at position 0,
     * so messages stay newest first.
     */
    public void addLine(int i, String s) {
        if (i < 0 || i > 31) {
            return;
        }
        Contact contact = getPage(i);
        if (contact != null) {
            contact.messages.insertElementAt(
                    new TextSegment(paletteColors[0], s, -1, 4), 0);
        }
    }

    /**
     * The label index is j + 35, so j values of 2 and 3 pick labels 37 and 38. Nothing is added
     * when j is above 3, before joining, or for an empty name; otherwise the line is the name, a
     * space and the label.
     */
    public void addStatusLine(int i, String s, int j) {
        String s1 = UiText.labels[j + 35];
        if (j > 3 || !joined || s.equals("")) {
            return;
        } else {
            addLine(i, s.concat(" ").concat(s1));
            return;
        }
    }

    /**
     * At most three tokens are taken, and payloads over 1000 characters are dropped.
     */
    public void handleUserEvent(String s) {
        // Event payload format: prefix<BS>nick<BS>message
        if (s.length() > 1000) {
            return;
        }
        String as[] = new String[3];
        String s1 = "";
        String s2 = "";
        String s3 = "";
        int i = 0;
        for (StringTokenizer stringtokenizer = new StringTokenizer(s, "\b"); stringtokenizer
                .hasMoreTokens() && i < 3; as[i++] = stringtokenizer
                .nextToken())
            ;

        s1 = as[1];
        s2 = as[0];
        int j = s2.length();
        // A two-token payload is kept, with a single space as its message, when the prefix is
        // longer than three characters and its fourth character is not 'A'; any other payload with
        // fewer than three tokens is dropped.
        if (i == 2 && j > 3 && s2.charAt(3) != 'A') {
            as[2] = " ";
            i = 3;
        }
        if (i < 3)
            return;
        // Lines from a user marked ignored in the user list are dropped before anything is shown.
        WindowEntry windowentry = view.userList.find(s1);
        if (windowentry != null && windowentry.ignored)
            return;
        // The prefix length picks the kind: exactly 4 is a page line, 5 to 25 is a private line
        // whose other nick follows the fourth character, and anything else is dropped.
        if (j < 4 || j > 25) {
            return;
        } else {
            if (j > 4) {
                String s4 = s2.substring(4);
                WindowEntry windowentry1;
                // A private line is shown only when this user is its target or its sender, and it
                // goes to the window of the other party.
                if (currentNick.equals(s4))
                    windowentry1 = view.userList.find(s1);
                else if (currentNick.equals(s1))
                    windowentry1 = view.userList.find(s4);
                else
                    return;
                if (windowentry1 != null) {
                    windowentry1.sendLine(s1.concat(" : ").concat(as[2]));
                    notePrivateLine(s1);
                    // Without auto popup, a private line from someone else whose window is closed
                    // is also echoed on the active page, with label 58 between the name and the
                    // text.
                    if (!SettingsDialog.autoPopupSetting && !currentNick.equals(s1) && !windowentry1.isOpen()) {
                        getPage(activePage).messages.insertElementAt(
                                new TextSegment(paletteColors[0], s1.concat(UiText.labels[58]).concat(as[2]), -1, 0), 0);
                    }
                }
            } else {
                // Four packed letters: page, color index and two display attributes.
                int k = s2.charAt(0) - 65;
                // Each letter is offset from 'A' and clamped to its range, and out-of-range values
                // become 0. For example, prefix "CBAB" gives page 2, color 1, attribute 0 and a
                // last value of 1, which the decrement below turns into 0.
                if (k < 0 || k > 31) {
                    k = 0;
                }
                int l = s2.charAt(1) - 65;
                if (l < 0 || l > 15) {
                    l = 0;
                }
                int i1 = s2.charAt(2) - 65;
                if (i1 < 0 || i1 > 3) {
                    i1 = 0;
                }
                int j1 = s2.charAt(3) - 65;
                if (j1 < 0 || j1 > 63) {
                    j1 = 0;
                }
                // After the decrement the last value runs from -1 to 62, so 'A' yields -1, the
                // same value addLine passes.
                j1--;
                Contact contact = getPage(k);
                if (contact != null) {
                    contact.messages.insertElementAt(
                            new TextSegment(paletteColors[l], s1.concat(" : ").concat(as[2]), j1, i1), 0);
                }
            }
            return;
        }
    }

    /**
     * Normally each line is trimmed, lines of one character or less are skipped, the first
     * character selects a case, and every case ends in break. When SettingsDialog.disabled is set,
     * lines are not trimmed, the switch key is the line length instead, and the if (!flag) checks
     * let execution fall through into the following cases.
     */
    public void processInput(String s) {
        boolean flag = SettingsDialog.disabled;
        StringTokenizer stringtokenizer = new StringTokenizer(s, "\n");
        // With the flag set, the first token is read without checking for one.
        for (boolean checkTokens = !flag; !checkTokens || stringtokenizer.hasMoreTokens(); checkTokens = true) {
            try {
                // Each line: a command letter followed by its argument.
                String s1 = stringtokenizer.nextToken();
                int j;
                if (flag) {
                    j = s1.length();
                } else {
                    s1 = s1.trim();
                    if (s1.length() <= 1) {
                        continue;
                    }
                    j = s1.charAt(0);
                }
                String s2 = s1.substring(1);
                switch (j) {
                    default:
                        break;

                    case 45: // '-'
                        if (!flag)
                            break;

                    case 105: // 'i'
                        // Only a numeric argument is kept, stored in sender.pendingSuffix after a
                        // tab and 'i'.
                        if (UiText.parseIntOrDefault(s2, -1) == -1) {
                            break;
                        }
                        sender.pendingSuffix = "\ti".concat(s2);
                        if (!flag)
                            break;

                    case 98: // 'b'
                        // Shows the login panel, lays out the footer again so the panel takes
                        // space, and focuses the name field.
                        view.loginPanel.setVisible(true);
                        view.footerPanel.invalidate();
                        view.footerPanel.validate();
                        view.nameField.requestFocus();
                        view.headerBar.repaint();
                        if (!flag)
                            break;

                    // The argument is a digit, then an id, a tab and a nick. For example,
                    // "12\tbob" after the digit normally opens the page under nick bob and stores
                    // "j12" in sender.pendingPrefix. A '1' also sets modeFlag before sharing the
                    // '0' path, and with no tab nothing is stored.
                    case 97: { // 'a'
                        char c = s2.charAt(0);
                        s2 = s2.substring(1);
                        switch (c) {
                            case '1':
                                modeFlag = true;

                            case '0':
                                int k = s2.indexOf("\t");
                                if (k != -1) {
                                    String s3 = s2.substring(0, k);
                                    if (!flag) {
                                        if (UiText.parseIntOrDefault(s3, -1) == -1) {
                                            break;
                                        }
                                        open(s2.substring(k + 1));
                                    }
                                    sender.pendingPrefix = "j".concat(s3);
                                }
                                break;
                        }
                        if (!flag)
                            break;
                    }

                    // Normally the first argument character chooses: '0' shows the rest as status,
                    // and '1' shows label 39.
                    case 101: { // 'e'
                        int k = s2.length();
                        if (!flag) {
                            if (k == 0) {
                                break;
                            }
                            k = s2.charAt(0);
                            s2 = s2.substring(1);
                        }
                        switch (k) {
                            case 48: // '0'
                                setStatus(s2);
                                if (!flag)
                                    break;

                            case 49: // '1'
                                setStatus(UiText.labels[39]);
                                break;
                        }
                        if (!flag)
                            break;
                    }

                    // The 'h' to 'l' cases each pass the argument straight on: to the user list,
                    // as a new page, as a user event, or for removal from the user list with mode
                    // 1 for 'f' and 0 for 'l'.
                    case 104: // 'h'
                        view.userList.handleKeyedLine(s2);
                        if (!flag)
                            break;

                    case 114: // 'r'
                        addPage(s2);
                        if (!flag)
                            break;

                    case 100: // 'd'
                        handleUserEvent(s2);
                        if (!flag)
                            break;

                    case 102: // 'f'
                        view.userList.remove(s2, 1);
                        if (!flag)
                            break;

                    case 108: // 'l'
                        view.userList.remove(s2, 0);
                        if (!flag)
                            break;

                    case 112: // 'p'
                        // Reveals the kick panel and lays out the center panel again.
                        view.kickPanel.setVisible(true);
                        view.kickPanel.invalidate();
                        view.centerPanel.validate();
                        if (!flag)
                            break;

                    case 103: // 'g'
                        // Logs out only when the name is this user's, then continues into the 'o'
                        // case.
                        if (!s2.equals(currentNick))
                            break;
                        chat.logOut("ck\t");

                    case 111: // 'o'
                        // Normally does nothing while joined; otherwise it sets status label 42
                        // and asks the applet context to show pageUrl.
                        if (!flag) {
                            if (joined)
                                break;
                            setStatus(UiText.labels[42]);
                        }
                        chat.getAppletContext().showDocument(pageUrl);
                        if (!flag)
                            break;

                    case 122: // 'z'
                        // Hands the argument to UiText.checkKey.
                        UiText.checkKey(s2);
                        break;
                }
            } catch (Exception _ex) {
                // A line that fails to process is skipped.
            }
        }

    }

    /**
     * Parses the hex string two digits at a time into a 5000-byte buffer, skipping any pair that
     * fails to parse, and has the default Toolkit decode the bytes into an Image.
     */
    public Image loadImage() {
        String s = "47494638396155001100d50000ffffffffffccffff99f7f7f7f6f6ffeeeeffeeeeeee6e6e6ddddffddddddd6d6ffd5d5d5ffcc99ccccffccccccbabaffbbbbbbb3b3b3a5a5ffaaaaaaa2a2a2cf9f409999ffcc9966cc99339999998c8cff8888888080803399667777776666ff6f6f6f5b5bff6666663366664b4bff4343ff4" +
                "d4d4d3a3aff4444442c2cffff00002222ff1919ff0000ff000000ffffff00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000021f9040514002f002c00000000550011000006ffc09770482c1a8fc8a492e86a2e851ed306a92a365dc5eaf27ad4b04ae0d2" +
                "4973e40a5d188cf3b8d99832838ca79dd5be5c8100032b54d9ef6b437981422925080089000a25295678014368696a7c431b13031b10030e1b031353447e677a177ca49290448384291f8a000d12891f8eaaab77946915961b1e1306030309c2a07375770c17a72fa9b87944cb811ab0b11f2d8a1f64672e170c92bb697c1b0" +
                "e100907116d1b110709109ec95ccfaadf8f962f2705b100058889054e30c1376917b904c326984011458ab004a246a9b8426f20c12b9648f0b3c042432c12b82c15a4c4674e3a2943449898700084092b16fc34f063015f3733771a34a839a404bfff062d1ec42a21a9e6150102c4a979b1810204031b501491f28e82082635" +
                "fd4ce409b301468c5c5ff88c6521dbd0a2465d081839ee85098409385c25c2818303030b5e16d54ad3e69db45f2d84d518eb04614520cf5878e1f58c522c6d2240944ac40407081940cc3d2353b01fbf2e04373eb333ac3e45085a8450a02820dad16c97be98030ac566951912b8ace3a2b48b8a7f2d8cce29d85235450d567" +
                "c20a08d5b70d88f856c589020010514b64dbc71e020c2666713bffefef3fca22b6bfc00d8b228323ad30c19221880b0ee6986754352b9e830a203aa3f1859d1817f4518f24f228cdc22c98022b1e58b0719c063c084ddfd12d133fbf56709860c0a483e60115e842186730b7e884b5b97c407023b1b80a04e44ce30c19f8931" +
                "9ed1a18c343e81a35f374da5928b20782002073a2ab15f8e4526a9a410dae9554410003b";
        int i = s.length();
        int j = 0;
        byte abyte0[] = new byte[5000];
        for (int k = 0; k < i; k += 2)
            try {
                String s1 = s.substring(k, k + 2);
                int l = Integer.parseInt(s1, 16);
                abyte0[j++] = (byte) l;
            } catch (Exception _ex) {
            }

        byte abyte1[] = new byte[i];
        System.arraycopy(abyte0, 0, abyte1, 0, i);
        return Toolkit.getDefaultToolkit().createImage(abyte1);
    }

    /**
     * Grabs the 85 by 17 image as ARGB ints and builds two sprites from the pixels: a color one
     * and a lighter grey copy. If grabbing fails, the array stays zero, so both sprites come out
     * fully transparent.
     */
    public void initImages() {
        Image image = loadImage();
        if (image == null) {
            return;
        }
        int ai[] = new int[85 * 17];
        int ai1[] = new int[85 * 17];
        PixelGrabber pixelgrabber = new PixelGrabber(image, 0, 0, 85, 17, ai,
                0, 85);
        try {
            pixelgrabber.grabPixels();
        } catch (Exception _ex) {
        }
        ToolStrip.iconSprite = createImage(new MemoryImageSource(85, 17, ai, 0,
                85));
        for (int i = 0; i < 85 * 17; i++) {
            int j = ai[i];
            // The grey level takes 30, 59 and 11 percent of red, green and blue, then moves
            // halfway toward white, and alpha is kept. For pure red: 7650 / 100 = 76, then 76 +
            // (255 - 76) / 2 = 165.
            int k = 30 * (j >> 16 & 0xff) + 59 * (j >> 8 & 0xff) +
                    11 * (j & 0xff);
            int l = j & 0xff000000;
            k = k / 100;
            k += (255 - k) / 2;
            ai1[i] = l | k << 16 | k << 8 | k;
        }

        ToolStrip.iconSpriteGray = createImage(new MemoryImageSource(85, 17, ai1, 0,
                85));
    }
}
