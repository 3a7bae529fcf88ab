/*
 * A canvas button that draws itself from three cached bevel images and fires an ActionEvent
 * carrying its label on a left-button release inside its bounds. processMouseEvent sets state and
 * pressOffset, and update paints from those two fields. Before drawing, update calls updateImages,
 * which rebuilds the normal, pressed and hover images when the size or background changes.
 * buildBevelPixels renders a shaded shape at twice the size and averages it down, with scaleColor
 * and shadeColor doing the per-channel color arithmetic. In compact mode 3D rectangles replace the
 * images.
 */
import java.awt.AWTEvent;
import java.awt.AWTEventMulticaster;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.MemoryImageSource;

class ShadedButton extends Canvas
{
	Image normalImage, pressedImage, hoverImage;
	boolean useIcon = false;
	Image iconImage;
	int iconWidth, iconHeight;

	protected ActionListener actionListener;
	protected String label;
	protected Color cachedBackground = Color.lightGray;
	protected Color textColor = Color.black;

	int pressOffset = 0;
	int lastHeight = 0;
	int lastWidth = 0;
	int prefWidth = 0;
	int prefHeight = 0;

	int state = 0;	// 0=up, 1=down, 2=hover

	int darkShade;
	int lightShade;
	double bevelScale = 1.3;
	double pressedBevelScale = 2.0;
    boolean rounded = false;
    public boolean showNormal = true;
    boolean compact = false;

	public ShadedButton(String s, Color color)
	{
		this(s, color.getRGB(), color.getRGB(), false);
	}

	public ShadedButton(String s, int r, int g, boolean rounded)
	{
        label = s;
        this.rounded = rounded;

        // lightShade scales each channel of r by 1.176 and darkShade takes 96% of that; a channel
        // of 200 gives 235, then 225.
        lightShade = ShadedButton.shadeColor(r, 1.176F);
        darkShade = ShadedButton.shadeColor(lightShade, 0.96F);

		// The mouse event mask makes processMouseEvent receive presses even when no mouse listener
		// is registered.
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
	}

	void updateImages()
	{
		int w = getSize().width;
		int h = getSize().height;
		Color background = getBackground();

        // Images are rebuilt only when the size or background differs from the values cached at
        // the last rebuild, so repaints in the same state reuse them.
        if (w != lastWidth || h != lastHeight || !background.equals(cachedBackground))
        {
			int backRgb = background.getRGB();
			// Each image is rendered at double width and height and averaged back down to w by h:
			// an 80x24 button renders 160x48 pixels and gets back 1920 values, read with scan
			// width w.
			normalImage = createImage(new MemoryImageSource(w, h, ShadedButton.buildBevelPixels(w<<1, h<<1, bevelScale, backRgb, lightShade, rounded), 0, w));

			// The pressed image uses the stronger 2.0 curvature with the darker shade; hover keeps
			// the normal curvature with the darker shade.
			pressedImage = createImage(new MemoryImageSource(w, h, ShadedButton.buildBevelPixels(w<<1, h<<1, pressedBevelScale, backRgb, darkShade, rounded), 0, w));

			hoverImage = createImage(new MemoryImageSource(w, h, ShadedButton.buildBevelPixels(w<<1, h<<1, bevelScale, backRgb, darkShade, rounded), 0, w));

			lastWidth = w;
			lastHeight = h;
			cachedBackground = background;
		}
	}

	public Dimension getMinimumSize()
	{
		return new Dimension(40, 20);
	}

	public Dimension getMaximumSize()
	{
		return new Dimension(140, 30);
	}

	public Dimension getPreferredSize()
	{
		int w = prefWidth;
		int h = prefHeight;
		Font f = getFont();
        if (f != null)
        {
            FontMetrics fontmetrics = getFontMetrics(f);

			if (w == 0)
			{
				float scale = 2.0F;
				if (compact) scale = 1.5F;
				// Width is the label width times 2, or times 1.5 when compact, capped at 120: a
				// 40-pixel label gives 80, a 70-pixel one 120. A nonzero prefWidth or prefHeight
				// skips the matching calculation.
				w = Math.min(120, (int) (fontmetrics.stringWidth(label) * scale));
            }

			if (h == 0)
				h = (int) (fontmetrics.getHeight() * 1.5) + 2;

			return new Dimension(w, h);
		}
		else
			return new Dimension(40, 20);
	}

