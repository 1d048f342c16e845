/*
 * Breaks a string into lines of given pixel widths, then paints, hit-tests and moves focus across
 * them. layoutText can split the text into Paintable chunks with TokenScanner and then calls
 * fillLine repeatedly. Each call consumes text from a shared three-slot position (current chunk,
 * next chunk, character offset) until the offset turns negative or maxLines is reached. fillLine
 * measures text with findBreakPoint, which breaks at line feeds and blanks and falls back to
 * findBreakInWord. getOffsetAt, hasHit and paintLines step through lines with the same 2-pixel gap
 * that addLine counts.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextLayout {
	/**
	 * Sum of line heights plus 2 pixels between consecutive lines.
	 */
	public int totalHeight = 0;
	public int maxWidth = 0;

	private int font;
	private String text;
	private Paintable[] chunks;
	private Vector lines = new Vector(10);
	/**
	 * True when the text contains right-to-left characters; addLine then mirrors the run order on
	 * each line.
	 */
	private boolean wrap = false;

	private TextLayout(String text, Paintable[] chunks, int font) {
		this.text = text;
		this.chunks = chunks;
		this.font = font;
		this.wrap = StringUtil.containsRtl(text);
	}

	public static final TextLayout layoutText(String text, int font, int[] lineWidths, int defaultWidth, ChoiceItem[] scanner, int maxLines) {
		Paintable[] chunks = null;
		TextLayout manager = null;
		TextLine line = null;
		int[] results = null;
		int[] breakPoint = null;
		int length = text.length();
		int w1 = defaultWidth;
		int lineCount = 0;

		// Without a scanner, chunks stays null and the whole string is laid out as plain text.
		if (scanner != null) {
			chunks = TokenScanner.tokenize(text, scanner, 0, length);
		}
		// lineWidths gives per-line widths, and any line past its end uses defaultWidth.
		if (lineWidths != null && lineWidths.length > 0) {
			w1 = lineWidths[0];
		}

		manager = new TextLayout(text, chunks, font);
		results = new int[3];
		breakPoint = new int[3];
		// breakPoint holds [current chunk, next chunk, character offset]. A -1 in a chunk slot
		// means none, and a negative offset ends the loop below.
		breakPoint[0] = -1;
		breakPoint[1] = -1;
		breakPoint[2] = 0;

		if (chunks != null && chunks.length > 0) {
			// A first chunk whose getWidth() is 0 begins at character 0, so layout starts inside
			// it. Otherwise plain text comes first and that chunk waits as the next one.
			if (chunks[0].getWidth() == 0) {
				if (chunks.length > 1) {
					breakPoint[1] = 1;
				}
				breakPoint[0] = 0;
			} else {
				breakPoint[1] = 0;
			}
		}

		// A maxLines of 0 or less means there is no line limit.
		while (breakPoint[2] >= 0 && (maxLines <= 0 || lineCount < maxLines)) {
			line = manager.fillLine(w1, breakPoint, results);
			manager.addLine(line);
			lineCount++;
			if (lineWidths != null && lineWidths.length > lineCount) {
				w1 = lineWidths[lineCount];
			} else {
				w1 = defaultWidth;
			}
		}

		return manager;
	}

	/**
	 * Fills one line of at most maxWidth pixels with alternating plain-text and chunk runs,
	 * updating currentPosition in place so the next call resumes where this one stopped. output is
	 * scratch space for findBreakPoint's [end index, width, resume index].
	 */
	private TextLine fillLine(int maxWidth, int[] currentPosition, int[] output) {
		TextLine line = new TextLine();
		TextRun run = null;
		Paintable currRun = null;
		Paintable nextRun = null;
		int remainingWidth = maxWidth;
		int runWidth = 0;
		int curr_x = 0;
		boolean done = false;
		boolean addRun = false;
		line.height = TextRenderer.fontHeight(font);

		while (!done) {
			run = new TextRun();
			addRun = true;
			// A runIndex of -1 marks a plain-text run drawn from the whole string.
			run.runIndex = currentPosition[0];
			if (run.runIndex != -1) {
				currRun = chunks[currentPosition[0]];
				run.start = currentPosition[2];
			} else {
				run.start = currentPosition[2];
			}

			run.xOffset = curr_x;
			nextRun = null;
			if (currentPosition[1] >= 0) {
				nextRun = chunks[currentPosition[1]];
			}

			if (currRun != null) {
				boolean incr = false;
				if (currRun.isVisible()) {
					runWidth = currRun.getMinHeight();
					// A visible chunk is never split; if it does not fit it moves whole to the
					// next line, unless the line is still empty.
					if (runWidth <= remainingWidth || remainingWidth == maxWidth) {
						incr = true;
						remainingWidth -= runWidth;
						line.width += runWidth;
						line.height = Math.max(line.height, currRun.getMinWidth());
						curr_x += runWidth;
					} else {
						done = true;
						addRun = false;
					}
				} else {
					String rt = currRun.getText();
					int end = rt.length();
					// A chunk that is not visible is broken like text, using getRow() as its font;
					// getColumn() is added to the line height and kept as the line baseline.
					findBreakPoint(rt, currRun.getRow(), run.start, end - run.start, remainingWidth, maxWidth, output);
					if (output[1] >= 0) {
						run.length = output[0] - run.start;
						line.width += output[1];
						line.height = Math.max(line.height, TextRenderer.fontHeight(currRun.getRow()) + currRun.getColumn());
						line.baseline = currRun.getColumn();
						remainingWidth -= output[1];
						curr_x += output[1];
						// A negative resume index means the chunk's text was used up, so move on.
						// Otherwise the line ends mid-chunk and the next line resumes at
						// output[2].
						if (output[2] < 0) {
							incr = true;
						} else {
							done = true;
							currentPosition[2] = output[2];
						}
					} else {
						addRun = false;
						done = true;
					}
				}

				if (incr) {
					// The chunk ends at getWidth() + getAnchor(). If the next chunk starts exactly
					// there, step straight into it; otherwise return to plain text at that offset.
					runWidth = currRun.getWidth() + currRun.getAnchor();
					if (nextRun != null && nextRun.getWidth() == runWidth) {
						currentPosition[0]++;
						currentPosition[1]++;
						if (currentPosition[1] >= chunks.length) {
							currentPosition[1] = -1;
						}
						currentPosition[2] = 0;
						currRun = nextRun;
						runWidth = 0;
					} else {
						currRun = null;
						currentPosition[0] = -1;
						currentPosition[2] = runWidth;
						runWidth = 0;
					}
				}
			} else {
				// Plain text runs up to where the next chunk starts, or to the end of the string
				// when no chunk is left.
				runWidth = text.length();
				if (nextRun != null) {
					runWidth = nextRun.getWidth();
				}
				findBreakPoint(text, font, run.start, runWidth - run.start, remainingWidth, maxWidth, output);
				if (output[1] >= 0) {
					line.width += output[1];
					remainingWidth -= output[1];
					curr_x += output[1];
					run.length = output[0] - run.start;
					if (output[2] < 0) {
						// Reaching the next chunk makes it current and moves the lookahead on by
						// one. With no chunk left, the offset -1 stops layoutText.
						if (nextRun != null) {
							currentPosition[0] = currentPosition[1];
							currentPosition[1]++;

							if (currentPosition[1] >= chunks.length) {
								currentPosition[1] = -1;
							}

							currentPosition[2] = 0;
						} else {
							done = true;
							currentPosition[2] = -1;
						}
					} else {
						currentPosition[2] = output[2];
						done = true;
					}
				} else {
					// Nothing fits, so the run is dropped and the line ends, leaving the position
					// unchanged for the next line.
					done = true;
					addRun = false;
				}
			}

			if (addRun) {
				line.runs.addElement(run);
			}
		}

		return line;
	}

	/**
	 * Finds where a line of up to w1 pixels ends within str[offset, offset+length) and writes [end
	 * index, width, resume index] to output. A resume index of -1 means the range was used up, and
	 * a width of -1 means nothing fits. When w2 equals w1 the line is still empty, so an overlong
	 * word is split by findBreakInWord instead of being left for the next line.
	 */
	private static void findBreakPoint(String str, int font, int offset, int length, int w1, int w2, int[] output) {
		int x = offset;
		int x2 = offset + length;
		int bp = -1;
		int bpWidth = 0;
		int oldBp = -1;
		int breakWidth = 0;
		char current = 0;

		// The scan pauses after every 100 characters. The text scanned so far is then measured,
		// and if it fits, the line ends there with that position as the resume index.
		while (x != x2 && (x <= offset || ((x - offset) % 100) != 0)) {
			current = str.charAt(x);
			if (current == '\r' || current == '\n') {
				breakWidth = TextRenderer.textWidthRange(str, font, offset, x - offset);
				if (breakWidth <= w1) {
					output[0] = x;
					output[1] = breakWidth;
					// A CR LF pair is consumed as one break.
					if (x + 1 < x2 && current == '\r' && str.charAt(x + 1) == '\n') {
						output[2] = x + 2;
					} else {
						output[2] = x + 1;
					}

					return;
				} else if (bp > -1) {
					output[0] = bp;
					output[1] = bpWidth;
					// oldBp is the first non-blank character after the last fitting blank, so the
					// next line skips the blanks. If there is none, it defaults to just past the
					// break.
					if (oldBp == -1) {
						oldBp = bp + 1;
					}

					output[2] = oldBp;
					return;
				} else {
					if (w2 != w1) {
						output[1] = -1;
						output[0] = offset;
						output[2] = offset;
						return;
					} else {
						findBreakInWord(str, font, w1, offset, x - offset, output);
						return;
					}
				}
			} else if (current == ' ' || current == '\t') {
				// A blank directly after the recorded break point adds no new candidate.
				if (x != (bp + 1)) {
					breakWidth = TextRenderer.textWidthRange(str, font, offset, x - offset);
					if (breakWidth <= w1) {
						oldBp = -1;
						bpWidth = breakWidth;
						bp = x;
					} else if (bp > -1) {
						output[0] = bp;
						output[1] = bpWidth;
						if (oldBp == -1) {
							oldBp = bp + 1;
						}

						output[2] = oldBp;
						return;
					}
				}
			} else if (oldBp == -1) {
				oldBp = x;
			}

			++x;
		}

		breakWidth = TextRenderer.textWidthRange(str, font, offset, x - offset);
		if (breakWidth <= w1) {
			output[0] = x;
			output[1] = breakWidth;
			output[2] = x == x2 ? -1 : x;
			return;
		} else if (bp > -1) {
			output[0] = bp;
			output[1] = bpWidth;
			if (oldBp == -1) {
				oldBp = bp + 1;
			}

			output[2] = oldBp;
		} else if (w2 != w1) {
			output[1] = -1;
			output[0] = offset;
			output[2] = offset;
			return;
		} else {
			findBreakInWord(str, font, w1, offset, length, output);
		}
	}

	/**
	 * Splits a word too wide for the line by measuring prefixes, first in steps of 9 characters
	 * and then one at a time after the last fitting step; the longest fitting prefix wins. If not
	 * even one character fits, the width stays -1 at offset. Example: if 20 characters fit but 21
	 * do not, the coarse pass stops at 19 (1, 10 and 19 fit, 28 does not) and the fine pass
	 * reaches 20.
	 */
	private static void findBreakInWord(String str, int font, int maxWidth, int offset, int length, int[] output) {
		int j = 0;
		int breakWidth = 0;
		output[1] = -1;
		output[0] = offset;
		output[2] = offset;
		int bp = 1;

		for (j = 1; j < length; j += 9) {
			breakWidth = TextRenderer.textWidthRange(str, font, offset, j);
			if (breakWidth <= maxWidth) {
				bp = j;
				output[1] = breakWidth;
				output[0] = offset + j;
				output[2] = offset + j;
			} else {
				break;
			}
		}

		for (j = bp + 1; j < length; ++j) {
			breakWidth = TextRenderer.textWidthRange(str, font, offset, j);
			if (breakWidth <= maxWidth) {
				output[1] = breakWidth;
				output[0] = offset + j;
				output[2] = offset + j;
			} else {
				break;
			}
		}
	}

	/**
	 * Appends a line and adds 2 pixels of gap before every line after the first. For right-to-left
	 * text it rewrites run xOffsets in reverse, keeping each run's width. Example: runs at 0 and
	 * 30 on a 50-wide line become 20 and 0.
	 */
	private void addLine(TextLine line) {
		int x = 0;
		this.lines.addElement(line);
		this.totalHeight += line.height;
		// The total exceeds this line's height only when an earlier line exists.
		if (this.totalHeight > line.height) {
			this.totalHeight += 2;
		}

		this.maxWidth = Math.max(this.maxWidth, line.width);
		if (this.wrap) {
			int size = line.runs.size();
			x = line.width;
			int px = 0;
			int length = 0;

			for (int i = size - 1; i >= 0; --i) {
				TextRun tmp = (TextRun) line.runs.elementAt(i);
				length = x - tmp.xOffset;
				x = tmp.xOffset;
				tmp.xOffset = px;
				px += length;
			}
		}
	}

	public final int getLineCount() {
		return this.lines.size();
	}

	public final int getChunkCount() {
		int size = 0;

		if (this.chunks != null) {
			size = this.chunks.length;
		}

		return size;
	}

	public final Paintable getChunk(int index) {
		Paintable chunk = null;

		if (this.chunks != null && index >= 0 && index < this.chunks.length) {
			chunk = this.chunks[index];
		}

		return chunk;
	}

	/**
	 * Returns the index of the selectable chunk under (x2, y2) for text drawn at (x, y) with the
	 * given anchor, or -1 if there is none. A run spans from its xOffset to the next run's
	 * xOffset, or to the line width for the last run. The first chunk run containing x2 ends the
	 * search on that line, even when its chunk is not selectable.
	 */
	public final int getOffsetAt(int x, int y, int x2, int y2, int anchor) {
		int size = this.lines.size();
		TextLine line = null;
		TextRun run = null;
		TextRun next_run = null;
		int curr_y = y;
		int rx1;
		int rx2;
		int index = -1;

		for (int i = 0; i < size && index == -1; ++i) {
			line = (TextLine) this.lines.elementAt(i);
			if (y2 >= curr_y && y2 < curr_y + line.height) {
				int runSize = line.runs.size();
				rx1 = x;

				// Bit 8 treats x as the line's right edge, bit 1 as its center; otherwise x is the
				// left edge.
				if ((anchor & 8) == 8) {
					rx1 = x - line.width;
				} else if ((anchor & 1) == 1) {
					rx1 = x - line.width / 2;
				}

				for (int j = 0; j < runSize; ++j) {
					run = (TextRun) line.runs.elementAt(j);
					if (run.runIndex != -1) {
						rx2 = rx1 + run.xOffset;
						int rx3;
						if (j == runSize - 1) {
							rx3 = rx1 + line.width;
						} else {
							next_run = (TextRun) line.runs.elementAt(j + 1);
							rx3 = rx1 + next_run.xOffset;
						}

						if (x2 >= rx2 && x2 < rx3) {
							if (this.chunks[run.runIndex].isSelected()) {
								index = run.runIndex;
							}
							break;
						}
					}
				}
			}

			curr_y += line.height + 2;
		}

		return index;
	}

	/**
	 * Reports whether any run of chunk runNumber overlaps focus, rebuilding each line's rectangle
	 * from lineBounds with the same anchor shift and 2-pixel gap used when painting. Runs appear
	 * in chunk order, so a higher runIndex stops the search.
	 */
	public final boolean hasHit(int runNumber, Point lineBounds, Rect focus, int pointAnchor) {
		boolean hit = false;

		if (runNumber < 0 || runNumber >= this.chunks.length) {
			return false;
		} else {
			Rect currRect = new Rect();
			Rect lastRect = new Rect();
			int size = this.lines.size();
			TextLine line = null;
			TextRun run = null;
			boolean done = false;
			currRect.position.copyFrom(lineBounds);

			for (int i = 0; i < size && !done; ++i) {
				line = (TextLine) this.lines.elementAt(i);
				currRect.size.width = line.width;
				currRect.size.height = line.height;
				if ((pointAnchor & 8) == 8) {
					currRect.position.x = lineBounds.x - line.width;
				} else if ((pointAnchor & 1) == 1) {
					currRect.position.x = lineBounds.x - line.width / 2;
				}

				if (focus.intersects(currRect)) {
					int runSize = line.runs.size();

					for (int j = 0; j < runSize; ++j) {
						run = (TextRun) line.runs.elementAt(j);
						if (run.runIndex != -1) {
							if (run.runIndex > runNumber) {
								done = true;
								break;
							}

							if (run.runIndex == runNumber) {
								lastRect.copyFrom(currRect);
								lastRect.position.x += run.xOffset;
								if (j == runSize - 1) {
									lastRect.size.width = currRect.getRight() - run.xOffset;
								} else {
									TextRun next_run = (TextRun) line.runs.elementAt(j + 1);
									lastRect.size.width = next_run.xOffset - run.xOffset;
								}

								if (lastRect.intersects(focus)) {
									hit = true;
									done = true;
									break;
								}
							}
						}
					}
				}

				currRect.position.y += line.height + 2;
			}

			return hit;
		}
	}

	/**
	 * dir 1 or 2 searches backward for a selectable chunk and dir 0 or 3 searches forward,
	 * starting one step from currFocus, or from the far end when currFocus is out of range. From
	 * chunk 0 the backward search starts at 0 itself. The candidate wins if hasHit finds it in
	 * clipRect; otherwise the old focus stays if it is still hit, else -1. A search that runs off
	 * the array leaves an out-of-range index that hasHit rejects.
	 */
	public final int findFocusable(int currFocus, int dir, Point offset, Rect clipRect, int pointAnchor) {
		if (this.chunks != null && this.chunks.length != 0) {
			int test = currFocus;
			Paintable chunk = null;
			int newFocus = currFocus;
			if (dir == 1 || dir == 2) {
				if (currFocus >= 0 && currFocus < this.chunks.length) {
					test = Math.max(0, currFocus - 1);
				} else {
					test = this.chunks.length - 1;
				}

				for (; test >= 0; --test) {
					chunk = this.chunks[test];
					if (chunk.isSelected()) {
						break;
					}
				}
			} else if (dir == 0 || dir == 3) {
				if (currFocus >= 0 && currFocus < this.chunks.length) {
					test = Math.min(this.chunks.length - 1, currFocus + 1);
				} else {
					test = 0;
				}

				for (; test < this.chunks.length; ++test) {
					chunk = this.chunks[test];
					if (chunk.isSelected()) {
						break;
					}
				}
			}

			if (hasHit(test, offset, clipRect, pointAnchor)) {
				newFocus = test;
			} else if (!hasHit(newFocus, offset, clipRect, pointAnchor)) {
				newFocus = -1;
			}

			return newFocus;
		} else {
			return -1;
		}
	}

	public final void paint(Graphics g, int x, int y, int col, int anchor) {
		paintLines(g, x, y, col, 0, this.lines.size(), anchor);
	}

	public final void paintLines(Graphics g, int x, int y, int col, int startIndex, int len, int anchor) {
		// A negative len, or one past the last line, is clamped to the lines remaining after
		// startIndex.
		if (len < 0) {
			len = this.getLineCount() - startIndex;
		}

		if (len > this.getLineCount() - startIndex) {
			len = this.getLineCount() - startIndex;
		}

		TextLine line = null;
		TextRun run = null;
		int curr_y = y;
		int textHeight = TextRenderer.fontHeight(this.font);
		Rect clip = ClipStack.peekClip(g);
		Rect lineRect = new Rect();
		Paintable paint = null;

		for (int i = startIndex; i < startIndex + len; ++i) {
			line = (TextLine) this.lines.elementAt(i);
			if (line != null) {
				int x2 = x;
				if ((anchor & 8) == 8) {
					x2 -= line.width;
				} else if ((anchor & 1) == 1) {
					x2 -= line.width / 2;
				}

				lineRect.position.x = x2;
				lineRect.position.y = curr_y;
				lineRect.size.height = line.height;
				lineRect.size.width = line.width;
				// Lines outside the clip are not drawn, but their height still advances curr_y.
				if (lineRect.intersects(clip)) {
					int size = line.runs.size();

					for (int j = 0; j < size; ++j) {
						run = (TextRun) line.runs.elementAt(j);
						int run_x = x2 + run.xOffset;

						if (run.runIndex == -1) {
							// Places the text so its bottom sits baseline pixels above the line's
							// bottom edge, letting runs of different heights share a bottom.
							int y3 = curr_y + line.height - textHeight - line.baseline;
							TextRenderer.drawSubstring(g, this.text, run.start, run.length, run_x, y3, 20, this.font, false, col);
						} else {
							paint = this.chunks[run.runIndex];
							// Visible chunks paint themselves from the line top; text chunks draw
							// only this run's character range.
							if (paint.isVisible()) {
								paint.paint(g, run_x, curr_y);
							} else {
								int y3 = curr_y + line.height - TextRenderer.fontHeight(paint.getRow()) - line.baseline;
								paint.paintClipped(g, run_x, y3, run.start, run.length);
							}
						}
					}
				}

				curr_y += line.height + 2;
			}
		}
	}
}
