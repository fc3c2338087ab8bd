package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextSelector {
	private static final int SCROLL_THRESHOLD = 6;

	private byte iconWidth;

	private byte iconHeight;

	private Command2 okOption;

	private Command2 cancelOption;

	public int charCount;

	private static final TextSelector instance = new TextSelector();

	private static final int slotHeight = AppContext.getInstance().getHeight() / 5;

	private AppContext screen;

	public static int touchX;

	public static int touchY;

	private int maxLength;

	private Vector segments;

	public Command2 currentItem;

	public Command2 focusItem;

	private Command2 selectOption;

	private boolean startPending;

	private boolean endPending;

	private boolean overflow;

	private boolean waiting;

	private TickThread thread;

	// current start and end of the selected text
	private Object[] startRange;

	private Object[] endRange;

	private int textLength;

	// copies of the start and end as they were last painted
	private Object[] startSaved;

	private Object[] endSaved;

	private byte state;

	private int anchorX;

	public boolean suppressed;

	private int scrollY;

	private Object[] pendingRange;

	private boolean hasMoved;

	public boolean needsRedraw;

	// to create the instance of the TextSelector class singleton
	private TextSelector() {
		charCount = 0;
		startRange = null;
		endRange = null;
		startSaved = null;
		endSaved = null;
		segments = null;
		textLength = 0;
		state = 0;
		suppressed = false;
		iconWidth = 14;
		iconHeight = 24;
		screen = null;
		selectOption = new Command2(Strings.get(336), (short) -1);
		cancelOption = new Command2(Strings.get(337), (short) -1);
		okOption = new Command2(Strings.get(324), (short) -1);
		currentItem = null;
		focusItem = null;
		startPending = false;
		endPending = false;
		hasMoved = false;
		anchorX = 0;
		scrollY = 0;
		waiting = false;
		thread = null;
		pendingRange = null;
		overflow = false;
		maxLength = Integer.MAX_VALUE;
		screen = AppContext.getInstance();
		Image grabIcon = Strings.getImage(53);
		if (grabIcon != null) {
			iconWidth = (byte) grabIcon.getWidth();
			iconHeight = (byte) grabIcon.getHeight();
		}
		grabIcon = Strings.getImage(53);
		if (grabIcon != null) {
			iconWidth = (byte) grabIcon.getWidth();
			iconHeight = (byte) grabIcon.getHeight();
		}
		createMenu();
	}

	/**
	 * Scrolls the page so that the supplied entry lies inside the visible
	 * area.
	 * 
	 * @return true, if the page was scrolled
	 */
	private boolean scrollIntoView(WebPage pageScroll, Object[] pageScrollEntry) {
		boolean isScrolled = false;
		final int[] bounds = getBounds(pageScrollEntry, pageScroll);
		// One eighth of the view at the top and the bottom counts as outside, so the end never
		// sits right at an edge.
		final int headroom = pageScroll.viewHeight >> 3;
		int delta;
		if ((delta = bounds[1] - (pageScroll.offsetY + headroom)) < 0
				|| (delta = bounds[1] + bounds[2]
						- (pageScroll.offsetY + pageScroll.viewHeight - headroom)) > 0) {
			isScrolled = pageScroll.scrollBy(0, delta);
		}
		if (isScrolled) {
			screen.setFlags(112);
		}
		return isScrolled;
	}

	/**
	 * 
	 * @param rect1
	 *            first rectangle
	 * @param rect2
	 *            second rectangle
	 * @return true, if rect1 ends above the top of rect2
	 */
	private static boolean isBefore(int rect1[], int rect2[]) {
		int y1 = rect1[1];
		int h1 = rect1[2];
		int y2 = rect2[1];
		if ((((y1 + h1) <= y2))) {
			return true;
		}
		return false;
	}

	/**
	 * 
	 * @param page
	 *            webpage to which the entry belongs
	 * @param entry
	 *            first entry
	 * @param entry2
	 *            second entry
	 * @return true if entry is above entry2
	 */
	private static boolean isAbove(WebPage page, Object[] entry, Object[] entry2) {
		if (isNull(entry) || isNull(entry2)) {
			return false;
		}
		int[] rect1 = getBounds(entry, page);
		int[] rect2 = getBounds(entry2, page);

		if ((rect1[1] == rect2[1] && rect1[0] < rect2[0])
				|| (rect1[1] < rect2[1])) {
			return true;
		}
		return false;
	}

	/**
	 * update the Number of characters in current selection
	 * 
	 * @param page
	 *            WebPage containing the selected text
	 */
	private void updateCount(WebPage page) {
		// The count is rebuilt only when an end has changed since the last paint, because
		// paintSelection saves both ends into startSaved and endSaved.
		if (!isNull(startRange) && !isNull(endRange)
				&& (!isSameRange(startRange, startSaved) || !isSameRange(
						endRange, endSaved))) {
			this.segments.removeAllElements();
			this.textLength = 0;
			// When both ends lie in the same node, the count is the difference of the end indexes;
			// e.g. indexes 2 and 7 give 5.
			if (samePosition(startRange, endRange)) {
				byte[] data = WebPage.sizeOfNode(getNode(startRange),
						getStartIndex(startRange));
				if (WebPage.isZero(data[0])) {
					this.textLength += Math.abs(getEndIndex(startRange)
							- getEndIndex(endRange));
				} else if (WebPage.isFormTag(data[0])) {
					String title = StringUtil
							.readString(
									data,
									LayoutNode.readAttrValue(
											data,
											WebPage.emptyBytes2, 1));
					this.textLength += isSameRange(startRange, endRange) ? 0
							: title.length();
				}
				this.segments.addElement(data);
			} else {
				LayoutNode node = page.rootNode;

				LayoutNode[] cNode = new LayoutNode[1];
				int[] cIndex = new int[1];
				boolean foundStart = false, foundFinish = false, foundFirst = false;
				LayoutNode firstNode = null;
				cNode[0] = node;
				cIndex[0] = -1;

				// Bit n of the filter selects node type n. Bits 0 and 3, the types of both ends
				// and bit 32 are set at first; more types are added once the first end is found.
				long filter = 1L | (1L << getSegmentType(startRange))
						| (1L << getSegmentType(endRange)) | 0x100000000L | 8L;
				byte[] data;
				do {
					data = page.nodeStore.findElement(page.rootNode, filter, null, cNode,
							cIndex, 1);
					if (data == null) {
						continue;
					}
					boolean matched;
					// After the first end is found, the walk looks for the other end. foundFirst
					// tells whether startRange came first in document order, so the ends can be
					// swapped.
					if (foundStart) {
						if (matched = matchesPosition((foundFirst ? endRange : startRange),
								cNode[0], cIndex[0])) {
							foundFinish = true;
						}
					} else {
						if (matched = matchesPosition(startRange, cNode[0], cIndex[0])) {
							foundStart = true;
							foundFirst = true;
						} else if (matched = matchesPosition(endRange, cNode[0], cIndex[0])) {
							foundStart = true;
						}
						if (foundStart) {
							if (firstNode == null) {
								firstNode = cNode[0];
							}
							// Once inside the selection, extra node types are added to the filter
							// so that line breaks and other content between the ends are also
							// counted.
							filter |= 0x40381006L;
						}
					}
					if (foundStart) {
						int cnt;
						switch (data[0]) {
						case 0:
						case 32: {
							// Before a new text node, the previous one counts as a line break,
							// unless it is of type 21 and not the last child of its parent.
							if (firstNode != cNode[0] && (firstNode.data[0] != 21
									|| firstNode.data[0] == 21 && firstNode.parent != null
											&& firstNode.parent.indexOfChild((Object) firstNode) == firstNode.parent.childCount - 1)) {
								addSegment(firstNode.data);
							}
							firstNode = cNode[0];
							int textLength = LayoutNode.getTextLength(data, page);
							cnt = textLength;
							if (matched) {
								// The end index is the last character outside the selection on the
								// start side. For a node of length 10: an end at index 3 gives 4
								// characters, and a start at index 3 gives 10 - 1 - 3 = 6
								// characters.
								cnt = foundFinish
										? getEndIndex(foundFirst ? endRange : startRange) + 1
										: textLength - 1 - getEndIndex(foundFirst ? startRange : endRange);
							}
							this.textLength += cnt;
							this.segments.addElement(data);
							break;
						}
						case 1:
						case 19:
						case 20:
						case 21:
							// Container types are walked into: the cursor moves to the child and
							// its index restarts at -1.
							cNode[0] = (LayoutNode) cNode[0].children[cIndex[0]];
							cIndex[0] = -1;
							if (data[0] != 21) {
								addSegment(data);
							}
							break;
						case 2:
						case 12:
							addSegment(data);
							break;
						case 3:
							this.segments.addElement(data);
							if (WebPage.isFormTag(data[0])) {
								String title = StringUtil
										.readString(
												data,
												LayoutNode.readAttrValue(
														data,
														WebPage.emptyBytes2,
														1));
								int length = title.length();
								int len;
								// A titled segment counts in full unless it holds an end: at the
								// closing end it counts only when the index is not 0, and at the
								// opening end only when the index is 0; otherwise it counts 1 or
								// 0.
								if (!matched || (foundFinish
										? (len = getEndIndex(foundFirst ? endRange : startRange) + 1) == 1
										: (len = getEndIndex(foundFirst ? startRange : endRange)) != 0)) {
									len = length;
								}
								this.textLength += len;
							}
							break;
						default:
							this.segments.addElement(data);
							break;
						}
					}
					if (foundFinish) {
						break;
					}
				} while (data != null);
			}
			// Going over maxLength shows the limit message. The count is kept, but the copy
			// command is withheld until the selection is short enough again.
			if (this.textLength > this.maxLength) {
				this.overflow = true;
				AppContext.getInstance().showMessage(Strings.get(380));
			} else {
				this.overflow = false;
				AppContext.getInstance().cancelToast();
			}
		}
		// The copy command appears only for a non-empty selection within the limit; OK is always
		// offered.
		screen.setCommands(textLength != 0 && !overflow ? cancelOption : null,
						okOption);
		currentItem = cancelOption;
	}

	/**
	 * Draw the current character count on top right
	 * 
	 * @param g
	 *            {@link Painter}
	 */
	public void paint(Painter g) {
		// Negative counts and counts over the limit are not drawn.
		if (textLength < 0 || textLength > maxLength) {
			return;
		}
		String countStr = String.valueOf(textLength);
		final int boxXNum = StringUtil.stringWidth(AppContext.defaultStyle, countStr);
		// The box is sized for four digits, so its width stays the same while the count changes.
		final int boxTextMaxWidth = StringUtil.stringWidth(AppContext.defaultStyle, "9999");
		final int boxTextMaxHeight = StringUtil.fontHeight(AppContext.defaultStyle);
		final int boxWidth = boxTextMaxWidth + 12;
		final int boxHeight = boxTextMaxHeight + 8;
		final int boxX = screen.getWidth() - boxTextMaxWidth - 20 - 12;
		int boxY = 8 + (screen.statusBar.mode == 0 ? screen.statusBar.getHeight() : 0);
		if (screen.titleMode == 0) {
			boxY += screen.titleHeight;
		}

		final int textBoxX = boxX + ((boxWidth - boxXNum) >> 1);
		final int textBoxY = boxY + 4;
		
		// display character count
		g.pushClip();
		g.clipRect(boxX, boxY, boxWidth, boxHeight);
		g.fillGradientRect(boxX, boxY, boxWidth, boxHeight, Config.colors[444], Config.colors[444], 0);
		g.setColor(Config.colors[443]);
		g.setFont(AppContext.defaultStyle);
		g.drawString(countStr, textBoxX, textBoxY, boxTextMaxWidth, boxTextMaxHeight,
				2, 2);
		
		AppContext.getInstance().drawBorder(g, boxX, boxY,
				boxWidth, boxHeight);
		
		if (Config.isAlternateTheme()) {
			AppContext.drawOutline(g, boxX, boxY, boxWidth, boxHeight, AppContext.outlineColors[3]);
		}
		g.popClip();
	}

	/**
	 * Adds a line breaking segment, unless the last segment already breaks the
	 * line.
	 * 
	 * @param data
	 *            segment to be added
	 */
	private void addSegment(byte[] data) {
		// Only line-breaking types are taken. Each added break also counts one character, matching
		// the newline that getSelectedText appends.
		if (data[0] == 2 || data[0] == 1
				|| data[0] == 12
				|| data[0] == 20 || data[0] == 19
				|| data[0] == 21) {
			boolean newScroll = false;
			if (this.segments.size() != 0) {
				byte[] segLast = (byte[]) this.segments.lastElement();
				// A break right after another break, or a segment added twice, is not counted
				// again.
				if (!(data == segLast || segLast[0] == 2
						|| segLast[0] == 1
						|| segLast[0] == 12
						|| segLast[0] == 20
						|| segLast[0] == 19 || segLast[0] == 21)) {
					newScroll = true;
				}
			} else {
				newScroll = true;
			}
			if (newScroll) {
				this.textLength++;
				this.segments.addElement(data);
			}
		}
	}

	/**
	 * 
	 * @param entry
	 *            text in the selected area
	 * @param node
	 *            layoutNode object
	 * @param segmentCurrent
	 *            node id of the selected text
	 * @return true, if the entry points to the given node and id
	 */
	private static boolean matchesPosition(Object[] entry, LayoutNode node,
			int segmentCurrent) {
		if (getNode(entry) == node && getStartIndex(entry) == segmentCurrent) {
			return true;
		}
		return false;
	}

	/**
	 * 
	 * @param entry
	 *            selected entry text
	 * @param data
	 *            byte code
	 * @return true, if node contains segment
	 */
	private static boolean containsSegment(Object[] entry, byte[] data) {
		if (WebPage.sizeOfNode(getNode(entry), getStartIndex(entry)) == data) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * to compare Entry e1 and e2
	 * 
	 * @param e1
	 *            first entry
	 * @param e2
	 *            second entry
	 * @return true if e1 and e2 denotes to the same object
	 */
	private static boolean samePosition(Object[] e1, Object[] e2) {
		if (getNode(e1) == getNode(e2)
				&& getStartIndex(e1) == getStartIndex(e2)) {
			return true;
		}

		return false;
	}

	/**
	 * 
	 * @param point
	 *            entry to be checked
	 * @return true, if the entry has no node
	 */
	private static boolean isNull(Object[] point) {
		return getNode(point) == null ? true : false;

	}

	/**
	 * Find the unit Text nearest to the supplied point
	 * 
	 * @return the unit entry
	 */
	private static Object[] findRange(WebPage page, int px, int py) {
		LayoutNode node = page.rootNode;
		LayoutNode[] cNode = new LayoutNode[1];
		int[] cIndex = new int[1];
		int distance = Integer.MAX_VALUE;

		cNode[0] = node;
		cIndex[0] = -1;
		byte[] nodeRef;
		Object[] entry2 = null;
		Object[] entry = null;
		int clipRect[] = new int[4];
		clipRect[0] = 0;
		// Only the 20-pixel band centred on the pointer y is searched.
		clipRect[1] = py - 10;
		clipRect[2] = page.viewWidth;
		clipRect[3] = 20;
		do {
			nodeRef = page.nodeStore.findElement(page.rootNode, -2312743539072425223L, clipRect, cNode,
					cIndex, 1);
			
			if (nodeRef != null) {
				if (entry2 == null) {
					entry = createRange();
					setRange(entry, cNode[0], cIndex[0], -1);
					entry2 = createRange();
				}
				
				entry2[0] = cNode[0];
				setOffset(entry2, cIndex[0]);
				
				int last = 0;
				String data = null;
				if (WebPage.isZero(nodeRef[0])) {
					data = LayoutNode.getTextString(nodeRef, page);
					last = data.length() - 1;
				}
				int len = -1;
				setLength(entry2, -1);
				do {
					int rectCur[] = getBounds(entry2, page);
					int cx = rectCur[0];
					int cy = rectCur[1] + rectCur[2] / 2;
					// The squared distance avoids a square root; only the order of distances
					// matters.
					int dist = (cx - px) * (cx - px) + (cy - py) * (cy - py);
					if (dist < distance) {
						distance = dist;
						clone(entry, entry2);
					}
					int next;
					if (WebPage.isZero(nodeRef[0])) {
						int index = len;
						// The end advances to the last character of the current word, so each step
						// covers one word; a single non-word character is a step of its own.
						while (++index < data.length()) {
							char char1 = data.charAt(index);

							if (!StringUtil.isWordChar(char1)) {
								break;
							}

						}
						// If the next character is not a word character, the step advances one
						// character so the loop always progresses.
						next = index - 1 == len ? index : index - 1;
					} else {
						next = len + 1;
					}

					setLength(entry2, next);
				} while ((len = getEndIndex(entry2)) <= last);
			}
		} while (nodeRef != null);
		return entry;

	}

	/**
	 * 
	 * @param point
	 *            entry where user has tap
	 * @param page
	 *            webPage
	 * @param xx
	 *            x potion where user has tap
	 * @param yy
	 *            y position where user has tap
	 * @return true, if entry is touched
	 */
	private boolean hitTest(Object[] point, WebPage page, int xx, int yy) {
		int[] c = getBounds(point, page);
		final int touchAreaLeftMargin = 30;
		final int touchAreaTopMargin = 30;
		// The start handle hangs above its text and the end handle below, so the start hit area
		// begins one icon height higher. Both areas get a 30-pixel margin on every side.
		if (point == startRange) {
			return StringUtil.contains(xx, yy, c[0] - iconWidth / 2
					- touchAreaLeftMargin, c[1] - iconHeight
					- touchAreaTopMargin,
					iconWidth + 2 * touchAreaLeftMargin,
					iconHeight + c[2] + 2 * touchAreaTopMargin);
		} else {
			return StringUtil.contains(xx, yy, c[0] - iconWidth / 2
					- touchAreaLeftMargin, c[1] - touchAreaTopMargin,
					iconWidth + 2 * touchAreaLeftMargin,
					iconHeight + c[2] + 2 * touchAreaTopMargin);
		}
	}

	/**
	 * 
	 * @param point
	 *            entry
	 * @return the type of the node the entry points to.
	 * @see WebPage
	 */
	private static int getSegmentType(Object[] point) {
		return WebPage.sizeOfNode(getNode(point), getStartIndex(point))[0];
	}

	/**
	 * 
	 * @param page
	 *            to which point belong
	 * @param point
	 *            the position where content icon and box is displayed
	 * @param cornerIconAbove
	 *            true if corner icon is displayed above content box
	 * @return icon rectangle
	 */
	private int[] getRect(WebPage page, Object[] point, boolean cornerIconAbove) {
		int[] rect = new int[4];
		int[] clip = null;
		clip = getBounds(point, page);
		// The icon is centred on the text x; the width includes the 2-pixel caret line.
		rect[0] = clip[0] - (iconWidth >> 1);

		final int bottomCornerOffset = (cornerIconAbove ? iconHeight : 0);
		rect[1] = clip[1] - bottomCornerOffset;
		rect[2] = 2 + iconWidth;
		rect[3] = iconHeight + clip[2];
		return rect;
	}

	/**
	 * Shows the menu for the current selection
	 */
	private void notifyChanged() {
		if (segments == null || this.segments.size() <= 0
				|| this.textLength <= 0) {
			return;
		}
		screen.showMenu(createMenu(), screen.getCurrentPage().getCurrentItem());
	}

	/**
	 * To return the singleton instance of the {@link TextSelector Class}
	 * 
	 * @return singleton instance of {@link TextSelector Class}
	 */
	public static TextSelector getInstance() {
		return instance;
	}

	/**
	 * @return x, y and height of the supplied entry, or null if it has no node
	 *         data
	 */
	private static int[] getBounds(Object[] point, WebPage page) {
		int textX;
		int textY;
		int rect[] = null;
		final LayoutNode node = getNode(point);
		final int x1 = getStartIndex(point);
		final int x2 = getEndIndex(point);

		byte[] data = WebPage.sizeOfNode(node, x1);
		if (data != null) {
			rect = new int[3];
			if (WebPage.isZero(data[0])) {
				String text = LayoutNode.getTextString(data, page);
				int textHeight = LayoutNode.getTextColor(data, page);
				int indexTill = 0;
				int lineIndex = 0;
				// Wrapped text (type 32) keeps its line starts in page.childList. The loop counts
				// the lines before the end index, so x is measured from the start of that line.
				if (data[0] == 32) {
					int index;
					short[] indexes = page != null
							? (index = LayoutNode.readAttrValue(data, WebPage.twoBytes, 1)) == -1 ? null
									: (short[]) page.childList.elementAt(index)
							: null;

					// find the line holding the end index
					for (int count = 0; count < indexes.length; count++) {
						int i = indexes[count];
						if (x2 == -1 || (x2 >= indexTill && x2 < i)) {
							break;
						}
						lineIndex++;
						indexTill = i;
					}
					rect[2] = node.getHeightValues(x1, page)[0];
				} else {
					rect[2] = node.heights[x1];
				}
				int width = StringUtil.stringWidth(textHeight,
						text.substring(indexTill, Math.max(x2 + 1, indexTill)));
				int[] position = page.nodePosition(node, x1, lineIndex);
				textX = position[0] + width;
				textY = position[1];
			} else {
				int[] start = page.nodePosition(node, x1);
				textX = x2 == -1 ? start[0] : start[0]
						+ node.widths[x1];
				textY = start[1];
				rect[2] = node.heights[x1];
			}
			rect[0] = textX;
			rect[1] = textY;
			// Items taller than the view are reduced to a 20-pixel strip at their bottom, so the
			// handles stay usable.
			if (rect[2] >= page.viewHeight) {
				rect[1] += rect[2] - 20;
				rect[2] = 20;
			}
		}
		return rect;
	}

	public boolean onCommand(Command2 item) {
		if (!isActive()) {
			return false;
		}

		if (selectOption == item) {
			notifyKey(1, -2035);
		} else if (cancelOption == item) {
			sendCommand(1, -2035, -1);
			notifyChanged();
		} else if (okOption == item) {
			sendCommand(-1, 0, 1);
			// Choosing OK stops the selection and wakes the scroll thread so it can end.
			screen.setFlags(2359418);
			if (this.waiting) {
				synchronized (this) {
					notify();
				}
			}
		}
		return true;
	}

	/**
	 * 
	 * @param intState
	 *            key event state
	 * @param keyCode
	 *            pressed key
	 */
	private void notifyKey(int intState, int keyCode) {
		if (keyCode == 8
				&& intState != 2) {
			return;
		}
		sendCommand(1, keyCode, -1);
	}

	/**
	 * Passes a pointer event to {@link #processEvent}.
	 * 
	 * @param action
	 *            2 for press, 3 for drag, 4 for release
	 * @param intState
	 *            x position where user has tap
	 * @param picStreams
	 *            y position where user has tap
	 * @param y
	 *            previous y position
	 * @return result of {@link #processEvent}
	 */
	private boolean sendAction(int action, int intState, int picStreams, int y) {
		return processEvent(-1, 0, action, intState,
				picStreams, y, -1);
	}

	/**
	 * Passes a key event or a command to {@link #processEvent}.
	 * 
	 * @param state
	 *            1 for a key press
	 * @param keyCode
	 *            pressed key
	 * @param type
	 *            0 to start the selection, 1 to stop it, -1 for none
	 */
	private void sendCommand(int state, int keyCode, int type) {
		processEvent(state, keyCode, -1, 0, 0, 0, type);
	}

	private static Object[] createRange() {
		int[] e = new int[2];
		e[0] = -1;
		e[1] = -1;
		return new Object[] { null, e };
	}

	/**
	 * 
	 * @param src
	 *            entry to be copied
	 * @return a new entry with the values of src
	 */
	private static Object[] copyRange(Object[] src) {
		Object[] newInstance = createRange();
		clone(newInstance, src);
		return newInstance;
	}

	private static void clearRange(Object[] entry) {
		if (entry == null) {
			return;
		}
		entry[0] = null;
		entry[1] = null;
	}

	private static void clone(Object[] dst, Object[] src) {
		setRange(dst, getNode(src), getStartIndex(src), getEndIndex(src));
	}

	private static void setRange(Object[] e, LayoutNode node, int index,
			int clipLength) {
		e[0] = node;
		setOffset(e, index);
		setLength(e, clipLength);
	}

	/**
	 * 
	 * @param e
	 *            entry
	 * @param offset
	 *            to be set
	 */
	private static void setOffset(Object[] e, int offset) {
		int position[] = (int[]) e[1];
		position[0] = offset;
	}

	/**
	 * 
	 * @param e
	 *            range
	 * @param clipLength
	 *            length to be set
	 */
	private static void setLength(Object[] e, int clipLength) {
		int position[] = (int[]) e[1];
		position[1] = clipLength;
	}

	/**
	 * to reset all the values for next selection
	 */
	public void reset() {
		state = 0;
		enabled = false;
		TextSelector.clearRange(startRange);
		TextSelector.clearRange(endRange);
		TextSelector.clearRange(startSaved);
		TextSelector.clearRange(endSaved);
		startRange = null;
		endRange = null;
		startSaved = null;
		endSaved = null;
		if (this.segments != null) {
			this.segments.removeAllElements();
			this.segments = null;
		}
		this.textLength = 0;
		screen.updateSoftkeys();
		this.startPending = false;
		this.endPending = false;
		this.suppressed = false;
		screen.cancelToast();
	}

	/**
	 * Handles key presses, pointer actions and start and stop of the
	 * selection.
	 * 
	 * @param state
	 *            1 for a key press
	 * @param keyCode
	 *            pressed key
	 * @param dragState
	 *            2 for pointer press, 3 for drag, 4 for release
	 * @param x
	 *            X position where user has tap
	 * @param y
	 *            Y position where user has tap
	 * @param extra
	 *            previous Y position
	 * @param type
	 *            0 to start the selection, 1 to stop it, -1 for none
	 * @return false, if a drag was not handled
	 */
	private boolean processEvent(int state, int keyCode, int dragState, int x,
			int y, int extra, int type) {
		// In this method, state 1 marks a key event; direction keys extend the selection and -2035
		// or 8 confirm the current end.
		boolean isSoftKey = (state == 1 && (KeyCodes.isHorizontalKey(keyCode) || KeyCodes.isVerticalKey(keyCode)));
		boolean isCancelKey = (state == 1 && (keyCode == -2035 || keyCode == 8));
		boolean isKeyState = (state == 1);
		boolean isDrag = (dragState == 2 || dragState == 3 || dragState == 4);
		ItemMenu menu = screen.getCurrentPage();
		if (menu == null) {
			return false;
		}
		WebPage wp = menu.getCurrentItem();
		if (wp == null) {
			return false;
		}

		boolean ret = true;
		Object[] scrollState = null;
		Object[] newScroll = null;
		if (isDrag) {
			this.anchorX = x;
			this.scrollY = y;
		}
		try {
			// type 1 always ends the selection, whatever the current state.
			if (type == 1) {
				reset();
			} else {
				// States: 0 inactive, 1 placing the start, 2 moving the end, 3 moving the start.
				switch (this.state) {
				case 0:
					if (type == 0) {
						if (startRange == null) {
							startRange = createRange();
							startSaved = copyRange(startRange);
						} else {
							startRange[0] = null;
							startSaved[0] = null;
						}
						if (endRange == null) {
							endRange = createRange();
							// This copies endSaved, which is still null here. copyRange then reads
							// no node and both indexes as -1.
							endSaved = copyRange(endSaved);
						} else {
							endRange[0] = null;
							endSaved[0] = null;
						}
						if (this.segments == null) {
							this.segments = new Vector();
						}
						segments.removeAllElements();
						this.textLength = 0;
						this.state = 1;
						if (this.suppressed) {
							currentItem = null;
						} else {
							updateSelection(wp);
							currentItem = selectOption;
						}
						focusItem = okOption;
						screen.updateSoftkeys();
					}
					break;
				case 1:
					if (isKeyState) {
						if (isNull(startRange)) {
							updateSelection(wp);
							screen.setCommands(selectOption, okOption);
						}
						if (isCancelKey) {
							this.state = 2;
							screen.setCommands(null, okOption);
							// Confirming the start places the end on the same position, so the
							// selection starts out empty.
							scrollState = endRange;
							newScroll = startRange;
							clone(scrollState, newScroll);
						} else if (isSoftKey) {
							extendSelection(wp, startRange, keyCode);
						}
						break;
					}
					if (isDrag) {
						switch (dragState) {
						case 2: {
							if (!isNull(startRange) && !hitTest(startRange, wp, x, y)) {
								startRange[0] = null;
								screen.setCommands(null, okOption);
							}
							break;
						}
						case 3: {
							if (isNull(startRange)) {
								selectRange(wp, x, y);
							}
							if (!isNull(startRange)) {
								clone(endRange, startRange);
								endPending = true;

								this.state = 2;
							}
							break;
						}
						default:
							break;
						}
					}
					break;
				case 2:
					if (isKeyState) {
						if (isCancelKey) {
							notifyChanged();
							break;
						}
						if (isSoftKey) {
							extendSelection(wp, endRange, keyCode);
							updateCount(wp);
						}
						break;
					}
					if (!isDrag) {
						break;
					}
					switch (dragState) {
					case 2:
						hasMoved = true;
						// A press on the start handle switches to moving the start; otherwise a
						// press on the end handle marks the end as dragged.
						if (startPending = (hitTest(startRange, wp, x, y))) {
							this.state = 3;
							break;
						}
						endPending = hitTest(endRange, wp, x, y);
						break;
					case 3:
						if (endPending) {
							updateScroll(endRange, wp, x, y, extra);
							hasMoved = true;
						} else {
							hasMoved = false;
							ret = false;
						}
						break;
					case 4:
						if (hasMoved) {
							notifyChanged();
							hasMoved = false;
						}
						break;
					default:
						break;
					}
					break;
				case 3:
					if (isKeyState) {
						if (isCancelKey) {
							notifyChanged();
							break;
						}
						if (isSoftKey) {
							extendSelection(wp, startRange, keyCode);
							updateCount(wp);
						}
						break;
					}
					if (isDrag) {
						switch (dragState) {
						case 2: {
							hasMoved = true;
							if (endPending = (hitTest(endRange, wp, x, y))) {
								this.state = 2;
								break;
							}
							startPending = hitTest(startRange, wp, x, y);
							break;
						}
						case 3: {
							if (startPending) {
								updateScroll(startRange, wp, x, y, extra);
								hasMoved = true;
							} else {
								ret = false;
								hasMoved = false;
							}
							break;
						}
						case 4:
							if (hasMoved) {
								notifyChanged();
							}
							hasMoved = false;
							break;
						default:
							break;
						}
					}
					break;
				default:
					break;
				}
			}
		} catch (Exception ex) {
			reset();
		}
		this.suppressed = false;
		// The revision bump and repaint run even after a reset, so the handles are redrawn or
		// removed.
		wp.revision++;
		screen.invalidate(266);
		return ret;
	}

	/**
	 * Places the start of the selection on the focused item, the last pointer
	 * position or the first visible text.
	 * 
	 * @param page
	 *            on which currently we are working
	 */
	private void updateSelection(WebPage page) {
		Vector fragments = page.childRects(page.focusNode, page.focusIndex);
		boolean found = false;
		int[] view = { page.offsetX, page.offsetY, page.viewWidth, page.viewHeight };
		search: {
			if (fragments != null && fragments.size() > 0) {
				int[] position = (int[]) ((Object[]) fragments.elementAt(0))[1];
				if (StringUtil.contains(position[0], position[1], view[0], view[1], view[2], view[3])) {
					byte[] data = WebPage.sizeOfNode(page.focusNode, page.focusIndex);
					int index = page.focusIndex;
					// For a type 14 node, the start skips forward to the first child whose type is
					// in the mask, and gives up at an end marker of type 15.
					if (data[0] == 14) {
						byte[] next;
						long bit;
						// skip to the first selectable child, stop at the end marker
						do {
							if ((next = WebPage.sizeOfNode(page.focusNode, ++index))[0] == 15) {
								break search;
							}
						} while (((bit = 1L << next[0]) & 0xdfe77c01310222f9L) != bit);
						setRange(startRange, page.focusNode, index, -1);
						found = true;
					} else {
						setRange(startRange, page.focusNode, index, -1);
						found = true;
					}
				}
			} else if (page.canEdit()
					&& StringUtil.contains(page.scrollX2, page.scrollY2, view[0], view[1], view[2], view[3])) {
				found = selectRange(page, page.scrollX2, page.scrollY2);
			}
		}
		if (!found) {
			// The fallback search skips the top and bottom eighths of the view, matching the
			// headroom kept by scrollIntoView.
			view[1] += page.viewHeight >> 3;
			view[3] -= page.viewHeight >> 3;
			LayoutNode[] cNode = new LayoutNode[1];
			int[] cIndex = new int[1];
			int[] position = new int[2];
			cNode[0] = page.rootNode;
			cIndex[0] = -1;
			Object[] entry;
			scan: while (true) {
				if (page.nodeStore.findElement(page.rootNode, -2312743539072425223L, view, cNode, cIndex, 1) == null) {
					entry = null;
					break;
				}
				Vector lines = page.childRects(cNode[0], cIndex[0]);
				if (lines != null) {
					int size = lines.size();
					int lineIndex = -1;
					short[] lineStarts = null;
					for (int i = 0; i < size; i++) {
						Object[] line = (Object[]) lines.elementAt(i);
						byte[] data = (byte[]) line[0];
						if (data[0] == 32 && lineIndex == -1) {
							lineIndex = 0;
							int index = LayoutNode.readAttrValue(data, WebPage.twoBytes, 1);
							lineStarts = (short[]) page.childList.elementAt(index);
						} else if (data[0] == 32) {
							lineIndex++;
						} else if (lineIndex != -1) {
							lineIndex = -1;
						}
						int[] bounds = (int[]) line[1];
						position[0] = bounds[0];
						position[1] = bounds[1];
						int lineHeight = bounds[3];
						if (StringUtil.contains(position[0], position[1], view[0], view[1], view[2], view[3])
								|| position[1] + lineHeight >= view[1] + view[3]) {
							short offset = -1;
							// The first line of wrapped text starts at -1. Line n begins just
							// after line start n-1, so the range points before that line.
							if (data[0] == 32 && lineIndex != 0) {
								offset = lineStarts[lineIndex - 1];
							}
							entry = createRange();
							setRange(entry, cNode[0], cIndex[0], offset);
							break scan;
						}
					}
				}
			}
			if (!isNull(entry)) {
				clone(startRange, entry);
				found = true;
			}
		}
		if (found) {
			scrollIntoView(page, startRange);
		}
	}

	private static LayoutNode getNode(Object[] entry) {
		if (entry == null) {
			return null;
		} else {
			return (LayoutNode) entry[0];
		}
	}

	private static int getStartIndex(Object[] entry) {
		if (entry == null || entry[1] == null) {
			return -1;
		}
		int[] position = (int[]) entry[1];
		return position[0];
	}

	private static int getEndIndex(Object[] entry) {
		if (entry == null || entry[1] == null) {
			return -1;
		}
		int[] position = (int[]) entry[1];
		return position[1];
	}

	/**
	 * 
	 * 
	 * @return true if this item active
	 */
	public boolean isActive() {
		return state != 0;
	}

	/**
	 * start whole processHandling
	 */
	public void start() {
		sendCommand(-1, 0, 0);
		// The limit is set after the start command, so the first count still uses the limit in
		// force before it.
		this.maxLength = 1048576;
	}

	/**
	 * Handles a key while the selection is active.
	 * 
	 * @return true, if the selection is active
	 */
	public boolean handleKey(ItemMenu menu, int keyState, int keyCode) {
		if (menu == null || !isActive()) {
			return false;
		}
		boolean touchMode;
		if (!(touchMode = AppContext.isTouchMode())
				&& (KeyCodes.isHorizontalKey(keyCode) || KeyCodes.isVerticalKey(keyCode)
						|| keyCode == -2035 || keyCode == 8)) {
			notifyKey(keyState, keyCode);
		} else if (touchMode || KeyCodes.isMenuKey(keyCode)) {
			menu.dispatchKey(keyCode, keyState, new int[] { 0 });
		}
		return true;
	}

	/**
	 * 
	 * @param page
	 *            on which currently we are working on
	 * @param entry
	 *            world which we want to extend
	 * @param keyCode
	 *            pressed direction key
	 */
	private void extendSelection(WebPage page, Object[] entry, int keyCode) {
		if (isNull(entry)) {
			return;
		}
		// Keys 1, 2, -2031 and -2033 move backwards and all other keys move forwards. Keys 1,
		// -2031, 6 and -2032 move sideways, which stops on the same visual line.
		int step = (keyCode != 1 && keyCode != 2
				&& keyCode != -2031 && keyCode != -2033) ? 1 : -1;
		final boolean backward = (step == -1);
		final boolean horizontal = (keyCode == 1
				|| keyCode == -2031 || keyCode == 6 || keyCode == -2032);
		byte[] data = WebPage
				.sizeOfNode(getNode(entry), getStartIndex(entry));
		byte[] data1 = null;
		boolean overflow = false;
		int count = this.textLength;
		Object[] oppEntry = (entry == startRange ? endRange : startRange);
		Object[] startPoint;
		Object[] endPoint;
		// The first segment tells which end comes first in the document, so moving the first end
		// backwards or the last end forwards grows the count.
		if (segments.size() != 0) {
			data1 = (byte[]) segments.firstElement();
		}
		if (data == data1) {
			startPoint = entry;
			endPoint = oppEntry;
		} else {
			startPoint = oppEntry;
			endPoint = entry;
		}
		Object[] backupRange = copyRange(entry);
		Object[] currIter = copyRange(entry);
		LayoutNode layoutNode = getNode(backupRange);
		int after = getStartIndex(backupRange);
		int textUpto = getEndIndex(backupRange);
		int baseRect[] = null;
		int prevRect[] = null;
		boolean bigChange = false;
		if (horizontal) {
			prevRect = baseRect = getBounds(backupRange, page);
		}
		LayoutNode cNode[] = new LayoutNode[1];
		int cIndex[] = new int[1];
		data = WebPage.sizeOfNode(layoutNode, after);
		boolean quit = false;
		cNode[0] = layoutNode;
		cIndex[0] = after;
		nodes: for (;;) {
			int textLength = 1;
			boolean isText = WebPage.isZero(data[0]);
			if (isText) {
				textLength = LayoutNode.getTextLength(data, page);
			}
			for (;;) {
				boolean moved;
				if (quit) {
					// On entering a new node, the index starts at its end when moving backwards
					// and at -1 when moving forwards.
					textUpto = (backward ? (isText ? textLength - 1 : 0) : -1);
					quit = false;
					moved = false;
				} else if (backward && textUpto >= 0) {
					textUpto -= 1;
					moved = true;
				} else if (backward || textUpto >= textLength - 1) {
					// end of this node, continue with the next one
					if (!overflow) {
						quit = true;
						if ((data = page.nodeStore.findElement(page.rootNode, -2312743539072425223L, null, cNode,
								cIndex, step)) != null) {
							continue nodes;
						}
					}
					break nodes;
				} else {
					textUpto += 1;
					moved = true;
				}

				setRange(currIter, cNode[0], cIndex[0], textUpto);
				if (!isNull(startRange) && !isNull(endRange)
						&& !isSameRange(oppEntry, currIter)) {
					if (samePosition(oppEntry, currIter)) {
						if ((count = Math.abs(getEndIndex(oppEntry)
								- getEndIndex(currIter))) > this.maxLength
								&& count > this.textLength) {
							overflow = true;
							break nodes;
						}
					} else if (moved) {
						if ((entry == startPoint && backward)
								|| (entry == endPoint && !backward)) {
							count++;
							if (count > this.maxLength) {
								overflow = true;
								break nodes;
							}
						} else {
							count--;
						}
					}
				}
				setRange(backupRange, cNode[0], cIndex[0], textUpto);
				if (horizontal) {
					int[] currRect = getBounds(backupRange, page);
					if (backward) {
						// Sideways movement first steps until the text leaves the start line, then
						// goes on while x is still beyond the start x on that new line.
						if (bigChange) {
							if (currRect[0] > baseRect[0] && !isBefore(currRect, prevRect)) {
								continue;
							}
							break nodes;
						}
						if (bigChange = isBefore(currRect, baseRect)) {
							prevRect = currRect;
						}
						continue;
					}
					if (!bigChange) {
						if (bigChange = isBefore(baseRect, currRect)) {
							prevRect = currRect;
						}
						continue;
					}
					if (currRect[0] < baseRect[0] && !isBefore(prevRect, currRect)) {
						continue;
					}
				}
				break nodes;
			}
		}
		scrollIntoView(page, backupRange);
		// backupRange holds the last accepted position, so an overflow stops the end at the last
		// position within the limit.
		clone(entry, backupRange);
		if (overflow) {
			AppContext.getInstance().showMessage(Strings.get(380));
		}
	}

	/**
	 * Sets the start of the selection to the text nearest to the given point
	 * 
	 * @return true, if text was found
	 */
	private boolean selectRange(WebPage page, int xx, int yy) {
		Object[] newRange = null;
		if (!isNull((newRange = findRange(page, xx, yy)))) {
			clone(startRange, newRange);
			return true;
		}
		return false;
	}

	
	private void moveCursor(WebPage page, Object[] baseRange, int x, int y, int ty00) {
		try {
		Object[] currRange = null;
		if ((currRange = TextSelector.findRange(page, x, y)) == null) return;
        int offset = y - ty00;
		Object[] oppRange = null;      
		byte[] data =null;
		// While an overflow is flagged, a drag may not carry the dragged end further away from the
		// other end; each refusal shows the limit message again and leaves the range unchanged.
		if (this.overflow && (this.state == 2 || this.state == 3) && segments.size() != 0)
		{
			data = WebPage.sizeOfNode(getNode(baseRange), getStartIndex(baseRange));
			byte[] frontSeg = (byte[])segments.firstElement();
			byte[] endSeg = (byte[])this.segments.lastElement();

			if (samePosition(baseRange, currRange)) {
				if (baseRange == endRange) {
					oppRange = startRange;
				} else if (baseRange == startRange) {
					oppRange = endRange;
				}
				if (getEndIndex(oppRange) < getEndIndex(baseRange)) {
					if (TextSelector.isAbove(page, baseRange, currRange)) {
							AppContext.getInstance().showMessage(Strings.get(380));
							return;

					}
				} else if (TextSelector.isAbove(page, currRange, baseRange)) {
							AppContext.getInstance().showMessage(Strings.get(380));
							return;
				}
			}
			else{
			if (data == frontSeg && TextSelector.isAbove(page, currRange, baseRange)) {
					AppContext.getInstance().showMessage(Strings.get(380));
						return;
			}
			if (data == endSeg && TextSelector.isAbove(page, baseRange, currRange)) {
					AppContext.getInstance().showMessage(Strings.get(380));
					return;
			}
			// The move shrinks or keeps the selection, so the overflow flag is cleared and the
			// scroll loop may run again.
			this.overflow = false;
			}
		}
		if(isNull(currRange)){
		page.scrollBy(0, offset);
		needsRedraw = false;
		return;
		}

		// When the nearest text is the same unit, a unit taller than the view is scrolled by one
		// eighth of the view height in the drag direction, so the user can still move through it.
		if (isSameRange(baseRange, currRange)) {
			if (LayoutNode.sumYValues(page, TextSelector.getNode(baseRange),
					TextSelector.getStartIndex(baseRange)) >= page.viewHeight) {
				page.scrollBy(0, offset < 0 ? -(page.viewHeight >>> 3)
						: page.viewHeight >>> 3);
				return;
			}
		} else {
			scrollIntoView(page, currRange);
			clone(baseRange, currRange);
		}
	}catch(Exception e){}
	}

	/**
	 * Keeps moving the dragged end while the pointer stays at the top or the
	 * bottom of the screen
	 */
	public void scrollLoop() {
		WebPage page= screen.getCurrentPage().getCurrentItem();
		// This loop ends when the state returns to 0 or an overflow is flagged. While idle it
		// waits on this object, and onItemClick, updateScroll and finish call notify to wake it.
		while (!overflow) {
			if (state == 0) {
				break;
			}
			if (needsRedraw) {
				if (TextSelector.isTopVisible()) {
					int lineHeight = StringUtil.fontHeight(page.encoding) + 1;
					// At the top edge the dragged end follows the pointer upwards one line per
					// pass; the pass sleeps 150 ms, so the speed is about one line every 150 ms.
					moveCursor(page,pendingRange, anchorX,scrollY , scrollY);		
					updateCount(page);
					scrollY -= lineHeight;
					screen.refresh();
				} else if (TextSelector.isBottomVisible()) {
					int lineHeight = StringUtil.fontHeight(page.encoding) + 1;

					moveCursor(page,pendingRange, anchorX,scrollY + lineHeight , scrollY);
						updateCount(page);
						scrollY += lineHeight;
						screen.refresh();
				}
			} else {
				
				try {
					// waiting is set before the monitor is entered. A notify that comes before
					// wait() is called does nothing, so the thread waits until the next notify.
					this.waiting = true;
					needsRedraw = false;
					synchronized (this) {
						wait();
					}
				} catch (Exception ex) {}
				}
			StringUtil.sleep(150L);
			}
		}

	/**
	 * 
	 * @param baseRange
	 *            start or end of text selection to be moved
	 * @param page
	 *            on which currently we are working upon
	 * @param x
	 *            current x position where user has touch
	 * @param y
	 *            current y position where user has touch
	 * @param extra
	 *            previous y position
	 */
	private void updateScroll(Object[] baseRange, WebPage page, int x, int y, int extra) 
	{
		// If the last pointer y is within one slot (a fifth of the screen height) of the top of
		// the layout or of its bottom, the page cannot scroll further, so the end is moved at once
		// and no scroll thread is used.
		if (this.scrollY > page.layoutHeight - slotHeight
				|| this.scrollY < slotHeight) {
			needsRedraw = false;
			moveCursor(page, baseRange, x, y, extra);
			updateCount(page);
		} else if (TextSelector.isBottomVisible() || TextSelector.isTopVisible()) {
			needsRedraw = true;
			pendingRange = baseRange;
			// Only one scroll thread runs at a time; a live thread is woken instead of starting a
			// second one.
			if (thread == null || !thread.isAlive()) {
				thread = new TickThread(19, null);
				waiting = false;
				thread.start();
			} else {
				if (this.waiting) {
					synchronized (this) {
						notify();
					}

				}
			}
		} else {
			needsRedraw = false;
			moveCursor(page, baseRange, x, y, extra);
			updateCount(page);
		}
		}	
		
	private static boolean isTopVisible() {
		return StringUtil.contains(touchX, touchY, 0, 0, AppContext.getInstance()
				.getWidth(), slotHeight);
	}	
		
	private static boolean isBottomVisible() {
		return StringUtil.contains(touchX, touchY, 0, AppContext.getInstance().getHeight() - slotHeight , AppContext.getInstance()
				.getWidth(), slotHeight);		
		
	}		

	/**
	 * handle a pointer press
	 */
	public void startDrag(int picStream, int y) {
		// The press position is given both as the position and as the previous y, so the first
		// offset is 0.
		this.sendAction(2, picStream, y, y);	
	}

	/**
	 * handle a pointer drag
	 * 
	 * @return false, if the pointer has not moved far enough
	 */
	public boolean isDragged(int intState, int picStream, int x, int y) {
		// Movements of at most 6 pixels on both axes count as a tap, not a drag; the call returns
		// false and no drag event is sent.
		if (Math.abs(intState - x) <= SCROLL_THRESHOLD
				&& Math.abs(picStream - y) <= SCROLL_THRESHOLD) {
			return false;
		} else {
			return this.sendAction(3, intState, picStream, y);
		}		
	}		

	/**
	 * handle a pointer release
	 */
	public void endDrag(int picStream, int y) {
		this.sendAction(4, picStream, y, y);	
		this.suppressed = false;
		this.startPending = false;
		this.endPending = false;
	}		
	
	public int getState() {
		if (isActive()) {
			return state;
		} else {
			return 0;
		}
	}

	/**
	 * 
	 * @return number of selected characters
	 */
	public int getLength() {
		return isActive() ? textLength : 0;
	}

	/**
	 * 
	 * @param e1
	 *            first entry
	 * @param e2
	 *            second entry
	 * @return true, if both of them refers to the same content
	 */
	private static boolean isSameRange(Object[] e1, Object[] e2) {
		return (e1 != null && e2 != null && getNode(e1) == getNode(e2)
				&& getStartIndex(e1) == getStartIndex(e2) && getEndIndex(e1) == getEndIndex(e2));
	}

	/**
	 * suppress the automatic placement of the selection start
	 */
	public void enable() {
		this.suppressed = true;
	}

	public void disable() {
		this.suppressed = false;
	}

	/**
	 * 
	 * @param lastBoundingBox
	 *            to store the rectangle which needs to be redrawn
	 */
	public void addRegions(Vector lastBoundingBox) {
		if (lastBoundingBox == null || !isActive()) {
			return;
		} else {
			int[] currBoundingBox = null;
			WebPage page = screen.getCurrentPage().getCurrentItem();
			switch (this.state) {
			case 2:
			case 3: {
				if (!isNull(endSaved)) {
					final boolean selectingEnd = 3 == state;
					int[] activeRect = getRect(page, selectingEnd ? startSaved
							: endSaved, selectingEnd);
					int[] updatedRect = getRect(page, selectingEnd ? startRange
							: endRange, selectingEnd);
					int[] combinedRect = new int[4];
					combinedRect[0] = 0;
					int topActive = activeRect[1];
					// The redraw area spans the full width from the old to the new handle, so
					// everything in between is redrawn.
					int topUpdated = updatedRect[1];
					combinedRect[1] = (topActive < topUpdated) ? topActive
							: topUpdated;
					combinedRect[2] = page.viewWidth;
					topActive = activeRect[1] + activeRect[3];
					topUpdated = updatedRect[1] + updatedRect[3];
					combinedRect[3] = ((topActive > topUpdated) ? topActive
							: topUpdated)
							- combinedRect[1];
					lastBoundingBox.addElement(combinedRect);
					currBoundingBox = getRect(page,
							selectingEnd ? endSaved : startSaved,
							!selectingEnd);
				} else {
					return;
				}
				break;
			}
			case 1: {
				if (!isNull(startSaved)) {
					currBoundingBox = getRect(page, startSaved, true);
					int[] tempOffset = currBoundingBox;
					// The box grows by one pixel on each side to cover the caret border.
					tempOffset[0] -= 1;
					tempOffset[1] -= 1;
					tempOffset[2] += 2;
					tempOffset[3] += 2;
				} else {
					return;
				}
				break;
			}
			default: {
				return;
			}
			}
			lastBoundingBox.addElement(currBoundingBox);
		}
	}

	/**
	 * 
	 * @param data
	 *            byte code
	 * @return true, if current selection content contains supplied data
	 */
	public boolean containsSegmentRef(byte[] data) {
		if (isActive() && this.segments != null	&& this.segments.size() != 0) {
			int size = this.segments.size();
			try {
				for (int i = 0; i < size; i++) {
					// Segments are matched by identity, not content, since the segments are the
					// node arrays themselves.
					if (data == this.segments.elementAt(i))
						return true;
				}
			} catch (Exception ex){}
			return false;

		}
		return false;

	}

	/**
	 * create the menu for selected item
	 * 
	 * @return Menu of current selected item
	 */
	private static Menu createMenu() {
		Menu menu = new Menu(1);
		menu.addTextItem(Strings.get(295), 94);
		AppContext.addCommonItems(menu);
		menu.addTextItem(Strings.get(315), 63);
		menu.addTextItem(Strings.get(324), 96);
		return menu;
	}

	/**
	 * Draw the line start sign, line stop sign and selected charater background
	 * @param g	{@link Painter}
	 * @param page
	 *            on which currently we are working on
	 */
	public boolean paintSelection(Painter g, WebPage page) 
	{
		if (!isActive()) {
			return false;
		}
		final int normalColor = Config.isAlternateTheme() ? 1477317 : 40167;
		// The ends are saved when painted; updateCount and collectRects compare with these copies
		// to find what has changed.
		clone(startSaved,startRange);
		clone(endSaved, endRange);
		final int[] startBox = getBounds(startSaved,page);
		g.save();
		g.setColor(normalColor);
		if (startBox != null) {
			// x is clamped so the 2-pixel caret stays inside the view.
			final int xPoint = Math.min(startBox[0], page.viewWidth - 2);
			g.fillRect(xPoint, startBox[1], 1 + 1, startBox[2]);
			Image grabIcon = Strings.getImage(53);
			if (grabIcon != null) {
				int x = xPoint;
				int y = startBox[1];
					x += 1;
					g.drawImage(StringUtil.flipImage(grabIcon), x, y,
						Graphics.BOTTOM | Graphics.HCENTER);
			}
			AppContext.getInstance().drawBorder(g, xPoint, startBox[1],
					1 + 1, startBox[2]);				
		}

		final int[] endBox = getBounds(endSaved, page);

		if (endBox != null) {
			final int xPoint = Math.min(endBox[0], page.viewWidth - 2);

			g.fillRect(xPoint, endBox[1], 1 + 1, endBox[2]);
			Image grabIcon = Strings.getImage(53);
			if (grabIcon != null) {
				int x = xPoint;
				int y = endBox[1] + endBox[2];
					x += 1;
					g.drawImage(grabIcon, x, y,
						Graphics.TOP | Graphics.HCENTER);
			}
			AppContext.getInstance().drawBorder(g, xPoint, endBox[1],
					1 + 1, endBox[2]);				
		}
		g.restore();
		return true;

	}

	/**
	 * Get the start and end index of the given segment of the selected text.
	 * 
	 * @param seg
	 *            segment for which index is to be found
	 * @return int array containing start and end index.
	 */
	public int[] getSegmentRange(byte[] seg) {
		int segStartIndex = 0;
		int segEndIndex = 0;
		final WebPage page = screen.getCurrentPage().getCurrentItem();
		int start = getEndIndex(startRange);
		int end = getEndIndex(endRange);
		byte[] segFront = (byte[]) segments.elementAt(0);
		byte[] segLast = (byte[]) segments.elementAt(segments.size() - 1);
		// Indexes mark the last character before the selection, so 1 is added to get substring
		// bounds; e.g. ends 2 and 7 give 3 to 8.
		if (samePosition(startRange, endRange))
			if (start < end) {
				segStartIndex = start + 1;
				segEndIndex = end + 1;
			} else {
				segStartIndex = end + 1;
				segEndIndex = start + 1;
			}
		else if (seg == segFront) {
			Object[] temp = containsSegment(startRange, seg) ? startRange
					: endRange;
			int ind = getEndIndex(temp);
			int length = LayoutNode.getTextLength(seg, page);
			// The front start is limited to the text length so a trailing end index cannot pass
			// the end.
			segStartIndex = ind + 1 > length ? length : ind + 1;
			segEndIndex = length;
		} else if (seg == segLast) {
			Object[] temp = containsSegment(startRange, seg) ? startRange
					: endRange;
			int ind = getEndIndex(temp);
			segEndIndex = ind + 1;
			segStartIndex = 0;
		} else {
			segStartIndex = 0;
			segEndIndex = LayoutNode.getTextLength(seg, page);
		}

		int[] range = new int[2];
		range[0] = segStartIndex;
		range[1] = segEndIndex;
		return range;
	}

	/**
	 * Get the selected text and end the selection
	 * 
	 * @return the selected text
	 */
	public String getSelectedText() {
		String text = null;
		if (isActive()) {
			this.charCount = 0;
			final WebPage page = screen.getCurrentPage().getCurrentItem();
			StringBuffer sb = new StringBuffer();
			if (!isSameRange(startRange, endRange)) {
				// selection in the same node
				if (samePosition(startRange, endRange)) {
					byte[] data = WebPage.sizeOfNode(getNode(startRange),
							getStartIndex(startRange));
					if (WebPage.isFormTag(data[0])) {
						String title = StringUtil
								.readString(
										data,
										LayoutNode.readAttrValue(
												data,
												WebPage.emptyBytes2, 1));
						sb.append(title);
					} else {
						int startInd = Math.min(getEndIndex(startRange),
								getEndIndex(endRange)) + 1;
						int endInd = Math.max(getEndIndex(startRange),
								getEndIndex(endRange)) + 1;
						String str = LayoutNode.getTextString(data, page);
						// When the end comes before the start, an empty string is taken instead of
						// failing.
						sb.append(str.substring(startInd, endInd > startInd ? endInd
								: startInd));
					}
					text = sb.toString();
				} else if (segments != null && segments.size() > 0) {
					// selection in different nodes
					String str = null;
					byte[] data = null;
					for (int i = 0; i < segments.size(); i++) {
						data = (byte[]) segments.elementAt(i);
						// Type 30 becomes a space, and only these spaces are counted in charCount.
						if (data[0] == 30) {
							sb.append(' ');
							this.charCount++;
						} else if (data[0] == 2 || data[0] == 1
								|| data[0] == 12 || data[0] == 20
								|| data[0] == 19 || data[0] == 21) {
							sb.append('\n');
						} else if (WebPage.isZero(data[0])) {
							str = LayoutNode.getTextString(data, page);
							int startIx = 0;
							int endIx = 0;
							// to add the string portion from start node
							if (i == 0) {
								endIx = getEndIndex(containsSegment(startRange,
										data) ? startRange : endRange);
								// The first segment is taken from just after its end index up to
								// its last character.
								startIx = 1 + endIx;

								endIx = str.length() - 1;
								// to add the string portion from end node
							} else if (i == segments.size() - 1) {
								startIx = 0;
								endIx = getEndIndex(containsSegment(startRange,
										data) ? startRange : endRange);
							} else {
								// to add the entire string
								startIx = 0;
								endIx = str.length() - 1;
							}
							sb.append(str.substring(startIx, Math.max(endIx + 1, startIx)));
						} else if (WebPage.isFormTag(data[0])) {
							str = StringUtil
									.readString(
											data,
											LayoutNode.readAttrValue(
													data,
													WebPage.emptyBytes2, 1));
							// the title is added as a whole
							if (i == 0) {
								// A titled first segment is included only when its end sits before
								// it (index -1); a titled last segment is included only when its
								// end is inside it.
								if (getEndIndex(containsSegment(startRange,
										data) ? startRange : endRange) + 1 == 0) {
									sb.append(str);
								}
							} else if (i == segments.size() - 1) {
								if (getEndIndex(containsSegment(startRange,
										data) ? startRange : endRange) != -1) {
									sb.append(str);
								}
							} else {
								sb.append(str);
							}
						}
					}
					text = sb.toString();
					// trim removes the breaks added at the edges of a multi-node selection.
					text = text.trim();
				}
			}
		}
		// The selection always ends here, even when nothing was selected.
		finish();
		return text;
	}

	/**
	 * To check whether Webpage has content
	 * 
	 * @return true, if WebPage has content
	 */
	public boolean hasContent() {
		ItemMenu menu = screen.getCurrentPage();

		WebPage page = menu.getCurrentItem();
		// No selection while a menu is open, while the page scrolls, or before its frames have
		// loaded.
		if (menu.isActive() || page.canScroll()
				|| !page.hasFramesLoaded()) {
			return false;
		}

		LayoutNode[] cNode = new LayoutNode[1];

		int[] cIndex = new int[1];
		cNode[0] = page.rootNode;
		cIndex[0] = -1;
		boolean hasContent = (page.nodeStore.findElement(page.rootNode, -2312743539072425223L, null,
				cNode, cIndex, 1) == null) ? false : true;
		return hasContent;
	}

	/**
	 * removes current text selection highlighters, etc
	 */
	/** Text selection is switched on: a selection is running. */
	public boolean enabled;

	/** Switches text selection on (starts a selection) or off (ends it). */
	public void toggle() {
		enabled = !enabled;
		if (enabled) {
			start();
		} else {
			finish();
		}
	}

	public void finish() {
		if (isActive())
			sendCommand(-1, 0, 1);
		this.needsRedraw = false;
		if (this.waiting) {
			synchronized (this) {
				notify();
			}
		}
	}
}
