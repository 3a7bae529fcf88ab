/*
 * Checks the logged-in applet's behaviour, with alice as a Peer that ChatFixture logs in before
 * each test. Each test logs bob or root in through AppletHost. It then drives ChatPanel with UI
 * events, with posts from alice that reach the applet on its next poll, or with server lines
 * passed straight to processInput. Outgoing lines are checked with alice.polledFor, which polls
 * and looks for an exact line. Waits use AppletHost.await, or pollUntil where the expected data
 * only comes with a poll.
 */
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.StringTokenizer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The jobs of the logged-in applet, against the chat server stand-in and a second user. */
class ChatTest extends ChatFixture {
    @Test
    void startsPollsAndLogsIn() {
        // init builds the panel and its first poll brings the login form
        assertNotNull(view());
        AppletHost.await(() -> view().loginPanel.isVisible());
        // Before login the input field is not on screen.
        assertFalse(view().inputField.isShowing());

        // The fixture's peer already holds "alice", so this login is refused with a status.
        host.logIn("alice");
        AppletHost.await(() -> host.status().equals("Nickname is used"));
        // The status is checked without waiting, so a blank nick must leave it as it was.
        host.logIn("   ");
        assertEquals("Nickname is used", host.status());

        host.logInAs("bob");
        AppletHost.await(() -> view().inputField.isShowing());
        assertNotNull(view().userList.find("bob"));
        assertNotNull(view().userList.find("alice"));
    }

    @Test
    void publicMessagesGoBothWays() {
        host.logInAs("bob");
        host.say("hello all");
        // await repeats polledFor, and each call makes alice poll again until the exact line
        // arrives.
        AppletHost.await(() -> alice.polledFor("dAAAA\bbob\bhello all"));
        // A sent line empties the input field.
        assertEquals("", view().inputField.getText());

        alice.post("\tmAAAA\balice\bhi bob");
        // Alice's line only reaches bob on a poll, so pollUntil wakes the loop.
        host.pollUntil(() -> host.roomText(0).contains("alice : hi bob"));
    }

    @Test
    void logsOut() {
        host.logInAs("bob");
        host.press(view().leaveButton);
        // Leaving must reach the server, since alice's polls receive the exact line that names
        // bob.
        AppletHost.await(() -> alice.polledFor("fbob"));
        assertEquals("You logged off", host.status());
        AppletHost.await(() -> view().loginPanel.isShowing());
        assertFalse(host.chat.panel.joined);
        // Without a logout parameter, leaving opens no page; LinkTest covers the case with one.
        assertTrue(host.documents.isEmpty());
        // the emptied user list paints before the next login fills it
        MessageList users = view().userList;
        users.paint(users.getGraphics());
    }

    @Test
    void isKickedByAnAdmin() {
        host.logInAs("bob");
        alice.post("\tpbob");
        host.pollUntil(() -> host.status().equals("You were kicked by the admin"));
        AppletHost.await(() -> host.documents.equals(Arrays.asList("http://127.0.0.1/chat/")));
        AppletHost.await(() -> view().loginPanel.isShowing());
    }

