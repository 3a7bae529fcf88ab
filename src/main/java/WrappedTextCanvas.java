/*
 * Shows the message lines of one contact in a scrolling area, wrapping each message into display
 * lines that fit the canvas width and drawing them from the bottom up, with a scrollbar in a
 * shared container panel. layoutLines takes the contact's message Vector as pendingLines and fills
 * wrappedLines; drawLines paints, and on a size change or a pending relayout it rewraps everything
 * first. The synchronized methods share one monitor, so a paint never sees wrappedLines half
 * rebuilt. Mouse moves map a row to a wrapped line and a link span on it, and a release opens that
 * link.
 */
import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

class WrappedTextCanvas extends Canvas implements AdjustmentListener, MouseMotionListener, MouseListener {

    /**
     * lineCount mirrors wrappedLines.size() after each layout; wrapWidth is the canvas width less
     * 30, but at least 100.
     */
    int lineCount, wrapWidth = 100, panelWidth = 0, panelHeight;
    /**
     * Set by the toolbar once its icons are built; until then no icon is drawn.
     */
    static int imageCount = 0;
    static Image[] icons;
    ChatPanel controller;
    Vector pendingLines, wrappedLines;
    Font[] fonts = new Font[5];
    FontMetrics[] fontMetrics = new FontMetrics[5];
    /**
     * Static and taken from this canvas on the first paint; every font metric used for wrapping
     * comes from it.
     */
    static Graphics measureGraphics;
    int currentIndex = -1;
    Panel container = new Panel(new BorderLayout());
    Scrollbar scrollBar = new Scrollbar(Scrollbar.VERTICAL);
    boolean needsRelayout = false;
    int lineHeight = 20;
    boolean needsInit = true;
    int savedSize;
    long lastTime;
    /**
     * Size of pendingLines at the last layout, so mode 1 wraps only what was added since.
     */
    int consumed;
    /**
     * scrollOffset is the wrapped line index shown on the bottom row, kept for mouse lookups.
     */
    int scrollOffset = 0, hoverRow = -1;
    boolean active = false;
    TextSegment hoveredLine = null;

    public WrappedTextCanvas(ChatPanel panel) {
        this.container.add(this, "Center");
        this.container.add(this.scrollBar, "East");
        Component spacer = new SizedCanvas(8, 0);
        this.container.add(spacer, "West");
        this.scrollBar.addAdjustmentListener(this);
        this.addMouseMotionListener(this);
        this.addMouseListener(this);
        this.controller = panel;
        this.scrollBar.setBackground(ChatPanel.backgroundColor);
        spacer.setBackground(Chat.areaColor);
        this.setBackground(Chat.areaColor);
        this.initFonts();
        this.pendingLines = new Vector();
        this.wrappedLines = new Vector();
    }

    public void initFonts() {
        int size = SettingsDialog.fontSize;
        // Line height is the larger of 20 and 1.3 times the font size, truncated: size 18 gives
        // 23.
        int scaledHeight = (int)(size * 1.3);
        if (scaledHeight > 20) {
            this.lineHeight = scaledHeight;
        } else {
            this.lineHeight = 20;
        }

        // Styles 0-3 are plain/bold/italic/bold-italic; style 4 is a smaller plain font
        for (int style = 0; style < 5; style++) {
            if (style == 4) {
                // Only style 4 is shrunk by a quarter, by integer division: size 12 gives 9.
                size -= size / 4;
            }

            // style & 3 gives 0 to 3, the plain, bold, italic and bold italic constants of Font,
            // and maps style 4 back to plain.
            this.fonts[style] = new Font(SettingsDialog.fontName, style & 3, size);
            this.fontMetrics[style] = measureGraphics.getFontMetrics(this.fonts[style]);
        }

        // Wrapping depends on the metrics, so every line must be rewrapped with the new fonts.
        this.needsRelayout = true;
        this.repaint();
    }

