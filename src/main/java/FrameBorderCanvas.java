/*
 * Paints a sunken one-pixel border. The dark rectangle covers all four edges; the light one,
 * shifted one pixel up and left, has its top and left sides clipped and repaints only the right
 * and bottom edges.
 */
import java.awt.Canvas;
import java.awt.Graphics;

public class FrameBorderCanvas extends Canvas
{
	public void paint(Graphics g)
	{
		g.setColor(ChatPanel.backgroundColor.darker());
		g.drawRect(0, 0, getSize().width - 1, getSize().height - 1);
		g.setColor(ChatPanel.backgroundColor.brighter());
		g.drawRect(-1, -1, getSize().width, getSize().height);
	}
}