    @Test
    void talksPrivately() {
        host.logInAs("bob");
        // Row 0 holds alice, as the next assertion checks.
        host.selectUser(0);
        assertEquals("alice", view().userList.selectedName);
        // The test relies on x 125 of the user toolbar being the slot that opens a private window.
        host.click(view().userToolbar, 125, 15);
        WindowEntry entry = view().userList.find("alice");
        AppletHost.await(() -> entry.isOpen());

        entry.window.inputField.setText("psst");
        // The handler is called with a null event, so it must not read the event.
        entry.window.actionPerformed(null);
        AppletHost.await(() -> alice.polledFor("dAAAAalice\bbob\bpsst"));

        // with auto popup on, a private line opens the closed window
        entry.window.frame.dispose();
        alice.post("\tmAAAAbob\balice\bhey");
        host.pollUntil(() -> entry.isOpen() && entry.window.pendingLines.contains("alice : hey"));

        // a line that fills the window's width exactly, then a word wider than a line
        MessageWindow window = entry.window;
        // fontMetrics is only set some time after the window opens, so the width sum below waits
        // for it.
        AppletHost.await(() -> window.fontMetrics != null);
        String filled = "one two three four five six ";
        int filledWidth = 0;
        // The delimiters are returned too, so spaces count toward the sum just as words do, from
        // "alice", " ", ":" onward.
        for (StringTokenizer tokens = new StringTokenizer("alice : " + filled, " ", true); tokens.hasMoreTokens();) {
            filledWidth += window.fontMetrics.stringWidth(tokens.nextToken());
        }
        // The window's width is made the sum plus 15, and the assertion below expects the filled
        // line to fit that width.
        int width = filledWidth + 15;
        // The frame changes by the gap between the target and the window's current width, so the
        // frame's borders are kept and only the window reaches width.
        window.frame.setSize(window.frame.getWidth() + width - window.getWidth(), window.frame.getHeight());
        window.frame.validate();
        window.repaint();
        AppletHost.await(() -> window.width == width);
        char[] wide = new char[60];
        Arrays.fill(wide, 'w');
        alice.post("\tmAAAAbob\balice\b" + filled + new String(wide) + "!");
        // The test expects the newest line at index 0 to end in the tail of the 60-character word.
        host.pollUntil(() -> ((String) window.lines.firstElement()).endsWith("w!"));

        // with it off, the room gets a notice instead
        SettingsDialog.autoPopupSetting = false;
        entry.window.frame.dispose();
        alice.post("\tmAAAAbob\balice\bagain");
        // The notice is the sender's name, then labels[58], then the text.
        host.pollUntil(() -> host.roomText(0).contains("alice" + UiText.labels[58] + "again"));
        assertFalse(entry.isOpen());

        // lines between two other users are not shown
        host.chat.panel.processInput("dAAAAcarol\balice\bsecret");
        // pendingLines is searched through its string form.
        assertFalse(entry.window.pendingLines.toString().contains("secret"));
        assertFalse(host.roomText(0).contains("secret"));
    }

    @Test
    void ignoresAUser() {
        host.logInAs("bob");
        host.selectUser(0);
        // x 105 toggles ignore; the second click at the same spot turns it off.
        host.click(view().userToolbar, 105, 15);
        WindowEntry entry = view().userList.find("alice");
        AppletHost.await(() -> entry.ignored);

        alice.post("\tmAAAA\balice\bunheard");
        // Waiting for bob's own line gives alice's earlier post time to pass through a poll before
        // the check that it was not shown.
        host.say("mine");
        host.pollUntil(() -> host.roomText(0).contains("bob : mine"));
        assertFalse(host.roomText(0).contains("unheard"));

        host.click(view().userToolbar, 105, 15);
        AppletHost.await(() -> !entry.ignored);
        alice.post("\tmAAAA\balice\bheard");
        host.pollUntil(() -> host.roomText(0).contains("alice : heard"));
    }

    @Test
    void runsTypedCommands() throws Exception {
        host.logInAs("bob");
        AppletHost.await(() -> view().screenView.lineCount > 0);
        Thread.sleep(1100);
        // /cls runs synchronously: the room and the field are empty as soon as say returns.
        host.say("/cls");
        assertEquals("", host.roomText(0));
        assertEquals("", view().inputField.getText());

        host.say("/nosuch");
        // A command the applet does not carry out stays in the field.
        assertEquals("/nosuch", view().inputField.getText());
        host.say("/kick");
        assertEquals("/kick", view().inputField.getText());
    }

    @Test
    void adminRemovesAUser() {
        host.logInAs("root");
        // Only an admin login shows the kick panel.
        AppletHost.await(() -> view().kickPanel.isVisible());
        // one's own name is skipped
        host.selectUser(1);
        assertEquals("root", view().userList.selectedName);
        host.press(view().kickButton);
        // Kicking one's own name leaves root in the list.
        assertNotNull(view().userList.find("root"));

        host.selectUser(0);
        host.press(view().kickButton);
        // The local list drops alice at once, before the server's answer is polled.
        assertNull(view().userList.find("alice"));
        AppletHost.await(() -> alice.polledFor("galice"));
    }

    @Test
    void beepsForOthers() throws Exception {
        // ChatFixture resets this static flag to false after the test.
        SettingsDialog.beepOnLeaveSetting = true;
        host.logInAs("bob");
        host.say("own line");
        host.pollUntil(() -> host.roomText(0).contains("bob : own line"));
        // Bob's own line makes no sound.
        assertTrue(host.sounds.isEmpty());

        Peer carol = new Peer(server.port()).login("carol");
        // Carol's login brings the first sound, her post the second, and alice's private line the
        // third.
        host.pollUntil(() -> host.sounds.size() == 1);
        carol.post("\tao\t/");
        host.pollUntil(() -> host.sounds.size() == 2);
        alice.post("\tmAAAAbob\balice\bbeep");
        host.pollUntil(() -> host.sounds.size() == 3);
        // The third sound's URL is the code base plus beep.au.
        assertEquals(host.codeBase + "beep.au", host.sounds.get(2));
    }

