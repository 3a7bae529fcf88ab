/*
 * Draws a framed strip with a title and a row of icon slots, and turns hover, press and release
 * into one of four actions on the owning ChatPanel. The owner receives this canvas's mouse events,
 * and handleMouseMove, press, release and clearSelection update hoverIndex and armedIndex. Each of
 * these methods then calls restartHintTimer, which may start run on a worker thread. That worker
 * polls hoverIndex and shows a label hint once the pointer rests on one slot. update builds the
 * slot images and frame into cached buffers and composites them with double buffering. The static
 * sprites must be set before the first paint.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;

class ToolStrip extends Canvas implements Runnable
{
    ChatPanel owner;
	int radius;
    String title = "";

	/**
	 * Shared by every instance; the sprites hold 17-pixel-wide icons side by side, and slot j
	 * shows icon j + iconOffset.
	 */
	static Image iconSprite;
	static Image iconSpriteGray;

	Image slotsNormal;
	Image slotsGray;
	Image backBuffer;
	Image frameBuffer;

	int cachedHeight = 0;
	int cachedWidth = 0;
	int iconOffset = 3;
	int slotCount = 1;
	boolean hintShown = false;
	boolean running = false;
	/**
	 * Widths of the four labels at UiText.labels[50] to [53], looked up by slot plus iconOffset
	 * for the hover hint.
	 */
	int slotTextWidths[] = new int[4];
	Thread worker;
	boolean slotsReady = false;

	boolean slotsEnabled;
	int unusedIndex = -1;
	int armedIndex = -1;
	int lastIndex = -1;
	/**
	 * Set by press to end a running hint worker; run clears it when it exits.
	 */
	boolean stopRequested = false;
	int hoverIndex = -1;
	int slotLeft = 98;
	int slotRight = 160;

	public ToolStrip(int r, int iconOffset, int slotCount, String s, ChatPanel owner)
	{
        this.owner = owner;
        this.iconOffset = iconOffset;
        this.slotCount = slotCount;
        title = s;
        radius = r;
        addMouseListener(owner);
        addMouseMotionListener(owner);
    }

	public Dimension getPreferredSize()
	{
		return new Dimension(168, 28);
	}

	public void paint(Graphics g)
	{
		update(g);
	}

	public void update(Graphics g)
	{
    	Color c = getBackground();
        g.setColor(c);
        int h = getSize().height;
        int w = getSize().width;
		if (h != cachedHeight || w != cachedWidth)
		{
			// Slot images and label widths are built once, at the first paint, even if the size
			// later changes.
			if (!slotsReady)
			{
				FontMetrics fontmetrics = g.getFontMetrics();
				for (int i = 0; i < 4; i++)
					slotTextWidths[i] = fontmetrics.stringWidth(UiText.labels[i + 50]);

				slotsNormal = createImage(21 * slotCount, 17);
				slotsGray = createImage(21 * slotCount, 17);
				Graphics g1 = slotsNormal.getGraphics();
				Graphics g2 = slotsGray.getGraphics();
				for (int j = 0; j < slotCount; j++)
				{
					g1.setClip(j * 21, 0, 17, 17);
					// Drawing the sprite at 4j - 17 * iconOffset lines sprite x 17 * (j +
					// iconOffset) up with the clip at 21j: for j = 1 and iconOffset 2 the image is
					// drawn at -30 and the clip starts at sprite x 51.
					g1.drawImage(iconSprite, (j * 4) - (17 * iconOffset), 0, null);

					g2.setClip(j * 21, 0, 17, 17);
					g2.drawImage(iconSpriteGray, (j * 4) - (17 * iconOffset), 0, null);
				}

				slotsReady = true;
				// The hit zone ends just after the last slot; two slots give 140.
				slotRight = 98 + (21 * slotCount);
			}

			cachedHeight = h;
			cachedWidth = w;

			backBuffer = createImage(w, h);
			frameBuffer = createImage(w, h);

    		Graphics g1 = frameBuffer.getGraphics();

            // Bright edge first, then dark edge one pixel up and left
            for (int j = 0; j < 2; j++)
            {
                Color color;
                switch (j)
                {
                    case 0: default:
                        color = getBackground().brighter(); break;
                    case 1:
                        color = getBackground().darker(); break;
                }

                g1.setColor(color);
                FontMetrics fontmetrics1 = g1.getFontMetrics();
                int titleWidth = fontmetrics1.stringWidth(title);
                g1.drawRoundRect((15 + titleWidth + radius) - j, radius - j, (w - radius - radius - 15 - titleWidth), 40, radius * 2, radius * 2);
                g1.drawRoundRect(radius - j, (10 + 1) - j, radius * 8, h, radius * 2, radius * 2);

                int l = titleWidth + 15 + radius;
                // Clearing from x 10 across the title's width erases the frame line behind the
                // title, so the title sits in a gap in the border.
                g1.clearRect(10, 10, l, h);
            }

    		g1.setColor(ChatPanel.foregroundColor);
    		g1.drawString(title, 15, 17);
		}

		// The back buffer is refilled on every paint from the frame and the slot strip, then
		// copied in one call; the outline and hint below are drawn straight onto g over it.
		Graphics g2 = backBuffer.getGraphics();
		g2.drawImage(frameBuffer, 0, 0, null);
		if (slotsEnabled)
		{
			g2.drawImage(slotsNormal, 100, 8, null);

			// Draw the armed slot sunken while the pointer is still over it
			if (armedIndex != -1 && armedIndex == hoverIndex)
			{
				// The clip limits the strip, drawn again one pixel right and down, to this one
				// slot, so only its icon looks pushed in.
				g2.setClip(100 + (armedIndex * 21), 8, 18, 18);
				g2.clearRect(100 + (armedIndex * 21), 8, 18, 18);
				g2.drawImage(slotsNormal, 101, 9, null);
			}
		}
		else
		{
			g2.drawImage(slotsGray, 100, 8, null);
		}

		g2.setColor(c);
		g2.dispose();
		g.drawImage(backBuffer, 0, 0, null);
		if (!slotsEnabled || hoverIndex == -1)
			return;

		// The outline starts two pixels left of and above the icon, which is drawn at x 100 + 21 *
		// index, y 8.
		int slotX = 98 + (21 * hoverIndex);

		if (armedIndex == -1 || armedIndex == hoverIndex)
		{
			// The outline is raised when nothing is armed, sunken over the armed slot, and absent
			// when a different slot is armed.
			g.draw3DRect(slotX, 6, 20, 20, armedIndex == -1);
		}

		if (hintShown){
            int textWidth = slotTextWidths[hoverIndex + iconOffset];

            g.setColor(new Color(0xffffcc));
            // The hint box sits left of the slot: with slotX 119 and a 50-pixel label it spans x
            // 29 to 99 and the text starts at 39.
            g.fillRect((slotX - textWidth) - 40, 2, textWidth + 20, 20);
            g.setColor(Color.black);
            g.drawRect((slotX - textWidth) - 40, 2, textWidth + 20, 20);
            g.drawString(UiText.labels[hoverIndex + iconOffset + 50], (slotX - textWidth) - 30, 17);
		}
	}

	public void setSlotsEnabled(boolean flag)
	{
		slotsEnabled = flag;
		repaint();
	}

	public void run()
	{
		running = true;
		
		int lastHoverIndex = -1;
		int stableTicks = 0;
		
		do
		{
			// The worker ends as soon as no slot is hovered.
			if (hoverIndex == -1){
				break;
			}
			
			int current = hoverIndex;

			try
			{
				Thread.sleep(200L);
			}
			catch (InterruptedException _ex) { }
			if (stopRequested)
				break;

			// The hover index is compared across each 200 ms sleep; once more than three ticks in
			// a row see no change, about 800 ms, the hint shows.
			if (current == hoverIndex)
				stableTicks++;
			else
				stableTicks = 0;

			if (stableTicks > 3)
			{
				hintShown = true;
				repaint();
				break;
			}
		} while (true);

		// Clearing both flags lets restartHintTimer start a fresh worker and keeps an old stop
		// request from ending that worker.
		running = false;
		stopRequested = false;
	}

	public void restartHintTimer()
	{
		hintShown = false;
		// A worker starts only when a slot is hovered, none is running, the slot differs from the
		// one at the previous call, and nothing is armed.
		if (hoverIndex != -1 && !running && lastIndex != hoverIndex)
		{
			if (armedIndex == -1)
			{
				worker = new Thread(this);
				worker.start();
			}
		}

		// Recording the slot here keeps repeated calls on the same slot from starting another
		// worker.
		lastIndex = hoverIndex;
		repaint();
	}

	public void press()
	{
		stopRequested = true;

		if (hoverIndex != -1 && hoverIndex <= slotCount)
		{
			// The armed slot lets release check that the pointer is still on the slot that was
			// pressed.
			armedIndex = hoverIndex;
			restartHintTimer();
		}
	}
	
	public void release()
	{
		if (slotsEnabled)
		{
			if (hoverIndex != -1)
			{
				if (hoverIndex == armedIndex)
				{
					// The action is picked by slot index plus iconOffset, so the case numbers stay
					// the same whichever icons a strip shows.
					switch (hoverIndex + iconOffset)
					{
					case 0:
                owner.userList.toggleIgnore();
                break;
        
            case 1:
                String s = owner.userList.selectedName;
                // An empty selectedName skips the lookup, and a null entry from find is ignored.
                if (!s.equals(""))
                {
                    WindowEntry windowentry = owner.userList.find(s);
                    if (windowentry != null)
                        windowentry.refresh();
                }
                break;
        
            case 2:
                owner.openProfile();
                break;
        
            case 3:
                owner.applet.switchToSelected();
                break;

            default:
                break;
        }
				}
			}
		}

		// The slot is disarmed on every release, including when slots are disabled or the pointer
		// has left.
		armedIndex = -1;
		restartHintTimer();
	}

	public void clearSelection()
	{
		hoverIndex = -1;
		restartHintTimer();
	}

	public void handleMouseMove(MouseEvent mouseevent)
	{
		int y = mouseevent.getY();
		int x = mouseevent.getX();
		// The zone is exclusive on every side, so y runs from 7 to 25; x = 130 gives slot (130 -
		// 98) / 21 = 1.
		if (y > 6 && y < 26 && x > slotLeft && x < slotRight)
		{
			int slot = (x - slotLeft) / 21;
			// restartHintTimer runs only when the slot changes, so moving within one slot keeps
			// the hint timer counting.
			if (hoverIndex != slot)
			{
				hoverIndex = slot;
				restartHintTimer();
			}
		}
		else if (hoverIndex != -1)
		{
			hoverIndex = -1;
			restartHintTimer();
		}
	}
}
