/*
 * A Button whose preferred height is fixed at 15 px, while the width stays whatever the platform
 * computes from the label.
 */
import java.awt.Button;
import java.awt.Dimension;

class FixedHeightButton extends Button
{
	FixedHeightButton(String label)
	{
		super(label);
	}

	public Dimension getPreferredSize()
	{
		Dimension d = super.getPreferredSize();
		d.height = 15;
		return d;
	}
}
