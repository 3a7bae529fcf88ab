/*
 * Loads an icon strip image on a thread that the constructor starts, cuts it into 17 pixel square
 * button images, and builds a wider strip in which each icon sits in its own 21 pixel cell after a
 * blank white first cell. Once built, it hands the button images and their count to
 * WrappedTextCanvas through that class's static fields, so chat lines can draw the icons, and it
 * shows the dialog's smiles box. Painting waits for the ready flag, then draws the strip into a
 * back buffer with a raised frame on the hovered cell and a sunken frame on the active cell. Mouse
 * moves track the hovered cell and a press makes it active.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

class ToolbarCanvas extends Canvas implements MouseListener, MouseMotionListener, Runnable {
    ChatPanel controller;
    /**
     * Static, so every instance shares the strip loaded last.
     */
    static Image iconStrip;
    Image scaledStrip, backBuffer;
    Image[] buttonImages;
    int buttonCount = 0, activeIndex = 0, stripWidth = 0;
    /**
     * Set only after the strip, the button images and the back buffer exist, because update uses
     * them as soon as this is true.
     */
    boolean ready = false;
    Thread loaderThread;
    /**
     * hoverIndex is -1 while the cursor is over no cell.
     */
    int hoverIndex, hoverRightEdge;

    public ToolbarCanvas(ChatPanel panel) {
        this.controller = panel;
        this.setSize(0, 24);
        this.addMouseListener(this);
        this.addMouseMotionListener(this);
        // Loading runs beside the UI thread, and the repaint at the end of run shows the finished
        // toolbar.
        this.loaderThread = new Thread(this);
        this.loaderThread.start();
    }

    // Loads the icon strip and builds the per-button images and the spaced toolbar strip
    public void run() {
        MediaTracker tracker = new MediaTracker(this.controller.applet.chat);
        iconStrip = this.controller.applet.chat.getImage(this.controller.applet.chat.getCodeBase(), UiText.decoded[42]);
        tracker.addImage(iconStrip, 0);

        // Blocks until the image has loaded or failed; an interruption is ignored and the code
        // goes on with whatever has loaded.
        try { tracker.waitForID(0); } catch (Exception e) {}

        // One button per 17 pixels of strip width: a 170 pixel strip gives 10 buttons. A width
        // still unknown is reported as -1, which also gives 0 buttons and skips the building
        // below.
        this.buttonCount = iconStrip.getWidth(this.controller.applet.chat) / 17;
        if (iconStrip != null && this.buttonCount > 0) {
            // One extra cell for the blank slot at cell 0: 10 buttons give 11 * 21 = 231 pixels
            // before the later widening.
            this.stripWidth = (this.buttonCount + 1) * 21;
            WrappedTextCanvas.imageCount = this.buttonCount;
            this.scaledStrip = this.controller.applet.chat.createImage(this.stripWidth, 17);
            Graphics stripGraphics = this.scaledStrip.getGraphics();
            // Drawn 17 pixels in, so icon k starts at 17 * k and the first 17 pixels are left for
            // the white square.
            stripGraphics.drawImage(iconStrip, 17, 0, null);
            stripGraphics.setColor(Color.white);
            stripGraphics.fillRect(1, 1, 15, 15);
            this.buttonImages = new Image[this.buttonCount];

            for (int index = 0; index < this.buttonCount; index++) {
                this.buttonImages[index] = this.controller.applet.chat.createImage(17, 17);
                Graphics buttonGraphics = this.buttonImages[index].getGraphics();
                buttonGraphics.setColor(Color.white);
                buttonGraphics.fillRect(0, 0, 17, 17);
                // Shifting the strip left by index * 17 puts icon index at 0..16 inside its 17 by
                // 17 image.
                buttonGraphics.drawImage(iconStrip, -index * 17, 0, null);
                buttonGraphics.finalize();
            }

            // Spread the icons apart so each one sits in its own 21 pixel cell
            for (int cell = 1; cell <= this.buttonCount; cell++) {
                // After cell - 1 earlier shifts of 4 pixels, icon cell starts at 17 * cell + 4 *
                // (cell - 1) = cell * 21 - 4, so shifting everything from there right by 4 and
                // clearing the gap moves it to cell * 21. Cell 2: icon at 38 moves to 42.
                int gapX = cell * 21 - 4;
                stripGraphics.copyArea(gapX, 0, this.stripWidth, 17, 4, 0);
                stripGraphics.clearRect(gapX, 0, 4, 17);
            }

            stripGraphics.finalize();
            // Extra width for the frames and the one pixel offset of the pressed icon.
            this.stripWidth += 22;
            this.backBuffer = this.controller.applet.chat.createImage(this.stripWidth, 22);
            // The buffer is drawn at x 5, so hover tracking ends 5 pixels further right.
            this.hoverRightEdge = this.stripWidth + 5;
            this.ready = true;
            WrappedTextCanvas.icons = this.buttonImages;
        }

        if (this.buttonCount > 0) {
            this.controller.dialogWindow.showSmilesBox.setVisible(true);
        }

        this.repaint();
    }

    public void paint(Graphics graphics) {
        this.update(graphics);
    }

    public void update(Graphics graphics) {
        if (this.ready) {
            Graphics bufferGraphics = this.backBuffer.getGraphics();
            bufferGraphics.clearRect(0, 0, this.stripWidth, 22);
            bufferGraphics.setColor(this.getBackground());
            bufferGraphics.drawImage(this.scaledStrip, 2, 2, null);

            // Cells 0 to buttonCount, the blank cell included; the active cell gets no raised
            // frame.
            for (int index = 0; index <= this.buttonCount; index++) {
                if (this.hoverIndex == index && this.activeIndex != index) {
                    bufferGraphics.draw3DRect(index * 21, 0, 20, 20, true);
                }
            }

            if (this.activeIndex >= 0) {
                int activeX = this.activeIndex * 21;
                // Clipped to the active cell, the strip is redrawn one pixel right and down from
                // its usual place, so only this icon looks pressed inside a sunken frame.
                bufferGraphics.clearRect(activeX, 0, 21, 21);
                bufferGraphics.setClip(activeX, 0, 21, 21);
                bufferGraphics.drawImage(this.scaledStrip, 3, 3, null);
                bufferGraphics.draw3DRect(activeX, 0, 20, 20, false);
            }

            bufferGraphics.finalize();
            // The offset of 5, 1 matches the x > 5 test and the (x - 5) / 21 cell lookup in
            // mouseMoved.
            graphics.drawImage(this.backBuffer, 5, 1, null);
        }
    }

    public void clearActive() {
        this.activeIndex = 0;
        this.repaint();
    }

    public void mousePressed(MouseEvent event) {
        // A cell past the last button is ignored.
        if (this.hoverIndex != -1 && this.hoverIndex <= this.buttonCount) {
            this.activeIndex = this.hoverIndex;
            this.repaint();
        }
    }

    public void mouseReleased(MouseEvent event) { }
    public void mouseClicked(MouseEvent event) { }
    public void mouseEntered(MouseEvent event) { }

    public void mouseExited(MouseEvent event) {
        this.hoverIndex = -1;
        this.repaint();
    }

    public void mouseDragged(MouseEvent event) { }

    public void mouseMoved(MouseEvent event) {
        int y = event.getY();
        int x = event.getX();
        if (y > 2 && y < 21 && x > 5 && x < this.hoverRightEdge) {
            // x 50 gives 45 / 21 = cell 2. Repaint only when the cell changes.
            int cell = (x - 5) / 21;
            if (this.hoverIndex != cell) {
                this.hoverIndex = cell;
                this.repaint();
            }
        } else if (this.hoverIndex != -1) {
            this.hoverIndex = -1;
            this.repaint();
        }
    }
}