    public void setCurrentIndex(int index) {
        if (index != this.currentIndex) {
            this.currentIndex = index;
            // The switch to the other contact's messages happens in layoutLines on the next paint.
            this.needsRelayout = true;
            this.repaint();
        }
    }

    public void reset() {
        // Mode 3 returns true, so a repaint always follows; that paint does the relayout.
        if (this.drawLines(null, 3)) {
            this.repaint();
        }
    }

    public void loadMore() {
        // Repaints only when new messages were wrapped.
        if (this.drawLines(null, 1)) {
            this.repaint();
        }
    }

    public void paint(Graphics graphics) {
        this.update(graphics);
    }

    public void update(Graphics graphics) {
        this.drawLines(graphics, 0);
    }

    // Mode 0 paints, mode 1 wraps newly added lines, mode 3 drops or restores the pending lines
    synchronized boolean drawLines(Graphics graphics, int mode) {
        if (mode == 0) {
            if (this.needsInit) {
                // The fonts are built again here because their metrics need a Graphics from the
                // displayed canvas.
                measureGraphics = this.getGraphics();
                this.initFonts();
                this.needsInit = false;
            }

            int height = this.getSize().height;
            int width = this.getSize().width;
            if (height != this.panelHeight || width != this.panelWidth || this.needsRelayout) {
                this.panelHeight = height;
                this.panelWidth = width;
                // A width of 200 gives 170; a width under 130 gives 100.
                this.wrapWidth = Math.max(this.panelWidth - 30, 100);
                this.layoutLines(null, 2);
            }
        } else {
            if (mode == 1) {
                return this.layoutLines(null, 1);
            }

            if (mode == 3) {
                // pendingLines is the contact's own message Vector, so this changes the messages
                // kept for that contact. A mode 1 pass less than a second ago leaves its wrapped
                // count in savedSize and the Vector is cut to that size; otherwise it is emptied.
                if (this.savedSize > 0 && System.currentTimeMillis() - this.lastTime < 1000L) {
                    this.pendingLines.setSize(this.savedSize);
                } else {
                    this.pendingLines.removeAllElements();
                }

                this.needsRelayout = true;
                return true;
            }
        }

        int row = 0;
        int rowHeight = this.lineHeight;
        int pageRows = this.panelHeight / rowHeight;
        boolean barVisible = this.scrollBar.isVisible();
        this.scrollBar.setVisibleAmount(pageRows);
        this.scrollOffset = 0;
        if (pageRows < this.lineCount) {
            if (!barVisible) {
                this.scrollBar.setVisible(true);
                this.invalidate();
                this.container.validate();
            }

            // Scrollbar value at its maximum gives offset 0 and the newest lines. 50 lines in 10
            // rows with value 40 gives 0; value 0 gives 40 and the oldest lines at the top.
            this.scrollOffset = row = this.lineCount - pageRows - this.scrollBar.getValue();
            if (row < 0) {
                row = 0;
            }
        } else if (barVisible) {
            this.scrollBar.setVisible(false);
            this.invalidate();
            this.container.validate();
        }

        // Lines are drawn from the bottom of the canvas upwards
        int y = this.panelHeight - rowHeight / 3;
        graphics.clearRect(0, y, this.panelWidth, rowHeight);
        for (; 0 < y && row < this.lineCount; y -= rowHeight, row++) {
            graphics.clearRect(0, y - rowHeight, this.panelWidth, rowHeight);
            TextSegment segment = (TextSegment)this.wrappedLines.elementAt(row);
            graphics.setColor(segment.color);
            graphics.setFont(this.fonts[segment.style]);
            int smileIndex = segment.smileIndex;
            graphics.drawString(segment.text, 0, y);
            if (segment.linkPoints != null) {
                for (int index = 0; index < segment.linkPoints.length; index++) {
                    Point span = segment.linkPoints[index];
                    // Each link span runs from x to y and is underlined 2 pixels below the
                    // baseline.
                    graphics.drawLine(span.x, y + 2, span.y, y + 2);
                }
            }

            // smileIndex picks a toolbar icon. Only indices that the toolbar actually loaded
            // are drawn.
            if (smileIndex > -1 && smileIndex < imageCount) {
                // The icon's top is 16 pixels above the baseline.
                graphics.drawImage(icons[smileIndex], segment.smileX, y - 16, null);
            }
        }

        // Clears what lies above the topmost drawn row.
        graphics.clearRect(0, 0, this.panelWidth, y);
        return true;
    }

