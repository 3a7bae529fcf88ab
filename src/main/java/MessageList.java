/*
 * Keeps a list of names, each tagged with a group number from 0 to 31, and draws the names of the
 * selected group as 15 px rows with a highlight for the selection, a strike-through for ignored
 * names and a scrollbar when needed. keys and entries are parallel vectors, and modify is the
 * synchronized place that looks up, adds, moves or removes names, reports changes through
 * sendUpdate and sets dirty. refreshIfChanged calls rebuildIfDirty with null to refilter
 * visibleEntries and recount the groups; paint and update pass a Graphics to the same method,
 * which then only draws. Drawing also enables the toolbar slots and the kick button while the
 * selected name is on screen.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.util.Vector;

class MessageList extends Canvas
{
	ChatPanel chat;
	/**
	 * keys holds the names and entries the matching WindowEntry at the same position; modify adds
	 * to and removes from both together, so the position found by keys.indexOf also locates the
	 * entry.
	 */
	Vector keys = new Vector();
	Vector entries = new Vector();
	Vector visibleEntries = new Vector();
	boolean ignoreRequested = false;
	boolean dirty = false;
	/**
	 * One count per group 0..31, rebuilt by rebuildIfDirty; counts is reset by copying newCounts
	 * over it before each recount.
	 */
	int[] counts = new int[32];
	int[] newCounts = new int[32];
	int selectedGroup = 0;
	int visibleCount = 0;
	String selectedName = "";
	/**
	 * Remembers whether the selection-dependent controls are enabled, so drawEntries only calls
	 * them when that state changes.
	 */
	boolean enabled;
    static Color highlightColor = new Color(0xDDDDDD);
    /**
     * refreshIfChanged keeps repainting while this is 1 to 4; every draw resets it to 0.
     */
    int repaintCount = 0;

	public Dimension getPreferredSize()
	{
		// Width 0 leaves the width to the layout; 65 px fits four 15 px rows.
		return new Dimension(0, 65);
	}


	/**
	 * ignoreRequested makes the next paint toggle the selected entry's ignored state once.
	 */
	public void toggleIgnore()
	{
		ignoreRequested = true;
		repaint();
	}


	// remove all entries
	public void clear()
	{
		WindowEntry we;
		// Each entry's finalize runs before the vectors are emptied; dirty makes the next refresh
		// rebuild the now empty visible list.
		int len = entries.size();

		for (int i = 0; i < len; ++i)
		{
			we = (WindowEntry) entries.elementAt(i);

			if (we != null)
			{
				we.finalize();
			}
		}

		keys.removeAllElements();
		entries.removeAllElements();
		visibleEntries.removeAllElements();
		visibleCount = 0;
		dirty = true;
	}


	public WindowEntry find(String name)
	{
		// Returns null when the name is absent, empty or longer than 20 characters.
		return modify(name, 0, 0);
	}


	// remove an entry
	public void remove(String name, int localJoin)
	{
		// With localJoin 1 the departure is also reported through noteLeft before the status
		// update.
		modify(name, 1, localJoin);
	}


	// action 0 looks an entry up, 1 removes it, 2 adds it or moves it to another group
	synchronized WindowEntry modify(String name, int action, int index)
	{
		// Empty names and names over 20 characters are ignored and give null for every action.
		int nameLen = name.length();

		if (nameLen != 0 && nameLen <= 20)
		{
			WindowEntry e = null;
			int i = keys.indexOf(name);

			if (i != -1)
			{
				e = (WindowEntry) entries.elementAt(i);

				if (e == null)
				{
					return null;
				}
			}

			switch (action)
			{
				case 0:
					return e;

				case 1:

					if (i != -1)
					{
						if (index == 1)
						{
							chat.applet.noteLeft(e.name, e.index);
						}

						// Status action 0 reports the removal; sendUpdate drops it for the user's
						// own nick.
						sendUpdate(e.index, e.name, 0);
						keys.removeElementAt(i);
						entries.removeElementAt(i);
						dirty = true;
						e.close();
					}

					break;

				case 2:

					// A new name gets status action 1, which sendUpdate shows even for the own
					// nick.
					if (i == -1)
					{
						e = new WindowEntry(name, index, chat);
						keys.addElement(name);
						entries.addElement(new WindowEntry(name, index, chat));
						sendUpdate(index, e.name, 1);
					}
					else
					{
						// The old group is left before e.index is overwritten, since noteLeft
						// needs the old index.
						chat.applet.noteLeft(e.name, e.index);

						if (!e.name.equals(chat.applet.currentNick))
						{
							sendUpdate(e.index, e.name, 2);
						}

						e.index = index;
						sendUpdate(index, e.name, 3);
					}

					// Both the add path and the move path record entry into the target group and
					// mark the list for rebuilding.
					chat.applet.noteEntered(e.name, index);
					dirty = true;
					break;

				default:
					return null;
			}
		}

		return null;
	}


	void sendUpdate(int index, String name, int action)
	{
		// Updates about the own nick are dropped, except action 1.
		if (!name.equals(chat.applet.currentNick) || action == 1)
		{
			chat.applet.addStatusLine(index, name, action);
		}
	}


	// process a line whose first character encodes the group
	public boolean handleKeyedLine(String s)
	{
		// The group is the first character's offset from 'A' (65): "Cbob" gives group 2 and name
		// "bob". Characters that map outside 0..31 are ignored, and the result is false in every
		// case.
		int index = s.charAt(0) - 65;

		if (index > -1 && index < 32)
		{
			modify(s.substring(1), 2, index);
		}

		return false;
	}


	// repaint if necessary
	public void refreshIfChanged()
	{
		// rebuildIfDirty with null only rebuilds, so a repaint is requested just when it reports a
		// change.
		if (rebuildIfDirty(null))
		{
			repaint();
		}

		if (repaintCount > 0 && repaintCount < 5)
		{
			repaint();
		}
	}


	public synchronized boolean rebuildIfDirty(Graphics g)
	{
		WindowEntry entry;
		int count;
		boolean r = false;

		// With a Graphics only drawing happens; refiltering runs only on the null path used by
		// refreshIfChanged, so painting never rebuilds the list.
		if (g != null)
		{
			drawEntries(g);
		}
		else if (dirty)
		{
			dirty = false;
			count = entries.size();
			// counts is reset from newCounts, then each entry adds 1 to its group: entries in
			// groups 0, 0 and 2 give counts[0]=2 and counts[2]=1.
			System.arraycopy(newCounts, 0, counts, 0, 32);
			visibleEntries.removeAllElements();

			for (int i = 0; i < count; ++i)
			{
				entry = (WindowEntry) entries.elementAt(i);

				if (entry.index == selectedGroup)
				{
					visibleEntries.addElement(entry);
				}

				counts[entry.index]++;
			}

			visibleCount = visibleEntries.size();
			// The scrollbar range is the row count of the selected group; the room list is
			// repainted because its group counts may have changed.
			chat.userScrollbar.setMaximum(visibleCount);
			chat.roomList.repaint();
			r = true; // repaint
		}

		return r;
	}


	public MessageList(ChatPanel chat)
	{
		this.chat = chat;
		setBackground(Chat.areaColor);
		setForeground(Chat.fontColor);
	}


	public void selectAt(MouseEvent e)
	{
		// rows are 15 px high, starting 3 px down
		int i = (e.getY() - 3) / 15;

		// When the scrollbar is shown, its value is the first drawn row: a click at y=33 with
		// value 4 gives (33-3)/15 = 2, then 2+4 = 6.
		if (chat.userScrollbar.isVisible())
		{
			i += Math.max(0, chat.userScrollbar.getValue());
		}

		// A click below the last row clears the selection.
		if (i < visibleEntries.size())
		{
			selectedName = ((WindowEntry) visibleEntries.elementAt(i)).name;
		}
		else
		{
			selectedName = "";
		}

		repaint();
	}


	public void paint(Graphics g)
	{
		// paint delegates to update, so both reach rebuildIfDirty with a Graphics and only draw.
		update(g);
	}


	public void update(Graphics g)
	{
		rebuildIfDirty(g);
	}


	// draw user entries
	public boolean drawEntries(Graphics g)
	{
		boolean x = SettingsDialog.disabled;
		int height = this.getSize().height;
		int width = this.getSize().width;
		// Whole 15 px rows that fit, for example 65 / 15 = 4.
		int rowsVisible = height / 15;
		int startIndex = 0;
		boolean scrollbarVisible = chat.userScrollbar.isVisible();

		if (x)
		{
			// with the flag set only the first entry is drawn
			int y = rowsVisible;
			getForeground();
			WindowEntry entry = (WindowEntry) visibleEntries.elementAt(0);
			g.clearRect(0, y - 12, width, 15);

			if (selectedName.equals(entry.name))
			{
				g.drawLine(3, y - 5, width - 3, y - 5);
			}

			y += 15;

			if (y > height)
			{
				g.clearRect(0, y - 12, width, height);
				return enabled;
			}

			if (visibleCount != 1)
			{
				enabled = false;
				chat.userToolbar.setSlotsEnabled(enabled);
				chat.kickButton.setEnabled(enabled);
			}

			ignoreRequested = false;
			repaintCount = 0;
			return true;
		}

		// If more rows exist than fit, the scrollbar is sized to the visible rows and drawing
		// starts at its value; validating the centre panel lets the layout make room when it
		// appears or disappears.
		if (rowsVisible < visibleCount)
		{
			chat.userScrollbar.setVisibleAmount(rowsVisible);

			if (!scrollbarVisible)
			{
				chat.userScrollbar.setVisible(true);
				chat.userScrollbar.invalidate();
				chat.centerPanel.validate();
			}

			startIndex = chat.userScrollbar.getValue();
		}
		else if (scrollbarVisible)
		{
			chat.userScrollbar.setVisible(false);
			chat.userScrollbar.invalidate();
			chat.centerPanel.validate();
		}

		// y is the text baseline; each row's box is cleared from y-12 for 15 px, so the rows cover
		// 3..18, 18..33 and so on.
		int y = 15;
		Color foreground = getForeground();
		boolean selectionShown = false;

		// Stops after the last entry or once the baseline passes the bottom edge.
		for (int i = startIndex; y <= height && i < visibleCount; i++)
		{
			if (i >= 0)
			{
				WindowEntry entry = (WindowEntry) visibleEntries.elementAt(i);
				g.clearRect(0, y - 12, width, 15);
				boolean selected = selectedName.equals(entry.name);

				if (selected)
				{
					selectionShown = true;

					// ignoreRequested is cleared afterwards, so one toggleIgnore toggles the
					// selection only once.
					if (ignoreRequested)
					{
						entry.toggleIgnored();
					}

					g.setColor(highlightColor);
					g.fillRect(3, y - 12, width - 6, 15);
					g.setColor(foreground);
				}

				g.drawString(entry.name, 5, y);

				if (entry.ignored)
				{
					// Ignored names get a strike-through 5 px above the baseline.
					g.drawLine(3, y - 5, width - 3, y - 5);
				}

				y += 15;
			}
		}

		// Clears from below the last drawn row to the bottom, erasing rows left over from a longer
		// list.
		g.clearRect(0, y - 12, width, height);

		// enable/disable controls
		if (selectionShown != enabled)
		{
			enabled = selectionShown;
			chat.userToolbar.setSlotsEnabled(enabled);
			chat.kickButton.setEnabled(enabled);
		}

		ignoreRequested = false;
		repaintCount = 0;
		return true;
	}
}