	public void processMouseEvent(MouseEvent mouseevent)
	{
		switch (mouseevent.getID())
		{
		case MouseEvent.MOUSE_PRESSED:
			// The modifiers must equal BUTTON1_MASK exactly, so right or middle presses and
			// presses with Shift or Ctrl held leave the state unchanged.
			if (mouseevent.getModifiers() != InputEvent.BUTTON1_MASK) break;
			state = 1;
			pressOffset = 1;
			repaint();
			break;

		case MouseEvent.MOUSE_RELEASED:
			// This returns instead of breaking, so super.processMouseEvent is skipped and
			// registered mouse listeners do not see these releases.
			if (mouseevent.getModifiers() != InputEvent.BUTTON1_MASK) return;
			pressOffset = 0;
			// The hit test uses the size cached at the last image rebuild, with both edges
			// inclusive; a release outside returns to the up look without firing.
			if (mouseevent.getX() < 0 || mouseevent.getX() > lastWidth || mouseevent.getY() < 0 || mouseevent.getY() > lastHeight)
				state = 0;
			else
			{
				state = 2;
				if (actionListener != null && isEnabled())
				{
					ActionEvent actionevent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, label);
					actionListener.actionPerformed(actionevent);
				}
			}
			// When the component is no longer displayable, state goes back to up instead of
			// repainting.
			if (isDisplayable())
				repaint();
			else
				state = 0;
			break;

		case MouseEvent.MOUSE_ENTERED:
			// pressOffset stays 1 after the pointer leaves with the button held, because the exit
			// branch below ignores that case, so re-entering shows the pressed look again.
			if (pressOffset == 0)
				state = 2;
			else
				state = 1;
			repaint();
			break;

		case MouseEvent.MOUSE_EXITED:
			if (pressOffset != 0)
				break;
			state = 0;
			if (isDisplayable())
				repaint();
			break;

		default:
			break;
		}