    // Wraps pending lines into display lines that fit wrapWidth, newest first
    synchronized boolean layoutLines(TextSegment segment, int mode) {
        if (this.needsRelayout) {
            // Rebuilds from the contact at currentIndex; with no such contact nothing is wrapped
            // and false is returned.
            Contact contact = this.controller.applet.getPage(this.currentIndex);
            if (contact == null) {
                return false;
            }

            this.pendingLines = contact.messages;
            this.wrappedLines.removeAllElements();
            this.consumed = 0;
            this.needsRelayout = false;
        }

        int remaining;
        if (mode == 1) {
            // New messages sit at the front of the Vector, so only indices 0 to remaining - 1 are
            // wrapped here.
            remaining = this.pendingLines.size() - this.consumed;
            if (remaining < 1) {
                return false;
            }

            if (this.pendingLines.size() > 60) {
                // Keeps at most 60 messages, dropping those at the end.
                this.pendingLines.setSize(60);
            }
        } else {
            this.lineCount = 0;
            this.getLine(-1);
            remaining = this.pendingLines.size();
        }

        int added = 0;
        // Going from the last index down and always inserting at index 0 puts message 0 on the
        // bottom row, with each message's first piece highest.
        for (int index = remaining; index > 0; index--) {
            TextSegment line = (TextSegment)this.pendingLines.elementAt(index - 1);
            if (line == null) {
                continue;
            }

            FontMetrics metrics = this.fontMetrics[line.style];
            String text = line.text;
            int fullWidth = metrics.stringWidth(text);
            if (fullWidth < this.wrapWidth) {
                // A message narrower than wrapWidth becomes one display line with its measured
                // width.
                this.wrappedLines.insertElementAt(new TextSegment(line, 0, text.length(), fullWidth, metrics), 0);
                added++;
                continue;
            }

            int length = text.length();
            int start = 0;
            int end = 0;
            int lineStart = 0;
            boolean lastWord = false;
            boolean splitWord = false;
            int room = this.wrapWidth;

            // Runs while words remain or a broken word still has text left.
            while (!lastWord || splitWord) {
                if (splitWord) {
                    // Continue with the rest of a word that was broken up
                    splitWord = false;
                } else {
                    end = text.indexOf(" ", start);
                    if (end != -1) {
                        // The trailing space stays with its word, so the width of a word includes
                        // it.
                        end++;
                    } else {
                        end = length;
                        lastWord = true;
                    }
                }

                int wordWidth = metrics.stringWidth(text.substring(start, end));
                if (wordWidth >= this.wrapWidth) {
                    // The word is wider than a whole line: break it by characters
                    int cut = start + 1;
                    // Stops at the first cut where start to cut no longer fits the room left; the
                    // decrement below steps back to the last cut that fits. Text from lineStart,
                    // earlier words included, goes on that line.
                    while (metrics.stringWidth(text.substring(start, cut)) < room) {
                        cut++;
                    }

                    this.wrappedLines.insertElementAt(new TextSegment(line, lineStart, --cut, -1, metrics), 0);
                    added++;
                    lineStart = cut;
                    start = cut;
                    room = this.wrapWidth;
                    splitWord = true;
                    continue;
                }

                // The word fits a line but not what is left of this one, so the line ends before
                // it.
                if (wordWidth >= room) {
                    this.wrappedLines.insertElementAt(new TextSegment(line, lineStart, start, -1, metrics), 0);
                    added++;
                    lineStart = start;
                    room = this.wrapWidth;
                }

                room -= wordWidth;
                if (lastWord) {
                    // The last line's width is what the words took from wrapWidth.
                    this.wrappedLines.insertElementAt(new TextSegment(line, lineStart, length, this.wrapWidth - room, metrics), 0);
                    added++;
                }

                start = end;
            }
        }

        this.lineCount = this.wrappedLines.size();
        this.scrollBar.setMaximum(this.lineCount);
        // Raising the value by the number of lines added keeps a view that was at the bottom on
        // the newest lines: 50 lines, 10 rows, value 40 become 53 lines, value 43, offset 0.
        this.scrollBar.setValue(this.scrollBar.getValue() + added);
        this.consumed = this.pendingLines.size();
        if (mode == 1) {
            // Kept for mode 3, which within a second cuts the Vector back to this count.
            this.savedSize = remaining;
            this.lastTime = System.currentTimeMillis();
            return true;
        }

        this.savedSize = 0;
        return true;
    }

