/*
 * Shows one conversation in its own Frame: this Canvas draws word-wrapped text rows above an input
 * field and send button, with a vertical scrollbar beside it. appendLine stores each incoming line
 * in pendingLines and wraps it into rows in lines, and a size change seen by update rewraps every
 * stored line for the new width. update draws the newest row at the bottom and older rows upward,
 * using the scrollbar value to pick the bottom row. Enter or the button sends the field's text
 * through the controller, and nextLocation cascades new frames using offsets shared by all
 * windows.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.StringTokenizer;
import java.util.Vector;

class MessageWindow extends Canvas implements AdjustmentListener, ActionListener {
    int width, height;
    /**
     * Wrapped display rows, newest at index 0; rebuilt from pendingLines when the width changes.
     */
    Vector lines = new Vector();
    /**
     * Every raw line in arrival order, kept so all of them can be rewrapped after a resize.
     */
    Vector pendingLines = new Vector();
    Scrollbar scrollBar = new Scrollbar(Scrollbar.VERTICAL);
    FontMetrics fontMetrics;
    ChatPanel controller;

    TextField inputField = new TextField();
    Button sendButton = new Button(UiText.labels[59]);
    Panel mainPanel = new Panel(new BorderLayout(5, 5));
    Panel outerPanel = new Panel(new BorderLayout());
    Panel inputPanel = new Panel(new BorderLayout(5, 5));
    Frame frame;
    String recipient = "";
    boolean positioned = false;

    /**
     * Static, so each new window's cascade offset continues from where the previous window left
     * it.
     */
    static int offsetX = 0;
    static int stepX = 0;
    static int offsetY = 0;
    static int stepY = 0;
    boolean firstUpdate = true;

    public void finalize() {
    }

    public void adjustmentValueChanged(AdjustmentEvent adjustmentevent) {
        repaint();
    }

    /**
     * Enter in the field and the button both land here; text that is blank after trimming sends
     * nothing, and the text stays in the field when sendMessage returns false.
     */
    public void actionPerformed(ActionEvent actionevent) {
        String s = ChatApplet.trimControls(inputField.getText());
        if (s.equals(""))                                               return;
        if (controller.applet.sender.sendMessage(controller.buildPacket(s, recipient))) {
            inputField.setText("");
        }
    }

    public MessageWindow(ChatPanel chatpanel, String s) {
        // The no-argument constructor runs first so frame exists before the window listener is
        // added to it.
        this();
        recipient = s;
        controller = chatpanel;
        addMouseListener(chatpanel);
        addMouseMotionListener(chatpanel);
        frame.addWindowListener(chatpanel);
        inputField.addTextListener(chatpanel);
    }

    public MessageWindow() {
        setBackground(Color.white);
        inputField.setBackground(Color.white);
        sendButton.setBackground(ChatPanel.backgroundColor);
        sendButton.setForeground(ChatPanel.foregroundColor);
        scrollBar.setBackground(ChatPanel.backgroundColor);
        // Stays disabled until update finds more rows than fit.
        scrollBar.setEnabled(false);
        scrollBar.addAdjustmentListener(this);
        inputField.addActionListener(this);
        sendButton.addActionListener(this);
        inputPanel.add(inputField, "Center");
        inputPanel.add(sendButton, "East");
        mainPanel.add(inputPanel, "South");
        Container container = new Panel(new BorderLayout());
        container.add(this, "Center");
        container.add(scrollBar, "East");
        mainPanel.add(container, "Center");
        frame = new Frame();
        frame.setBackground(ChatPanel.backgroundColor);
        frame.setLayout(new BorderLayout());
        outerPanel.add(mainPanel, "Center");
        outerPanel.add(new SizedCanvas(), "North");
        outerPanel.add(new SizedCanvas(), "South");
        outerPanel.add(new SizedCanvas(), "West");
        outerPanel.add(new SizedCanvas(), "East");
        frame.add(outerPanel, "Center");
    }

    /**
     * Returns the offsets as they were before this call, then steps them: offsetX climbs 0, 20,
     * ... 120 and falls back to 0, and offsetY does the same between 0 and 100. The first window
     * sits at the base point plus (100, 60); without a controller the base is (100, 100).
     */
    public Point nextLocation() {
        Point point;
        if (controller == null) {
            point = new Point(100, 100);
        } else {
            point = controller.cardPanel.getLocationOnScreen();
        }
        Point point1 = new Point(point.x + 100 + offsetX, point.y + 60 + offsetY);
        if (offsetX > 100)
            stepX = -20;
        if (offsetX <= 0)
            stepX = 20;
        if (offsetY > 80)
            stepY = -20;
        if (offsetY <= 0)
            stepY = 20;
        offsetX += stepX;
        offsetY += stepY;
        return point1;
    }

    public void showWindow() {
        // Location is set only once, so a frame the user moved keeps its place when shown again.
        if (!positioned) {
            frame.setLocation(nextLocation());
            positioned = true;
        }
        // Size is reset only for a frame that is not on screen.
        if (!frame.isShowing()) {
            frame.setSize(450, 220);
        }
        frame.show();
        return;
    }

    public void paint(Graphics g) {
        update(g);
    }

    public void update(Graphics g) {
        // Font metrics are needed for wrapping; until this first paint, appendLine only queues
        // lines.
        if (firstUpdate) {
            firstUpdate = false;
            fontMetrics = g.getFontMetrics();
        }

        // Width starts at 0, so the first paint also counts as a resize and wraps every queued
        // line.
        if (width != getSize().width || height != getSize().height) {
            width = getSize().width;
            height = getSize().height;
            addLineWrapped(null, false);
        }

        int lines_num = lines.size();
        // Rows are 18 pixels high; a 100-pixel-high canvas fits (100 - 10) / 18 = 5 rows.
        int count = (height - 10) / 18;
        if (count < lines_num) {
            scrollBar.setVisibleAmount(count);
            scrollBar.setEnabled(true);
        } else {
            scrollBar.setEnabled(false);
        }

        int i = 0;
        // Index of the bottom row: with 10 rows, 5 visible and scrollbar value 0 it is 5, showing
        // the oldest five; at the largest value, 5, it is 0 and the newest row sits at the bottom.
        int maxdown = Math.max(0, lines_num - count - scrollBar.getValue());
        // Baselines step up 18 pixels from height - 5, and each band is cleared just before its
        // row is drawn, so no full-canvas clear is needed.
        for (i = height - 5; maxdown < lines_num && i > 15; maxdown++, i -= 18) {
            g.clearRect(0, i - 15, width, 18);
            g.drawString((String) lines.elementAt(maxdown), 5, i);
        }

        // Clears whatever is left above the topmost drawn row.
        g.clearRect(0, 0, width, i + 3);
    }

    public void appendLine(String s) {
        addLineWrapped(s, true);
    }

    /**
     * When SettingsDialog.disabled is false: with flag true, adds line to pendingLines and wraps
     * only it; with flag false, a resize, clears lines and rewraps all of pendingLines, ignoring
     * line. i keeps the row count from before the addition.
     */
    public synchronized void addLineWrapped(String line, boolean flag) {

        // Wrap width is the canvas width less 15 pixels, never under 100: a 415-pixel canvas gives
        // 400, a 90-pixel one gives 100.
        int line_width = Math.max(100, width - 15);
        int i = 0;
        int j = flag ? 1 : 0;
        if (!SettingsDialog.disabled) {
            if (j == 0) {
                lines.removeAllElements();
                if (SettingsDialog.disabled) {
                    pendingLines.addElement(line);
                    i = lines.size();
                }
            } else {
                pendingLines.addElement(line);
                i = lines.size();
            }
        } else {
            i = j;
        }
        MessageWindow messa = this;
        if (!SettingsDialog.disabled) {
            if (messa.fontMetrics == null) {
                return;
            }
            messa = this;
        }
        int l = messa.pendingLines.size();
        int k = 0;
        if (flag)               k = 1;
        if (!SettingsDialog.disabled) {

            // Appending wraps only the last stored line; a rewrap starts at the first.
            if (k != 0)
                k = l - 1;
            else
                k = 0;
        }
        for (int i1 = k; i1 < l; i1++) {
            String text = (String) pendingLines.elementAt(i1);
            int j1 = fontMetrics.stringWidth(text);
            if (j1 < line_width) {
                // Rows go in at index 0, so a later line, and a later row of the same line, sits
                // nearer the bottom.
                lines.insertElementAt(text, 0);
                continue;
            }

            // Too wide: break at spaces, splitting words that do not fit on a line by themselves
            String token = "";
            String current = "";
            // Spaces come back as tokens too, so they stay in the rows and count toward the width;
            // k1 is the width still free on the current row.
            StringTokenizer stringtokenizer = new StringTokenizer(text, " ", true);
            int k1 = line_width;
            boolean fetchToken = true;
            while (true) {
                if (fetchToken) {
                    if (!stringtokenizer.hasMoreTokens()) {
                        break;
                    }
                    token = stringtokenizer.nextToken();
                }
                fetchToken = true;
                int l1 = fontMetrics.stringWidth(token);
                if (l1 <= k1) {
                    current = current.concat(token);
                    k1 -= l1;
                    continue;
                }
                // A token wider than a whole row is cut at the longest prefix that fits the free
                // width, and the rest is handled again without reading a new token.
                if (l1 > line_width) {
                    int i3 = token.length();
                    while (fontMetrics.stringWidth(token.substring(0, i3)) > k1) {
                        i3--;
                    }
                    lines.insertElementAt(current.concat(token.substring(0, i3)), 0);
                    current = "";
                    token = token.substring(i3);
                    k1 = line_width;
                    fetchToken = false;
                    continue;
                }
                // Otherwise the token starts a new row.
                lines.insertElementAt(current, 0);
                k1 = line_width - l1;
                current = token;
            }
            // A leftover row of only spaces is dropped.
            if (current.trim().length() > 0) {
                lines.insertElementAt(current, 0);
            }
        }

        int i2 = lines.size();
        scrollBar.setMaximum(i2);
        if (!SettingsDialog.disabled) {
            // A rewrap comes from update, which draws right after, so no repaint is requested.
            if (!flag) {
                return;
            }
            // Raising the value by the rows just added keeps lines.size() minus the value
            // unchanged, so a view showing the newest row keeps showing it.
            scrollBar.setValue((scrollBar.getValue() + i2) - i);
        }

        repaint();
        return;
    }

}
