/*
 * Paints a thin bevel strip in a lighter and a darker shade of the canvas background, with its
 * shape picked by style. Style 1 draws a rounded edge near the bottom, style 3 one along the top,
 * and style 2 a vertical line at x = size. size sets both the corner radius and the preferred
 * thickness, while the other dimension is left to the layout.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

class BevelCanvas extends Canvas
{
	int style;
	int size;

	public BevelCanvas(int _style, int _size)
	{
		style = _style;
		size = _size;
	}

	/**
	 * Styles 1 and 3 ask for a height of size*2 and style 2 for a width of size*2, with the other
	 * side left at 0; any other style asks for 0 x 0. For example, size 5 with style 2 gives 10 x
	 * 0.
	 */
	public Dimension getPreferredSize()
	{
		Dimension d = new Dimension(0, 0);
		switch (style)
		{
			case 1:
			case 3:
				d = new Dimension(0, size * 2);
				break;

			case 2:
				d = new Dimension(size * 2, 0);
				break;

			default:
				break;
		}
		return d;
	}

	public void paint(Graphics g)
	{
		boolean x = SettingsDialog.disabled;
	    Color[] bright = new Color[2];
	    bright[0] = getBackground().brighter();
	    bright[1] = getBackground().darker();
	    int tcsize = getSize().height;
	    int lcsize = getSize().width;

	    // Pass 0 draws in the lighter shade and pass 1 in the darker one, shifted one pixel up and
	    // left through size-aa, so the two strokes form the bevel.
	    for (int aa = 0; aa < 2; aa++)
	    {
	        g.setColor(bright[aa]);

	        // with the flag set every style draws the side line and the top edge
	        if (x)
	        {
	            g.drawLine(size-aa,0,size-aa,tcsize);
	            g.drawRoundRect(size-aa, -size-aa, lcsize-(size*2), size*2, size*2, size*2);
	            continue;
	        }

	switch(style) {
case 1:

	            // The rectangle starts size px above the bottom edge and is size*2 tall, so its
	            // lower half falls outside the canvas and is clipped; it is inset by size on both
	            // sides.
	            g.drawRoundRect(size-aa, tcsize-size-aa, lcsize-(size*2), size*2, size*2, size*2);

	break;

case 2:

	            g.drawLine(size-aa,0,size-aa,tcsize);

	break;

case 3:

	            // The rectangle starts size px above the top edge, so only its lower half with the
	            // rounded bottom corners shows.
	            g.drawRoundRect(size-aa, -size-aa, lcsize-(size*2), size*2, size*2, size*2);

	break;

default:
	            break;
	}}
	}
}
