/*
 * Lays out and paints one level of a page's element tree. Each node holds up to childCount
 * children, each a byte[] element record or a nested LayoutNode, plus parallel per-child x, y,
 * width and height arrays. A node's own box lives in its parent's arrays, or in page.layoutWidth
 * and page.layoutHeight at the root. markDirty and invalidate flag nodes; layoutChildren then
 * measures children, splits text with breakText, queues inline items in the shared page.pendingOps
 * vector and has layoutLine place each finished line, while tables go through buildTableGrid and
 * layoutTable. paint walks the same tree, translating into each node and drawing every record by
 * its type byte.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LayoutNode {
	/**
	 * Each used entry, up to childCount, is either a byte[] element record or a nested LayoutNode,
	 * and every method tells them apart with instanceof; the constructor gives room for 16.
	 */
	public Object[]		children		= null;
	public short		childCount		= 0;
	/**
	 * For a record of type 32, text split over several lines, this slot holds an index into
	 * page.styleList rather than a coordinate. widths works the same way, while yPositions and
	 * heights then index page.scriptList. 4095 here means not yet placed.
	 */
	public short[]		xPositions;								// 节点内元素的x坐标
	/**
	 * 1048575 here means not yet placed; hasCellBounds, isSized and paint test for it.
	 */
	public int[]		yPositions;								// 节点内元素的y坐标
	public short[]		widths;									// 节点内元素的宽度
	public int[]		heights;								// 节点内元素的高度
	/**
	 * Null for the root, whose own box is kept in page.layoutWidth and page.layoutHeight instead
	 * of a parent slot.
	 */
	public LayoutNode	parent			= null;

	public byte[]		data			= null;					// 节点数据
	/**
	 * 32767 means laid out, and -32768 makes layoutChildren skip every child; markDirty only ever
	 * lowers it.
	 */
	public short		dirtyLimit		= 32767;				// 起始位置之后的元素都需要重新布局

	/**
	 * Where a run of text starting at start ends on a line width pixels wide: after the last space
	 * that fits, else, on an empty line, after the last character that fits (at least one).
	 * Returns start when a word must move to the next line. state[2] receives the width of the run.
	 */
	private static int breakText(char[] chars, int start, int width, int font, int[] state, boolean emptyLine) {
		int used = 0;
		int end = start;
		int lastSpace = -1;
		int widthAtSpace = 0;
		// Greedily takes characters while the running width stays within width; lastSpace is the
		// index just after the latest space taken, and widthAtSpace the width up to it.
		while (end < chars.length) {
			int w = StringUtil.charWidth(font, chars[end]);
			if (used + w > width) {
				break;
			}
			used += w;
			end++;
			if (chars[end - 1] == ' ') {
				lastSpace = end;
				widthAtSpace = used;
			}
		}
		// Example with 1-pixel characters, width 4 and text "ab cd": the loop stops at end 4
		// before 'd', lastSpace is 3, so end falls back to 3 with width 3 and "cd" starts the next
		// line. lastSpace > start keeps a break from landing on the run's own start.
		if (end < chars.length && chars[end] != ' ' && lastSpace > start) {
			// the word at end does not fit: break after the last space
			end = lastSpace;
			used = widthAtSpace;
		} else if (end < chars.length && chars[end] != ' ' && !emptyLine && end > start) {
			// a word that does not fit on a partly filled line moves to the next line whole
			end = start;
			used = 0;
		} else if (end == start && emptyLine && chars.length > start) {
			// not even one character fits an empty line: take one anyway so text moves on
			used = StringUtil.charWidth(font, chars[start]);
			end = start + 1;
		}
		while (end < chars.length && end > start && chars[end] == ' ') {
			// spaces at the break stay on this line
			end++;
		}
		state[2] = used;
		return end;
	}

	/**
	 * Prefills the position and size arrays with the not-placed markers 4095 and 1048575, so
	 * hasCellBounds reports every slot as open until layout writes it.
	 */
	public LayoutNode() {
		children = new Object[16];
		xPositions = new short[16];
		StringUtil.fill(xPositions, (short) 4095);
		yPositions = new int[16];
		StringUtil.fill(yPositions, 1048575);
		widths = new short[16];
		StringUtil.fill(widths, (short) 4095);
		heights = new int[16];
		StringUtil.fill(heights, 1048575);
	}

	/**
	 * Lowers dirtyLimit here to position, then climbs to the root, lowering each ancestor's limit
	 * to the index of the child on the path. Example: child 5 of node B, where B is child 2 of the
	 * root, leaves B at most 5 and the root at most 2, so the root's next layoutChildren pass
	 * reaches B again.
	 */
	public final void markDirty(int position) {
		LayoutNode node = this;
		while (true) {
			if (position < node.dirtyLimit) {
				// The cast means position must fit in a short.
				node.dirtyLimit = (short) position;
			}
			if (node.parent == null) {
				break;
			}
			LayoutNode parentNode = node.parent;
			position = node.parent.indexOfChild(node);
			node = parentNode;
		}
	}

	/**
	 * Sets this node and every nested LayoutNode below it to dirtyLimit 0, so each is laid out
	 * again from its first child; the argument is passed down the recursion unchanged.
	 */
	public final void resetDirty(Object object) {
		// A negative limit such as the skip-all marker -32768 is left as it is on this node, while
		// children are set to 0 unconditionally.
		if (dirtyLimit > 0) {
			dirtyLimit = 0;
		}
		for (int x = 0; x < childCount; x++) {
			if (children[x] instanceof LayoutNode) {
				((LayoutNode) children[x]).dirtyLimit = 0;
				((LayoutNode) children[x]).resetDirty(object);
			}
		}
	}

	/**
	 * markDirty covers the ancestors and resetDirty the descendants, so the whole path and the
	 * subtree are laid out again on the next pass.
	 */
	public final void invalidate() {
		markDirty(0);
		resetDirty(null);
	}

	/**
	 * Compares by identity from the last child backwards and returns -1 when the object is not a
	 * child.
	 */
	public final int indexOfChild(Object child) {
		for (int i = childCount - 1; i >= 0; i--) {
			if (children[i] == child) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Lays out the children within maxWidth: block children stack vertically, inline ones are
	 * queued in page.pendingOps for layoutLine, and the node's own width and height go to its
	 * parent slot through updateSize. Flag 1 drops attribute 42 for this node; flag 2, set here
	 * for shrink-to-fit nodes, tells children to skip applyDimensions.
	 */
	public final void layoutChildren(int maxWidth, int flags, WebPage page) {
		try {
			if (dirtyLimit == 32767) { // 已经布局过了
				// A node already laid out that has no children and no placed box gets a zero box
				// at 0,0, so it is not left at the not-placed markers.
				if (childCount <= 0 && isSized()) {
					setCursorBounds(page, 0, 0, 0, 0);
				}
				return;
			}

			// Records of type 33 return before dirtyLimit is reset, so they stay dirty and are
			// never laid out here.
			if (data[0] == 33) {
				return;
			}
			// The saved limit only chooses between all children and none: -32768 skips every
			// child, any other value restarts at child 0.
			short startChild = dirtyLimit;
			// Reset before the children run, so a markDirty call made during this pass, as in the
			// form check at the end of the loop, leaves the node dirty for the next pass.
			dirtyLimit = 32767; // 标记当前节点已经布局过了

			int nodeIdx = getOwnerIndex(data);
			int nodeFlags = flags;
			int nodeWidth = 0;

			// Despite the names, xLeft sums the outer spacing of both sides (attributes 25 and 23)
			// and xRight the inner margins of both sides, border widths included.
			int xLeft = measureLeftSpacing(data, page, maxWidth)
					+ measureRightSpacing(data, page, maxWidth);
			int xRight = measureLeftMargin(data, page, maxWidth)
					+ measureRightMargin(data, page, maxWidth);

			if (nodeIdx != -1 && !StringUtil.hasFlag(nodeFlags, 1)) {
				nodeWidth = lookupAttr(42, nodeIdx, page, maxWidth);
			}
			int nodeType = getElementType(this, page);

			int width;
			// Types 50 (unless flag 1 is set), 41 and 37 shrink to fit: the width is the widest
			// content computeChildrenSize finds, and flag 2 is passed on so children keep their
			// measured sizes.
			if ((!StringUtil.hasFlag(nodeFlags, 1) && nodeType == 50)
					|| nodeType == 41 || nodeType == 37) {
				width = computeChildrenSize(page, maxWidth, true, false)[0];
				nodeFlags |= 2;
			} else {
				// Otherwise an explicit attribute-42 width plus the inner margins, or, with none,
				// all of maxWidth less the outer spacing.
				width = nodeWidth > 0 ? nodeWidth + xRight : maxWidth - xLeft;
				if (nodeWidth > 0 && width > maxWidth - xLeft) {
					// wider than the room (a 600px table): the page is laid out that much wider (WebPage.updateNodes)
					page.fullWidth = (short) Math.max(page.fullWidth, page.viewWidth + width - (maxWidth - xLeft));
				}
			}

			// The box width is clamped to 0..maxWidth - xLeft; e.g. maxWidth 240, xLeft 10 and
			// width 300 give 230.
			int[] output = new int[] {
					Math.max(0, Math.min(maxWidth - xLeft, width)),
					nodeFlags
			};
			int boxWidth = output[0];
			int childFlags = output[1];

			// The width is written before the children run, with the current height, so children
			// that read this node's width from its parent slot already see the new value.
			updateSize(page, boxWidth, getParentHeight(this, page));

			// 起始位置为-32768时跳过所有子节点
			int startIndex = startChild == -32768 ? 32767 : 0;

			int lineHeight = 0;
			if (nodeIdx != -1) {
				lineHeight = lookupAttr(12, nodeIdx, page, 0);
			}
			// Without attribute 12 the line height is 1.2 times the font height, rounded: a
			// 16-pixel font gives (16 * 12 + 9) / 10 = 20.
			if (lineHeight <= 0) {
				lineHeight = (StringUtil.fontHeight(getBackgroundColor(page, nodeIdx)) * 12 + 9) / 10;
			}

			// textChars is non-null while one text child is being split; the loop then revisits
			// the same index i with textEnd as the next start.
			int textEnd = -1;
			int yPosition = 0 + measureTopMargin(data, page);
			int leftMargin = measureLeftMargin(data, page, maxWidth);
			int rightMargin = measureRightMargin(data, page, maxWidth);
			int xPosition = leftMargin;
			int innerWidth = boxWidth - leftMargin - rightMargin;

			char[] textChars = null;
			int font = 0;
			// pendingOps is shared with nested calls: entries below startCount belong to an
			// enclosing node's open line, and layoutLine only takes entries from startCount on.
			int startCount = page.pendingOps.size();
			// Width still free on the current line; it goes back to innerWidth after each
			// layoutLine.
			int remaining = innerWidth;

			// 逐个处理children
			int i = startIndex;
			while (i < childCount) {
				byte[] childData;
				// Children for which WebPage.isBlockTag is false get no position at all.
				if (!WebPage.isBlockTag((childData = WebPage.sizeOfNode(this, i))[0])) {
					i++;
					continue;
				}

				int ownerIdx = getOwnerIndex(childData);
				int elemType;
				// Children of types 37, 41 and 50 take their own outer spacing from the free line
				// width.
				if ((elemType = getElementType(children[i], page)) == 37 || elemType == 41 || elemType == 50) {
					remaining = remaining - measureLeftSpacing(childData, page, innerWidth)
							- measureRightSpacing(childData, page, innerWidth);
				}
				// Leaf records are sized before placement unless a shrink-to-fit ancestor passed
				// flag 2.
				if (children[i] instanceof byte[] && !StringUtil.hasFlag(childFlags, 2)) {
					applyDimensions(childData, i, innerWidth, page);
				}

				switch (childData[0]) {
					case 0:
					case 32: {
						// Box of one line segment: [0] x and [1] y are filled in by layoutLine,
						// [2] width and [3] height here.
						int[] positionInfo = new int[4];
						// First visit of this text child: load its string, start at index 0 and
						// take the font from the style owner.
						if (textChars == null) {
							textChars = getTextString(childData, page).toCharArray();
							textEnd = 0;
							font = getBackgroundColor(page, ownerIdx);
						}

						int childLeft = measureLeftMargin(childData, page, innerWidth);
						int childRight = measureRightMargin(childData, page, innerWidth);

						// When the first character is wider than the room left after the child's
						// margins, the line width is widened to maxWidth less this node's margins.
						if (innerWidth - childLeft + childRight < StringUtil.charWidth(font, textChars[0])) {
							remaining = innerWidth = maxWidth - leftMargin - rightMargin;
						}

						// No room left beyond the child's margins: the current line is closed
						// before more text is broken.
						if (remaining <= childLeft + childRight) {
							yPosition = layoutLine(page, yPosition, xPosition, innerWidth, lineHeight,
									remaining, startCount);
							remaining = innerWidth;
						}

						page.lockState[2] = innerWidth;
						int lineEnd;
						// emptyLine is true when nothing is on the line yet (remaining still
						// equals innerWidth), which lets breakText cut inside a word or take a
						// single character.
						if ((lineEnd = breakText(textChars, textEnd, remaining - childLeft - childRight,
								font, page.lockState, remaining >= innerWidth)) > textEnd) {
							textEnd = lineEnd;
							// The queued width includes the child's margins.
							page.lockState[2] += childLeft + childRight;
							positionInfo[2] = page.lockState[2];
							positionInfo[3] = StringUtil.lineHeight(font);

							// pendingNodes keeps one entry per line segment of this text: its box
							// and the string index where the segment ends.
							page.pendingNodes.addElement(new Object[] {
									positionInfo,
									new Integer(textEnd)
							});

							// 需要换行了，同一个节点继续布局
							if (textEnd < textChars.length) {
								// A segment that is not the last is queued with its pendingNodes
								// index, which layoutLine uses to write the segment's position
								// into the split-text arrays; the line is then closed and the same
								// child is visited again.
								page.pendingOps.addElement(new Object[] {
										childData,
										((Object[]) page.pendingNodes.lastElement())[0],
										new Integer(i),
										new Integer(page.pendingNodes.size() - 1)
								});
								yPosition = layoutLine(page, yPosition, xPosition, innerWidth, lineHeight,
										remaining - page.lockState[2], startCount);
								remaining = innerWidth;
								continue;
							}

							// The last segment: updateSegments stores all segments; when there are
							// several it returns true and the op carries the segment index,
							// otherwise the record is placed as one box.
							if (updateSegments(page, i, childData)) {
								page.pendingOps.addElement(new Object[] {
										childData,
										positionInfo,
										new Integer(i),
										new Integer(page.pendingNodes.size() - 1)
								});
							} else {
								page.pendingOps.addElement(new Object[] {
										childData,
										positionInfo,
										new Integer(i)
								});
							}

							// Moves on to the next child; the last segment's width is taken from
							// the line, so following inline children continue on it.
							textChars = null;
							i++;
							page.pendingNodes.removeAllElements();
							remaining -= page.lockState[2];
							continue;
						}
						if (lineEnd == -1) {
							textChars = null;
							page.pendingNodes.removeAllElements();
							i++;
							continue;
						}

						// breakText made no progress because a word would move whole to the next
						// line: zero free width makes the next iteration close the line at the
						// check above, and on an empty line breakText always advances.
						remaining = 0;
						continue;
					}

					case 2:
						// Record type 2 closes the current line and starts a new one.
						yPosition = layoutLine(page, yPosition, xPosition, innerWidth, lineHeight,
								remaining, startCount);
						remaining = innerWidth;
						i++;
						continue;

					default: {
						// A collapsed record 25 takes no space.
						if (childData[0] == 25 && isHidden(childData)) {
							i++;
							continue;
						}

						// Nested nodes are laid out first so their size is known; a record 19
						// under flag 1 tries layoutTable and falls back to layoutChildren when it
						// returns false.
						if (children[i] instanceof LayoutNode) {
							// LayoutNode children (display 38) start on a fresh line, so the pending
							// inline line is flushed first.
							if (elemType == 38) {
								yPosition = layoutLine(page, yPosition, xPosition, innerWidth, lineHeight,
										remaining, startCount);
								remaining = innerWidth;
							}

							// 嵌套处理table
							if (childData[0] != 19 || !StringUtil.hasFlag(childFlags, 1)
									|| !((LayoutNode) children[i]).layoutTable(innerWidth, childFlags, page)) {
								((LayoutNode) children[i]).layoutChildren(innerWidth, childFlags, page);
							}
						}

						if (elemType == 38) { // 块元素
							// Top spacing is added only after a non-node sibling; between two node
							// siblings the gap is set below as the larger of the two spacings, so
							// they do not add up.
							if (i == 0 || !(children[i - 1] instanceof LayoutNode)) {
								yPosition += measureTopSpacing(childData, page);
							}

							int margin = -1;
							if (ownerIdx != -1) {
								int type = page.styles.getUnit(ownerIdx, 25);
								int value = page.styles.getValue(ownerIdx, 25);
								// Attribute 25 with unit 16 and value 1 centres the block as
								// (innerWidth - width) >> 1, e.g. (200 - 120) >> 1 = 40; any other
								// value is resolved as a length.
								margin = type == 16 && value == 1 ? innerWidth - widths[i] >> 1
										: lookupAttr(25, ownerIdx, page, innerWidth);
							}

							setExtent(i, margin == -1 ? xPosition : xPosition + margin, yPosition);

							int height = yPosition + heights[i];
							int bottomSpacing = measureBottomSpacing(childData, page);
							// Example: bottom spacing 10 and a next sibling with top spacing 6
							// give a gap of 10, not 16.
							if (i + 1 < childCount && children[i + 1] instanceof LayoutNode) {
								bottomSpacing = Math.max(bottomSpacing,
										measureTopSpacing(((LayoutNode) children[i + 1]).data, page));
							}
							yPosition = height + bottomSpacing;
						} else { // 行内元素
							// An inline non-text child is queued with its measured size; it wraps
							// first when wider than the free width.
							int[] newPositionInfo = new int[4];
							short childWidth = widths[i];
							newPositionInfo[2] = childWidth;
							newPositionInfo[3] = heights[i];

							if (childWidth > remaining) {
								yPosition = layoutLine(page, yPosition, xPosition, innerWidth, lineHeight,
										remaining, startCount);
								remaining = innerWidth;
							}

							page.pendingOps.addElement(new Object[] {
									childData,
									newPositionInfo,
									new Integer(i)
							});

							// Zero or negative widths do not use up line width.
							if (childWidth > 0) {
								remaining -= childWidth;
							}
						}

						i++;
						int tagValue;
						// A form record whose readTag value has neither flag 1 nor flag 2, under
						// Config.compact and page state flag 32, marks the following children
						// dirty; i already points past it.
						if (WebPage.isFormTag(childData[0]) && Config.compact != 0
								&& !StringUtil.hasFlag(tagValue = WebPage.readTag(childData), 1)
								&& !StringUtil.hasFlag(tagValue, 2)
								&& StringUtil.hasFlag(page.stateFlags, 32)) {
							markDirty(i);
						}
						continue;
					}
				}
			}

			// Flushes the last open line; the result is the y below all content.
			int lineBottom = layoutLine(page, yPosition, xPosition, innerWidth, lineHeight, remaining, startCount);
			int nodeIndex = getOwnerIndex(data);
			// Adds attribute 40 and, when style 36 is set, the attribute-32 width that
			// paintDecorations draws at the bottom edge.
			int textHeight = lineBottom + (nodeIndex != -1 ? lookupAttr(40, nodeIndex, page, 0)
					+ (page.styles.getValue(nodeIndex, 36) == 0 ? 0 : lookupAttr(32, nodeIndex, page, 0)) : 0);

			if (nodeIdx != -1) {
				// The resolved attribute 43 acts as a minimum height.
				textHeight = Math.max(textHeight, page.styles.resolveValue(nodeIdx, 43, 0));
			}

			updateSize(page, boxWidth, textHeight);
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Sets the stored width and height of leaf child idx. sized starts true only for a slot
	 * hasCellBounds reports as open, and sizes are written only when sized ends true, so a placed
	 * record keeps its size unless attribute 42 has unit 1, it is a plain tag wider than maxWidth,
	 * or its resource loads.
	 */
	private void applyDimensions(byte[] data, int idx, int maxWidth, WebPage page) {
		if (!WebPage.isSpecialTag(data[0]) && data[0] != 2) {
			boolean sized = hasCellBounds(page, idx);
			int w = widths[idx];
			int h = heights[idx];

			int nodeIdx = getOwnerIndex(data);
			int width = lookupAttr(42, nodeIdx, page, maxWidth);
			int height = lookupAttr(43, nodeIdx, page, 0);

			// Form records lacking attribute 42 or 43 take the size of their loaded resource or,
			// while still open, a placeholder size.
			if (WebPage.isFormTag(data[0]) && (width == 0 || height == 0)) {
				try {
					int offset = readAttrValue(data, data[0] == 3 ? WebPage.emptyBytes2 : WebPage.tagAttrs, 0);

					int flag;
					if (!StringUtil.hasFlag(flag = WebPage.readTag(data), 1)
							&& !StringUtil.hasFlag(flag, 2)) {
						int[] size = null;
						byte[] rect;
						// A loaded resource gives its real size, and the record is marked through
						// WebPage.markAttr.
						if ((rect = page.nodeStore.getResourceData(offset)) != null) {
							size = StringUtil.readSize(rect);
							sized = true;
							WebPage.markAttr(data);
						} else if (hasCellBounds(page, idx)) { // 画一个占位矩形
							size = new int[2];
							String label;
							if (StringUtil.isEmpty(label = StringUtil.decodeString(data, readAttrValue(data,
									data[0] == 3 ? WebPage.emptyBytes2 : WebPage.tagAttrs, 1)))) {
								// Without a label the placeholder is 18 by 14; with one it is the
								// label width plus 18 (40 gives 58), capped at half the view
								// width, and at least 14 high.
								size[0] = 18;
								size[1] = 14;
							} else {
								byte labelFont = StringUtil.makeFont(0, 8);
								size[0] = Math.min(StringUtil.stringWidth(labelFont, label) + 18, page.viewWidth / 2);
								size[1] = Math.max(14, StringUtil.fontHeight(labelFont));
							}
						}

						// Non-positive sizes keep the previous width and height.
						if (size != null && size[0] > 0 && size[1] > 0) {
							w = size[0];
							h = size[1];
						}
					}
				} catch (Exception ex) {
				}
			} else {
				if ((nodeIdx != -1 && page.styles.getUnit(nodeIdx, 42) == 1)
						|| (WebPage.isPlainTag(data) && w > maxWidth)) {
					sized = true;
				}

				// horiPadding adds attributes 41 and 39 to an explicit width; vertiPadding,
				// despite its name, sums the outer spacing attributes 25 and 23 and caps the
				// width. Example: width 300, paddings 4 + 4, maxWidth 240 and spacing 10 give
				// min(308, 230) = 230.
				int horiPadding = lookupAttr(41, nodeIdx, page, maxWidth)
						+ lookupAttr(39, nodeIdx, page, maxWidth);
				int vertiPadding = lookupAttr(25, nodeIdx, page, maxWidth)
						+ lookupAttr(23, nodeIdx, page, maxWidth);

				if (sized) {
					if (width > 0) {
						w = width + horiPadding;
					}
					w = Math.min(w, maxWidth - vertiPadding);
					if (height > 0) {
						// An explicit height gets attributes 38 and 40 added.
						h = height + lookupAttr(38, nodeIdx, page, maxWidth)
								+ lookupAttr(40, nodeIdx, page, maxWidth);
					}
				}

				// Record 13 is sized from its form value: text width + 10 and font height + 6,
				// each at least the explicit size.
				if (data[0] == 13) {
					String value = PageNavigator.getValueIn(page.formList, data);
					if (nodeIdx != -1) {
						int backgroundColor = getBackgroundColor(page, nodeIdx);
						if (page.styles.getValue(nodeIdx, 51) < 0) { // 没有背景图片
							w = Math.max(width, StringUtil.stringWidth(backgroundColor, value) + 10);
							h = Math.max(height, StringUtil.fontHeight(backgroundColor) + 6);
						}
					}
				} else if (WebPage.isPlainTag(data)) {
					// Plain tags take their height from ItemMenu.measureElement.
					h = ItemMenu.measureElement(data, page, maxWidth, h);
				}

				if (WebPage.isFormTag(data[0]) && w > 0 && h > 0) {
					WebPage.markAttr(data);
				}
			}

			if (sized) {
				setSpacing(idx, w, h);
			}
			return;
		}
	}

	/**
	 * Lays out a table node: buildTableGrid measures cells per column, the width is spread over
	 * the columns, each row is laid out cell by cell and cells are shifted vertically to fill
	 * their row. Returns false, leaving the node to layoutChildren, when the grid is empty or the
	 * columns' narrowest widths exceed the room.
	 */
	private boolean layoutTable(int maxWidth, int flags, WebPage page) {
		int nodeIdx = getOwnerIndex(data);

		Object[] grid = buildTableGrid(page, maxWidth);
		Object[][][] cellMatrix = (Object[][][]) grid[0];
		int[][] widthMeta = (int[][]) grid[1];
		LayoutNode[] rowNodes = (LayoutNode[]) grid[2];
		// widthMeta[c] holds per column: [0] widest content, [1] narrowest content, [2]
		// percentage, [3] fixed width.
		int rows = ((int[]) grid[3])[0];
		int columns = ((int[]) grid[3])[1];

		if (rows > 0 && columns > 0) {
			int[] columnWidths = new int[columns];
			int leftMargin = measureLeftMargin(data, page, maxWidth);
			int rightMargin = measureRightMargin(data, page, maxWidth);
			// Spacing and margins on both sides are taken from the available width.
			int availableWidth = maxWidth - measureLeftSpacing(data, page, maxWidth)
					- measureRightSpacing(data, page, maxWidth) - leftMargin - rightMargin;
			// Attribute 42 is the preferred table width, capped at the room.
			int preferredWidth = Math.min(lookupAttr(42, nodeIdx, page, maxWidth), availableWidth);

			int totalWidth = 0;
			int candidateWidth = 0;
			int remainingPct = 0;
			int zeroWidthCount = 0;
			int containerWidth = 0;
			int percentTotal = 0;
			int remainingPctWidth = 0;
			int extraWidth = 0;
			int usedSpanCount = 0;
			int couldZeroWidth = 0;
			int flexibleTotal = 0;
			int fixedTotal = 0;

			// Percentages are accepted while their running total stays within 100; one that would
			// overflow is dropped and its column treated like the others. Example: 60% then 50%
			// keeps 60 and drops 50.
			for (int i = 0; i < columns; i++) {
				candidateWidth += widthMeta[i][1];
				if (widthMeta[i][2] > 0 && remainingPct <= 100 - widthMeta[i][2]) {
					remainingPct += widthMeta[i][2]; // 百分比宽度的列
				} else {
					if (widthMeta[i][2] > 0) {
						widthMeta[i][2] = 0;
					}
					flexibleTotal += widthMeta[i][0];
					fixedTotal += widthMeta[i][1];
					// Among non-percentage columns, zeroWidthCount sums fixed widths, while
					// containerWidth and percentTotal sum the narrowest and widest content of the
					// rest; flexibleTotal and fixedTotal sum both kinds.
					if (widthMeta[i][3] > 0) {
						zeroWidthCount += widthMeta[i][3];
					} else {
						containerWidth += widthMeta[i][1];
						percentTotal += widthMeta[i][0];
					}
				}
			}

			// Even the narrowest widths do not fit: table layout gives up.
			if (candidateWidth > availableWidth) {
				return false;
			}

			// A preferred width larger than the narrowest total becomes the table width; one that
			// is not larger sets couldZeroWidth, and every column then gets just its narrowest
			// width.
			if (candidateWidth < preferredWidth && preferredWidth > 0) {
				totalWidth = preferredWidth;
			} else if (preferredWidth > 0) {
				couldZeroWidth = 1;
				totalWidth = candidateWidth;
			}

			if (couldZeroWidth == 0) {
				int restWidth;
				if (remainingPct != 0) {
					if (totalWidth == 0) {
						int neededWidth;
						// Without a preferred width the table is made wide enough for the widest
						// flexible content to fill the non-percentage share, rounded up and capped
						// at the room: flexible 120 with 40% gives (12000 + 59) / 60 = 200.
						totalWidth = remainingPct != 100
								&& (neededWidth = (flexibleTotal * 100 + 99 - remainingPct) / (100 - remainingPct)) < availableWidth
								? neededWidth : availableWidth;
					}
					// restWidth goes to the non-percentage columns, at least their narrowest
					// total; the rest is shared by percentage columns.
					if ((restWidth = totalWidth * (100 - remainingPct) / 100) < fixedTotal) {
						restWidth = fixedTotal;
					}
					remainingPctWidth = totalWidth - restWidth;
				} else {
					if (totalWidth == 0) {
						// Without percentages or a preferred width the table takes the widest
						// content plus fixed widths, capped at the room.
						totalWidth = percentTotal + zeroWidthCount < availableWidth ? percentTotal + zeroWidthCount
								: availableWidth;
					}
					restWidth = totalWidth;
				}

				// Three cases: flexible columns at their widest with extra width to spare, at
				// their narrowest with extra to spare, or fixed columns shrunk proportionally with
				// none left.
				if (percentTotal + zeroWidthCount <= restWidth) {
					usedSpanCount = 1;
					extraWidth = restWidth - percentTotal - zeroWidthCount;
				} else if (containerWidth + zeroWidthCount <= restWidth) {
					extraWidth = restWidth - containerWidth - zeroWidthCount;
				} else {
					int excess = containerWidth + zeroWidthCount - restWidth;
					for (int i = 0; i < columns; i++) {
						if (widthMeta[i][3] > 0) {
							// Example: excess 30 over fixed columns of 100 and 50 cuts 20 from the
							// first, then 10 from the second; running totals hand any rounding
							// rest to later columns.
							int cut = excess * widthMeta[i][3] / zeroWidthCount;
							zeroWidthCount -= widthMeta[i][3];
							widthMeta[i][3] -= cut;
							excess -= cut;
						}
					}
					extraWidth = 0;
				}
			}

			for (int i = 0; i < columns; i++) {
				if (couldZeroWidth != 0) {
					columnWidths[i] = widthMeta[i][1];
				} else if (widthMeta[i][2] > 0) {
					// Each percentage column gets its share of the remaining percentage width, at
					// least its narrowest width; subtracting running totals leaves the last the
					// rounding rest. Example: 200 for 25% and 75% gives 50, then 150 * 75 / 75 =
					// 150.
					columnWidths[i] = remainingPctWidth * widthMeta[i][2] / remainingPct;
					columnWidths[i] = Math.max(widthMeta[i][1], columnWidths[i]);
					remainingPctWidth -= columnWidths[i];
					remainingPct -= widthMeta[i][2];
				} else if (widthMeta[i][3] > 0) {
					columnWidths[i] = widthMeta[i][3];
				} else {
					// Flexible columns start at their widest or narrowest content and share
					// extraWidth in proportion to widest minus narrowest. Example: extra 30 over
					// columns with ranges 20 and 10 gives 30 * 20 / 30 = 20, then 10 * 10 / 10 =
					// 10.
					columnWidths[i] = usedSpanCount != 0 ? widthMeta[i][0] : widthMeta[i][1];
					if (percentTotal != containerWidth) {
						int share = extraWidth * (widthMeta[i][0] - widthMeta[i][1]) / (percentTotal - containerWidth);
						columnWidths[i] += share;
						extraWidth -= share;
						percentTotal -= widthMeta[i][0];
						containerWidth -= widthMeta[i][1];
					} else if (widthMeta[i][0] != widthMeta[i][1] && extraWidth > 0) {
						columnWidths[i] += extraWidth;
						extraWidth = 0;
					}
				}
			}

			int topMargin;
			// Content starts below the top margin; rows are stacked by their final height.
			int currentHeight = topMargin = measureTopMargin(data, page);
			int numRows = 0;
			for (int x = 0; x < childCount; x++) {
				if (children[x] instanceof LayoutNode && ((LayoutNode) children[x]).data[0] == 20) { // tr
					int rowH = 0;
					int rowW = 0;
					int cellSpan = 0;

					// Each row is placed at the left margin at the current height.
					rowNodes[numRows].setOffsets(leftMargin, currentHeight);

					LayoutNode rowObj = (LayoutNode) children[x];
					for (int y = 0; y < rowObj.childCount; y++) {
						if (rowObj.children[y] instanceof LayoutNode
								&& ((LayoutNode) rowObj.children[y]).data[0] == 21) { // td
							int colSpan = 1;
							int gap = 1;
							LayoutNode cellPage;
							// Grid slots hold {rowSpan, colSpan}; a row-spanning cell is stored in
							// the last row it covers, so the cell found here may not be the td at
							// y.
							if ((cellPage = (LayoutNode) cellMatrix[numRows][cellSpan][0]) != null) {
								colSpan = ((int[]) cellMatrix[numRows][cellSpan][1])[1];
								gap = ((int[]) cellMatrix[numRows][cellSpan][1])[0];
							}

							int cellW = 0;
							for (int i = 0; i < colSpan; i++) {
								cellW += columnWidths[cellSpan + i];
							}

							if (cellPage != null) {
								cellPage.setOffsets(rowW, 0);
								cellPage.layoutChildren(cellW, flags, page);
								// Only cells with row span 1 set the row height here; spanning
								// cells are handled in the pass below.
								if (gap == 1) {
									rowH = Math.max(rowH, getParentHeight(cellPage, page));
								}
							}

							// When the slot holds a different cell or a row-span marker (this),
							// the same td is tried again at the next column.
							if ((rowObj.children[y] != cellPage && cellPage != null)
									|| (cellPage == null && cellMatrix[numRows][cellSpan][1] == this)) {
								y--;
							}
							rowW += cellW;
							cellSpan += colSpan;
						} else {
							// Children of a row that are not cells are set to the not-placed
							// markers.
							rowObj.setExtent(y, 4095, 1048575);
						}
					}

					int rowRight = leftMargin + rowW;
					// Second pass: each cell ending in this row is fitted to the row height.
					for (int y = 0; y < columns; y++) {
						LayoutNode cellPage;
						if ((cellPage = (LayoutNode) cellMatrix[numRows][y][0]) != null) {
							int cellIdx = getOwnerIndex(cellPage.data);
							int cellH = getParentHeight(cellPage, page);
							int gap = ((int[]) cellMatrix[numRows][y][1])[0];
							int spannedHeight = 0;
							int savedHeight = 0;

							// A cell spanning rows subtracts the heights of the rows above it,
							// using the first cell found in each. Example: cell 80 over one
							// earlier row of 30 with this row at 20: savedHeight is max(50, 20) =
							// 50, the cell is fitted to 80 and this row keeps 50.
							if (gap > 1) {
								for (int i = 1; i < gap; i++) {
									for (int i2 = 0; i2 < columns; i2++) {
										if (cellMatrix[numRows - i][i2][0] != null) {
											spannedHeight += getParentHeight(
													(LayoutNode) cellMatrix[numRows - i][i2][0], page);
											break;
										}
									}
								}
								int max;
								savedHeight = max = Math.max(cellH - spannedHeight, rowH);
								rowH = max + spannedHeight;
							}

							// Style 60 chooses the shift: 115 and 111 move content down by half
							// the spare height, 58 by all of it, and any other value leaves it at
							// the top.
							if (cellH != rowH) {
								int align = 115;
								if (cellIdx != -1) {
									align = page.styles.getValue(cellIdx, 60);
								}

								int shiftY = 0;
								if (align != 115 && align != 111) {
									if (align == 58) {
										shiftY = rowH - cellH;
									}
								} else {
									shiftY = rowH - cellH >> 1;
								}

								for (int i = 0; i < cellPage.childCount; i++) {
									byte[] childData;
									if (WebPage.isBlockTag((childData = WebPage.sizeOfNode(cellPage, i))[0])
											&& childData[0] != 2) {
										// Split text moves each segment's y inside its scriptList
										// array; other children move through setExtent.
										if (childData[0] == 32) {
											short[] textX = cellPage.getXValues(i, page);
											int[] textY = cellPage.getYValues(i, page);
											if (textX != null && textX.length > 0) {
												for (int i2 = 0; i2 < textX.length; i2++) {
													textY[i2] += shiftY;
												}
											}
										} else {
											cellPage.setExtent(i, cellPage.xPositions[i],
													cellPage.yPositions[i] + shiftY);
										}
									}
								}

								cellPage.updateSize(page, getParentWidth(cellPage, page), rowH);
							}

							// The spanning cell's own row is stretched to the full span height,
							// then rowH goes back to this row's height.
							if (gap > 1) {
								cellPage.parent.updateSize(page, getParentWidth(cellPage.parent, page), rowH);
								rowH = savedHeight;
							}
						}
					}

					currentHeight += rowH;
					rowNodes[numRows++].updateSize(page, rowRight - leftMargin, rowH);
				} else {
					// Non-row children stack vertically; split text keeps its segment positions.
					if (WebPage.sizeOfNode(this, x)[0] != 32) {
						setExtent(x, xPositions[x], currentHeight);
					}
					currentHeight += sumYValues(page, this, x);
				}
			}

			updateSize(page, totalWidth + leftMargin + rightMargin, currentHeight + topMargin);
			return true;
		}
		return false;
	}

	/**
	 * Measures a table in two passes: the first counts rows (record 20 children) and the widest
	 * row in columns, the second fills a row-by-column grid of {cell, {rowSpan, colSpan}} slots
	 * and the per-column width data. Returns {grid, widthMeta, row nodes, {rows, columns}}.
	 */
	private Object[] buildTableGrid(WebPage page, int maxWidth) {
		int rowCount = 0;
		int colCount = 0;
		int rowIndex = 0;
		int widthUnit = 0;
		int widthValue = 0;
		int pendingSpans = 0;

		for (int i3 = 0; i3 < childCount; i3++) {
			if (children[i3] instanceof LayoutNode && ((LayoutNode) children[i3]).data[0] == 20) { // tr
				rowCount++;
				int cols = 0;
				LayoutNode rowObj = (LayoutNode) children[i3];

				for (int i7 = 0; i7 < rowObj.childCount; i7++) {
					if (rowObj.children[i7] instanceof LayoutNode
							&& ((LayoutNode) rowObj.children[i7]).data[0] == 21) {
						// A positive span attribute is a column span; a negative one is a row
						// span, which here adds a column to the following rows through
						// pendingSpans, one fewer each row.
						int span = readAttrValue(((LayoutNode) rowObj.children[i7]).data, WebPage.constOneB, 0);
						int width = 1;
						if (span > 0) {
							width = span;
						} else if (span < 0) {
							pendingSpans++;
						}
						cols += width;
					}
				}

				colCount = Math.max(colCount, cols + pendingSpans);
				if (pendingSpans > 0) {
					pendingSpans--;
				}
			}
		}

		Object[][][] tableData = new Object[rowCount][colCount][2];
		int[][] widthMeta = new int[colCount][4];
		LayoutNode[] rowNodes = new LayoutNode[rowCount];

		for (int i7 = 0; i7 < childCount; i7++) {
			if (children[i7] instanceof LayoutNode && ((LayoutNode) children[i7]).data[0] == 20) { // tr
				LayoutNode rowObj = (LayoutNode) children[i7];
				rowNodes[rowIndex] = rowObj;
				int col = 0;
				int spanLeft = 0;

				for (int i14 = 0; i14 < rowObj.childCount; i14++) {
					if (rowObj.children[i14] instanceof LayoutNode
							&& ((LayoutNode) rowObj.children[i14]).data[0] == 21) { // td
						LayoutNode cell = (LayoutNode) rowObj.children[i14];
						int cellPos;
						if ((cellPos = getOwnerIndex(cell.data)) != -1) {
							widthUnit = page.styles.getUnit(cellPos, 42);
							widthValue = page.styles.getValue(cellPos, 42);
						}

						int colSpan = 1;
						int rowSpan = 1;
						int span;
						if ((span = readAttrValue(cell.data, WebPage.constOneB, 0)) > 0) {
							colSpan = span;
							if (spanLeft == 0) {
								spanLeft = colSpan;
							}
						} else if (span < 0) {
							// A row span ends at the table's last row at the latest.
							rowSpan = Math.min(span & 0x7f, rowCount - rowIndex);
							// The row span is the low 7 bits of span, capped at the remaining
							// rows; rows strictly between the first and the last covered are
							// marked with this so later cells skip that column.
							for (int i21 = rowIndex + 1; i21 < rowIndex + rowSpan - 1 && col < colCount; i21++) {
								tableData[i21][col][1] = this;
							}
						}

						// Skips columns already taken by a row-spanning cell; a cell with no
						// column left in its row is not placed.
						for (; col < colCount && tableData[rowIndex + rowSpan - 1][col][1] != null; col++) {
						}
						// No free column left in this row: the rest of the row's cells are not
						// placed.
						if (col == colCount) {
							break;
						}

						// The cell goes in the last row it covers: a row span of 3 starting at row
						// 1 is stored in row 3, with row 2 marked.
						tableData[rowIndex + rowSpan - 1][col][0] = cell;
						tableData[rowIndex + rowSpan - 1][col][1] = new int[] {
								rowSpan,
								colSpan
						};

						int[] size = cell.computeChildrenSize(page, maxWidth, true, true);
						// Each covered column keeps the largest per-column share: a cell 300 wide
						// spanning 3 columns gives 100 to each, since the cell is revisited once
						// per column.
						widthMeta[col][0] = Math.max(widthMeta[col][0], size[0] / colSpan);
						widthMeta[col][1] = Math.max(widthMeta[col][1], size[1] / colSpan);

						// Unit 1 widths set the column's percentage.
						if (widthUnit == 1) {
							widthMeta[col][2] = Math.max(widthMeta[col][2], widthValue / colSpan);
						}

						// Unit 9 widths set a fixed width, dropped when narrower than the column's
						// widest content; otherwise the third value computeChildrenSize returned
						// is used.
						if (widthUnit == 9) {
							widthMeta[col][3] = Math.max(widthMeta[col][3], widthValue / colSpan);
							if (widthMeta[col][3] < widthMeta[col][0]) {
								widthMeta[col][3] = 0;
							}
						} else if (size[2] != 0) {
							widthMeta[col][3] = Math.max(widthMeta[col][3], size[2] / colSpan);
						}

						col++;

						// 跨列的单元格重复处理
						if (spanLeft > 0 && --spanLeft > 0) {
							i14--;
						}
					}
				}

				rowIndex++;
			}
		}

		return new Object[] {
				tableData,
				widthMeta,
				rowNodes,
				new int[] {
						rowCount,
						colCount
				}
		};
	}

	/**
	 * Places the ops queued from startCount as one line starting at y startY and returns the y
	 * where the next line starts. x is assigned left to right after horizontal alignment; three
	 * passes then work out each op's vertical offset from its style 60 value and line heights, the
	 * boxes are written and the ops removed.
	 */
	private int layoutLine(WebPage page, int startY, int xPosition, int lineWidth,
			int lineHeight, int remaining, int startCount) {
		int startX;
		int endY;

		try {
			int count;
			// Nothing queued for this node: y stays.
			if ((count = page.pendingOps.size()) == 0 || startCount >= count) {
				return startY;
			}

			int currentAlign = 59;
			int ownerIdx;
			// Style 16 sets the horizontal alignment; 59 is the default.
			if ((ownerIdx = getOwnerIndex(data)) != -1) {
				currentAlign = page.styles.getValue(ownerIdx, 16);
			}
			// In a right-to-left language, lines the page does not align itself start at the right.
			if (currentAlign != 8 && currentAlign != 57 && AppContext.isRtl()) {
				currentAlign = 57;
			}

			if (remaining > 0 && remaining < lineWidth) {
				if (currentAlign == 57) {
					xPosition += remaining;
				} else if (currentAlign == 8) {
					xPosition += remaining >> 1;
				}
			}

			// alignValues gets one vertical offset per op; -1 marks text that sits on the base
			// text's line.
			int valign = 111;
			int[] alignValues = new int[count - startCount];
			int alignIndex = 0;
			byte[] baseData = null;
			int baseHeight = 0;
			int segment = -1;
			int heightRef = 0;
			int baseLineHeight = 0;

			for (int i = startCount; i < count; i++) {
				Object[] op;
				byte[] opData = (byte[]) (op = (Object[]) page.pendingOps.elementAt(i))[0];
				int[] op2Data = (int[]) op[1];
				((Integer) op[2]).intValue();
				// For split text, op[3] is the segment index used when the boxes are written.
				if (opData[0] == 32) {
					segment = (Integer) op[3];
				}

				int opIdx = getOwnerIndex(opData);
				// heightRef tracks the tallest font on the line.
				heightRef = Math.max(heightRef, StringUtil.fontHeight(getBackgroundColor(page, opIdx)));
				int refHeight = lookupAttr(12, opIdx, page, 0);
				// Text with style 60 value 111 competes to be the base: the first such text, or
				// one with a taller attribute-12 line height, which also raises lineHeight,
				// becomes baseData; later text with no or the same line height gets -1.
				if (WebPage.isZero(opData[0])) {
					valign = 111;
					if (opIdx != -1) {
						valign = page.styles.getValue(opIdx, 60);
					}
					if (valign == 111) {
						if (refHeight > lineHeight) {
							baseData = opData;
							baseHeight = op2Data[3];
							lineHeight = refHeight;
							baseLineHeight = refHeight;
						} else if (baseData == null) {
							baseData = opData;
							baseHeight = op2Data[3];
							baseLineHeight = refHeight;
						} else if (refHeight <= 0 || refHeight == baseLineHeight) {
							alignValues[alignIndex] = -1;
						}
					}
				} else if (count == 1 && (opData[0] == 12 || op2Data[3] <= 5)) {
					// A lone op of record 12, or one at most 5 high, sets the line height to its
					// own height with no font height.
					lineHeight = op2Data[3];
					heightRef = 0;
				} else if (refHeight > lineHeight) {
					lineHeight = refHeight;
				}

				// Each op is placed after its left spacing and moves x on by its width and right
				// spacing.
				int left = xPosition + measureLeftSpacing(opData, page, lineWidth);
				op2Data[0] = left;
				xPosition = left + op2Data[2] + measureRightSpacing(opData, page, lineWidth);
				alignIndex++;
			}

			startX = 0;
			endY = 0;

			// With a base text, its height replaces the font height.
			if (baseData != null) {
				heightRef = baseHeight;
			}
			if (lineHeight < heightRef) {
				lineHeight = heightRef;
			}

			int halfLeading;
			// Example: lineHeight 20 and heightRef 14 give halfLeading (6 + 1) / 2 = 3 and
			// baseline 17.
			int baseline = (halfLeading = (lineHeight - heightRef + 1) / 2) + heightRef;

			int i20 = 0;
			for (int i = startCount; i < count; i++) {
				Object[] op;
				byte[] opData = (byte[]) (op = (Object[]) page.pendingOps.elementAt(i))[0];
				int[] op2Data = (int[]) op[1];
				int opIdx = getOwnerIndex(opData);
				int refHeight = op2Data[3];
				if (!WebPage.isZero(opData[0])) {
					refHeight = refHeight + measureTopSpacing(opData, page) + measureBottomSpacing(opData, page);
				} else {
					int textLineHeight;
					if ((textLineHeight = lookupAttr(12, opIdx, page, 0)) != 0) {
						refHeight = textLineHeight;
					}
				}

				if (opIdx != -1) {
					valign = page.styles.getValue(opIdx, 60);
				}

				// startX collects how far any op reaches above the line (zero or negative) and
				// endY how far one reaches below; 111 sits on the baseline, 114 at halfLeading,
				// 116 ends at the line bottom, and 58 and 115 adjust against the reach found so
				// far.
				if (opData != baseData && alignValues[i20] != -1) {
					switch (valign) {
						case 111:
							alignValues[i20] = baseline - refHeight;
							if (alignValues[i20] < startX) {
								startX = alignValues[i20];
							}
							break;
						case 114:
							alignValues[i20] = halfLeading;
							if (refHeight + halfLeading > endY + lineHeight) {
								endY = refHeight + halfLeading - lineHeight;
							}
							break;
						case 116:
							alignValues[i20] = -(refHeight + halfLeading - lineHeight);
							if (alignValues[i20] < startX) {
								startX = alignValues[i20];
							}
							break;
						default:
							break;
					}

					int topPadding = -startX + lineHeight + endY;
					switch (valign) {
						case 58:
							if (refHeight > topPadding) {
								startX += lineHeight + endY - refHeight;
							}
							break;
						case 115:
							if (lineHeight - refHeight < startX << 1) {
								startX = (lineHeight - refHeight + 1) / 2;
							}
							if (refHeight - lineHeight > endY << 1) {
								endY = refHeight - lineHeight + startX;
							}
							alignValues[i20] = (lineHeight - refHeight) / 2;
							break;
						default:
							break;
					}
					i20++;
				} else {
					alignValues[i20++] = 0;
				}
			}

			// Third pass: 58 puts the op's bottom at the line's bottom, values outside the handled
			// set take startX, and every op gets its top offset: its top spacing, or half the gap
			// between text line height and glyph height.
			int i24 = 0;
			for (int i = startCount; i < count; i++) {
				Object[] op;
				byte[] opData = (byte[]) (op = (Object[]) page.pendingOps.elementAt(i))[0];
				int[] op2Data = (int[]) op[1];
				int opIdx = getOwnerIndex(opData);
				int opHeight = op2Data[3];
				int opTop;
				int refHeight;
				if (!WebPage.isZero(opData[0])) {
					opTop = measureTopSpacing(opData, page);
					refHeight = opHeight + opTop + measureBottomSpacing(opData, page);
				} else {
					int textLineHeight;
					if ((textLineHeight = lookupAttr(12, opIdx, page, 0)) <= 0) {
						textLineHeight = lineHeight;
					}
					opTop = textLineHeight - opHeight >> 1;
					refHeight = textLineHeight;
				}

				if (opIdx != -1) {
					valign = page.styles.getValue(opIdx, 60);
				}

				switch (valign) {
					case 58:
						alignValues[i24] = lineHeight + endY - refHeight;
						break;
					default:
						if (valign != 114 && valign != 116 && valign != 111 && valign != 115) {
							alignValues[i24] = startX;
							if (refHeight > -startX + lineHeight + endY) {
								endY = refHeight + startX - lineHeight;
							}
						}
						break;
				}
				alignValues[i24++] += opTop;
			}

			// 对齐各元素
			int i29 = 0;
			for (int i = startCount; i < count; i++) {
				Object[] op;
				byte[] opData = (byte[]) (op = (Object[]) page.pendingOps.elementAt(i))[0];
				int[] op2Data = (int[]) op[1];
				int childIndex = (Integer) op[2];
				if (opData[0] == 32) {
					segment = (Integer) op[3];
				}

				// y is measured from the highest reach, so the topmost op sits at startY.
				op2Data[1] = startY + Math.max(0, alignValues[i29] - startX);
				if (opData[0] == 32) {
					int segmentX = op2Data[0];
					int segmentY = op2Data[1];
					// Segment boxes are written only while the child is still split text and the
					// segment index is in range.
					if (((byte[]) children[childIndex])[0] == 32) {
						short xIndex = xPositions[childIndex];
						short[] xValues = (short[]) page.styleList.elementAt(xIndex);
						if (segment < xValues.length) {
							xValues[segment] = (short) segmentX;
							int yIndex = yPositions[childIndex];
							((int[]) page.scriptList.elementAt(yIndex))[segment] = segmentY;
						}
					}
				} else {
					setExtent(childIndex, op2Data[0], op2Data[1]);
				}
				i29++;
			}

			// Removing from the end keeps indexes valid; entries below startCount stay for the
			// enclosing line.
			for (int i = count - 1; i >= startCount; i--) {
				page.pendingOps.removeElementAt(i);
			}
			// The node grows to at least startY.
			if (getParentHeight(this, page) < startY) {
				updateSize(page, getParentWidth(this, page), startY);
			}
		} catch (Exception ex) {
			return 0;
		}

		// The next line starts below lineHeight plus any reach above (startX is not positive) and
		// below. Example: startY 100, lineHeight 20, startX -4 and endY 2 give 126.
		return startY + endY + lineHeight - startX;
	}

	/**
	 * For split text, true when both list indexes are in range; for other records, true while the
	 * slot is open, with x or y still at the not-placed marker.
	 */
	private boolean hasCellBounds(WebPage page, int index) {
		if (WebPage.sizeOfNode(this, index)[0] == 32) {
			short x;
			if ((x = xPositions[index]) >= 0 && x < page.styleList.size()) {
				int y;
				if ((y = yPositions[index]) >= 0 && y < page.scriptList.size()) {
					return true;
				}
				return false;
			}
			return false;
		}
		if (xPositions[index] != 4095 && yPositions[index] != 1048575) {
			return false;
		}
		return true;
	}

	/**
	 * True when this node's box in its parent is not yet placed; the root reports 0,0 and so gives
	 * false.
	 */
	public final boolean isSized() {
		if (getParentXPosition(this) != 4095 && getParentYPosition(this) != 1048575) {
			return false;
		}
		return true;
	}

	/**
	 * At the root only width and height are kept; x and y are dropped.
	 */
	public final void setCursorBounds(WebPage page, int x, int y, int w, int h) { // 设置当前节点自己的位置属性
		if (parent != null) {
			parent.setMetrics(parent.indexOfChild(this), x, y, w, h);
			return;
		}
		page.layoutWidth = (short) w;
		page.layoutHeight = h;
	}

	/**
	 * No effect at the root.
	 */
	public final void setOffsets(int x, int y) {
		if (parent != null) {
			parent.setExtent(parent.indexOfChild(this), x, y);
		}
	}

	/**
	 * Goes through setSpacing, which narrows both values to short.
	 */
	public final void updateSize(WebPage page, int actualWidth, int l) { // 设置当前节点自己的宽高
		if (parent != null) {
			parent.setSpacing(parent.indexOfChild(this), actualWidth, l);
			return;
		}
		page.layoutWidth = (short) actualWidth;
		page.layoutHeight = l;
	}

	/**
	 * Writes all four values of slot i1 at once; for split text these are list indexes, as
	 * updateSegments passes them.
	 */
	public final void setMetrics(int i1, int i2, int i3, int i4, int i5) {
		xPositions[i1] = (short) i2;
		yPositions[i1] = i3;
		widths[i1] = (short) i4;
		heights[i1] = i5;
	}

	/**
	 * x is stored as a short; y keeps its full int value.
	 */
	public final void setExtent(int i1, int i2, int i3) {
		xPositions[i1] = (short) i2;
		yPositions[i1] = i3;
	}

	/**
	 * Both values are narrowed to short, so heights written here must stay within short range.
	 */
	public final void setSpacing(int i1, int i2, int i3) {
		widths[i1] = (short) i2;
		heights[i1] = (short) i3;
	}

	private int getXPosition(int i1) {
		return xPositions[i1];
	}

	/**
	 * The segment x array of a split text, or null when the slot does not index page.styleList.
	 */
	public final short[] getXValues(int i1, WebPage page) {
		short index;
		if ((index = xPositions[i1]) >= 0 && index < page.styleList.size()) {
			return (short[]) page.styleList.elementAt(index);
		}
		return null;
	}

	/**
	 * 0 at the root; otherwise the x stored for the node in its parent.
	 */
	public static int getParentXPosition(LayoutNode pageObj) {
		if (pageObj.parent == null) {
			return 0;
		}
		LayoutNode parentNode = pageObj.parent;
		int index = pageObj.parent.indexOfChild(pageObj);
		return parentNode.xPositions[index];
	}

	/**
	 * In scaled mode coordinates go through page.scaleValue.
	 */
	private int getResolvedX(WebPage page, int cursor) {
		short x = xPositions[cursor];
		if (page.isScaled()) {
			return page.scaleValue(x);
		}
		return x;
	}

	private int getYPosition(int i1) {
		return yPositions[i1];
	}

	public final int[] getYValues(int i1, WebPage page) {
		int index;
		if ((index = yPositions[i1]) >= 0 && index < page.scriptList.size()) {
			return (int[]) page.scriptList.elementAt(index);
		}
		return null;
	}

	public static int getParentYPosition(LayoutNode pageObj) {
		if (pageObj.parent == null) {
			return 0;
		}
		LayoutNode parentNode = pageObj.parent;
		int index = pageObj.parent.indexOfChild(pageObj);
		return parentNode.yPositions[index];
	}

	private int getResolvedY(WebPage page, int cursor) {
		int y = yPositions[cursor];
		if (page.isScaled()) {
			return page.scaleValue(y);
		}
		return y;
	}

	/**
	 * A split text's widths slot holds a list index, so its width is taken as this node's own
	 * width from the parent slot.
	 */
	public static int resolveWidth(WebPage page, LayoutNode pageObj, int cursor) {
		if (WebPage.sizeOfNode(pageObj, cursor)[0] == 32) {
			return getParentWidth(pageObj, page);
		}
		return pageObj.widths[cursor];
	}

	public final int getWidth(int childCursor) {
		return widths[childCursor];
	}

	public final short[] getWidthValues(int i1, WebPage page) {
		short index;
		if ((index = widths[i1]) >= 0 && index < page.styleList.size()) {
			return (short[]) page.styleList.elementAt(index);
		}
		return null;
	}

	/**
	 * At the root, the page's layout width.
	 */
	public static int getParentWidth(LayoutNode pageNode, WebPage page) {
		if (pageNode.parent == null) {
			return page.layoutWidth;
		}
		LayoutNode parentNode = pageNode.parent;
		int x = pageNode.parent.indexOfChild(pageNode);
		return parentNode.widths[x];
	}

	/**
	 * Scaled widths are kept at least 1 pixel so small items still show.
	 */
	public final int measureWidth(WebPage page, int index) {
		int width = resolveWidth(page, this, index);
		if (page.isScaled()) {
			return Math.max(1, page.scaleValue(width));
		}
		return width;
	}

	/**
	 * Split text height is the sum of its segment heights; segments of 16, 16 and 14 give 46.
	 */
	public static int sumYValues(WebPage page, LayoutNode pageObj, int i) {
		if (WebPage.sizeOfNode(pageObj, i)[0] == 32) {
			int[] heightsArr = pageObj.getHeightValues(i, page);
			int total = 0;
			for (int k = 0; k < heightsArr.length; k++) {
				total += heightsArr[k];
			}
			return total;
		}
		return pageObj.heights[i];
	}

	private int getHeight(int childCursor) {
		return heights[childCursor];
	}

	public final int[] getHeightValues(int i1, WebPage page) {
		int index;
		if ((index = heights[i1]) >= 0 && index < page.scriptList.size()) {
			return (int[]) page.scriptList.elementAt(index);
		}
		return null;
	}

	public static int getParentHeight(LayoutNode pageNode, WebPage page) {
		if (pageNode.parent == null) {
			return page.layoutHeight;
		}
		LayoutNode parentNode = pageNode.parent;
		int c = pageNode.parent.indexOfChild(pageNode);
		return parentNode.heights[c];
	}

	public final int measureHeight(WebPage page, int index) {
		int height = sumYValues(page, this, index);
		if (page.isScaled()) {
			return Math.max(1, page.scaleValue(height));
		}
		return height;
	}

	/**
	 * Attribute 25; text records with neither spacing nor a left margin get 1 pixel instead of 0.
	 */
	private static int measureLeftSpacing(byte[] data, WebPage page, int w) {
		int uniqueIndex;
		if ((uniqueIndex = getOwnerIndex(data)) != -1) {
			int spacing = lookupAttr(25, uniqueIndex, page, w);
			if (WebPage.isZero(data[0]) && spacing == 0 && measureLeftMargin(data, page, w) == 0) {
				return 1;
			}
			return spacing;
		}
		return 0;
	}

	/**
	 * Same as measureLeftSpacing with attribute 23 and the right margin.
	 */
	private static int measureRightSpacing(byte[] data, WebPage page, int w) {
		int uniqueIndex;
		if ((uniqueIndex = getOwnerIndex(data)) != -1) {
			int spacing = lookupAttr(23, uniqueIndex, page, w);
			if (WebPage.isZero(data[0]) && spacing == 0 && measureRightMargin(data, page, w) == 0) {
				return 1;
			}
			return spacing;
		}
		return 0;
	}

	/**
	 * Attribute 22, or 0 without a style owner; measureBottomSpacing uses attribute 24 the same
	 * way.
	 */
	private static int measureTopSpacing(byte[] data, WebPage page) {
		int uniqueIndex;
		if ((uniqueIndex = getOwnerIndex(data)) != -1) {
			return lookupAttr(22, uniqueIndex, page, 0);
		}
		return 0;
	}

	private static int measureBottomSpacing(byte[] data, WebPage page) {
		int uniqueIndex;
		if ((uniqueIndex = getOwnerIndex(data)) != -1) {
			return lookupAttr(24, uniqueIndex, page, 0);
		}
		return 0;
	}

	/**
	 * Attribute 41 plus, when style 37 is set, the left border width (attribute 33) that
	 * paintDecorations draws.
	 */
	private static int measureLeftMargin(byte[] data, WebPage page, int w) {
		int uniqueIndex;
		if ((uniqueIndex = getOwnerIndex(data)) != -1) {
			return lookupAttr(41, uniqueIndex, page, w)
					+ (page.styles.getValue(uniqueIndex, 37) == 0 ? 0 : lookupAttr(33, uniqueIndex, page, w));
		}
		return 0;
	}

	/**
	 * Attribute 39 plus the right border width (attribute 31) when style 35 is set.
	 */
	private static int measureRightMargin(byte[] data, WebPage page, int w) {
		int uniqueIndex;
		if ((uniqueIndex = getOwnerIndex(data)) != -1) {
			return lookupAttr(39, uniqueIndex, page, w)
					+ (page.styles.getValue(uniqueIndex, 35) == 0 ? 0 : lookupAttr(31, uniqueIndex, page, w));
		}
		return 0;
	}

	/**
	 * Attribute 38 plus the top border width (attribute 30) when style 34 is set.
	 */
	private static int measureTopMargin(byte[] data, WebPage page) {
		int uniqueIndex;
		if ((uniqueIndex = getOwnerIndex(data)) != -1) {
			return lookupAttr(38, uniqueIndex, page, 0)
					+ (page.styles.getValue(uniqueIndex, 34) == 0 ? 0 : lookupAttr(30, uniqueIndex, page, 0));
		}
		return 0;
	}

	/**
	 * Unit 16 values go through StringUtil.toPixels; others are resolved against base and clamped
	 * to at least 0. Returns 0 when there is no style owner.
	 */
	public static int lookupAttr(int attr, int nodeIdx, WebPage page, int base) {
		if (nodeIdx != -1) {
			if (page.styles.getUnit(nodeIdx, attr) == 16) {
				return StringUtil.toPixels(page.styles.getValue(nodeIdx, attr));
			}
			return Math.max(0, page.styles.resolveValue(nodeIdx, attr, base));
		}
		return 0;
	}

	/**
	 * Without a style owner, or when style 5 is -1, nodes count as 38 and leaf records as 37.
	 */
	private static int getElementType(Object object, WebPage page) {
		int givenProp = -1;
		boolean isNode;
		int ownerIdx;
		if ((ownerIdx = getOwnerIndex((isNode = object instanceof LayoutNode)
				? ((LayoutNode) object).data : (byte[]) object)) != -1) {
			givenProp = page.styles.getValue(ownerIdx, 5); // display
		}
		if (givenProp == -1) {
			givenProp = isNode ? 38 : 37; // block : inline
		}
		return givenProp;
	}

	private static int getAttrValue(int nodeIdx, WebPage page, int attr) {
		if (nodeIdx != -1) {
			return page.styles.getValue(nodeIdx, attr);
		}
		return 0;
	}

	private static int getAttrValueOrZero(int nodeIdx, WebPage page) {
		if (nodeIdx != -1) {
			return page.styles.getValue(nodeIdx, 0);
		}
		return 0;
	}

	public static int getTextColor(byte[] data, WebPage page) {
		if (data != null && page != null) {
			return getBackgroundColor(page, getOwnerIndex(data));
		}
		return 0;
	}

	/**
	 * Style 7 of the owner, or page.encoding when there is no owner or the value is -1; callers
	 * pass the result as a font to setFont, fontHeight and charWidth.
	 */
	public static int getBackgroundColor(WebPage page, int ownerIdx) {
		int color;
		if ((color = ownerIdx == -1 ? (int) page.encoding : page.styles.getValue(ownerIdx, 7)) == -1) {
			return page.encoding;
		}
		return color;
	}

	/**
	 * Null for non-text records; otherwise the page string whose id is field 0 under
	 * WebPage.twoBytes.
	 */
	public static String getTextString(byte[] data, WebPage page) {
		if (!WebPage.isZero(data[0])) {
			return null;
		}
		return page.resolveString((short) readAttrValue(data, WebPage.twoBytes, 0));
	}

	public static int getTextLength(byte[] data, WebPage page) {
		return page.resolveString((short) readAttrValue(data, WebPage.twoBytes, 0)).length();
	}

	public static final String readString(byte[] data, byte[] specs, int specIndex) {
		StringBuffer buffer = new StringBuffer();
		readStringInto(data, specs, specIndex, buffer);
		return buffer.toString();
	}

	/**
	 * The field offset points at a 2-byte length, followed by the encoded bytes.
	 */
	public static final void readStringInto(byte[] data, byte[] specs, int specIndex, StringBuffer sb) {
		int offset = readAttrValue(data, specs, specIndex);
		StringUtil.decodeInto(data, offset + 2, StringUtil.readLength(data, offset), sb);
	}

	/**
	 * Stores the segments collected in pendingNodes for child nodeIndex and switches the record
	 * between type 0, one box in the arrays, and type 32, box arrays in page lists with end
	 * indexes in page.childList at field 1. Returns true when there is more than one segment.
	 */
	private boolean updateSegments(WebPage page, int nodeIndex, byte[] data) {
		int opsCount;
		if ((opsCount = page.pendingNodes.size()) == 1) {
			// A split text that now fits one line clears its four list entries and its childList
			// entry and becomes a plain record again.
			if (data[0] == 32) {
				data[0] = 0;
				int position = readAttrValue(data, WebPage.twoBytes, 1);
				short index = xPositions[nodeIndex];
				page.styleList.setElementAt(null, index);
				int yindex = yPositions[nodeIndex];
				page.scriptList.setElementAt(null, yindex);
				short windex = widths[nodeIndex];
				page.styleList.setElementAt(null, windex);
				int hindex = heights[nodeIndex];
				page.scriptList.setElementAt(null, hindex);
				page.childList.setElementAt(null, position);
			}

			int[] nodeSize = (int[]) ((Object[]) page.pendingNodes.elementAt(0))[0];
			// With one segment only the size is stored; layoutLine later sets x and y through
			// setExtent.
			setSpacing(nodeIndex, nodeSize[2], nodeSize[3]);
		} else {
			short[] xReferences = new short[opsCount];
			int[] yReferences = new int[opsCount];
			short[] widthReferences = new short[opsCount];
			int[] heightReferences = new int[opsCount];
			short[] breakPoints = new short[opsCount];

			for (int i = 0; i < opsCount; i++) {
				Object[] node;
				int[] nodeSize = (int[]) (node = (Object[]) page.pendingNodes.elementAt(i))[0];
				Integer breakIndex = (Integer) node[1];

				xReferences[i] = (short) nodeSize[0];
				yReferences[i] = nodeSize[1];
				widthReferences[i] = (short) nodeSize[2];
				heightReferences[i] = nodeSize[3];
				breakPoints[i] = breakIndex.shortValue();
			}

			if (data[0] == 0) { // 单段文本变为多段文本
				data[0] = 32;
				int xIndex = page.styleList.size();
				int yIndex = page.scriptList.size();

				page.styleList.addElement(xReferences);
				page.scriptList.addElement(yReferences);
				page.styleList.addElement(widthReferences);
				page.scriptList.addElement(heightReferences);

				// Example: styleList size 10 and scriptList size 7 give x index 10, width index
				// 11, y index 7 and height index 8.
				setMetrics(nodeIndex, xIndex, yIndex, xIndex + 1, yIndex + 1);

				int addr = page.childList.size();
				page.childList.addElement(breakPoints);
				writeAttrValue(data, WebPage.twoBytes, 1, addr);
			} else {
				// Already split: the new arrays replace the old ones at the same indexes.
				short xIndex = xPositions[nodeIndex];
				page.styleList.setElementAt(xReferences, xIndex);
				int yIndex = yPositions[nodeIndex];
				page.scriptList.setElementAt(yReferences, yIndex);
				short wIndex = widths[nodeIndex];
				page.styleList.setElementAt(widthReferences, wIndex);
				int hIndex = heights[nodeIndex];
				page.scriptList.setElementAt(heightReferences, hIndex);
				int addr = readAttrValue(data, WebPage.twoBytes, 1);
				page.childList.setElementAt(breakPoints, addr);
			}
		}

		if (opsCount > 1) {
			return true;
		}
		return false;
	}

	/**
	 * The readAttrValue method
	 *
	 * @param data represents attributes of a <i>particular node store</i>
	 * @param layout indicates the <i>sequenced plan</i> of data
	 * @param index indicates a <i>position of attribute</i> wanted
	 * @return the value of the given attribute or -1(error)
	 */
	public static int readAttrValue(byte[] data, byte[] layout, int index) {
		// Fields start after the type byte, the 2-byte length and the tagged area of that length
		// that getField scans.
		int pos = WebPage.readShort(data, 1) + 1 + 2;
		for (int i = 0; i < layout.length; i++) {
			// Layout codes: 1 a byte, 2 a signed short, 4 an int, 5 a length-prefixed block whose
			// offset is returned. Example: layout {2, 5, 1} with index 2 reads the byte after the
			// short and the whole block.
			switch (layout[i]) {
				case 1:
					if (i == index) {
						return data[pos];
					}
					pos++;
					break;
				case 2:
					if (i == index) {
						return (short) WebPage.readShort(data, pos);
					}
					pos += 2;
					break;
				case 4:
					if (i == index) {
						return WebPage.readInt(data, pos);
					}
					pos += 4;
					break;
				case 5:
					if (i == index) {
						return pos;
					}
					pos += 2 + WebPage.readShort(data, pos);
					break;
				default:
					break;
			}
		}
		return -1;
	}

	/** readAttrValue under the name the form code uses. */
	public static int getIntAttr(byte[] data, byte[] layout, int index) {
		return readAttrValue(data, layout, index);
	}

	/** The node's x offset from the root of its tree. */
	public static int absoluteX(LayoutNode node) {
		return WebPage.relativeOffset(null, node)[0];
	}

	/** The node's y offset from the root of its tree. */
	public static int absoluteY(LayoutNode node) {
		return WebPage.relativeOffset(null, node)[1];
	}

	/**
	 * The writeAttrValue method
	 *
	 * @param data represents attributes of a <i>particular node store</i>
	 * @param layout indicates the <i>sequenced plan</i> of data
	 * @param index indicates a <i>position of attribute</i> wanted
	 * @param value represents a <i>modification value</i> of attr
	 */
	public static void writeAttrValue(byte[] data, byte[] layout, int index, int value) {
		int pos = WebPage.readShort(data, 1) + 1 + 2;
		for (int i = 0; i < layout.length; i++) {
			switch (layout[i]) {
				case 1:
					if (i == index) {
						data[pos] = (byte) value;
						return;
					}
					pos++;
					break;
				case 2:
					if (i == index) {
						WebPage.writeShort(data, pos, (short) value);
						return;
					}
					pos += 2;
					break;
				case 4:
					if (i == index) {
						WebPage.writeInt(data, pos, value);
						return;
					}
					pos += 4;
					break;
				// Blocks of code 5 can only be skipped, not written.
				case 5:
					pos += StringUtil.readLength(data, pos) + 2;
					break;
				default:
					break;
			}
		}
	}

	/**
	 * The findAttr method
	 *
	 * @param data represents attributes of a <i>particular node store</i>
	 * @param key the key of the attribute wanted
	 * @return the value or -1(error)
	 */
	public static int getField(byte[] data, int key) {
		// Scans tagged fields from offset 3: each tag byte's size class in WebPage.emptyBytes
		// gives a byte, short, 24-bit value, int or a length-prefixed block whose offset is
		// returned; the scan stops at the first matching tag.
		int end = WebPage.readShort(data, 1) + 1 + 2;
		int result = -1;
		int pos = 3;
		while (pos < end) {
			byte attr;
			switch (WebPage.emptyBytes[attr = data[pos]]) {
				case 1:
					if (data[pos] == key) {
						// Byte values come back signed.
						result = data[pos + 1];
					}
					pos += 2;
					break;
				case 2:
					if (data[pos] == key) {
						result = WebPage.readShort(data, pos + 1);
					}
					pos += 3;
					break;
				case 3:
					if (data[pos] == key) {
						result = ((data[pos + 1] & 0xff) << 16)
								+ ((data[pos + 2] & 0xff) << 8)
								+ (data[pos + 3] & 0xff);
					}
					pos += 4;
					break;
				case 4:
					if (data[pos] == key) {
						result = WebPage.readInt(data, pos + 1);
					}
					pos += 5;
					break;
				case 5:
					if (data[pos] == key) {
						result = pos + 1;
					}
					pos += WebPage.readShort(data, pos + 1) + 3;
					break;
				default:
					break;
			}
			if (attr == key) {
				break;
			}
		}
		return result;
	}

	/**
	 * The getOwnerIndex method
	 *
	 * @param data represents attributes of a <i>particular node store</i>
	 * @return the ownerIndex or -1(error)
	 */
	public static int getOwnerIndex(byte[] data) {
		// Field 0 is the style index used with page.styles; records of 3 bytes or fewer have none.
		if (data != null && data.length > 3) {
			return getField(data, 0);
		}
		return -1;
	}

	/**
	 * Returns {widest, narrowest, 0} for leaf record nodeIdx. Text measures its full width and,
	 * for the narrowest, the smaller of that and the widest character, both plus margins and
	 * spacing; other records use their stored width.
	 */
	private int[] computeBoxSize(byte[] data, int nodeIdx, WebPage page, int maxW, boolean runLayout) {
		int paddingX;
		int calc_maxW = paddingX = measureLeftSpacing(data, page, maxW)
				+ measureRightSpacing(data, page, maxW);
		int calc_minW = paddingX;

		if (runLayout) {
			applyDimensions(data, nodeIdx, maxW, page);
		}

		if (WebPage.isZero(data[0])) {
			int marginX = measureLeftMargin(data, page, maxW) + measureRightMargin(data, page, maxW)
					+ measureLeftSpacing(data, page, maxW) + measureRightSpacing(data, page, maxW);
			int color = getTextColor(data, page);
			int textWidth = StringUtil.stringWidth(color, getTextString(data, page));
			int raw_maxW = paddingX + textWidth;
			int raw_minW = paddingX + Math.min(textWidth, StringUtil.maxCharWidth(color));
			calc_maxW = raw_maxW + marginX;
			calc_minW = raw_minW + marginX;
		} else if (data.length > 3) {
			calc_maxW = paddingX + widths[nodeIdx];
			calc_minW = paddingX + widths[nodeIdx];
		}

		return new int[] { calc_maxW, calc_minW, 0 };
	}

	/**
	 * Returns {widest, narrowest, table width} of this node's content. Inline children add up into
	 * a run until a block child or record 2 ends it, and block children and runs compete for the
	 * widest. Example: inline 30 and 40, then a block 60, gives widest 70.
	 */
	private int[] computeChildrenSize(WebPage page, int maxWidth, boolean runLayout, boolean computePadding) {
		int maxW1 = 0;
		int minW2 = 0;
		int lPadding = measureLeftSpacing(data, page, maxWidth) + measureRightSpacing(data, page, maxWidth);
		int lMargin = measureLeftMargin(data, page, maxWidth) + measureRightMargin(data, page, maxWidth);
		int rawW1 = 0;
		int minH1 = 0;
		int maxWidthInMargins = maxWidth - lMargin - lPadding;

		for (int i = 0; i < childCount; i++) {
			byte[] childData = WebPage.sizeOfNode(this, i);
			boolean leaf = children[i] instanceof LayoutNode;

			if (WebPage.isBlockTag(childData[0])) {
				int[] result;
				if (leaf) {
					if (childData[0] == 25 && isHidden(childData)) {
						continue;
					}
					result = ((LayoutNode) children[i]).computeChildrenSize(page, maxWidthInMargins, runLayout,
							computePadding);
				} else {
					result = computeBoxSize((byte[]) children[i], i, page, maxWidthInMargins, runLayout);
				}

				minW2 = result[2];

				int elemType;
				if ((elemType = getElementType(children[i], page)) != 37 && elemType != 41 && elemType != 50) {
					// 表格的宽度按列的最大宽度累加
					if (childData[0] == 19 && computePadding) {
						LayoutNode table = (LayoutNode) children[i];
						int[][] rowWidths = (int[][]) table.buildTableGrid(page, maxWidthInMargins)[1];
						int cumulated = 0;
						for (int i1 = 0; i1 < rowWidths.length; i1++) {
							cumulated += rowWidths[i1][0];
						}
						minW2 = cumulated + measureLeftMargin(table.data, page, maxWidthInMargins)
								+ measureRightMargin(table.data, page, maxWidthInMargins)
								+ measureLeftSpacing(table.data, page, maxWidthInMargins)
								+ measureRightSpacing(table.data, page, maxWidthInMargins) + lPadding + lMargin;
					}
					maxW1 = Math.max(maxW1, Math.max(rawW1, result[0]));
					rawW1 = 0;
				} else if (childData[0] != 2) {
					rawW1 = rawW1 + result[0];
				} else {
					maxW1 = Math.max(maxW1, rawW1);
					rawW1 = 0;
				}

				// The narrowest value is the largest narrowest value of any child.
				minH1 = Math.max(minH1, result[1]);
			}
		}

		int max = Math.max(maxW1, rawW1);
		return new int[] {
				max + lPadding + lMargin,
				minH1 + lPadding + lMargin,
				minW2
		};
	}

	/**
	 * Paints this node and its children when its box meets the area xOff, yOff, w, h, given in the
	 * parent's coordinates; children are drawn after translating to this node's origin, with the
	 * area moved into local coordinates.
	 */
	public final void paint(Painter painter, WebPage page, int xOff, int yOff, int w, int h, int flags) {
		try {
			int[] output;
			(output = new int[4])[0] = getParentXPosition(this);
			output[1] = getParentYPosition(this);
			output[2] = getParentWidth(this, page);
			output[3] = getParentHeight(this, page);
			int nodeX = output[0];
			int nodeY = output[1];

			// Unplaced or empty boxes are not painted.
			if (output[0] == 4095 || output[1] == 1048575 || output[2] == 0 || output[3] == 0) {
				return;
			}

			if (data[0] == 25 && isHidden(data)) {
				return;
			}

			if (StringUtil.intersects(output[0], output[1], output[2], output[3], xOff, yOff, w, h)) {
				if (data[0] == 51) {
					ItemMenu.paintSelection(painter, output);
				} else {
					paintDecorations(painter, data, output, page, flags);
				}

				// In scaled mode the origin comes from the node's offset scaled around the page
				// position and scroll offset; the root is attached and drawn at 0,0.
				if (page.isScaled()) {
					int curHeight;
					if (parent == null) {
						page.attachRoot(this);
						nodeX = 0;
						curHeight = 0;
					} else {
						int[] offset = WebPage.relativeOffset(parent, this);
						nodeX = page.pageX + page.scaleValue(offset[0] - page.pageX);
						curHeight = page.scrollOffset + page.scaleValue(offset[1] - page.scrollOffset);
					}
					nodeY = curHeight;
				}

				painter.translate(nodeX, nodeY);
				int relX = xOff - output[0];
				int relY = yOff - output[1];

				// 逐个绘制子节点
				for (int i = 0; i < childCount; i++) {
					if (children[i] instanceof byte[]) {
						byte[] data1 = (byte[]) children[i];

						// Record 14 loads clickState from field 3 when present, then shifts it
						// left and adds flag 1; record 15 clears it. paintText reads flag 1 and
						// the value above it.
						if (data1[0] == 14) {
							byte c;
							if ((c = (byte) readAttrValue(data1, WebPage.emptyBytes3, 3)) != -1) {
								page.clickState = c;
							}
							page.clickState = (byte) StringUtil.setFlag(page.clickState <<= 1, 1);
						} else if (data1[0] == 15) {
							page.clickState = 0;
						}

						int[] bounds = null;
						// Split text has no single box; paintText tests each segment.
						if (data1[0] != 32) {
							(bounds = new int[4])[0] = getXPosition(i);
							bounds[1] = getYPosition(i);
							bounds[2] = getWidth(i);
							bounds[3] = getHeight(i);
							if (!StringUtil.intersects(bounds[0], bounds[1], bounds[2], bounds[3], relX, relY, w, h)) {
								continue;
							}
						}

						if (WebPage.isRenderable(data1[0])) {
							// On isTypeOne pages records get no decorations of their own.
							if (!page.isTypeOne()) {
								paintDecorations(painter, data1, bounds, page, flags);
							}
							switch (data1[0]) {
								case 0:
								case 32:
									paintText(painter, data1, i, page, relX, relY, w, h, flags);
									break;
								case 3:
									paintImage(painter, data1, i, page, flags);
									break;
								case 4:
									paintIcon(painter, data1, i, page);
									break;
								case 5:
									paintToggle(painter, data1, i, page);
									break;
								case 6:
									paintFrame(painter, data1, i, page);
									break;
								case 7:
									paintInput(painter, data1, i, page);
									break;
								case 9:
									paintList(painter, data1, bounds, page);
									break;
								case 12:
									paintSeparator(painter, data1, bounds, page);
									break;
								case 13:
									paintButton(painter, data1, i, page, flags);
									break;
								case 17:
									paintImage(painter, data1, i, page, flags);
									break;
								case 22:
									paintBackground(painter, data1, i, page);
									break;
								case 24:
									paintBadge(painter, data1, i, bounds, page);
									break;
								case 28:
									paintFrameBox(painter, bounds);
									break;
								case 31:
									paintCheckMark(painter, bounds);
									break;
								default:
									ItemMenu.paintElement(painter, data1, bounds, page);
									break;
							}
						}
					} else {
						((LayoutNode) children[i]).paint(painter, page, relX, relY, w, h, flags);
					}
				}
				// Undoes the translation so siblings paint in the parent's coordinates.
				painter.translate(-nodeX, -nodeY);
			}
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Form value '1' picks image 18, any other 17; nothing is drawn in scaled mode.
	 */
	private void paintIcon(Painter painter, byte[] data, int nodeIdx, WebPage page) {
		Image icon = Strings.getImage(PageNavigator.getChars(page.formList, data)[0] == '1' ? 18 : 17);
		int nodeX = getResolvedX(page, nodeIdx);
		int nodeY = getResolvedY(page, nodeIdx);
		if (!page.isScaled()) {
			painter.drawImage(icon, AppContext.origin(), nodeX, nodeY, 0);
		}
	}

	/**
	 * Draws a text field: the stored value, or the field-3 hint when empty, inside a clip, then
	 * the frame outside the clip. Type 3 shows a fixed mask, field 1 value 1 one line with
	 * ellipsis, value 2 wrapped text; scaled mode draws only the box.
	 */
	private void paintInput(Painter painter, byte[] data, int nodeIdx, WebPage page) {
		painter.save();
		int x = getResolvedX(page, nodeIdx);
		int y = getResolvedY(page, nodeIdx);
		int w = measureWidth(page, nodeIdx);
		int h = measureHeight(page, nodeIdx);
		int ownerIdx = getOwnerIndex(data);
		painter.pushClip();
		painter.clipRect(x, y, w, h);
		boolean resized = page.isScaled();
		int font = getBackgroundColor(page, ownerIdx);
		int lines = readAttrValue(data, WebPage.INPUT_ATTRS, 1);
		int type = readAttrValue(data, WebPage.INPUT_ATTRS, 2);
		char[] text = PageNavigator.getChars(page.formList, data);
		int placeholder = 0;
		// 没有输入内容时显示提示文字
		if (text == null || text.length <= 0) {
			text = StringUtil.decodeString(data, readAttrValue(data, WebPage.INPUT_ATTRS, 3)).toCharArray();
			placeholder = 1;
		}
		painter.setColor(Config.theme[147]);
		painter.fillRect(x + 1, y + 1, w - 2, h - 2);
		if (!resized && text != null && text.length > 0) {
			painter.setColor(Config.theme[placeholder != 0 ? 367 : 146]);
			painter.setFont(font);
			int textX = x + 5;
			int textW = w - 10;
			if (type == 3 && placeholder == 0) { // 密码
				painter.drawString("*********", textX, y, textW, h, 1, 2);
			} else if (lines == 1) {
				painter.drawString(new String(text), textX, y, textW, h, 1, 2, "...", true, 0);
			} else if (lines == 2) {
				painter.drawWrapped(text, textX, y + 2, textW, h);
			}
		}
		painter.popClip();
		painter.setColor(Config.theme[148]);
		painter.drawFrame(x, y, w, h);
		painter.restore();
	}

	/**
	 * Draws a drop-down box: a 20-pixel button at the right edge with a gradient and an arrow of
	 * line pairs, and the selected option text left of it. In scaled mode all geometry goes
	 * through scaleValue and only the shapes are drawn.
	 */
	private void paintList(Painter painter, byte[] data, int[] output, WebPage page) {
		painter.save();
		painter.setColor(0);
		boolean resized = page.isScaled();
		int ownerIdx = getOwnerIndex(data);
		int x = output[0];
		int y = output[1];
		int w = output[2];
		int h = output[3];
		int[] theme = Config.theme;
		int padding = 5;
		int right = x + w;
		int bottom = y + h;
		int buttonX;
		int arrowX = (buttonX = right - 20) + 1;
		int arrowY = y + 1;
		int arrowW = 18;
		int arrowH = h - 2;
		int frameW = 17;
		int frameH = h - 3;
		// Arrow centre: the middle of the button area, moved one pixel left and three down.
		int centerX = buttonX + (right - buttonX >> 1);
		int centerY = y + (bottom - y >> 1);
		centerX--;
		centerY += 3;
		if (resized) {
			x = page.scaleValue(x);
			y = page.scaleValue(y);
			w = page.scaleValue(w);
			h = page.scaleValue(h);
			buttonX = page.scaleValue(buttonX);
			padding = page.scaleValue(5);
			arrowX = page.scaleValue(arrowX);
			arrowY = page.scaleValue(arrowY);
			arrowW = page.scaleValue(18);
			arrowH = page.scaleValue(arrowH);
			frameW = page.scaleValue(17);
			frameH = page.scaleValue(frameH);
			centerX = page.scaleValue(centerX);
			centerY = page.scaleValue(centerY);
		}
		painter.setColor(theme[226]);
		painter.fillRect(x + 1, y + 1, w - 2, h - 2);
		painter.setColor(theme[227]);
		painter.drawFrame(x, y, w, h);
		painter.drawLine(buttonX, y, buttonX, y + h - 1);
		painter.fillGradient(theme, arrowX, arrowY, arrowW, arrowH, 228, 4);
		painter.setColor(theme[232]);
		painter.drawRect(arrowX, arrowY, frameW, frameH);
		if (!resized) { // 下拉箭头
			painter.setColor(theme[235]);
			painter.drawLine(centerX - 4, centerY - 4, centerX, centerY);
			painter.drawLine(centerX + 1 + 4, centerY - 4, centerX + 1, centerY);
			painter.setColor(theme[233]);
			painter.drawLine(centerX - 4, centerY - 5, centerX, centerY - 1);
			painter.drawLine(centerX + 1 + 4, centerY - 5, centerX + 1, centerY - 1);
			painter.drawLine(centerX - 3, centerY - 5, centerX, centerY - 2);
			painter.drawLine(centerX + 1 + 3, centerY - 5, centerX + 1, centerY - 2);
			painter.drawLine(centerX - 3, centerY - 6, centerX, centerY - 3);
			painter.drawLine(centerX + 1 + 3, centerY - 6, centerX + 1, centerY - 3);
		}
		Vector options = page.nodeStore.getForm(data);
		String label = PageNavigator.getSelectedValues(page.formList, options, data);
		if (!resized && label != null && label.length() > 0) {
			int font = getBackgroundColor(page, ownerIdx);
			painter.setColor(theme[234]);
			painter.setFont(font);
			painter.drawString(label, x + padding, y, buttonX - x - (padding << 1), h, 1, 2, "...", true, 0);
		}
		painter.restore();
	}

	/**
	 * Draws a file field: the value text on the left and, on the right, a button as wide as string
	 * 78 plus 4, showing image 19 when field 1 is 0 and field 0 is 16, otherwise the string.
	 */
	private void paintFrame(Painter painter, byte[] data, int nodeIdx, WebPage page) {
		int x = getResolvedX(page, nodeIdx);
		int y = getResolvedY(page, nodeIdx);
		int w = measureWidth(page, nodeIdx);
		int h = measureHeight(page, nodeIdx);

		byte backgroundColor = page.encoding;
		String text = new String(PageNavigator.getChars(page.formList, data));
		boolean resized = page.isScaled();

		painter.save();
		try {
			String msg = Strings.get(78);
			int carretSize = StringUtil.stringWidth(backgroundColor, msg) + 4;
			if (resized) {
				carretSize = page.scaleValue(carretSize);
			}

			int[] theme = Config.theme;

			int caretX;
			int bsplitX = (caretX = x + w - carretSize) - 1; // 文字区域的右边界

			painter.setColor(theme[133]);
			painter.fillRect(x + 1, y + 1, w - 2, h - 2);

			painter.setColor(theme[134]);
			painter.drawFrame(x, y, w, h);
			painter.drawLine(caretX - 1, y, caretX - 1, y + h - 1);

			if (!resized) {
				if (StringUtil.isEmpty(text)) {
					text = readString(data, WebPage.imageAttrs, 2);
				} else if (text.startsWith("photo://UC_Photo_")) {
					int imgIdx = Integer.parseInt(text.substring("photo://UC_Photo_".length(), text.indexOf(".png")));
					String path;
					if (page.marks != null && page.marks.elementAt(imgIdx) != null) {
						path = text.substring(8);
					} else {
						short attr = (short) PageNavigator.getSlotId(data);
						page.nodeStore.setValue((int) attr, (char[]) null);
						path = null;
					}
					text = path;
				} else if (text.startsWith(SidebarParamStore.fileSchemes)) {
					text = readString(data, WebPage.imageAttrs, 2);
				} else if (text.startsWith("ext:screenshot:")) {
					text = text.substring("ext:screenshot:".length());
				}

				if (StringUtil.hasText(text)) {
					painter.setColor(theme[140]);
					painter.drawString(text, x + 1, y, bsplitX - x - 1, h, 1, 2);
				}
			}

			int style = readAttrValue(data, WebPage.imageAttrs, 1);
			int align = readAttrValue(data, WebPage.imageAttrs, 0);

			painter.fillGradient(theme, caretX, y + 1, carretSize - 2, h - 2, 135, 4);
			painter.setColor(theme[139]);
			painter.drawRect(caretX, y + 1, carretSize - 2, h - 3);

			if (style == 0 && align == 16) {
				Image image;
				if ((image = Strings.getImage(19)) != null) {
					painter.drawImage(image, caretX + (carretSize >> 1), y + (h >> 1), 3);
				}
			} else {
				painter.setColor(theme[140]);
				painter.drawString(msg, caretX, y, carretSize, h, 2, 2);
			}
		} catch (Exception ex) {
			return;
		} finally {
			painter.restore();
		}
	}

	/**
	 * Draws an image record in its box: fetches through ImageLoader when painting with flag 2 and
	 * the image is not loaded or flag 1 is set, tiles it on isTypeOne pages, and otherwise falls
	 * back to a framed placeholder or a filled box.
	 */
	private void paintImage(Painter painter, byte[] data, int nodeIdx, WebPage page, int flag) {
		int sizeFlag = WebPage.readTag(data);
		int dataIndex = readAttrValue(data, data[0] == 3 ? WebPage.emptyBytes2 : WebPage.tagAttrs, 0);
		boolean loadImg = StringUtil.hasFlag(sizeFlag, 2) && !page.isValidImage(dataIndex)
				|| StringUtil.hasFlag(sizeFlag, 1);

		int nodeWidth = measureWidth(page, nodeIdx);
		int nodeHeight = measureHeight(page, nodeIdx);
		if (nodeWidth > 0 && nodeHeight > 0) {
			painter.save(); // for the restore() at the end: the translation of the nodes around stays
			int nodeX = getResolvedX(page, nodeIdx);
			int nodeY = getResolvedY(page, nodeIdx);

			Image img = null;
			// 需要fetch图片
			if (StringUtil.hasFlag(flag, 2) && loadImg) {
				ImageLoader.getInstance();
				img = ImageLoader.getImage(page, this, indexOfChild(data), sizeFlag, dataIndex,
						new int[] { nodeWidth, nodeHeight }, false);
				// For a grouped entry with no image yet, other entries from nextTableIndex are
				// tried in MemoryCache until one is found or the walk returns to the starting
				// index.
				if (page.isTable(dataIndex)) {
					int currentTableIndex = page.currentTableValue(dataIndex);
					int[] oldContainer = { currentTableIndex };

					if (img == null) {
						int tableIndex;
						while ((tableIndex = page.nextTableIndex(oldContainer, dataIndex)) >= 0) {
							Object imgKey = ImageLoader.buildKey(page, tableIndex,
									ImageLoader.buildSizes(page, data, tableIndex, nodeWidth, nodeHeight));
							MemoryCache.getInstance();
							if ((img = MemoryCache.get(imgKey)) != null || currentTableIndex == oldContainer[0]) {
								break;
							}
						}
					}
				}
			}

			if (img != null && img != StringUtil.failedImage) {
				if (page.isTypeOne()) {
					Image image = img;
					painter.pushClip();
					painter.clipRect(nodeX, nodeY, nodeWidth, nodeHeight);
					int imgWidth = image.getWidth();
					int imgHeight = image.getHeight();
					int clipX1 = painter.getClipX();
					int clipY1 = painter.getClipY();
					int clipX2 = painter.getClipWidth();
					int clipY2 = painter.getClipHeight();

					// 小图片先拼成大图再平铺
					if (clipX2 * clipY2 / (imgWidth * imgHeight) > 500 && imgWidth * imgHeight < 625) {
						int newWidth = imgWidth;
						int newHeight = imgHeight;
						if (clipX2 / imgWidth > clipY2 / imgHeight) {
							newWidth = imgWidth << 2;
						} else {
							newHeight = imgHeight << 2;
						}
						try {
							Image titleImage = Image.createImage(newWidth, newHeight);
							Graphics titleGraphics = titleImage.getGraphics();
							for (int tx = 0; tx < newWidth; tx += imgWidth) {
								for (int ty = 0; ty < newHeight; ty += imgHeight) {
									titleGraphics.drawImage(image, tx, ty, 20);
								}
							}
							image = titleImage;
							imgWidth = newWidth;
							imgHeight = newHeight;
						} catch (Throwable ex) {
						}
					}

					// Boxes larger than the image are tiled, drawing only tiles that meet the
					// clip.
					if (imgWidth < nodeWidth || imgHeight < nodeHeight) {
						for (int ty = nodeY; ty < nodeY + nodeHeight; ty += imgHeight) {
							for (int tx = nodeX; tx < nodeX + nodeWidth; tx += imgWidth) {
								if (StringUtil.intersects(clipX1, clipY1, clipX2, clipY2, tx, ty, imgWidth, imgHeight)) {
									painter.drawImage(image, tx, ty, 20);
								}
							}
						}
					} else {
						painter.drawImage(image, nodeX, nodeY, 20);
					}
					painter.popClip();
				} else {
					painter.drawImage(img, nodeX, nodeY, 20);
				}

				// In dim mode with the dark theme a translucent overlay darkens the image unless
				// sizeFlag has flag 8.
				if (DimMode.isEnabled() && Config.isDarkTheme() && !StringUtil.hasFlag(sizeFlag, 8)) {
					paintTiledBackground(painter, nodeX, nodeY, nodeWidth, nodeHeight);
				}

				short delay;
				// A grouped entry schedules one Timer2 task per node and index after
				// getTableValue's delay, unless the page is scaled, the app is busy or a modal is
				// showing.
				if (page.isTable(dataIndex) && !page.isScaled() && !AppContext.isBusy()
						&& !AppContext.current().isModal()
						&& !Timer2.getInstance().isScheduled(this, nodeIdx)
						&& (delay = page.getTableValue(dataIndex)) > 0) {
					Object[] what = Timer2.createTask((byte) 0, new Object[] { page, this, new Integer(nodeIdx) });
					Timer2.getInstance().schedule(what, delay);
				}
			} else if (page.forms.elementAt(dataIndex) != null
					&& (data[0] != 3 || !StringUtil.hasFlag(sizeFlag, 4) && !StringUtil.hasFlag(sizeFlag, 8))) {
				if (!page.isScaled() && !loadImg) {
					int imgColor = Config.theme[299];
					int txtColor = Config.theme[300];
					Image img2 = Strings.getImage(!StringUtil.hasFlag(page.stateFlags, 32) && Config.compact != 0
							? 21 : 20);

					painter.setColor(imgColor);
					painter.drawFrame(nodeX, nodeY, nodeWidth, nodeHeight);
					painter.pushClip();
					if (img2 != null) {
						painter.clipRect(nodeX + 1, nodeY + 1, nodeWidth - 1, nodeHeight - 1);
						painter.drawImage(img2, AppContext.origin(), nodeX + 1, nodeY + 1, 20);
					}

					String title;
					if (StringUtil.hasText(title = StringUtil.decodeString(data, readAttrValue(data,
							data[0] == 3 ? WebPage.emptyBytes2 : WebPage.tagAttrs, 1)))) {
						painter.setColor(txtColor);
						painter.setFont(0);
						painter.drawString(title, nodeX + 2 + 16, nodeY + 1, nodeWidth - 3, nodeHeight - 2, 1, 1);
					}
					painter.popClip();
				} else {
					painter.setColor(Config.theme[301]);
					painter.fillRect(nodeX, nodeY, nodeWidth, nodeHeight);
				}
			}

			painter.restore();
			return;
		}
	}

	/**
	 * Builds once a 16x16 black image with alpha 140, caches it in AppContext.icons[19] and tiles
	 * it over the clipped area.
	 */
	private static void paintTiledBackground(Painter painter, int x, int y, int w, int h) {
		if (AppContext.icons[19] == null) {
			Image img = Image.createImage(16, 16);
			Graphics g = img.getGraphics();
			g.setColor(0);
			g.fillRect(0, 0, 16, 16);
			AppContext.icons[19] = StringUtil.withAlpha(140, img);
		}
		painter.pushClip();
		painter.clipRect(x, y, w, h);
		for (int ty = y; ty < y + h; ty += 16) {
			for (int tx = x; tx < x + w; tx += 16) {
				painter.drawImage(AppContext.icons[19], tx, ty, 20);
			}
		}
		painter.popClip();
	}

	/**
	 * Draws text record index: its single box for type 0, or each segment of a split text between
	 * break indexes from page.childList. Colours come from style 4, the click state or the theme;
	 * a TextSelector range is drawn in three parts with a highlight box.
	 */
	private void paintText(Painter painter, byte[] data, int index, WebPage page, int xOffset, int yOffset,
			int w, int h, int flag) {
		painter.save();
		SearchPanel search;
		if ((search = AppContext.current().searchPanel) != null) {
			painter.save();
			search.paintMatches(this, index, painter);
		}

		char[] text = getTextString(data, page).toCharArray();
		int ownerIdx = getOwnerIndex(data);
		int textColor = getAttrValue(ownerIdx, page, 4);
		int bgColor = getAttrValueOrZero(ownerIdx, page);

		// Under flag 1 of clickState, values 1 and 2 above it pick fixed colours; others use theme
		// colour 142.
		if (StringUtil.hasFlag(page.clickState, 1)) {
			byte selectedIndex;
			if ((selectedIndex = (byte) (page.clickState >> 1)) == 1) {
				textColor = Config.isDarkTheme() ? 5242960 : 8388736;
			} else if (selectedIndex == 2) {
				textColor = Config.isDarkTheme() ? 1400599 : 46336;
			} else if (textColor == 0 || Config.isDarkTheme()) {
				textColor = Config.theme[142];
			}
		} else if (textColor == 0 || Config.isDarkTheme()) {
			textColor = Config.theme[141];
		}

		int backgroundColor = getBackgroundColor(page, ownerIdx);
		painter.setFont(backgroundColor);

		int textUnderline = ownerIdx != -1 && page.styles != null ? page.styles.getValue(ownerIdx, 17) : 0;
		int leftPadding = lookupAttr(41, ownerIdx, page, 0);
		int rightPadding = lookupAttr(39, ownerIdx, page, 0);

		int selectedTextColor;
		int handleCursorColor;
		if (Config.isDarkTheme()) {
			selectedTextColor = 467001;
			handleCursorColor = 3175835;
		} else {
			selectedTextColor = 12967415;
			handleCursorColor = 2768725;
		}

		boolean resized = page.isScaled();
		if (data[0] != 32) {
			int x = xPositions[index] + leftPadding;
			int y = yPositions[index];
			int plainWidth = widths[index] - rightPadding - rightPadding;
			int plainHeight = heights[index];

			// Scaled mode draws a placeholder bar instead of text.
			if (resized) {
				paintRect(painter, page.scaleValue(x), page.scaleValue(y), page.scaleValue(plainWidth),
						page.scaleValue(plainHeight), textColor);
			} else {
				if (bgColor != 0 && !Config.isDarkTheme()) {
					painter.setColor(bgColor);
					painter.fillRect(x - leftPadding, y, plainWidth + rightPadding + rightPadding, plainHeight);
				}

				paintBackgroundImage(painter, data, page, x - leftPadding, y,
						plainWidth + rightPadding + rightPadding, plainHeight, flag);

				// Selected range i[0]..i[1]: text before it, the highlighted part and the rest,
				// each with its own underline.
				if (TextSelector.getInstance().containsSegmentRef(data)) {
					int[] i = TextSelector.getInstance().getSegmentRange(data);
					int width = StringUtil.charsWidth(backgroundColor, text, 0, i[0]);
					int width2 = StringUtil.charsWidth(backgroundColor, text, i[0], i[1] - i[0]);
					int width3 = plainWidth - width - width2;

					painter.setColor(textColor);
					painter.drawChars(text, 0, i[0], x, y);
					paintUnderline(painter, x, y, width, plainHeight, textUnderline);

					x += width;
					painter.setColor(selectedTextColor);
					painter.fillRect(x, y, width2, plainHeight);
					painter.setColor(handleCursorColor);
					painter.drawChars(text, i[0], i[1] - i[0], x, y);
					paintUnderline(painter, x, y, width2, plainHeight, textUnderline);

					x += width2;
					painter.setColor(textColor);
					painter.drawChars(text, i[1], text.length - i[1], x, y);
					paintUnderline(painter, x, y, width3, plainHeight, textUnderline);
				} else {
					painter.setColor(textColor);
					painter.drawChars(text, 0, text.length, x, y);
					paintUnderline(painter, x, y, plainWidth, plainHeight, textUnderline);
				}
			}
		} else {
			int attrValue = readAttrValue(data, WebPage.twoBytes, 1);
			// breakPoint[k] is the end index of segment k; each segment starts where the previous
			// one ended.
			short[] breakPoint = (short[]) page.childList.elementAt(attrValue);
			short startIndex2 = 0;

			short[] xPadRefs = getXValues(index, page);
			int[] yPadRefs = getYValues(index, page);
			short[] widthRefs = getWidthValues(index, page);
			int[] heightRefs = getHeightValues(index, page);

			for (int textPadIter = 0; textPadIter < xPadRefs.length; textPadIter++) {
				short endIndex2 = breakPoint[textPadIter];
				int x = xPadRefs[textPadIter] + (resized ? 0 : leftPadding);
				int y = yPadRefs[textPadIter];
				int width = widthRefs[textPadIter] - (resized ? 0 : rightPadding + leftPadding);
				int height = heightRefs[textPadIter];

				if (StringUtil.intersects(x, y, width, height, xOffset, yOffset, w, h)) {
					if (resized) {
						// the overview paints a segment scaled down, as a single text's box above
						paintRect(painter, page.scaleValue(x), page.scaleValue(y), page.scaleValue(width), page.scaleValue(height), textColor);
					} else {
						if (bgColor != 0 && !Config.isDarkTheme()) {
							painter.setColor(bgColor);
							painter.fillRect(x - leftPadding, y, width + rightPadding + rightPadding, height);
						}

						paintBackgroundImage(painter, data, page, x - leftPadding, y,
								width + rightPadding + rightPadding, height, flag);

						if (TextSelector.getInstance().containsSegmentRef(data)) {
							int[] i = TextSelector.getInstance().getSegmentRange(data);
							// 这一段和被选中的文字重合才需要高亮
							if (startIndex2 <= i[1] && endIndex2 >= i[0]) {
								// Example: segment 10..20 and selection 15..30 highlight 15..20.
								int startIndex = Math.max(startIndex2, i[0]);
								int endIndex = Math.min(i[1], endIndex2);
								int width2 = StringUtil.charsWidth(backgroundColor, text, startIndex2,
										startIndex - startIndex2);
								int width3 = StringUtil.charsWidth(backgroundColor, text, startIndex,
										endIndex - startIndex);
								int width4 = width - width2 - width3;

								painter.setColor(textColor);
								painter.drawChars(text, startIndex2, startIndex - startIndex2, x, y);
								paintUnderline(painter, x, y, width, height, textUnderline);
								paintUnderline(painter, x, y, width2, height, textUnderline);

								x += width2;
								painter.setColor(selectedTextColor);
								painter.fillRect(x, y, width3, height);
								painter.setColor(handleCursorColor);
								painter.drawChars(text, startIndex, endIndex - startIndex, x, y);
								paintUnderline(painter, x, y, width3, height, textUnderline);

								x += width3;
								painter.setColor(textColor);
								painter.drawChars(text, endIndex, endIndex2 - endIndex, x, y);
								paintUnderline(painter, x, y, width4, height, textUnderline);
							} else {
								painter.setColor(textColor);
								painter.drawChars(text, startIndex2, endIndex2 - startIndex2, x, y);
							}
						} else {
							painter.setColor(textColor);
							painter.drawChars(text, startIndex2, endIndex2 - startIndex2, x, y);
							paintUnderline(painter, x, y, width, height, textUnderline);
						}
					}
				}
				startIndex2 = endIndex2;
			}
		}

		painter.restore();
	}

	/**
	 * Style 17 value 105 draws the line at the box top and 106 through the middle; other values
	 * draw nothing.
	 */
	private static void paintUnderline(Painter painter, int x, int y, int width, int height, int textUnderline) {
		if (textUnderline == 106 || textUnderline == 105) {
			int drawHeight = 0;
			switch (textUnderline) {
				case 105:
					drawHeight = y;
					break;
				case 106: // 中划线
					drawHeight = y + (height >> 1);
					break;
				default:
					break;
			}
			painter.drawLine(x, drawHeight, x + width - 1, drawHeight);
		}
	}

	/**
	 * A placeholder bar of colour c, clipped to the box.
	 */
	private static void paintRect(Painter painter, int x, int y, int w, int h, int c) {
		painter.pushClip();
		painter.clipRect(x, y, w, h);
		painter.drawPlaceholder(x, y, w, c);
		painter.popClip();
	}

	/**
	 * Fills the box with style 0 when set, draws any background image, then up to four borders,
	 * each drawn as many lines as its width, going inward.
	 */
	private void paintDecorations(Painter painter, byte[] data, int[] output, WebPage page, int flag) {
		// 在深色背景上就不必绘制边框
		if (!Config.isDarkTheme() && data[0] != 32 && data[0] != 20) {
			int handle;
			if ((handle = getOwnerIndex(data)) == -1) {
				return;
			}

			painter.save();

			int x = output[0];
			int y = output[1];
			int w = output[2];
			int h = output[3];

			int borderColor;
			if ((borderColor = page.styles.getValue(handle, 0)) != 0) {
				painter.setColor(borderColor);
				painter.fillRect(x, y, w, h);
			}

			paintBackgroundImage(painter, data, page, x, y, w, h, flag);

			// 每条边: 样式, 颜色, 宽度
			int[][] borderInfos = new int[3][4];
			boolean[] borderStates = new boolean[4];

			// A side is drawn only when style, colour and width are all non-zero: top uses 34, 26,
			// 30; left 37, 29, 33; bottom 36, 28, 32; right 35, 27, 31.
			if ((borderInfos[0][0] = page.styles.getValue(handle, 34)) != 0
					&& (borderInfos[1][0] = page.styles.getValue(handle, 26)) != 0
					&& (borderInfos[2][0] = lookupAttr(30, handle, page, 0)) != 0) {
				borderStates[0] = true;
			}

			if ((borderInfos[0][1] = page.styles.getValue(handle, 37)) != 0
					&& (borderInfos[1][1] = page.styles.getValue(handle, 29)) != 0
					&& (borderInfos[2][1] = lookupAttr(33, handle, page, 0)) != 0) {
				borderStates[1] = true;
			}

			if ((borderInfos[0][2] = page.styles.getValue(handle, 36)) != 0
					&& (borderInfos[1][2] = page.styles.getValue(handle, 28)) != 0
					&& (borderInfos[2][2] = lookupAttr(32, handle, page, 0)) != 0) {
				borderStates[2] = true;
			}

			if ((borderInfos[0][3] = page.styles.getValue(handle, 35)) != 0
					&& (borderInfos[1][3] = page.styles.getValue(handle, 27)) != 0
					&& (borderInfos[2][3] = lookupAttr(31, handle, page, 0)) != 0) {
				borderStates[3] = true;
			}

			int startX = x;
			int startY = y;

			for (int side = 0; side < 4; side++) {
				if (borderStates[side]) {
					painter.setStrokeStyle(borderInfos[0][side]);
					painter.setColor(borderInfos[1][side]);

					for (int size = 0; size < borderInfos[2][side]; size++) {
						switch (side) {
							case 0:
								painter.drawLine(startX, startY, startX + w - 1, startY);
								startY++;
								break;
							case 1:
								painter.drawLine(startX, startY, startX, startY + h - 1);
								startX++;
								break;
							case 2:
								painter.drawLine(startX, startY + h - 1, startX + w - 1, startY + h - 1);
								startY--;
								break;
							case 3:
								painter.drawLine(startX + w - 1, startY, startX + w - 1, startY + h - 1);
								startX--;
								break;
							default:
								break;
						}
					}
					// Each side starts again from the outer edge.
					startX = x;
					startY = y;
				}
			}
			painter.restore();
			return;
		}
	}

	/**
	 * Draws style 51's image over the box when painting with flag 2, returning true only when an
	 * image was drawn. Style 50 sets tiling: 23 one copy, 21 one row, 22 one column, other values
	 * both axes.
	 */
	private boolean paintBackgroundImage(Painter painter, byte[] data, WebPage page, int x, int y, int w, int h,
			int sizeFlag) {
		int nodeIdx = getOwnerIndex(data);
		int attr = -1;
		if (nodeIdx != -1) {
			attr = page.styles.getValue(nodeIdx, 51);
		}
		try {
			if (attr != -1 && StringUtil.hasFlag(sizeFlag, 2)) {
				int[] wh;
				if ((wh = StringUtil.readSize(page.nodeStore.getResourceData(attr)))[0] > 0 && wh[1] > 0) {
					// Above 256 the scale is a fraction of 256: 384 makes a 20x10 image 30x15.
					if (page.scaleCache > 256) {
						wh[0] = wh[0] * page.scaleCache >> 8;
						wh[1] = wh[1] * page.scaleCache >> 8;
					}

					ImageLoader.getInstance();
					Image img;
					if ((img = ImageLoader.getImage(page, parent, parent.indexOfChild(this), 0, attr, wh, true))
							== StringUtil.failedImage) {
						img = null;
					}

					int repeat = page.styles.getValue(nodeIdx, 50);

					if (img != null) {
						painter.pushClip();
						painter.clipRect(x, y, w, h);

						int width = img.getWidth();
						int height = img.getHeight();
						int startX = x;
						int startY = y;

						// 小图片先拼成大图再平铺
						if (repeat != 23 && width * height < 625 && w * h / (width * height) >= 200) {
							int newWidth = width;
							int newHeight = height;

							if (repeat == 21) {
								newWidth = width << 3;
							} else if (repeat == 22) {
								newHeight = height << 3;
							} else if (w / width > h / height) {
								newWidth = width << 2;
							} else {
								newHeight = height << 2;
							}
							try {
								Image titleImage = Image.createImage(newWidth, newHeight);
								Graphics titleGraphics = titleImage.getGraphics();
								for (int xRef = 0; xRef < newWidth; xRef += width) {
									for (int yRef = 0; yRef < newHeight; yRef += height) {
										titleGraphics.drawImage(img, xRef, yRef, 20);
									}
								}
								img = titleImage;
								width = newWidth;
								height = newHeight;
							} catch (Throwable ex) {
							}
						}

						int xSkin = page.styles.getUnit(nodeIdx, 48);
						int ySkin = page.styles.getUnit(nodeIdx, 49);
						int xCosin = page.styles.getValue(nodeIdx, 48);
						int yCosin = page.styles.getValue(nodeIdx, 49);

						// Styles 48 and 49 place the first tile: unit 16 keywords (59, 8, 57 for
						// x; 56, 8, 58 for y) or unit 9 pixel offsets.
						if (xCosin != -1) {
							if (xSkin == 16) {
								if (xCosin != 59) {
									if (xCosin == 8) { // center
										startX = x + (w - width >> 1);
									} else if (xCosin == 57) { // right
										startX = x + (w - width);
									}
								}
							} else if (xSkin == 9) {
								startX = x + xCosin;
							}
						}

						if (yCosin != -1) {
							if (ySkin == 16) {
								if (yCosin != 56) {
									if (yCosin == 8) { // center
										startY = y + (h - height >> 1);
									} else if (yCosin == 58) { // bottom
										startY = y + (h - height);
									}
								}
							} else if (ySkin == 9) {
								startY = y + yCosin;
							}
						}

						// 从起点向右下平铺
						for (int xRef = startX; xRef < x + w; xRef += width) {
							boolean stop = false;
							for (int yRef = startY; yRef < y + h; yRef += height) {
								painter.drawImage(img, xRef, yRef, 20);
								if (repeat == 23) {
									stop = true;
									break;
								}
								if (repeat == 21) {
									break;
								}
							}
							if (stop || repeat == 22) {
								break;
							}
						}

						// 从起点向左上平铺
						if (repeat != 23) {
							// Tiles back toward the top-left so an offset start still covers the
							// box; one-axis modes hold the other axis fixed.
							for (int xRef = repeat == 22 ? startX : startX - width; xRef >= x - width; xRef -= width) {
								for (int yRef = repeat == 21 ? startY : startY - height; yRef >= y - height; yRef -= height) {
									painter.drawImage(img, xRef, yRef, 20);
									if (repeat == 21) {
										break;
									}
								}
								if (repeat == 22) {
									break;
								}
							}
						}

						if (DimMode.isEnabled() && Config.isDarkTheme()) {
							paintTiledBackground(painter, x, y, w, h);
						}

						painter.popClip();
						return true;
					}
					return false;
				}
				return false;
			}
			return false;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Draws a button: background image, or gradient with borders, then the form value text in
	 * style 4's colour, theme 242 by default. Scaled mode draws a bar over the middle: width 80
	 * gives x + 30 and a bar 20 wide.
	 */
	private void paintButton(Painter painter, byte[] data, int nodeIdx, WebPage page, int flag) {
		painter.save();
		int nodeX = getResolvedX(page, nodeIdx);
		int nodeY = getResolvedY(page, nodeIdx);
		int nodeWidth = measureWidth(page, nodeIdx);
		int nodeHeight = measureHeight(page, nodeIdx);

		boolean resized = page.isScaled();
		int ownerIdx = getOwnerIndex(data);
		int[] theme = Config.theme;
		String text = PageNavigator.getValueIn(page.formList, data);
		int sizeFlag = readAttrValue(data, WebPage.BUTTON_ATTRS, 0);
		boolean darkTheme = Config.isDarkTheme();

		int backgroundColor = theme[242];
		int tmp;
		if (!darkTheme && (tmp = getAttrValue(ownerIdx, page, 4)) != 0) {
			backgroundColor = tmp;
		}

		if (!paintBackgroundImage(painter, data, page, nodeX, nodeY, nodeWidth, nodeHeight, flag)) {
			int backColor = getAttrValueOrZero(ownerIdx, page);

			if (!darkTheme && backColor != 0) {
				painter.fillGradient(new int[] { backColor }, nodeX + 1, nodeY + 1, nodeWidth - 3, nodeHeight - 2,
						0, 1);
			} else {
				painter.fillGradient(theme, nodeX + 1, nodeY + 1, nodeWidth - 3, nodeHeight - 2, 236, 4);
			}

			int borderColor;
			if ((borderColor = getAttrValue(ownerIdx, page, 29)) != 0) {
				painter.setColor(borderColor);
				painter.drawRect(nodeX + 1, nodeY + 1, nodeWidth - 3, nodeHeight - 3);
				painter.setColor(borderColor);
				painter.drawFrame(nodeX, nodeY, nodeWidth, nodeHeight);
			} else {
				painter.setColor(darkTheme ? theme[240] : (backColor == 0 ? theme[240] : 16777215));
				painter.drawRect(nodeX + 1, nodeY + 1, nodeWidth - 3, nodeHeight - 3);
				painter.setColor(darkTheme ? theme[241] : (backColor == 0 ? theme[241] : 11382189));
				if (!darkTheme && backColor != 0) {
					painter.drawRect(nodeX, nodeY, nodeWidth - 1, nodeHeight - 1);
				} else {
					painter.drawFrame(nodeX, nodeY, nodeWidth, nodeHeight);
				}
			}
		}

		// On isTypeOne pages buttons whose field 0 is 3 get no text.
		if (text != null && (!page.isTypeOne() || sizeFlag != 3)) {
			if (resized) {
				paintRect(painter, nodeX + (nodeWidth >> 3) * 3, nodeY + (nodeHeight >> 2),
						nodeWidth >> 2, nodeHeight >> 1, backgroundColor);
			} else {
				int textColor = getBackgroundColor(page, ownerIdx);
				painter.setFont(textColor == -1 ? (int) page.encoding : textColor);
				painter.setColor(backgroundColor);
				painter.drawString(new String(text), nodeX, nodeY, nodeWidth, nodeHeight, 2, 2);
			}
		}

		painter.restore();
	}

	/**
	 * Like paintIcon, with images 16 and 15.
	 */
	private void paintToggle(Painter painter, byte[] data, int nodeIdx, WebPage page) {
		Image icon = Strings.getImage(PageNavigator.getChars(page.formList, data)[0] == '1' ? 16 : 15);
		int nodeX = getResolvedX(page, nodeIdx);
		int nodeY = getResolvedY(page, nodeIdx);
		if (!page.isScaled()) {
			painter.drawImage(icon, AppContext.origin(), nodeX, nodeY, 0);
		}
	}

	/**
	 * Fills the box with style 0, except in the dark theme.
	 */
	private void paintBackground(Painter painter, byte[] data, int nodeIdx, WebPage page) {
		if (Config.isDarkTheme()) {
			return;
		}

		painter.save();
		int nodeX = getResolvedX(page, nodeIdx);
		int nodeY = getResolvedY(page, nodeIdx);
		int nodeWidth = measureWidth(page, nodeIdx);
		int nodeHeight = measureHeight(page, nodeIdx);

		int backgroundColor;
		if ((backgroundColor = getAttrValueOrZero(getOwnerIndex(data), page)) != 0) {
			painter.setColor(backgroundColor);
			painter.fillRect(nodeX, nodeY, nodeWidth, nodeHeight);
		}

		painter.restore();
	}

	/**
	 * One line across the top of the box with stroke style 29, in style 4's colour or theme colour
	 * 483.
	 */
	private static void paintSeparator(Painter painter, byte[] data, int[] output, WebPage page) {
		painter.save();
		int x = output[0];
		int y = output[1];
		int w = output[2];

		int colour = Config.theme[483];
		int tmpColour;
		if ((tmpColour = getAttrValue(getOwnerIndex(data), page, 4)) != 0) {
			colour = tmpColour;
		}

		painter.setColor(colour);
		painter.setStrokeStyle(29);
		painter.drawLine(x, y, x + w, y);
		painter.restore();
	}

	/**
	 * A fixed fill, image 25 centred, and a two-line frame.
	 */
	private static void paintFrameBox(Painter painter, int[] output) {
		painter.save();
		int x = output[0];
		int y = output[1];
		int w = output[2];
		int h = output[3];

		Image frameIcon = Strings.getImage(25);

		painter.setColor(14740470);
		painter.fillRect(x, y, w, h);
		painter.drawImage(frameIcon, x + (w - frameIcon.getWidth() >> 1), y + (h - frameIcon.getHeight() >> 1), 20);

		painter.setColor(11258341);
		painter.drawRect(x, y, w - 1, h - 1);

		painter.setColor(15791611);
		painter.drawRect(x + 1, y + 1, w - 3, h - 3);
		painter.restore();
	}

	private static void paintCheckMark(Painter painter, int[] output) {
		painter.save();
		int x = output[0];
		int y = output[1];
		painter.setColor(Config.theme[141]);
		painter.fillRect(x + 6, y + 3, 2, 4);
		painter.fillRect(x + 5, y + 4, 4, 2);
		painter.restore();
	}

	/**
	 * With flag 2 in field 2, compares the heights of the previous and next items found through
	 * nodeStore and draws a folder row whose open state is h1 > h2.
	 */
	private final void paintBadge(Painter painter, byte[] data, int nodeIdx, int[] output, WebPage page) {
		if (StringUtil.hasFlag(readAttrValue(data, WebPage.TOGGLE_ATTRS, 2), 2)) {
			int h1 = 0;
			int h2 = 0;

			LayoutNode[] pagePtr = { this };
			int[] index = { nodeIdx };

			if (page.nodeStore.findPrevious(pagePtr, index) != null) {
				LayoutNode pageObj = pagePtr[0];
				int cursor = index[0];
				h2 = pageObj.heights[cursor];
			}

			pagePtr[0] = this;
			index[0] = nodeIdx;

			if (page.nodeStore.findNext(pagePtr, index) != null) {
				LayoutNode pageObj = pagePtr[0];
				int cursor = index[0];
				h1 = pageObj.heights[cursor];
			}

			ItemMenu.paintFolderRow(painter, output, null, null, "", h1 > h2, page, false);
		}
	}

	/**
	 * Record 25 is collapsed when field 1 is 1; collapse and expand write 1 and 0 to it.
	 */
	public static boolean isHidden(byte[] data) {
		if (data[0] == 25) {
			if (readAttrValue(data, WebPage.constTwoOne, 1) == 1) {
				return true;
			}
			return false;
		}
		return false;
	}

	public static void collapse(byte[] data) {
		if (data[0] == 25) {
			writeAttrValue(data, WebPage.constTwoOne, 1, 1);
		}
	}

	public static void expand(byte[] data) {
		if (data[0] == 25) {
			writeAttrValue(data, WebPage.constTwoOne, 1, 0);
		}
	}

	/** readAttrValue under the name TouchInput uses: the index a control record keeps. */
	public static int readIndex(byte[] data, byte[] layout, int index) {
		return readAttrValue(data, layout, index);
	}

	/** The stored size of child i: the length of its record, or its node's record. */
	public final int sizeAt(int i) {
		if (i < 0 || i >= childCount) {
			return 0;
		}
		Object child = children[i];
		byte[] record = child instanceof LayoutNode ? ((LayoutNode) child).data : (byte[]) child;
		return record == null ? 0 : record.length;
	}

	/** True when a fold (record 25) nested in this node is expanded. */
	public final boolean isOpen() {
		for (int i = 0; i < childCount; i++) {
			if (children[i] instanceof LayoutNode) {
				LayoutNode child = (LayoutNode) children[i];
				if (child.data != null && child.data[0] == 25 && !isHidden(child.data) || child.isOpen()) {
					return true;
				}
			}
		}
		return false;
	}

	/** Collapses every fold nested in this node and has the subtree laid out again. */
	public final void close() {
		for (int i = 0; i < childCount; i++) {
			if (children[i] instanceof LayoutNode) {
				LayoutNode child = (LayoutNode) children[i];
				if (child.data != null) {
					collapse(child.data);
				}
				child.close();
			}
		}
		invalidate();
	}
}
