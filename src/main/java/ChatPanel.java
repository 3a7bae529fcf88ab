/*
 * Builds and drives the main chat panel of an AWT applet, where a card layout switches between a
 * login and status view and a chat view holding the message screen, input row, user list and room
 * list. Static settings such as the colors, smilesEnabled, hideSidebar, columnCount and
 * SettingsDialog.disabled are read while the constructor builds the layout, so they must be set
 * before a ChatPanel is created. The panel is the one listener for its mouse, action, text,
 * scrollbar and window events, and it routes each event by comparing the event source against its
 * own components. Logins, chat lines, slash commands and kicks go out through applet.sender, and
 * leaveChannel resets the panel back to the login card.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.URL;
import java.net.URLEncoder;

class ChatPanel extends Panel implements ActionListener, MouseListener, TextListener, MouseMotionListener, AdjustmentListener, WindowListener
{

	static int sequence = 0;
	ToolStrip roomToolbar;
	ToolStrip userToolbar;
	Button sendButton;
	Button loginButton;
	/**
	 * Read by buildUi: when true and controls are enabled, the smile toolbar is placed in the tool
	 * row.
	 */
	static boolean smilesEnabled = true;
	/**
	 * Read by buildUi. When true, the east column with the user and room lists is not added, and
	 * neither is the send button.
	 */
	static boolean hideSidebar = false;
	static Color foregroundColor;
	/**
	 * Applied by buildUi to buttons, scrollbars and the settings dialog, and also read by the
	 * leaveButton initializer below.
	 */
	static Color backgroundColor;
	StyleToolbar toolPanel;
	static int columnCount = 2;
	/**
	 * Shows progress text, set by requestNick while a nick is pending and by leaveChannel after
	 * leaving.
	 */
	Label statusLabel = new Label("", Label.CENTER);
	ChatApplet applet;
	/**
	 * Created during field initialization, so it takes whatever backgroundColor holds at the
	 * moment the ChatPanel is constructed.
	 */
	ShadedButton leaveButton = new ShadedButton(UiText.labels[9], backgroundColor);
	WrappedTextCanvas screenView;
	Panel bottomPanel;
	Panel chatPanel = new Panel(new BorderLayout());
	Panel sidePanel = new Panel(new BorderLayout());
	Panel centerPanel = new Panel(new BorderLayout());
	/**
	 * Card "0" holds splitPanel, with the login footer above the status label, and card "1" holds
	 * the chat view. leaveChannel and showMainCard switch between them.
	 */
	Panel cardPanel = new Panel(new CardLayout());
	/**
	 * Card "0" is the input field and card "1" is the help panel, chosen by setEditing.
	 */
	Panel inputCards = new Panel(new CardLayout());
	Panel splitPanel = new Panel(new GridLayout(2, 1));
	Panel eastPanel = new Panel(new BorderLayout());
	Panel kickPanel;
	Panel southPanel;
	ChatListCanvas roomList;
	Scrollbar roomScrollbar = new Scrollbar(Scrollbar.VERTICAL);
	Scrollbar userScrollbar = new Scrollbar(Scrollbar.VERTICAL);
	FixedHeightButton kickButton;
	ToolbarCanvas smileToolbar;
	static String profileUrl;
	TextField inputField = new TextField();
	TextField nameField = new TextField(20);
	FrameBorderCanvas helpPanel = new FrameBorderCanvas();
	ToolbarButton headerBar;
	MessageList userList;
	SettingsDialog dialogWindow;
	Frame dialogFrame = new Frame();
	Panel loginPanel;
	Panel footerPanel;
	/**
	 * Set by the first showDialog call, so the dialog is placed beside the panel only once. Later
	 * openings keep wherever it was left.
	 */
	boolean positioned = false;

	public ChatPanel(ChatApplet chatApplet)
	{
		applet = chatApplet;
		setLayout(new BorderLayout());
		// Runs after all field initializers, so the panels and scrollbars created above already
		// exist when buildUi wires them together.
		buildUi();
	}

	/**
	 * Raises columnCount to 3, which buildUi passes to userToolbar, so this only takes effect if
	 * called before a ChatPanel is built.
	 */
	public static void setProfileUrl(String url)
	{
		columnCount = 3;
		profileUrl = url;
	}

	/**
	 * URLEncoder turns a space into '+', so "a b" is appended to profileUrl as "a+b". Any exception,
	 * including one from an unset profileUrl, is swallowed and nothing opens.
	 */
	public void openProfile()
	{
		String url = userList.selectedName;
		if (url != null && !url.equals(""))
		{
			String encodedUrl = URLEncoder.encode(url);
			try
			{
				URL targetUrl = new URL(profileUrl.concat(encodedUrl));
				applet.chat.getAppletContext().showDocument(targetUrl, UiText.decoded[13]);
			}
			catch (Exception e)
			{
				/* empty */
			}
		}
	}

	public void buildUi()
	{
		boolean disabled = SettingsDialog.disabled;
		add(new SizedCanvas(), "West");
		add(new SizedCanvas(), "South");
		Panel panel = new Panel(new BorderLayout());
		add(cardPanel, "Center");
		cardPanel.add(splitPanel, "0");
		cardPanel.add(panel, "1");
		headerBar = new ToolbarButton(this);
		chatPanel.add(headerBar, "North");
		screenView = new WrappedTextCanvas(this);
		chatPanel.add(screenView.container, "Center");
		panel.add(chatPanel, "Center");
		leaveButton.addActionListener(this);
		loginPanel = new Panel(new BorderLayout());
		loginPanel.setVisible(false);
		Panel loginHolder = new Panel(new FlowLayout());
		Panel buttonRow = new Panel(new FlowLayout(FlowLayout.RIGHT));
		Panel nameRow = new Panel(new FlowLayout());
		footerPanel = new Panel(new BorderLayout());
		loginButton = new Button(UiText.labels[2]);
		nameRow.add(new Label(UiText.labels[1]));
		nameRow.add(nameField);
		buttonRow.add(loginButton);
		loginPanel.add(nameRow, "North");
		loginPanel.add(buttonRow, "Center");
		splitPanel.add(footerPanel);
		Panel statusPanel = new Panel(new BorderLayout());
		statusPanel.add(statusLabel, "North");
		splitPanel.add(statusPanel);
		loginButton.setForeground(foregroundColor);
		loginButton.setBackground(backgroundColor);
		nameField.setForeground(Chat.fontColor);
		nameField.setBackground(Chat.areaColor);
		loginButton.addActionListener(this);
		nameField.addActionListener(this);
		loginHolder.add(loginPanel);
		Container target = footerPanel;
		layout:
		{
			// With controls enabled, the login form goes at the bottom of the footer and the east
			// column is added unless the sidebar is hidden. A hidden sidebar gets a spacer on the
			// chat view's east side instead. With controls disabled, there is no login form and
			// the spacer goes east of the footer.
			if (!disabled)
			{
				target.add(loginHolder, "South");
				if (!hideSidebar)
				{
					panel.add(eastPanel, "East");
					if (!disabled)
						break layout;
					Chat.statusUrl++;
				}
				target = panel;
			}
			target.add(new SizedCanvas(), "East");
		}
		Panel leavePanel = new Panel(new FlowLayout());
		leavePanel.add(leaveButton);
		eastPanel.add(leavePanel, "South");
		// The panel registers itself as the mouse listener here, so a press selects a name that
		// openProfile and the kick button then read from selectedName.
		userList = new MessageList(this);
		userList.addMouseListener(this);
		Panel userPanel = new Panel(new BorderLayout());
		userPanel.add(userList, "Center");
		userScrollbar.setVisible(false);
		userScrollbar.setBackground(backgroundColor);
		userScrollbar.setForeground(backgroundColor);
		userScrollbar.addAdjustmentListener(this);
		userPanel.add(userScrollbar, "East");
		kickButton = new FixedHeightButton(UiText.decoded[37]);
		kickButton.addActionListener(this);
		kickButton.setEnabled(false);
		kickButton.setForeground(foregroundColor);
		kickButton.setBackground(backgroundColor);
		kickPanel = new Panel(new FlowLayout(FlowLayout.LEFT));
		kickPanel.add(kickButton);
		// The kick row is visible only in Chat.debugMode.
		kickPanel.setVisible(Chat.debugMode);
		userPanel.add(kickPanel, "South");
		centerPanel.add(userPanel, "Center");
		southPanel = new Panel(new BorderLayout());
		southPanel.add(sidePanel, "South");
		southPanel.add(centerPanel, "Center");
		eastPanel.add(southPanel, "Center");
		// The column count is 2, or 3 once setProfileUrl has run.
		userToolbar = new ToolStrip(4, 0, columnCount, UiText.labels[6], this);
		centerPanel.add(userToolbar, "North");
		centerPanel.add(new BevelCanvas(2, 4), "West");
		centerPanel.add(new BevelCanvas(2, 4), "East");
		centerPanel.add(new BevelCanvas(3, 4), "South");
		roomList = new ChatListCanvas(this);
		Panel roomPanel = new Panel(new BorderLayout());
		roomPanel.add(roomList, "Center");
		roomPanel.add(roomScrollbar, "East");
		roomScrollbar.setVisible(false);
		roomScrollbar.addAdjustmentListener(this);
		roomScrollbar.setBackground(backgroundColor);
		roomScrollbar.setForeground(backgroundColor);
		sidePanel.add(roomPanel, "Center");
		roomToolbar = new ToolStrip(4, 3, 1, UiText.labels[7], this);
		sidePanel.add(roomToolbar, "North");
		sidePanel.add(new BevelCanvas(2, 4), "West");
		sidePanel.add(new BevelCanvas(2, 4), "East");
		sidePanel.add(new BevelCanvas(3, 4), "South");
		bottomPanel = new Panel(new BorderLayout());
		panel.add(bottomPanel, "South");
		Panel sendPanel = new Panel(new BorderLayout());
		sendButton = new Button(UiText.labels[10]);
		sendButton.addActionListener(this);
		sendButton.setBackground(backgroundColor);
		sendButton.setForeground(foregroundColor);
		sendPanel.add(sendButton, "Center");
		sendPanel.add(new SizedCanvas(), "East");
		sendPanel.add(new SizedCanvas(), "West");
		bottomPanel.add(inputCards, "Center");
		inputCards.add(inputField, "0");
		inputCards.add(helpPanel, "1");
		inputField.setBackground(Chat.areaColor);
		inputField.addTextListener(this);
		nameField.addTextListener(this);
		inputField.setForeground(Chat.fontColor);
		inputField.addActionListener(this);
		inputField.setFont(new Font(UiText.decoded[36], Font.PLAIN, 14));
		// The send button sits beside the input only when controls are enabled and the sidebar is
		// visible.
		if (!disabled)
		{
			if (!hideSidebar)
				bottomPanel.add(sendPanel, "East");
			bottomPanel.add(new SizedCanvas(), "North");
		}
		Panel toolRow = new Panel(new BorderLayout());
		toolPanel = new StyleToolbar(this);
		toolRow.add(toolPanel, "West");
		dialogWindow = new SettingsDialog(this, dialogFrame);
		smileToolbar = new ToolbarCanvas(this);
		boolean showUsers = smilesEnabled;
		if (!disabled)
		{
			if (showUsers)
				toolRow.add(smileToolbar, "Center");
			// With controls enabled the tool row is shown unless the sidebar is hidden. With them
			// disabled it is shown only when smiles are off.
			showUsers = hideSidebar;
		}
		if (!showUsers)
			bottomPanel.add(toolRow, "South");
		dialogWindow.addWindowListener(this);
		dialogWindow.setBackground(backgroundColor);
		dialogWindow.setForeground(foregroundColor);
	}

	/**
	 * Swaps the input row between the text field and the help panel and sets sending to match.
	 * Focus is requested on the field in both cases.
	 */
	public void setEditing(boolean enabled)
	{
		((CardLayout) inputCards.getLayout()).show(inputCards, enabled ? "0" : "1");
		sendButton.setEnabled(enabled);
		inputField.requestFocus();
	}

	public void showDialog()
	{
		// getLocationOnScreen throws IllegalComponentStateException when cardPanel is not showing,
		// so the panel must be on screen here.
		Point point = cardPanel.getLocationOnScreen();
		dialogWindow.setSize(300, 220);
		// Disposing first drops any open instance, so the show below starts fresh after
		// loadSettings.
		dialogWindow.dispose();
		if (!positioned)
		{
			positioned = true;
			dialogWindow.setLocation(point.x + 100, point.y + 60);
		}
		dialogWindow.loadSettings();
		dialogWindow.show();
		// initialized stays false while the dialog is open. windowClosing and the cancel button
		// set it back to true.
		dialogWindow.initialized = false;
	}

	/**
	 * Routes a press to whichever component produced it. Sources not listed are ignored.
	 */
	public void mousePressed(MouseEvent event)
	{
		Object source = event.getSource();
		if (source == headerBar)
			headerBar.press();
		else if (source == userList)
			userList.selectAt(event);
		else if (source == roomList)
			roomList.selectRowAt(event);
		else if (source == userToolbar)
			userToolbar.press();
		else if (source == roomToolbar)
			roomToolbar.press();
		else if (source == toolPanel)
			toolPanel.onMouse(event);
		else if (source == dialogWindow.tabs)
			dialogWindow.tabs.handleClick(event);
		else if (source == dialogWindow.aboutLink)
			dialogWindow.aboutLink.onPress(event);
	}

	public void mouseReleased(MouseEvent event)
	{
		Object source = event.getSource();
		if (source == headerBar)
			headerBar.release();
		else if (source == userToolbar)
			userToolbar.release();
		else if (source == roomToolbar)
			roomToolbar.release();
		else if (source == dialogWindow.aboutLink)
			dialogWindow.aboutLink.onRelease(event);
	}

	public void mouseClicked(MouseEvent event)
	{
		/* empty */
	}

	public void mouseEntered(MouseEvent event)
	{
		/* empty */
	}

	public void mouseExited(MouseEvent event)
	{
		Object source = event.getSource();
		if (source == headerBar)
			headerBar.clearHover();
		else if (source == userToolbar)
			userToolbar.clearSelection();
		else if (source == roomToolbar)
			roomToolbar.clearSelection();
		else if (source == dialogWindow.aboutLink)
			dialogWindow.aboutLink.resetCursor();
	}

	public void mouseDragged(MouseEvent event)
	{
		// Drags are treated as moves, so hover tracking follows the pointer while a button is
		// held.
		mouseMoved(event);
	}

	public void mouseMoved(MouseEvent event)
	{
		Object source = event.getSource();
		if (source == headerBar)
			headerBar.updateHover(event);
		else if (source == userToolbar)
			userToolbar.handleMouseMove(event);
		else if (source == roomToolbar)
			roomToolbar.handleMouseMove(event);
		else if (source == dialogWindow.aboutLink)
			dialogWindow.aboutLink.onMove(event);
	}

	public void adjustmentValueChanged(AdjustmentEvent event)
	{
		// Repaints the list beside whichever scrollbar moved, so the list redraws for the new
		// scroll value.
		Object source = event.getSource();
		if (source == roomScrollbar)
			roomList.repaint();
		else if (source == userScrollbar)
			userList.repaint();
	}

	public void windowClosed(WindowEvent event)
	{
		/* empty */
	}

	public void windowClosing(WindowEvent event)
	{
		// Any window this panel listens to is disposed when it closes. For the settings dialog,
		// initialized is also set back to true, as with Cancel.
		Component source = event.getComponent();
		((Window) source).dispose();
		if (source == dialogWindow)
			dialogWindow.initialized = true;
	}

	public void windowDeactivated(WindowEvent event)
	{
		/* empty */
	}

	public void windowActivated(WindowEvent event)
	{
		/* empty */
	}

	public void windowDeiconified(WindowEvent event)
	{
		/* empty */
	}

	public void windowIconified(WindowEvent event)
	{
		/* empty */
	}

	public void windowOpened(WindowEvent event)
	{
		/* empty */
	}

	public void requestNick(String nick)
	{
		statusLabel.setText(UiText.labels[40]);
		// The nick is appended to a fixed prefix and queued on applet.sender. No reply is awaited
		// here.
		applet.sender.enqueue("\tal\tn".concat(nick));
	}

	public void textValueChanged(TextEvent event)
	{
		TextField textField = (TextField) event.getSource();
		String string = textField.getText();
		// Input lines are capped at 987 characters and the nick field at 20. A 25-character paste
		// into the nick field, for example, is cut to its first 20, and the caret position taken
		// before the cut is set again.
		int maxLength = 987;
		if (textField == nameField)
			maxLength = 20;
		int caretPosition = textField.getCaretPosition();
		if (textField.getText().length() > maxLength)
		{
			textField.setText(string.substring(0, maxLength));
			textField.setCaretPosition(caretPosition);
		}
	}

	public void actionPerformed(ActionEvent event)
	{
		Object source = event.getSource();
		if (source == loginButton || source == nameField)
		{
			// Set before the nick request. leaveChannel sets it back to false.
			PollingClient.notifyOnFailure = true;
			// Cut to 20 again after trimControls, since the field's own cap applies to the raw
			// text.
			String nick = ChatApplet.trimControls(nameField.getText());
			if (nick.length() > 20)
				nick = nick.substring(0, 20);
			if (!nick.equals(""))
				requestNick(nick);
		}
		else if (source == leaveButton)
			leaveChannel("");
		else if (source == sendButton || source == inputField)
		{
			String text = ChatApplet.trimControls(inputField.getText());
			// An empty line is dropped only when smileToolbar.activeIndex is 0. With any other
			// index it is still sent.
			if (text.equals("") && smileToolbar.activeIndex == 0)
				return;
			// Lines starting with a slash are handled as commands and are never masked or sent as
			// chat.
			if (text.startsWith("/"))
			{
				String[] args = UiText.split(text.substring(1), " ");
				int argCount = args.length;
				boolean unrecognized = false;
				if (argCount > 0)
				{
					String command = args[0];
					// /cls clears the screen. /kick name sends the name with a fixed prefix and
					// clears the active smile only if trySend succeeds. The field is cleared for
					// both commands, while any other command, or /kick with no name, leaves the
					// text in place.
					if (command.equals("cls"))
						screenView.reset();
					else if (argCount > 1 && command.equals("kick"))
					{
						if (applet.sender.trySend("\tp".concat(args[1])))
							smileToolbar.clearActive();
					}
					else
						unrecognized = true;
					if (!unrecognized)
						inputField.setText("");
				}
			}
			else
			{
				// Mask listed words that stand alone, bounded by spaces or the text's ends
				char[] maskChars = "#$%&".toCharArray();
				char[] textChars = text.toCharArray();
				// Matches are searched for in this lowercase copy, which is never updated.
				// Replacements go into textChars, and text is rebuilt from textChars after each
				// masked match.
				String lowerText = text.toLowerCase();
				int maskIndex = 0;
				int textLength = text.length();
				for (int i = UiText.maskedWords.length - 1; -1 < i; i--)
				{
					String word = UiText.maskedWords[i];
					if (!word.equals(""))
					{
						int wordLength = word.length();
						// Words shorter than two characters are skipped.
						if (wordLength >= 2)
						{
							int searchIndex = 0;
							int matchIndex;
							while ((matchIndex = lowerText.indexOf(word, searchIndex)) != -1)
							{
								boolean hasLeftContext = matchIndex > 0;
								boolean spaceBefore = hasLeftContext && textChars[matchIndex - 1] == ' ';
								boolean hasRightContext = matchIndex + wordLength < textLength;
								boolean spaceAfter = hasRightContext && textChars[matchIndex + wordLength] == ' ';
								// A match is masked only when each side is either an end of the
								// text or a space. In "a bad day" with the word "bad", the match
								// at index 2 has spaces at 1 and 5, so it becomes "a #$% day". In
								// "badly" the same word is left alone.
								if (!(hasLeftContext ^ spaceBefore) && !(hasRightContext ^ spaceAfter))
								{
									for (int charIndex = 0; wordLength > charIndex; charIndex++)
									{
										if (textChars[matchIndex + charIndex] != ' ')
											textChars[matchIndex + charIndex] = maskChars[maskIndex++ & 3];
									}
									text = new String(textChars);
								}
								// The search resumes after the end of the match, so overlapping
								// occurrences of the same word are not checked.
								searchIndex = matchIndex + wordLength;
							}
						}
					}
				}
				// The line is cleared and the smile reset only when sendMessage reports success.
				// Otherwise the text stays in the field for another try.
				if (applet.sender.sendMessage(buildPacket(text, "")))
				{
					inputField.setText("");
					smileToolbar.clearActive();
				}
			}
		}
		else if (source == dialogWindow.cancelButton)
		{
			// Cancel marks the dialog initialized again and closes it without applying settings.
			dialogWindow.initialized = true;
			dialogWindow.dispose();
		}
		else if (source == dialogWindow.okButton)
			dialogWindow.applySettings();
		else if (source == kickButton)
		{
			String selectedName = userList.selectedName;
			// An empty selection or one's own nick is skipped. The entry is removed from the
			// list only if the send succeeds.
			if (selectedName != null && !selectedName.equals("") && (!selectedName.equals(applet.currentNick))
				&& applet.sender.trySend("\tk".concat(userList.selectedName)))
				userList.remove(selectedName, 0);
		}
	}

	public void leaveChannel(String message)
	{
		// Passing "-" skips logOut but still resets the rest of the panel.
		if (!message.equals("-"))
			applet.chat.logOut(message);
		inputField.setText("");
		smileToolbar.clearActive();
		nameField.setText("");
		PollingClient.notifyOnFailure = false;
		statusLabel.setText(UiText.labels[41]);
		userList.clear();
		roomList.clearSelection();
		ToolbarButton.roomName = "";
		((CardLayout) cardPanel.getLayout()).show(cardPanel, "0");
		// Finalization and collection are requested twice after the lists are cleared.
		// WindowEntry.finalize, for one, disposes its message frame when it runs.
		System.runFinalization();
		System.gc();
		System.runFinalization();
		System.gc();
	}

	/**
	 * The four leading values each go through ChatApplet.letter with a range: the active page with
	 * 31, the color with 13, the style with 3 and the smile index with the toolbar's button count.
	 * For a chat line the recipient is "", so nick "bob" and text "hi" end the packet with
	 * "\bbob\bhi".
	 */
	public String buildPacket(String text, String recipient)
	{
		// Field order: four packed letters, then recipient, then the nick and the text, each
		// preceded by "\b".
		return ChatApplet.letter(ChatApplet.activePage, 31)
			.concat(ChatApplet.letter(StyleToolbar.selectedColor, 13))
			.concat(ChatApplet.letter(StyleToolbar.style, 3))
			.concat(ChatApplet.letter(smileToolbar.activeIndex, smileToolbar.buttonCount))
			.concat(recipient)
			.concat("\b")
			.concat(applet.currentNick)
			.concat("\b")
			.concat(text);
	}

	/**
	 * Shows the chat card and focuses the input field.
	 */
	public void showMainCard()
	{
		((CardLayout) cardPanel.getLayout()).show(cardPanel, "1");
		inputField.requestFocus();
	}
}
