/*
 * Draws a row of labelled tabs above a card panel and switches the visible card when a tab is
 * chosen. Each added panel becomes a card named by its tab index, and container holds the bar on
 * top with the cards below. paint measures tab widths lazily and stores them as cumulative right
 * edges in tabEdges, which drawTab and handleClick both read, so clicks only reach tabs that have
 * been painted at least once.
 */
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

class TabBar extends Panel {
    Vector labels = new Vector();
    // right edge x of each tab
    Vector tabEdges = new Vector();
    int barHeight = 24;
    int tabCount = 0;
    int selectedIndex = 0;
    /**
     * Running right edge, starting at a 5 px margin; each tab adds 20 px plus its label width, so
     * labels 30 and 40 px wide give edges 55 and 115.
     */
    int totalWidth = 5;
    Panel cards;
    ChatPanel listener;
    Panel container;
    /**
     * Cleared by addTab so the next paint measures the new labels.
     */
    boolean laidOut = false;
    /**
     * Size cached at the last paint and used by drawTab.
     */
    int width = 0;
    int height = 0;

    /**
     * Returns the new tab's index, which addPanel uses as the card name.
     */
    public int addTab(String text) {
        labels.addElement(text);
        laidOut = false;
        return tabCount++;
    }

    public TabBar(ChatPanel parent) {
        cards = new Panel(new CardLayout());
        container = new Panel(new BorderLayout());
        listener = parent;
        addMouseListener(listener);
        container.add(this, "North");
        container.add(cards, "Center");
    }

    public void addPanel(Panel panel, String title) {
        cards.add(panel, String.valueOf(addTab(title)));
    }

    /**
     * Shows the card named by the index string; it does not repaint the bar.
     */
    public void select(int index) {
        selectedIndex = index;
        ((CardLayout) cards.getLayout()).show(cards, String.valueOf(index));
    }

    @Override
    public Dimension getPreferredSize() {
        // Width follows the current size, so the layout only fixes the height at barHeight.
        return new Dimension(getSize().width, barHeight);
    }

    @Override
    public void paint(Graphics g) {
        boolean odd = SettingsDialog.disabled;
        if (!odd) {
            // The edges of tabs added since the last paint are measured, using the font current
            // at that time.
            if (!laidOut) {
                FontMetrics metrics = g.getFontMetrics(getFont());
                for (int index = tabEdges.size(); index < tabCount; index++) {
                    totalWidth += 20 + metrics.stringWidth((String) labels.elementAt(index));
                    tabEdges.addElement(new Integer(totalWidth));
                }
                laidOut = true;
            }
            width = getSize().width;
            height = getSize().height;
        }
        Color background = getBackground();
        g.setColor(background.brighter());
        boolean checkEnd = !odd;
        for (int idx = 0; ; idx++) {
            if (checkEnd && idx >= tabCount) {
                g.setColor(background.brighter());
                g.drawLine(0, height - 1, width, height - 1);
                // the selected tab is drawn last so it overlaps its neighbours
                drawTab(g, selectedIndex, true);
                if (!odd) {
                    return;
                }
            } else if (idx != selectedIndex) {
                drawTab(g, idx, false);
            }
            checkEnd = true;
        }
    }

    /**
     * Spans from the previous tab's right edge (5 for the first tab) to one pixel before its own
     * edge. The active tab rises 2 px higher (arch 2 instead of 4) and widens 2 px on each side,
     * covering the bottom line and its neighbours' borders. Its label stays at the unshifted start
     * plus 10.
     */
    void drawTab(Graphics g, int idx, boolean active) {
        boolean odd = SettingsDialog.disabled;
        int start = 5;
        int textStart = 5;
        int end = idx;
        if (!odd) {
            if (idx > 0) {
                start = ((Integer) tabEdges.elementAt(idx - 1)).intValue();
                textStart = start;
            }
            end = ((Integer) tabEdges.elementAt(idx)).intValue() - 1;
        }
        Color background = getBackground();
        g.setColor(background.brighter());
        int arch = 4;
        int pointCount = active ? 1 : 0;
        if (!odd) {
            if (active) {
                arch = 2;
                start -= 2;
                end += 2;
            }
            // Clears the tab area before its border is drawn, erasing what a neighbour drew there.
            g.clearRect(start, 0, end - start, height);
            pointCount = 4;
        }
        int[] xs = new int[pointCount];
        xs[0] = start;
        xs[1] = start;
        xs[2] = start + 2;
        xs[3] = end - 1;
        // Light left and top edge with a 2 px bevel, then a dark right edge with a mid-tone line
        // just inside it.
        g.drawPolyline(xs, new int[]{height, arch + 2, arch, arch}, 4);
        g.setColor(background.darker().darker());
        g.drawPolyline(new int[]{end - 1, end, end}, new int[]{arch + 1, arch + 2, height}, 3);
        g.setColor(background.darker());
        g.drawLine(end - 1, height, end - 1, arch + 2);
        g.setColor(getForeground());
        g.drawString((String) labels.elementAt(idx), textStart + 10, height - 8 + arch);
    }

    public void handleClick(MouseEvent event) {
        // Only a plain left click counts, and only between y 2 and barHeight-3.
        if (event.getModifiers() == InputEvent.BUTTON1_MASK && event.getY() >= 2 && event.getY() <= barHeight - 3) {
            // The first tab whose right edge plus 2 lies past the click wins, so with edges 55 and
            // 115, x from 0 to 56 picks tab 0; clicks past the last edge plus 2 do nothing.
            int position = event.getX();
            int i = 0;
            while (i < tabEdges.size()) {
                if (position < ((Integer) tabEdges.elementAt(i)).intValue() + 2) {
                    // Clicking the current tab does nothing; otherwise the bar is repainted and
                    // its card shown.
                    if (selectedIndex != i) {
                        selectedIndex = i;
                        repaint();
                        select(i);
                    }
                    return;
                }
                i++;
            }
        }
    }
}