    @Test
    void movesBetweenRooms() {
        host.logInAs("bob");
        host.chat.panel.processInput("rlobby\nrgames\n");
        alice.post("\thBalice");
        // After alice's post, the test expects one user counted in each of rooms 0 and 1.
        host.pollUntil(() -> view().userList.counts[1] == 1);
        assertEquals(1, view().userList.counts[0]);

        // the room list is shown when a room list file names rooms
        view().sidePanel.setVisible(true);
        view().southPanel.validate();
        host.chat.panel.processInput("dBAAA\balice\bin the lobby");
        // y = 3 + 15 + 5 = 23 falls in row 1 of the room list.
        host.mouse(view().roomList, MouseEvent.MOUSE_PRESSED, 10, 3 + 15 + 5);
        AppletHost.await(() -> view().screenView.wrappedLines.toString().length() > 0
            && ((TextSegment) view().screenView.wrappedLines.get(0)).text.equals("alice : in the lobby"));
        assertEquals("alice", ((WindowEntry) view().userList.visibleEntries.get(0)).name);

        AppletHost.await(() -> view().roomToolbar.slotsEnabled);
        // x 105 on the room toolbar moves bob into the selected room; the leave line goes to room
        // 0 and the entry line to room 1.
        host.click(view().roomToolbar, 105, 15);
        assertTrue(host.roomText(0).endsWith("bob left the room\n"));
        assertTrue(host.roomText(1).endsWith("bob entered the room\n"));
        host.pollUntil(() -> alice.polledFor("hBbob"));
    }

    @Test
    void stylesTheNextMessage() {
        host.logInAs("bob");
        host.mouse(view().toolPanel, MouseEvent.MOUSE_PRESSED, 100, 10);
        host.mouse(view().toolPanel, MouseEvent.MOUSE_PRESSED, 120, 10);
        host.mouse(view().toolPanel, MouseEvent.MOUSE_PRESSED, 35, 15);
        // Three presses on the tool panel give style 3, Font.BOLD (1) | Font.ITALIC (2), and
        // palette colour 8.
        assertEquals(3, view().inputField.getFont().getStyle());
        assertEquals(ChatApplet.paletteColors[8], view().inputField.getForeground());
        host.say("styled");
        // The style and colour travel in the prefix of the sent line.
        AppletHost.await(() -> alice.polledFor("dAIDA\bbob\bstyled"));
    }

    @Test
    void masksListedWordsThatStandAlone() {
        host.logInAs("bob");
        // maskedWords is static, so the old list is put back in finally even if the wait fails.
        String[] listed = UiText.maskedWords;
        UiText.maskedWords = new String[] {"ab", "x"};
        try {
            host.say("Ab cab ab");
            // "Ab" and the last "ab" are masked regardless of case, and "cab" is kept. Each mask
            // is a run of symbols as long as the word, and the two runs differ.
            AppletHost.await(() -> alice.polledFor("dAAAA\bbob\b#$ cab %&"));
        } finally {
            UiText.maskedWords = listed;
        }
    }

    @Test
    void readsServerLinesByTheirRules() {
        host.logInAs("bob");
        ChatApplet applet = host.chat.panel;
        String suffix = applet.sender.pendingSuffix;
        applet.processInput("ixyz\na0x\tmallory\ne0Server says\nh~carol\n");
        // None of the four lines may change the pending suffix, the current nick or the user list.
        // One of them sets the status.
        assertEquals(suffix, applet.sender.pendingSuffix);
        assertEquals("bob", applet.currentNick);
        assertEquals("Server says", host.status());
        assertNull(view().userList.find("carol"));

        // out-of-range letters fall back to room 0 and the first colour; overlong lines are dropped
        applet.processInput("d~~~~\balice\bfallback\n");
        TextSegment line = (TextSegment) applet.getPage(0).messages.get(0);
        assertEquals("alice : fallback", line.text);
        assertEquals(ChatApplet.paletteColors[0], line.color);
        char[] longText = new char[1000];
        Arrays.fill(longText, 'w');
        applet.processInput("dAAAA\balice\b" + new String(longText) + "\ndAAAAAAAAAAAAAAAAAAAAAAAAAA\balice\bwide\n");
        // Both the 1000-character line and the line with an overlong prefix are dropped, so
        // "fallback" is still the newest line.
        assertEquals("alice : fallback", ((TextSegment) applet.getPage(0).messages.get(0)).text);
    }
}
