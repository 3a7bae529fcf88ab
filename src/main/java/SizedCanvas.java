/*
 * A canvas fixed at the given size, or 5 by 5 by default.
 */
import java.awt.Canvas;

public class SizedCanvas extends Canvas
{
    public SizedCanvas(int w, int h)
    {
        setSize(w, h);
    }

    public SizedCanvas()
    {
        setSize(5, 5);
    }
}
