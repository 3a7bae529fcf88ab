/**
 * Tracks one named entry with an ignored flag and a MessageWindow that is created on demand.
 * sendLine and refresh call open first when no window exists, and with controls enabled open
 * creates the window and sets its title from the name. close runs finalize, which disposes the
 * frame if it is showing and drops the window. Entries are equal when their names match.
 */
class WindowEntry
{

	public String name;
	public boolean ignored;
	public int index;
	MessageWindow window;
	ChatPanel owner;

	public WindowEntry(String name, int index, ChatPanel panel)
	{
		owner = panel;
		this.name = name;
		this.index = index;
	}

	public void toggleIgnored()
	{
		ignored = !ignored;
	}

	public void finalize()
	{
		boolean disabled = SettingsDialog.disabled;
		MessageWindow messageWindow = window;
		if (!disabled)
		{
			if (messageWindow == null)
				return;
			if (disabled)
			{
				window = null;
				return;
			}
			messageWindow = window;
		}
		if (messageWindow.frame.isShowing())
			window.frame.dispose();
		window = null;
	}

	public void close()
	{
		finalize();
	}

	public void sendLine(String line)
	{
		if (window == null)
			open(owner);
		window.appendLine(line);
		// With the auto popup setting on, each new line also brings the window up through refresh.
		if (SettingsDialog.autoPopupSetting)
			refresh();
	}

	public boolean isOpen()
	{
		return window != null && window.isShowing();
	}

	public void open(ChatPanel panel)
	{
		MessageWindow messageWindow = window;
		if (!SettingsDialog.disabled)
		{
			if (messageWindow != null)
				return;
			window = new MessageWindow(panel, name);
			messageWindow = window;
		}
		messageWindow.frame.setTitle(UiText.labels[57].concat(" ").concat(name));
	}

	public void refresh()
	{
		if (window == null)
			open(owner);
		window.showWindow();
	}

	public boolean equals(Object object)
	{
		if (name.equals(((WindowEntry) object).name))
			return true;
		return false;
	}
}
