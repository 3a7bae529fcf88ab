/*
 * Draws a flat toolbar button made of an icon and a label, followed by the current nick in bold
 * and, when showRoom is set, a room label and the room name. Mouse events go to the chat panel as
 * listener. updateHover, press, release and clearHover change hover and pressed, and
 * repaintIfChanged repaints only when either differs from what was last drawn. A release while the
 * pointer is over the button opens the dialog through the chat panel.
 */
import java.awt.Canvas;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;

class ToolbarButton extends Canvas
{
	boolean initialized = false;
	boolean hover = false;
	boolean pressed = false;
	boolean lastHover = false;
	boolean lastPressed = false;
	/**
	 * Static, so every instance shows the same room name and the same showRoom choice.
	 */
	static boolean showRoom = false;
	Image icon;
	ChatPanel chat;
	int labelWidth = 0;
	String label = UiText.labels[11];
	static String roomName = "";
	Font normalFont = new Font(UiText.decoded[36], Font.PLAIN, 13);
	Font boldFont = new Font(UiText.decoded[36], Font.BOLD, 14);
	FontMetrics boldMetrics;
	int roomLabelWidth = 0;
	String roomLabel = "";


	public ToolbarButton(ChatPanel chat)
	{
		this.chat = chat;
		addMouseListener(chat);
		addMouseMotionListener(chat);
		// The button area is 28 px high; paint clears and draws within the top 26 px.
		setSize(0, 28);
	}


	public void update(Graphics g)
	{
		paint(g);
	}


	public void paint(Graphics g)
	{
		boolean x = SettingsDialog.disabled;
		g.setFont(normalFont);

		if (!x)
		{
			// The icon and the text widths need a Graphics, so they are built on the first paint:
			// the shared sprite is drawn 68 px to the left into a 17x17 image, and labelWidth adds
			// 40 px to the text width to fit the icon and the padding.
			if (!initialized)
			{
				icon = createImage(17, 17);
				icon.getGraphics().drawImage(ToolStrip.iconSprite, -68, 0, null);
				labelWidth = g.getFontMetrics().stringWidth(label) + 40;
				initialized = true;
				boldMetrics = g.getFontMetrics(boldFont);
				roomLabel = UiText.labels[8];
				roomLabelWidth = g.getFontMetrics(normalFont).stringWidth(roomLabel) + 20;
			}

			g.setColor(ChatPanel.backgroundColor);
			g.clearRect(0, 0, labelWidth + 2, 26);
		}

		if (!x)
		{
			if (hover)
			{
				// The 3D box shows only on hover; it is raised while not pressed and sunken while
				// pressed.
				g.draw3DRect(0, 4, labelWidth, 20, !x ? !pressed : pressed);
			}

			g.setColor(ChatPanel.foregroundColor);
		}

		if (!x)
		{
			if (hover)
			{
				if (!x)
				{
					if (pressed)
					{
						// While pressed, the icon and label shift one pixel right and down (30,20
						// instead of 29,19).
						g.drawString(label, 30, 20);
						g.drawImage(icon, 5, 7, null);

						if (x)
						{
							g.drawString(label, 29, 19);
							g.drawImage(icon, 4, 6, null);
						}
					}
					else
					{
						g.drawString(label, 29, 19);
						g.drawImage(icon, 4, 6, null);
					}
				}
			}
			else
			{
				g.drawString(label, 29, 19);
				g.drawImage(icon, 4, 6, null);
			}
		}

		g.setFont(boldFont);
		String nick = chat.applet.currentNick;
		// The nick starts 20 px past the label. The room follows it only when showRoom is set.
		int x2 = labelWidth + 20;
		// Clears everything right of the button before drawing the nick and room text.
		g.clearRect(labelWidth + 2, 0, getSize().width, 26);
		g.drawString(nick, x2, 19);

		if (x)
		{
			x2 = showRoom ? 1 : 0;
		}
		else
		{
			if (!showRoom)
			{
				return;
			}

			// The room label starts 10 px after the end of the nick, and the room name starts
			// roomLabelWidth (the label width plus 20) after the nick.
			x2 += boldMetrics.stringWidth(nick);
		}

		g.setFont(normalFont);
		g.drawString(roomLabel, x2 + 10, 19);
		g.setFont(boldFont);
		g.drawString(roomName, x2 + roomLabelWidth, 19);
	}


	public void repaintIfChanged()
	{
		boolean repaint = false;

		if (hover != lastHover)
		{
			repaint = true;
			lastHover = hover;
		}

		if (pressed != lastPressed)
		{
			repaint = true;
			lastPressed = pressed;
		}

		if (repaint)
		{
			repaint();
		}
	}


	public void updateHover(MouseEvent e)
	{
		int y = e.getY();
		int x = e.getX();

		// The hover area is the inside of the 3D box: x from 1 to labelWidth-1 and y from 5 to 23.
		if (x > 0 && x < labelWidth && y > 4 && y < 24)
		{
			hover = true;
		}
		else
		{
			hover = false;
		}

		repaintIfChanged();
	}


	public void press()
	{
		pressed = true;

		// A press outside the button only records pressed without repainting.
		if (hover)
		{
			repaintIfChanged();
		}
	}


	public void release()
	{
		// The dialog opens only if the pointer is still over the button, so releasing after
		// dragging off does nothing beyond the repaint.
		pressed = false;
		repaintIfChanged();

		if (hover)
		{
			chat.showDialog();
		}
	}


	public void clearHover()
	{
		hover = false;
		repaintIfChanged();
	}
}
