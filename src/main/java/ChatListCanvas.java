import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Scrollbar;
import java.awt.event.MouseEvent;

/**
 * Room list with a user count column. The selection is kept by room name, and each paint works
 * out selectedIndex from it.
 */
class ChatListCanvas extends Canvas {

    ChatPanel controller;
    Scrollbar scrollBar;
    String selectedRoom = "";
    int selectedIndex = 0;
    static Color selectionColor = new Color(14540253);

    public ChatListCanvas(ChatPanel panel) {
        this.controller = panel;
        this.scrollBar = panel.roomScrollbar;
        addMouseListener(panel);
        setBackground(Chat.areaColor);
        setForeground(Chat.fontColor);
    }

    public void clearSelection() {
        selectedRoom = "";
    }

    public Dimension getPreferredSize() {
        // A width of 0 leaves the width to the layout. 65 pixels fits four 15-pixel rows plus the
        // margins.
        return new Dimension(0, 65);
    }

    // Mouse click: select the row under the cursor
    public int selectRowAt(MouseEvent e) {
        // Rows are 15 pixels high and start 3 pixels down. Scroll value 2 and y 40 give 2 + 37 /
        // 15 = 4. A y above 3 still gives row 0 because the division truncates toward zero. The
        // scroll value counts only while the scrollbar shows, as update draws from row 0 otherwise.
        int rowIndex = (scrollBar.isVisible() ? Math.max(0, scrollBar.getValue()) : 0) + (e.getY() - 3) / 15;
        // A click past the last contact selects nothing, but the index is still returned.
        if (rowIndex < ChatApplet.pages.size()) {
            selectedRoom = ((Contact) ChatApplet.pages.elementAt(rowIndex)).name;
            controller.applet.activatePage(rowIndex);
        }
        return rowIndex;
    }

    public void paint(Graphics g) { update(g); }

    // Repaint the list: contact name + count per row, with scrollbar
    public void update(Graphics g) {
        int height = getSize().height;
        int width = getSize().width;
        int pageItems = height / 15;
        int count = ChatApplet.pages.size();
        int pos = 0;
        boolean barVisible = scrollBar.isVisible();

        // The scrollbar appears only when there are more contacts than fit. A change in its
        // visibility makes the side panel lay out again.
        if (pageItems < count) {
            scrollBar.setMaximum(count);
            scrollBar.setVisibleAmount(pageItems);
            scrollBar.setEnabled(true);
            if (!barVisible) {
                scrollBar.setVisible(true);
                scrollBar.invalidate();
                controller.sidePanel.validate();
            }
            pos = scrollBar.getValue();
        } else {
            scrollBar.setEnabled(false);
            if (barVisible) {
                scrollBar.setVisible(false);
                invalidate();
                controller.sidePanel.validate();
            }
        }

        Color rowColor = getForeground();
        int highlighted = -1;
        int y = 0;
        // Stops at the bottom edge, so a partly visible last row is still drawn.
        while (y <= height && pos < count) {
            String name = ((Contact) ChatApplet.pages.elementAt(pos)).name;

            g.clearRect(0, y + 3, width, 15);

            // Highlight selected row
            if (selectedRoom.equals(name)) {
                g.setColor(selectionColor);
                g.fillRect(3, y + 3, 107, 15);
                g.setColor(rowColor);
                highlighted = pos;
            }
            y += 15;
            g.drawString(name, 5, y);
            g.clearRect(110, y + 3 - 15, width, height);
            // counts is indexed by contact position, so it needs at least as many entries as there
            // are contacts.
            g.drawString(String.valueOf(controller.userList.counts[pos]), 115, y);
            pos++;
        }
        g.clearRect(0, y + 3, width, height);

        // Becomes -1 when the selected contact is not among the drawn rows.
        if (selectedIndex != highlighted) selectedIndex = highlighted;

        controller.roomToolbar.setSlotsEnabled(selectedIndex != -1 && selectedIndex != ChatApplet.activePage);
    }
}