    public void mousePressed(MouseEvent event) { }

    public void mouseReleased(MouseEvent event) {
        // hoveredLink is the link under the cursor, set by mouseMoved. It is -1 when the cursor is
        // over no link.
        if (this.hoveredLine != null && this.hoveredLine.hoveredLink >= 0) {
            // A link index with no matching text opens nothing.
            if (this.hoveredLine.linkTexts.length > this.hoveredLine.hoveredLink) {
                this.controller.applet.chat.showUrl(this.hoveredLine.linkTexts[this.hoveredLine.hoveredLink]);
            }
        }
    }

    public void mouseClicked(MouseEvent event) { }

    public void mouseEntered(MouseEvent event) {
        this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

    public void mouseExited(MouseEvent event) { }

    public void mouseDragged(MouseEvent event) {
        this.mouseMoved(event);
    }

    // A negative index clears all wrapped lines
    synchronized TextSegment getLine(int index) {
        // layoutLines passes -1 to empty wrappedLines before a full rewrap.
        if (index < 0) {
            this.wrappedLines.removeAllElements();
        } else if (index < this.wrappedLines.size()) {
            TextSegment segment = (TextSegment)this.wrappedLines.elementAt(index);
            if (segment != null) {
                return segment;
            }
        }
        return null;
    }

    public void mouseMoved(MouseEvent event) {
        int x = event.getX();
        int y = event.getY();
        // Rows count up from the bottom: height 300, 20 pixel rows and y 255 give 45 / 20 = row 2,
        // and adding scrollOffset gives the same line index drawLines used.
        int row = (this.panelHeight - y) / this.lineHeight;
        if (this.hoverRow != row) {
            this.hoverRow = row;
            this.hoveredLine = this.getLine(this.hoverRow + this.scrollOffset);
        }

        if (this.hoveredLine != null && this.hoveredLine.linkPoints != null) {
            int count = this.hoveredLine.linkPoints.length;
            for (int index = 0; index < count; index++) {
                Point span = this.hoveredLine.linkPoints[index];
                // Both ends are excluded, so a cursor exactly on an end of the span is not over
                // the link.
                if (x > span.x && x < span.y) {
                    this.setCursor(new Cursor(Cursor.HAND_CURSOR));
                    this.hoveredLine.hoveredLink = index;
                    return;
                }
            }

            // The cursor is on a line with links but between them, so no link is hovered.
            this.hoveredLine.hoveredLink = -1;
            this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            return;
        }

        this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

    public void adjustmentValueChanged(AdjustmentEvent event) {
        // Scrolling moves other lines under the rows, so the next move looks its line up again.
        this.hoverRow = -1;
        this.hoveredLine = null;
        this.repaint();
    }
}
