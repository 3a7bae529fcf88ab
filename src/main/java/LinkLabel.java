/*
 * Paints one blue underlined text line and three gray lines on a white canvas, and calls the
 * chat's showHelp when the blue text is pressed and then released inside its bounds. The ChatPanel
 * given to the constructor is registered for this canvas's mouse events. onPress, onMove and
 * onRelease hit-test against textBounds, which the first enabled paint sets from the measured text
 * width.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

class LinkLabel extends Canvas
{
    ChatPanel controller;
	Rectangle textBounds = new Rectangle();
    boolean pressed = false;
    public int textWidth;
    boolean firstPaint = true;

    public LinkLabel(ChatPanel panel)
    {
        controller = panel;
        setFont(new Font(UiText.decoded[36], Font.PLAIN, 11));
        setBackground(Color.white);
        addMouseMotionListener(panel);
        addMouseListener(panel);
    }

    public void onPress(MouseEvent mouseevent)
    {
        // textBounds stays empty until a paint while SettingsDialog.disabled is false.
        if (textBounds.contains(mouseevent.getPoint()))
            pressed = true;
    }

    public void onRelease(MouseEvent mouseevent)
    {
        if (textBounds.contains(mouseevent.getPoint()) && pressed){
        	// Help opens only when both the press and this release fell inside textBounds; pressed
        	// is cleared on every release either way.
        	controller.applet.chat.showHelp();
        }
        pressed = false;
    }

    public void onMove(MouseEvent mouseevent)
    {
		// While SettingsDialog.disabled is true the cursor always falls back to the default arrow,
		// wherever the pointer is.
		if (!SettingsDialog.disabled)
        	if (textBounds.contains(mouseevent.getPoint())){
	            setCursor(new Cursor(Cursor.HAND_CURSOR));
	            return;
	        }
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

    public void resetCursor()
    {
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

    public void paint(Graphics g)
    {
		String s = UiText.decoded[27];
		if (!SettingsDialog.disabled) {

	        if (firstPaint)
	        {
	            firstPaint = false;
	            textWidth = g.getFontMetrics().stringWidth(s);
	            // The box runs from y 10 to 27, covering the text drawn on baseline 20 and its
	            // underline at 22.
	            textBounds = new Rectangle(20, 10, textWidth, 17);
	        }
			g.setColor(Color.gray);
			g.drawString(UiText.decoded[28].concat(Chat.appVersion), 20, 40);
			g.drawString(UiText.decoded[29].replace('c', '\251'), 20, 60);
			g.drawString(UiText.decoded[30], 20, 80);
			g.setColor(Color.blue);
			g.drawString(s, 20, 20);
			g.drawLine(20, 22, textWidth + 20, 22);
		}
	}
}
