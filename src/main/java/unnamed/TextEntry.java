/*
 * Runs one shared text field that either hands editing to the platform TextBox (inline mode) or
 * draws and edits the text on the app canvas itself (dialog mode). In dialog mode it supports
 * multi-tap phone keys, a caret, a highlighted completion suggestion and a softkey menu.
 * showEditor sets up the look, the text, the menu and a background thread. handleKey,
 * onPointerEvent and handleCommand then change the buffer, while paint and paintTop draw it.
 * runLoop polls the buffer, reports each settled change to the canvas and commits a multi-tap
 * character after the keys go quiet. reset tears this down and restores the menu that was showing
 * before.
 */
package unnamed;

import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class TextEntry
{
	
	/**
	 * Display mode in which the field is drawn and edited on the canvas; inlineMode instead hands
	 * the text to a platform TextBox in createTextBox.
	 */
	public static final byte dialogMode = 1;
	
	private static final byte inlineMode = 0;
	
	/**
	 * Static, so every instance and the static isDialogMode see the same value; showEditor sets it
	 * and reset returns it to inlineMode.
	 */
	private static byte displayMode;

	/**
	 * Field kinds held in mode: standard 0, password 1, url 2, normHint 3. They choose the TextBox
	 * title and commands in createTextBox and the colour, border, arrow and menu in showEditor.
	 */
	public static final byte url = 2;
	public static final byte password = 1;
	private static final byte normHint = 3;
	public static final byte standard = 0;
	public byte mode;
	/**
	 * Field state: uninit until refreshState first runs and again after reset. editingState holds
	 * while there is neither text nor a suggestion, or for normHint while not editing; idleState
	 * holds otherwise.
	 */
	private static final byte uninit = -1;
	private static final byte idleState = 0;
	private static final byte editingState = 1;
	private byte state;
	/**
	 * Set by command 4 in dialog mode so the url TextBox gets the extra urlModeCommand; cleared by
	 * the constructor and by reset.
	 */
	public static boolean urlMode;
	/** The URL box hands accepted text to the search suggestions instead of opening it. */
	public static boolean searchMode;
	/** The URL box was opened to share the current page. */
	public static boolean sharing;
	/**
	 * Rebuilt on every dialog-mode showEditor; prevMenu keeps the popup that was current before,
	 * so reset can put it back.
	 */
	private Menu menu = null;
	
	private Menu prevMenu = null;
	
	private Command2 defaultItem;
	
	/**
	 * updateItems makes activeItem this item in editingState and defaultItem in idleState; auxItem
	 * copies the canvas softkey item at open.
	 */
	public Command2 mainItem;
	
	public Command2 auxItem;
	
	public Command2 activeItem;
	
	public Command2 hintItem;
	
	private AppContext canvas;
	
	/**
	 * x, y, width and height of the field as shorts, filled by setBounds; in standard mode paint
	 * overwrites x and y with the current page item's position each time.
	 */
	private short[] bounds;

	private int color;
	
	/**
	 * BORDER_FILLED draws a plain fill with an outline, and BORDER_NONE a gradient with a frame;
	 * showEditor picks filled only for standard fields.
	 */
	private byte borderStyle;
	
	private static final byte BORDER_NONE = 0;
	
	private static final byte BORDER_FILLED = 1;
	
	/**
	 * When set, paint draws a small downward triangle near the right edge and narrows the text
	 * area to leave room for it.
	 */
	private boolean canvasArrow;
	
	/**
	 * Subtracted from the y position of the mode label and multi-tap popup that paint draws above
	 * the field.
	 */
	public int yOffset;
	
	public boolean active;
	
	public boolean editing;
	
	/**
	 * Index into text, from 0 to text.length(); the character at caretPos - 1 is the one that
	 * multi-tap replaces while cycling.
	 */
	private int caretPos;
	
	/**
	 * Horizontal pixel shift, zero or negative, applied to the text so that the caret stays inside
	 * the box.
	 */
	private int scrollX;
	
	private StringBuffer text;
	
	/**
	 * Completion shown after the typed text but not part of it; a left or right key, or a tap,
	 * appends it, and typing another key clears it.
	 */
	public String suggestion;
	
	private int font;
	
	private int maxLength;
	
	/**
	 * MIDP TextField constraint bits, passed unchanged to the TextBox constructor. 0x10000
	 * (PASSWORD) masks the drawn characters, 0x20000 (UNEDITABLE) blocks typing, and the low two
	 * bits force numeric entry.
	 */
	private int flags;
	
	/**
	 * 1 while the last character is still a multi-tap candidate that another press of the same key
	 * replaces; 0 once it is committed.
	 */
	private byte cycleState;
	
	private Thread thread;
	
	private int lastKey;
	
	/**
	 * One-element array holding the position within the current key's character row; handleKey
	 * masks it to 0..127 and runLoop zeroes it after a timeout.
	 */
	private short[] cycleIndex;
	
	/**
	 * Passes of runLoop since the last key press; handleKey sets it to 0, and when it reaches 4
	 * the pending multi-tap character is committed.
	 */
	private byte cycleDelay;
	
	private boolean isKeyChanged;

	/**
	 * Row n lists the characters of digit key n in press order, ending with the digit itself, so
	 * row 7 gives p, q, r, s, 7; a long press picks the last entry.
	 */
	private static final char[][] lowerCaseKeys = { { ' ', '0' },
			{ '.', '/', ':', '@', ',', '_', '?', '=', '-', '%', '&', '1' },
			{ 'a', 'b', 'c', '2' }, { 'd', 'e', 'f', '3' },
			{ 'g', 'h', 'i', '4' }, { 'j', 'k', 'l', '5' },
			{ 'm', 'n', 'o', '6' }, { 'p', 'q', 'r', 's', '7' },
			{ 't', 'u', 'v', '8' }, { 'w', 'x', 'y', 'z', '9' } };
	
	private static final char[][] upperCaseKeys = { { ' ', '0' },
			{ '.', '/', ':', '@', ',', '_', '?', '=', '-', '%', '&', '1' },
			{ 'A', 'B', 'C', '2' }, { 'D', 'E', 'F', '3' },
			{ 'G', 'H', 'I', '4' }, { 'J', 'K', 'L', '5' },
			{ 'M', 'N', 'O', '6' }, { 'P', 'Q', 'R', 'S', '7' },
			{ 'T', 'U', 'V', '8' }, { 'W', 'X', 'Y', 'Z', '9' } };
	
	/**
	 * '#' cycles through LOWERCASE, NUMERIC and UPPERCASE in that order, unless the constraint
	 * bits force NUMERIC.
	 */
	private byte charMode;

	private static final byte LOWERCASE = 1;
	
	private static final byte UPPERCASE = 0;
	
	private static final byte NUMERIC = 2;
	
	/**
	 * Set by open; it enables command 11 and adds optionCommand to the standard TextBox.
	 */
	private boolean soundHint;
	
	/**
	 * Counts repeat events of a held clear key; handleKey wipes everything before the caret once
	 * it reaches 5, and a key release sets it back to 0.
	 */
	private int repeatCounter;
	
	/**
	 * Created eagerly when the class loads; getInstance fills in canvas later if AppContext had no
	 * instance yet.
	 */
	private static TextEntry instance = new TextEntry();
	
	/**
	 * Set by a press outside the field, so only a press followed by a release outside it runs the
	 * close command in onPointerEvent.
	 */
	private boolean pointerHeld;

	public static TextEntry getInstance()
	{
		// The instance may be made while AppContext is still being built, before its instance is set.
		if (instance.canvas == null)
			instance.canvas = AppContext.getInstance();
		return instance;
	}
	
	/**
	 * Constructing also resets the static displayMode and urlMode; the initial length limit is
	 * whatever DeviceInfo allows of 2048.
	 */
	public TextEntry()
	{
 		displayMode = inlineMode;
		mode = standard;
 		state = uninit;
 		urlMode = false;
 		menu = null;
 		prevMenu = null;
 		canvas = AppContext.getInstance();
 		bounds = new short[4];
 		borderStyle = BORDER_FILLED;
 		canvasArrow = false;
 		yOffset = 0;
 		active = false;
 		editing = false;
 		caretPos = 0;
 		scrollX = 0;
 		text = null;
 		suggestion = null;
 		font = 0;
 		charMode = LOWERCASE;
 		soundHint = false;
 		flags = 0;
 		maxLength = DeviceInfo.getInstance().clampLength(2048);
 		cycleState = 0;
 		thread = null;
 		lastKey = 0;
 		cycleIndex = new short[]{0};
 		cycleDelay = 0;
 		isKeyChanged = false;
 		pointerHeld = false;
 		repeatCounter = 0;
	}
	
	/**
	 * Command ids match those given to the menu in showEditor and handled in handleCommand.
	 * Commands 5, 9, 2 and 10 also need editing. Command 9 further needs some text or suggestion
	 * and neither the PASSWORD nor the UNEDITABLE bit. Commands 2 and 10 need a non-empty history
	 * and no UNEDITABLE bit. Ids not listed here stay enabled.
	 */
	public final boolean isCommandEnabled(int iCmd)
	{
		boolean flag = true;
		switch (iCmd)
		{
			case 9:
				flag = !((text == null || text.length() <= 0) && (suggestion == null || suggestion.length() <= 0) || (flags & 0x20000) != 0 || (flags & 0x10000) != 0);
				flag = editing && flag;
				break;
			case 1:
				flag = text.length() > 0 || suggestion != null && suggestion.length() > 0;
				break;
			case 5:
				flag = text.length() > 0 || suggestion != null && suggestion.length() > 0;
				flag = editing && flag;
				break;
			case 3:
				flag = text.length() > 0 || suggestion != null && suggestion.length() > 0;
				break;
			case 7:
				flag = canvas.findState.matchCount != 0;
				break;
			case 2:
			case 10:
				if (Config.history == null || Config.history.size() <= 0 || (flags & 0x20000) != 0)
					flag = false;
				flag = editing && flag;
				break;
			case 4:
				flag = (flags & 0x20000) == 0;
				break;
			case 11:
				flag = soundHint;
				break;
			default:
				break;
		}
		return flag;
	}
	
	/**
	 * Presets kind, text, flags, limit and soundHint without showing anything. A null value keeps
	 * the previous text, and charMode is only forced to NUMERIC here, never reset.
	 */
	public final void open(byte bType, String value, int nFlags, int nMaxChars, boolean flag)
	{
		mode = bType;
		if (value != null)
		{
			if (text == null)
				text = new StringBuffer(value);
			else
			{
				text.setLength(0);
				text.append(value);
			}
		}
		flags = nFlags;
		maxLength = nMaxChars;
		if ((flags & 2) != 0 || (flags & 3) != 0)
			charMode = NUMERIC;
		soundHint = flag;
	}
	
	public final void resetCharMode()
	{
		charMode = LOWERCASE;
	}
	
	public final boolean isIdle()
	{
		boolean flag = false;
		if (state == idleState)
			flag = true;
		return flag;
	}
	
	/**
	 * Example: a url field with text "ab" gets the url hint item and idleState. A normHint field
	 * with text but not editing gets its hint item and editingState. Clearing all text and the
	 * suggestion drops the hint and returns to editingState.
	 */
	public final void refreshState()
	{
		byte bState = state;
		if ((text == null || text.length() <= 0) && (suggestion == null || suggestion.length() <= 0))
		{
			state = editingState;
			hintItem = null;
		} else
		{
			if (mode == normHint)
				hintItem = new Command2(Strings.get(274), (short)-1);
			else
			if (mode == url)
				hintItem = new Command2(Strings.get(477), (short)-1);
			if (mode == normHint && !editing)
				state = editingState;
			else
				state = idleState;
		}
		// Commands and the repaint run on an actual state change; otherwise the bar takes the new Go (or Search)
		if (state != bState)
			updateItems();
		else if (hintItem != null)
			canvas.updateSoftkeys();
	}
	
	/**
	 * Picks the softkey item for the current state and tells an active NativeInput whether any
	 * text or suggestion is present; editingState can be empty, while idleState always reports
	 * text.
	 */
	private final void updateItems()
	{
		if (state == editingState)
		{
			activeItem = mainItem;
			if (NativeInput.isActive())
				if ((getText() == null || getText().equalsIgnoreCase("")) && (suggestion == null || suggestion.equalsIgnoreCase("")))
					NativeInput.getInstance().setTextPresent(false);
				else
					NativeInput.getInstance().setTextPresent(true);
		} else
		{
			activeItem = defaultItem;
			if (NativeInput.isActive())
				NativeInput.getInstance().setTextPresent(true);
		}
		canvas.updateSoftkeys();
		canvas.invalidate(8);
	}
	
	/**
	 * True under the same constraint-bit test that selects numeric entry in open and showEditor.
	 */
	public final boolean isMultiline()
	{
		boolean flag = false;
		if ((flags & 2) != 0 || (flags & 3) != 0)
			flag = true;
		return flag;
	}
	
	/**
	 * In inline mode a TextBox replaces the canvas. In dialog mode it styles the field by kind,
	 * loads value with the caret at its end, shows NativeInput when supported and there is room,
	 * rebuilds the menu and softkey items, and refreshes state. It then starts the background
	 * thread, or wakes runLoop if a thread already exists. Any other display mode does nothing.
	 */
	public final void showEditor(byte bType, byte bDisplayMode, String value, int maxChars, int nFlags)
	{
		displayMode = bDisplayMode;
		mode = bType;
		if (bDisplayMode == inlineMode)
			createTextBox(bType, value, maxChars, nFlags);
		else
		{
			if (bDisplayMode == dialogMode)
            {
				active = true;
				editing = true;
				String label = Strings.get(22);
				switch (bType)
				{
				case 0: // '\0'
					color = Config.colors[467];
					borderStyle = 1;
					canvasArrow = false;
					label = Strings.get(22);
					break;

				case 1: // '\001'
					color = Config.colors[172];
					borderStyle = 0;
					canvasArrow = false;
					label = Strings.get(274);
					break;

				case url:
					color = Config.colors[172];
					borderStyle = 0;
					canvasArrow = true;
					label = Strings.get(477);
					break;

				case normHint:
					color = Config.colors[172];
					borderStyle = 0;
					canvasArrow = true;
					label = Strings.get(274);
					break;

				default:
					break;
				}
				
				// A font chosen earlier is kept; only -1 falls back to the canvas default style.
				font = font != -1 ? font : (int)AppContext.defaultStyle;
				charMode = LOWERCASE;
				maxLength = maxChars;
				flags = nFlags;
				if ((flags & 2) != 0 || (flags & 3) != 0)
					charMode = NUMERIC;
				if (text == null)
					text = new StringBuffer(value);
				else
				{
					text.setLength(0);
					text.append(value);
				}
				caretPos = text.length();
				if (DeviceInfo.supportsNativeInput() && hasRoomForHint())
				{
					NativeInput.getInstance().show();
					NativeInput.getInstance().setCharMode(charMode);
					NativeInput.getInstance().setLabel(8, label);
				}
				if (menu != null)
					menu.clearItems();
				// The second argument of each item is the command id that handleCommand runs and
				// isCommandEnabled checks.
				menu = new Menu(-126);
				if (bType != password)
				{
					if (bType == normHint)
						menu.addTextItem(Strings.get(274), 1);
					else
						menu.addTextItem(Strings.get(180), 1);
				}
				if (bType == url)
					menu.addTextItem(Strings.get(181), 3);
				else
				if (bType == password)
					menu.addTextItem(Strings.get(449), 7);
				if (bType == standard)
					menu.addTextItem(Strings.get(526), 11);
				menu.addTextItem(Strings.get(340), 2);
				menu.addTextItem(Strings.get(182), 4);
				if (bType == normHint)
					menu.addTextItem(Strings.get(295), 9);
				menu.addTextItem(Strings.get(183), 5);
				menu.addTextItem(Strings.get(184), 8);
				// Read before setMenu so that reset can restore the popup that was showing before
				// the editor.
				prevMenu = canvas.getPopup();
				canvas.setMenu(menu);
				defaultItem = new Command2(Strings.get(185), (short)-1);
				mainItem = new Command2(Strings.get(184), (short)-1);
				auxItem = canvas.softkeyItem;
				
				// Runs after mainItem and defaultItem exist, because updateItems copies one of
				// them into activeItem.
				refreshState();
				// Outside dialog mode runLoop waits on this object, so a later open only needs
				// notify to wake it.
				if (thread == null)
				{
					thread = new TickThread(27, this);
					thread.start();
				} else
				{
					synchronized (this)
					{
						notify();
					}
				}
				canvas.invalidate(0x40000);
            }
        }
    }
	
	/**
	 * Reopens the field in another display mode, keeping its kind, current text, limit and flags.
	 */
	public final void setMode(byte bDisplayMode)
	{
		showEditor(mode, bDisplayMode, getText(), maxLength, flags);
	}
	
	/**
	 * The cases use the kind values (inlineMode equals standard, 0). Every box also gets cancel,
	 * back, menu and exit commands, with the canvas as its listener, before it becomes the current
	 * displayable.
	 */
	private void createTextBox(byte bType, String value, int maxChars, int nFlags)
	{
		javax.microedition.lcdui.TextBox textbox = null;
		switch (bType)
		{
		case inlineMode: // '\0'
			try
			{
				textbox = new javax.microedition.lcdui.TextBox(Strings.get(123), value, maxChars, nFlags);
			} catch (IllegalArgumentException exception)
			{	
				exception.printStackTrace();
				// a numeric box rejects non-digit content, so strip it and retry
				if ((nFlags & TextField.NUMERIC) != 0)
				{
					StringBuffer stringbuffer = new StringBuffer(value);
					// Example: "12a3" becomes "123"; stepping i back after each deletion makes the
					// loop check the character that shifted into place.
					for (int i = 0; i < stringbuffer.length(); i++)
						if (stringbuffer.charAt(i) < '0' || stringbuffer.charAt(i) > '9')
						{
							stringbuffer.deleteCharAt(i);
							i--;
						}

					value = stringbuffer.toString();
					// In dialog mode the canvas field shows the stripped text too.
					if (isDialogMode())
					{
						setText(stringbuffer.toString());
					}
				}
				// a box also rejects text longer than the maximum size, so cut it and retry
				if (value != null && value.length() > maxChars)
					value = value.substring(0, maxChars);
				textbox = new javax.microedition.lcdui.TextBox(Strings.get(123), value, maxChars, nFlags);
			}
			textbox.addCommand(canvas.okCommand);
			if (soundHint)
				textbox.addCommand(canvas.optionCommand);
			break;

		case password: // '\001'
			textbox = new javax.microedition.lcdui.TextBox(Strings.get(447), value, maxChars, TextField.ANY);
			textbox.addCommand(canvas.okCommand);
			break;

		case url: // '\002'
			textbox = new javax.microedition.lcdui.TextBox("URL", value, maxChars, TextField.URL);
			textbox.addCommand(canvas.okCommand);
			if (TextEntry.urlMode)
				textbox.addCommand(canvas.urlModeCommand);
			textbox.addCommand(canvas.goCommand);
			break;

		case normHint: // '\003'
			textbox = new javax.microedition.lcdui.TextBox(Strings.get(274), value, maxChars, TextField.ANY);
			textbox.addCommand(canvas.okCommand);
			textbox.addCommand(canvas.hintCommand);
			textbox.addCommand(canvas.goCommand);
			break;
		}
		textbox.addCommand(canvas.cancelCommand);
		textbox.addCommand(canvas.backCommand);
		textbox.addCommand(canvas.menuCommand);
		textbox.addCommand(canvas.exitCommand);
		textbox.setCommandListener(canvas);
		canvas.display.setCurrent(textbox);
	}
	
	/**
	 * True only on a non-QWERTY device outside input mode 2, and when the field's bottom plus 184
	 * px stays above the canvas height. Example: y 40, height 20 and canvas 320 give 244 < 320, so
	 * true. A standard field tests its height alone, since paint moves it to the page item.
	 */
	public final boolean hasRoomForHint()
	{
		boolean flag = false;
		boolean flag1 = !DeviceChecker.isQwerty() && isAvailable();
		if (mode == standard)
			flag = flag1 && bounds[3] + 184 < canvas.getHeight();
		else
			flag = flag1 && bounds[1] + bounds[3] + 184 < canvas.getHeight();
		return flag;
	}
	
	/** The field uses the phone's own TextBox (input mode 2) rather than the in-canvas editor. */
	public final boolean isNative()
	{
		return !isAvailable();
	}
	
	/** Whether the find box can be typed into: it needs the in-canvas editor. */
	public static boolean supportsSearch()
	{
		return isAvailable();
	}
	
	/** Height of the field box that has to stay visible above the on-screen keypad. */
	public final int getPanelHeight()
	{
		return bounds == null ? 0 : bounds[3];
	}
	
	public static boolean isAvailable()
	{
		boolean flag = false;
		if (Config.inputMode != 2)
			flag = true;
		return flag;
	}
	
	/**
	 * Restores the earlier menu, returns to inline mode, hides NativeInput and clears text,
	 * suggestion, caret, multi-tap and softkey state. Clearing active ends runLoop's loop, and
	 * clearing thread makes the next showEditor start a new one.
	 */
	public final void reset()
	{
		active = false;
		// The menu that was shown before the editor opened comes back, into the slot show read it from (pendingPopup while
		// in the dialog mode); put back after leaving the mode, it replaced the page's own menu (a bookmark list's Options)
		canvas.setMenu(prevMenu);
		displayMode = inlineMode;
		urlMode = false;
		if (NativeInput.isActive())
			NativeInput.getInstance().hide();
		text.setLength(0);
		text = null;
		suggestion = null;
		cycleState = 0;
		caretPos = 0;
		scrollX = 0;
		yOffset = 0;
		canvas.keyState = 2;
		lastKey = 0;
		cycleIndex[0] = 0;
		cycleDelay = 0;
		thread = null;
		menu = null;
		defaultItem = null;
		mainItem = null;
		auxItem = null;
		activeItem = null;
		state = uninit;
		canvas.updateSoftkeys();
	}
	
	public static boolean isDialogMode()
	{
		boolean ret = false;

		if(displayMode == dialogMode)
		{
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Runs a menu or key command by id. 8 and 1 go to the canvas as event -94 with subcodes 2 and
	 * 1. 10 appends the newest history entry. 2 saves the current displayable and shows the
	 * history list. 4 opens the platform TextBox with text plus suggestion. 5 clears both. 6
	 * deletes one character. 9 copies when there is text. 11 resets the field and clears the
	 * current item's node store.
	 */
	public final void handleCommand(int commandId)
	{
		switch (commandId)
		{
		case 8:
			canvas.handleEvent((byte)-94, (byte)2, null);
			break;
			
		case 10:
			if (Config.history != null && Config.history.size() > 0)
			{
				String last = (String)Config.history.firstElement();
				text.append(last);
				canvas.appendText(text.toString());
			}
			break;
			
		case 2:
			canvas.screenStack.push(canvas.display.getCurrent());
			canvas.showHistory();
			canvas.historyShown = true;
			setSuggestion("");
			break;
			
		case 1:
			canvas.handleEvent((byte)-94, (byte)1, null);
			break;
		
		case 4:
		{
			String s = "";
			if (getText() != null)
				s = s + getText();
			if (suggestion != null)
				s = s + suggestion;
			if(isDialogMode())
	        	urlMode = true;
			createTextBox(mode, s, maxLength, flags);
			break;
		}
		
		case 5:
			setText("");
			if (suggestion != null)
				suggestion = "";
			break;
		
		case 3:
			canvas.handleEvent((byte)-94, (byte) 7, new Object[] { "msg_open_in_new" });
			break;
			
		case 6:
			deleteChar();
			refreshState();
			break;
		
		case 7:
			canvas.handleEvent((byte)-94, (byte) 7, new Object[] { "msg_find_previous" });
			break;
			
		case 9:
			if (StringUtil.isBufferEmpty(text) && StringUtil.isEmpty(suggestion))
			{
				break;
			}
			canvas.performCopyAction(5);
			break;
			
		case 11:
			reset();
			canvas.getCurrentPage().getCurrentItem().nodeStore.clear();
			break;
		default:
			break;
		}
	}
	
	public final void setBounds(short nX, short nY, short nWidth, short nHeight)
	{
		bounds[0] = nX;
		bounds[1] = nY;
		bounds[2] = nWidth;
		bounds[3] = nHeight;
	}
	
	public final int getHeight()
	{
		return bounds[3];
	}
	
	/**
	 * Replaces the whole text, places the caret at its end, ends any multi-tap cycle and refreshes
	 * the softkeys.
	 */
	public final void setText(String value)
	{
		if (text == null)
			text = new StringBuffer();
		else
			text.setLength(0);
		text.append(value);
		caretPos = text.length();
		cycleState = 0;
		refreshState();
	}
	
	/**
	 * Inserts at the caret and moves the caret past the new text; unlike insertChar it neither
	 * checks maxLength nor calls refreshState.
	 */
	public final void insertText(String value)
	{
		text.insert(caretPos, value);
		caretPos += value.length();
		cycleState = 0;
	}
	
	/**
	 * Only a blank suggestion triggers refreshState; a non-blank one is stored and appears at the
	 * next paint.
	 */
	public final void setSuggestion(String suggestion)
	{
		this.suggestion = suggestion;
		if (StringUtil.isBlank(suggestion))
			refreshState();
	}
	
	public final String getText()
	{
		String text = null;
		if (this.text != null)
			text = this.text.toString();
		return text;
	}
	
	
	/**
	 * Draws only while active in a non-inline mode. It clears the translation, clips to bounds,
	 * draws background and arrow, scrolls so the caret shows, and draws the characters, caret and
	 * suggestion. After restoring the clip it draws the mode label and multi-tap popup just above
	 * the field, or below it when the field is near the top.
	 */
	public final void paint(Painter painter)
	{
		if (displayMode != inlineMode && active)
		{
			int indentX = painter.offsetX;
			int indentY = painter.offsetY;
			painter.setTranslation(0, 0);
			painter.setFont(font);
			painter.setStrokeStyle(29);
			painter.save();
			if (mode == standard)
			{
				WebPage webpage = canvas.getCurrentPage().getCurrentItem();
				int position[] = canvas.getBounds(webpage);
				bounds[0] = (short)position[0];
				bounds[1] = (short)position[1];
			}
			painter.clip(bounds[0], bounds[1], bounds[2], bounds[3]);
			try
			{
				painter.setColor(color);
				if (borderStyle == BORDER_FILLED)
				{
					painter.fillRect(bounds[0] + 1, bounds[1] + 1, bounds[2] - 2, bounds[3] - 2);
					painter.setColor(Config.colors[148]);
					painter.drawRect(bounds[0], bounds[1], bounds[2], bounds[3], 0);
				} else
				if (borderStyle == BORDER_NONE)
				{
					painter.fillGradientRect(bounds[0] + 1, bounds[1] + 2, bounds[2] - 2, bounds[3] - 4, color, color, 0);
					painter.setColor(Config.colors[167]);
					painter.drawFrame(bounds[0], bounds[1], bounds[2], bounds[3]);
				}
				int availWidth = bounds[2] - 8;
				int rightEdge = bounds[0] + bounds[2];
				int arrowSpace = 0;
				if (canvasArrow)
				{
					int arrowX = (bounds[0] + bounds[2]) - 14;
					int arrowY = bounds[1] + (bounds[3] - 4 >> 1);
					painter.setColor(Config.colors[184]);
					painter.drawLine(arrowX, arrowY, arrowX + 6, arrowY);
					painter.drawLine(arrowX + 1, arrowY + 1, arrowX + 5, arrowY + 1);
					painter.drawLine(arrowX + 2, arrowY + 2, arrowX + 4, arrowY + 2);
					painter.drawLine(arrowX + 3, arrowY + 3, arrowX + 3, arrowY + 3);
					arrowSpace = 2 * StringUtil.charWidth(font, 'm');
					availWidth -= arrowSpace + 14;
					rightEdge -= arrowSpace + 14;
				}
				int caretOffset = 0;
				if (caretPos > 0)
					caretOffset = StringUtil.stringWidth(font, text.toString().substring(0, caretPos));
				// scroll so that the caret stays visible
				if (scrollX + caretOffset < availWidth && caretOffset < availWidth)
				{
					if (scrollX + caretOffset < 0)
						scrollX = -caretOffset;
					else
					if (caretOffset < availWidth)
						scrollX = 0;
				} else
				{
					scrollX = availWidth - caretOffset;
				}
				int drawX = bounds[0] + 4 + scrollX;
				int lineHeight = StringUtil.fontHeight(font);
				// Centres one text line vertically; height 20 and line height 13 give (20 - 13 +
				// 1) >> 1 = 4.
				int drawY = bounds[1] + (bounds[3] - lineHeight + 1 >> 1);

				int caretX = 4;
				int length = text != null ? text.length() : 0;
				// Characters left of the inner margin only advance drawX, and drawing stops at the
				// first character that starts past rightEdge.
				for (int index = 0; index < length; index++)
				{
					char c = '\uFFFF';
					char actual = '\uFFFF';
					if ((flags & 0x10000) != 0)
						c = '*';
					else
					{
						actual = text.charAt(index);
						c = actual;
					}
					// The character being cycled is drawn as itself even under PASSWORD, so the
					// selected letter stays visible.
					if (index == caretPos - 1)
						if (cycleState == 1)
							c = text.charAt(index);
					int charWidth = StringUtil.charWidth(font, c);
					if (drawX + charWidth < bounds[0] + 4)
					{
						drawX += charWidth;
						continue;
					}
					if (drawX > rightEdge)
						break;
					painter.setColor(Config.colors[170]);
					if (index == caretPos - 1)
						if (cycleState == 1)
						{
							painter.setColor(Config.colors[173]);
							painter.fillRect(drawX, drawY, charWidth, lineHeight);
							painter.setColor(Config.colors[171]);
							c = text.charAt(index);
						}
					painter.drawChar(c, drawX, drawY);
					drawX += charWidth;
					if (index == caretPos - 1)
						caretX = drawX - 1;
				}
				// With the caret at 0 the line sits at the inner left margin; otherwise it sits
				// just right of the character before the caret.
				if (caretPos == 0)
					caretX = bounds[0] + 4;
				caretX++;
				painter.setColor(Config.colors[186]);
				// While cycling, the caret line is hidden and the candidate character is
				// highlighted instead.
				if (editing && cycleState != 1)
					painter.drawLine(caretX, bounds[1] + 4, caretX, bounds[1] + bounds[3] - 4);
				if (suggestion != null && suggestion.length() > 0)
				{
					// Adds arrowSpace back, so the suggestion may run into the space kept free
					// beside the arrow.
					int suggestionWidth = rightEdge - drawX + arrowSpace;
					painter.setColor(Config.colors[173]);
					painter.fillRect(drawX, drawY, Math.min(StringUtil.stringWidth(font, suggestion), suggestionWidth), StringUtil.fontHeight(font));
					painter.setColor(Config.colors[171]);
					painter.drawString(suggestion, drawX, drawY, suggestionWidth, lineHeight, 1, 2, "", false, 0);
				}
				AppContext.getInstance();
				AppContext.refreshRegion(painter, bounds[0], bounds[1], bounds[2], bounds[3]);
				painter.setTranslation(indentX, indentY);
			}
			catch (Throwable throwable) { }
			// Still runs when drawing threw, because the catch above swallows every Throwable.
			painter.restore();
			if (isDialogMode() && text.length() <= maxLength)
			{
				if (!DeviceChecker.isQwerty() || NativeInput.isActive())
				{
					painter.setFont(font);
					int boxHeight = StringUtil.fontHeight(font);
					int boxRight = bounds[0] + bounds[2];
					int boxY = bounds[1] - boxHeight - 2 - yOffset;
					if (boxY <= 0)
						boxY = bounds[1] + bounds[3] + 2;
					if (!NativeInput.isActive())
					{
						String label = getModeLabel();
						int labelWidth = StringUtil.stringWidth(font, "ABC") + 2;
						// The standard kind gets its mode label from paintTop instead.
						if (mode != 0)
						{
							boxRight -= labelWidth;
							painter.setColor(Config.colors[187]);
							painter.drawRect(boxRight, boxY, labelWidth, boxHeight, 0);
							painter.fillRect(boxRight + 1, boxY + 1, labelWidth - 2, boxHeight - 2);
							painter.setColor(Config.colors[188]);
							painter.drawString(label, boxRight + 1, boxY);
							AppContext.getInstance();
							AppContext.refreshRegion(painter, boxRight, boxY, labelWidth, boxHeight);
						}
					}
					// Digit key codes '0' to '9' (48 to 57) become table rows 0 to 9; '7' gives
					// row 7, shown as p q r s 7, with the current character highlighted.
					int keyIndex = lastKey - 48;
					char table[][] = getCharTable();
					// popup with the characters of the key being cycled
					if (!(DeviceInfo.hideCharPopup()) && cycleState == 1 && charMode != 2)
					{
						int popupWidth = StringUtil.charsWidth(font, table[keyIndex]) + 6;
						char current = text.charAt(caretPos - 1);
						int popupX = boxRight - popupWidth;
						painter.setColor(Config.colors[187]);
						painter.drawRect(popupX, boxY, popupWidth, boxHeight, 0);
						painter.fillRect(popupX + 1, boxY + 1, popupWidth - 2, boxHeight - 2);
						popupX += 3;
						for (int index = 0; index < table[keyIndex].length; index++)
						{
							painter.setColor(Config.colors[188]);
							if (current == table[keyIndex][index])
							{
								painter.setColor(Config.colors[189]);
								painter.fillRect(popupX, boxY + 1, StringUtil.charWidth(font, table[keyIndex][index]), boxHeight - 2);
								painter.setColor(Config.colors[188]);
							}
							painter.drawChar(table[keyIndex][index], popupX, boxY + 1);
							popupX += StringUtil.charWidth(font, table[keyIndex][index]);
						}

						AppContext.getInstance();
						AppContext.refreshRegion(painter, popupX, boxY, popupWidth, boxHeight);
					}
				}
			}
		}
	}
	
	/**
	 * When a suggestion shows, the first backspace only drops it and reports the current text to
	 * the canvas again. Otherwise it removes the character before the caret, keeping the caret at
	 * 0 or above. Either way any multi-tap cycle ends.
	 */
	private void deleteChar()
	{
		if (suggestion != null && suggestion.length() > 0)
		{
			suggestion = "";
			canvas.handleEvent((byte)-94, (byte)0, text.toString());
		} else
		{
			if (caretPos - 1 >= 0)
				text.deleteCharAt(caretPos - 1);
			caretPos--;
			if (caretPos < 0)
				caretPos = 0;
		}
		canvas.invalidate(0x40000);
		cycleState = 0;
	}
	
	/**
	 * At maxLength the character is dropped without notice; otherwise it goes in at the caret and
	 * refreshState updates the softkeys.
	 */
	private void insertChar(char c)
	{
		if (text.length() < maxLength)
		{
			text.insert(caretPos, c);
			caretPos++;
			isKeyChanged = false;
            refreshState();
		}
	}
	
	/**
	 * Action 0 is a press and 1 a repeat, per the code below, while action 2 ends a key (repeat
	 * count reset, commit on key 8). While a popup is open, or for pass-through or empty-field
	 * keys, only action 2 is forwarded to the page. Key -9 runs command 8.
	 */
	public final void handleKey(int iKeyCode, int iGameAction) 
	{
		Menu m;
		if ((m = canvas.getPopup()) != null && m.open ||
				KeyCodes.isPassThroughKey(iKeyCode) && !NativeInput.isActive() ||
				KeyCodes.isEmptyFieldKey(iKeyCode) && state == editingState)
		{
			if(iGameAction == 2)
			{
				canvas.getCurrentPage().dispatchKey(iKeyCode, iGameAction, new int[]{0});
			}
			
			return;
		}
		
		if (iKeyCode == -9)
		{
			if (iGameAction == 0)
				handleCommand(8);
			return;
		}
		
		cycleDelay = 0;
		// Must be computed before lastKey is overwritten, since it compares the new key with the
		// previous one.
		isKeyChanged = lastKey != iKeyCode;
		lastKey = iKeyCode;
		if (iKeyCode == -7 && state == idleState)
        {
            iKeyCode = -8;
        }
		
		switch (iGameAction)
		{
		case 0:
		case 1:
			// A press deletes one character. While held, repeats delete one at a time until
			// repeatCounter reaches 5; then the sixth repeat clears everything before the caret,
			// and every fifth repeat after that does the same.
			if (KeyCodes.isClearKey(iKeyCode))
			{
				if (editing)
				{
					if (iGameAction == 1)
					{
						if (repeatCounter >= 5)
						{
							if (caretPos >= 0)
							{
								text.delete(0, caretPos);
								caretPos = 0;
							}
							if (suggestion != null)
								suggestion = "";
							repeatCounter = 0;
						} else
						{
							deleteChar();
						}
						repeatCounter++;
					} else
					{
						deleteChar();
					}
				}
				break;
			}
			
			if (!KeyCodes.isNavigationKey(iKeyCode) && iKeyCode != 8 && iKeyCode != 10 && iKeyCode != 13)
			{
				// When not editing, only '#' and '*' do anything.
				if (!editing && (char)iKeyCode != '#' && (char)iKeyCode != '*')
					break;
				
				if ((flags & 0x20000) == 0)
				{
					// At the limit a new character is refused, but pressing the same key again
					// while cycling is allowed, since it replaces the last character. Example:
					// limit 5 with "abcd" plus a cycling 'e': another '3' gives 'f', while '4' is
					// refused.
					if (text.length() > maxLength || 
							text.length() == maxLength && cycleState == 0 || 
							text.length() == maxLength && isKeyChanged)
					{
						cycleState = 0;
						return;
					}
					
					// On a QWERTY device without NativeInput, printable ASCII codes are inserted
					// as they are.
					if (!NativeInput.isActive() && DeviceChecker.isQwerty() && iKeyCode >= 32 && iKeyCode <= 126)
					{
						insertChar((char)iKeyCode);
						canvas.invalidate(0x40000);
						return;
					}
					
					// '#' steps through the character modes, except under a numeric constraint,
					// where it only forces NUMERIC.
					if ((char)iKeyCode == '#')
					{
						if ((flags & 2) == 0 && (flags & 3) == 0)
						{
							if (charMode == LOWERCASE)
								charMode = NUMERIC;
							else
							if (charMode == NUMERIC)
								charMode = UPPERCASE;
							else
							if (charMode == UPPERCASE)
								charMode = LOWERCASE;
							if (DeviceInfo.supportsNativeInput())
								NativeInput.getInstance().setCharMode(charMode);
							cycleState = 0;
							canvas.invalidate(0x40000);
							return;
						}
						charMode = NUMERIC;
						return;
					}
					
					// '*' opens the platform TextBox through command 4.
					if ((char)iKeyCode == '*')
					{
						editing = true;
						handleCommand(4);
						return;
					}
					
					if (suggestion != null)
					{
						suggestion = "";
					}
					
					if (KeyCodes.isDigitKey(iKeyCode))
					{
						if (charMode == NUMERIC && (iGameAction == 0 || iGameAction == 1))
						{
							insertChar((char)iKeyCode);
							canvas.invalidate(0x40000);
							return;
						}
						char table[][] = getCharTable();
						// multi-tap: each press moves to the next character of the key
						if (iGameAction == 0)
						{
							if (isKeyChanged)
								cycleIndex[0] = 0;
							// Example: three quick presses of '2' give 'a', then 'b', then 'c',
							// each replacing the last; a fourth gives '2' and a fifth wraps to
							// 'a'. The mask keeps the counter bounded.
							char next = table[iKeyCode - 48][cycleIndex[0]++ % table[iKeyCode - 48].length];
							cycleIndex[0] &= 0x7f;
							if (cycleState == 1 && !isKeyChanged)
								text.setCharAt(caretPos - 1, next);
							else
								insertChar(next);
							cycleState = 1;
							canvas.invalidate(0x24007a);
							return;
						}
						// holding the key selects its last character (the digit)
						if (iGameAction == 1 && cycleState == 1)
						{
							char last = table[iKeyCode - 48][table[iKeyCode - 48].length - 1];
							char previous = text.charAt(caretPos - 1);
							text.setCharAt(caretPos - 1, last);
							if (previous != last)
								canvas.invalidate(0x240000);
							cycleState = 1;
						}
					}
				}
				return;
			}
			
			// Key 8 does nothing on press or repeat; its action 2 below runs command 1.
			if (iKeyCode == 8)
				return;
			
			switch (iKeyCode)
			{
			// Keys 1 and 6 go to the canvas with their code as event -94, subcode 3.
			case 1:
			case 6:
				canvas.handleEvent((byte)-94, (byte)3, new Integer(iKeyCode));
				break;
			case 2:
			case 5:
				// While editing, left or right first accepts a suggestion; normHint puts the caret
				// at the end. Otherwise 2 moves the caret left and 5 right, wrapping from 0 to the
				// end and from the end to 0. When not editing the key goes to the canvas.
				if (editing)
				{
					if (suggestion != null && suggestion.length() > 0)
					{
						text.append(suggestion);
						if (mode == normHint)
							caretPos = text.length();
						else
							caretPos += suggestion.length();
						suggestion = "";
					} else
					if (iKeyCode == 2)
					{
						caretPos--;
						if (caretPos < 0)
							caretPos = text.length();
					} else
					{
						caretPos++;
						if (caretPos > text.length())
							caretPos = 0;
					}
					canvas.invalidate(0x40000);
					cycleState = 0;
					break;
				}
				canvas.handleEvent((byte)-94, (byte)3, new Integer(iKeyCode));
				break;
			case 8:
			case 10:
			case 13:
				if (8 == iKeyCode && iGameAction != 2)
					break;
				handleCommand(1);
				cycleState = 0;
				break;
			default:
				break;
			}
			// Any navigation key commits a pending multi-tap character.
			cycleState = 0;
			return;
		
		case 2:
			repeatCounter = 0;
			if (iKeyCode == 8)
			{
				handleCommand(1);
				cycleState = 0;
				return;
			}
			// Deletes made during the press skip refreshState, so the softkeys are updated when
			// the key ends.
			if (KeyCodes.isClearKey(iKeyCode))
				refreshState();
			
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns false only while inactive. A press inside accepts the suggestion. Action 2 inside
	 * shows NativeInput if it is hidden and there is room; other non-zero actions inside move the
	 * caret. A press then a release outside runs command 8 for password fields and 1 otherwise.
	 */
	public final boolean onPointerEvent(int mouseX, int mouseY, int action)
	{
		if (!active)
			return false;
		if (StringUtil.inRect(mouseX, mouseY, bounds[0], bounds[1], bounds[2], bounds[3]))
		{
			editing = true;
			if (action == 0 && suggestion != null && suggestion.length() > 0)
			{
				text.append(suggestion);
				caretPos += suggestion.length();
				suggestion = "";
			}
			if (!NativeInput.isActive() && action == 2 && hasRoomForHint())
			{
				NativeInput.getInstance().show();
				updateItems();
				NativeInput.getInstance().setCharMode(charMode);
				AppContext.getInstance().invalidate(0x24007a);
			} else if (action != 0)
			{
				// place the caret at the tapped character
				int offset = (mouseX - bounds[0]) - 4;
				boolean found = false;
				for (int i = 0; i < text.length(); i++)
				{
					if (StringUtil.stringWidth(font, text.toString().substring(0, i)) < offset)
						continue;
					caretPos = i;
					if (caretPos < 0)
						caretPos = 0;
					found = true;
					canvas.invalidate(0x40000);
					break;
				}

				if (!found)
				{
					caretPos = text.length();
					canvas.invalidate(0x40000);
				}
				return true;
			}
		} else
		{
			if (action == 0)
				pointerHeld = true;
			if (pointerHeld && action == 2)
			{
				pointerHeld = false;
				int command;
				if (mode == password)
					command = 8;
				else
					command = 1;
				handleCommand(command);
			}
		}
		return true;
	}
	
	/**
	 * NativeInput always paints first. Only a standard dialog field on a non-QWERTY device without
	 * NativeInput then gets its mode label, centred in the status bar, or on the bottom row when
	 * Config.bottomHint is set.
	 */
	public final void paintTop(Painter painter)
	{
		NativeInput.getInstance().paint(painter);
		if (isDialogMode() && text.length() <= maxLength && mode == standard && !DeviceChecker.isQwerty() && !NativeInput.isActive())
		{
			painter.setFont(font);
			int height = StringUtil.fontHeight(font);
			String label = getModeLabel();
			int width = StringUtil.stringWidth(font, "ABC") + 2;
			// Adds 10 px, and the text is drawn 5 px in, so the label has 5 px padding each side.
			width += 10;
			int x = (AppContext.getInstance().getWidth() - width) / 2;
			int y = canvas.statusBar.getY() + (canvas.statusBar.getHeight() - height) / 2;
			if (Config.bottomHint)
				y = canvas.getHeight() - height;
			painter.setColor(Config.colors[187]);
			painter.drawRect(x, y, width, height, 0);
			painter.fillRect(x + 1, y + 1, width - 2, height - 2);
			painter.setColor(Config.colors[188]);
			painter.drawString(label, x + 5, y);
		}
	}
	
	/**
	 * Any mode other than LOWERCASE, NUMERIC included, uses the uppercase rows; NUMERIC presses
	 * insert the digit before this table is read.
	 */
	private char[][] getCharTable()
	{
		char table[][] = null;
		if (charMode == LOWERCASE)
			table = lowerCaseKeys;
		else
			table = upperCaseKeys;
		return table;
	}
	
	private String getModeLabel()
	{
		String s = "";
		if (charMode == LOWERCASE)
			s = "abc";
		else
		if (charMode == UPPERCASE)
			s = "ABC";
		else
			s = "123";
		return s;
	}
	
	/**
	 * Loops while active. It reports the text to the canvas as event -94, subcode 0, whenever it
	 * differs from the last report and no multi-tap cycle is open, so the letters passed through
	 * while cycling are not reported. In dialog mode it sleeps 150 ms per pass; otherwise it waits
	 * on this object until showEditor notifies. Every Throwable is swallowed, so an interrupt only
	 * starts another pass.
	 */
	public final void runLoop()
	{
		int
			iSignalMode = canvas.signalMode;
		String
			str = text.toString();
		while (active)
		{
			String s = null;
			try
			{
				s = text.toString();
				if (cycleState != 1 && !StringUtil.equals(str, s))
				{
					str = s;
					canvas.handleEvent((byte)-94, (byte)0, s);
					canvas.invalidate(0x40000);
					canvas.flushRepaints();
				}
				// A pass in which signalMode changed neither counts toward nor performs the
				// multi-tap commit.
				if (iSignalMode != canvas.signalMode)
				{
					iSignalMode = canvas.signalMode;
				} else
				if (cycleDelay >= 4)
				{
					// the multi-tap timeout ran out: commit the current character
					cycleDelay = -1;
					cycleIndex[0] = 0;
					if (cycleState == 1)
					{
						cycleState = 0;
						canvas.invalidate(0x40000);
						canvas.flushRepaints();
					}
				} else
				if (canvas.keyState == 2)
					cycleDelay++;
				if (isDialogMode())
				{
					Thread.sleep(150L);
					continue;
				}
				synchronized (this)
				{
					wait();
				}
			}
			catch (Throwable throwable) { }
		}
	}
}