		super.processMouseEvent(mouseevent);
	}

	public void addActionListener(ActionListener actionlistener)
	{
        // AWTEventMulticaster chains every added listener into this one field, so each of them
        // receives the event fired on release.
        actionListener = AWTEventMulticaster.add(actionListener, actionlistener);
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
	}

	public void paint(Graphics g)
	{
		update(g);
	}

	public void update(Graphics g)
	{
		// One less than the cached size keeps draw3DRect's outline inside the component; these
		// values are read before updateImages refreshes the cache.
		int w = Math.max(0, lastWidth - 1);
		int h = Math.max(0, lastHeight - 1);

		updateImages();
		Font f = getFont();

		g.clearRect(0, 0, lastWidth, lastHeight);
		g.setColor(getBackground());

        if (isEnabled())
        {
			if (state == 1)
			{
				if (compact)
					g.draw3DRect(0, 0, w, h, false);
				else
					g.drawImage(pressedImage, 0, 0, null);
			}
			else if (state == 2)
			{
				if (compact)
					g.draw3DRect(0, 0, w, h, true);
				else
					g.drawImage(hoverImage, 0, 0, null);
			}
			else if (showNormal && !compact)
			{
				g.drawImage(normalImage, 0, 0, null);
			}

            // Text is normal
			g.setColor(getForeground());
        }
        else
        {
            // Disabled, so text is drawn darker
            g.setColor(getBackground().darker());
            // Clearing the offset keeps disabled text from being drawn shifted by one pixel.
            pressOffset = 0;
        }

		g.setFont(f);

        if (!useIcon)
			g.drawString(label, ((lastWidth - getFontMetrics(f).stringWidth(label)) >> 1) + pressOffset, (lastHeight >> 1) + getFontMetrics(f).getDescent() + pressOffset);
		else
			g.drawImage(iconImage, ((lastWidth - iconWidth) / 2) + pressOffset, ((lastHeight- iconHeight) / 2) + pressOffset, null);
	}

	/**
	 * Takes the doubled size and returns a width/2 by height/2 array of opaque pixels, with the
	 * shape colored from shade over a backRgb fill.
	 */
	static int[] buildBevelPixels(int width, int height, double scale, int backRgb, int shade, boolean rounded)
	{
		int[] pixels = new int[width * height];
		int halfHeight = height / 2;
		int halfWidth = width / 2;
		int total = width * height;
		int centerRow = width * height / 2 - width;
		int[] result = new int[halfWidth * halfHeight];
		double aspect = (double) height / width;
		double[] columnShade = new double[width];
		double[] rowShade = new double[height];
		double xRadius = scale * width;
		double yRadius = scale * height;
		double phase = 0.39269908169872414D;

		// Each factor is the cosine of twice the arcsine of the distance from the middle over
		// scale times the dimension; with scale 1.3 that ratio stays within about 0.38, inside
		// arcsine's domain.
		for (int x = 0; x < width; x++)
			columnShade[x] = Math.cos((2D * Math.asin((x - halfWidth) / xRadius)) - phase);

		for (int y = 0; y < height; y++)
			rowShade[y] = Math.cos((2D * Math.asin((y - halfHeight) / yRadius)) - phase);

		for (int n = 0; n < total; n++)
			pixels[n] = 0xff000000 | backRgb;

		// Shade each column outward from the vertical center, mirrored above and below
		int extent = height >> 1;
		for (int x = 0; x < width; x++)
		{
			// Reading the column factors from the far end mirrors the shading left to right.
			double factor = columnShade[width - x - 1];
			// When rounded is true every column fills the full half height; otherwise extent
			// traces an ellipse, so width 160 and height 48 give 0 rows at x = 0 and 24 at x = 80.
			if (!rounded)
				extent = (int) (aspect * Math.sqrt(x * (2 * halfWidth - x)));
			// centerRow is the start of row halfHeight - 1, so the two writes below fill rows
			// downward and upward from the middle; y stays below halfHeight, which keeps both
			// writes inside the array.
			int center = x + centerRow;
			for (int y = 0; y < extent; y++)
			{
				pixels[center + width * y] = ShadedButton.scaleColor(factor, rowShade[halfHeight - y], shade);
				pixels[center - width * y] = ShadedButton.scaleColor(factor, rowShade[halfHeight + y], shade);
			}
		}

		// Average each 2x2 block down to the half-size result
		for (int y = 0; y < height; y += 2)
		{
			int rowBase = halfWidth * y;
			for (int x = 0; x < width; x += 2)
			{
				int p = width * y + x;
				int topLeft = pixels[p];
				int topRight = pixels[p + 1];
				int bottomRight = pixels[p + 1 + width];
				int bottomLeft = pixels[p + width];
				int average = -16777216;
				// Shifts 0, 8 and 16 average the blue, green and red bytes of the four pixels
				// separately, and alpha is forced opaque.
				for (int shift = 0; shift < 17; shift += 8)
					average |= (((topLeft >> shift) & 0xff) + ((topRight >> shift) & 0xff) + ((bottomRight >> shift) & 0xff) + ((bottomLeft >> shift) & 0xff)) >> 2 << shift;

				// Both y and x are even here, so the index equals halfWidth * (y / 2) + x / 2.
				result[(rowBase + x) >> 1] = average;
			}
		}

		return result;
	}


    static int scaleColor(double xFactor, double yFactor, int rgb)
    {
        int result = -16777216;
        // Each channel is multiplied by both factors and truncated: a channel of 200 with factors
        // 0.9 and 0.8 becomes 144.
        for (int k = 0; k < 3; k++)
            result = result | (((int)((double)((rgb >> (k << 3)) & 0xff) * xFactor * yFactor)) << (k << 3));
        return result;
    }

    static int shadeColor(int rgb, float factor)
    {
        int result = 0;
        int channels[] = new int[3];
        int maxChannel = 0;
        for (int k = 0; k < 3; k++)
        {
            channels[k] = (int)((float)((rgb >> (k << 3)) & 0xff) * factor);
            maxChannel = Math.max(maxChannel, channels[k]);
        }
    
        float norm = 1.0F;
        // If any channel passes 255, all three are scaled by 255 over the largest, keeping their
        // ratio: 240, 120 and 60 times 1.176 give 282, 141 and 70, and the last two become 127 and
        // 63.
        if (maxChannel > 255)
            norm = (float)255 / (float)maxChannel;
        for (int l = 0; l < 3; l++)
            result |= ((int)((float)channels[l] * norm)) << (l << 3);

        return result;
    }


}
