import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static lookup tables plus drawing and loading helpers shared by the map and the actors.
 */
public class GameData implements Renderable {
	public static final int[][] anchorPoints;
	public static final int[] actorStats;
	public static final byte[][] actorFlags;
	public static final short[][] monsterStats;
	public static final short[] playerStats;
	public static final long[] expThresholds = new long[] { 0L, 3723L, 6170L, 8903L, 11139L, 11387L, 12598L, 15142L, 16513L, 17349L, 19403L, 20508L, 21059L, 22395L, 23755L, 25106L, 26435L };
	public static final String[] placeNames;
	public static int[] mapDataOffsets;
	public static final String[][] itemTexts;
	public static short[] typeCodes;
	public static int[] dropTable;
	public static byte[] flagBytes;
	public static short[][] itemFrames;
	public static short[][][][] itemAnimations;
	public static int[] ordinals;
	public static byte[][][] skillLists;
	public static String[] classNames; 

	static {
		// Two entries per map for maps 0 to 7. loadItemData skips by the odd entry to reach that
		// map's data in mapdata.item.bin.
		mapDataOffsets = new int[] { 2816, 7656, 7818, 8478, 8612, 8624, 8782, 9026, 9148, 9160, 9322, 9334, 9456, 9468, 9590, 9984 };
		dropTable = new int[] { 5, 265, 1, 267, 7, 1150, 1, 1188, 1, 1190, 6, 2006, 2, 2248 };
		GameData.classNames = new String[] { "", "青龙献抓", "四仪宾服" };
		// Indexed by mapIndex. Within each list, the odd positions hold the arrays read by
		// getFlagArray.
		GameData.skillLists = new byte[][][] { { { 0, 0, 0, 0, 0, 1 }, { 2, 3 }, { 1, 0, 5, 40, 0, 0 }, { 4, 5, 6 }, { 1, 0, 20, 70, 1, 0 }, { 4, 6, 8 } }, { new byte[0], { 1 } }, { new byte[0], { 1 } }, { new byte[0], { 2 } }, { new byte[0], { 2 } }, { new byte[0], { 1 } }, { new byte[0], { 1 } } };
		actorStats = new int[] { 0, 0, 19, 40, 30, 30, 40, 40, 50, 50, 46, 12, 23, 8, 41, 17, 0, 0 };
		anchorPoints = new int[][] { { 33, 74 }, { 33, 64, 33, 84 } };
		actorFlags = new byte[][] { { 9, 0, 1 }, { 7, 0, 1 }, { 10, 0, 1 }, { 10, 0, 1 } };
		playerStats = new short[] { -1, 0, 1, 10, 8, 80, 60, 80, 60, 30, 10, 0, 20, 1, 20 };
		monsterStats = new short[][] { { 0, 0, 0, 1, 5, 60, 90, 60, 90, 16, 10, 80, 5 }, {}, { 0, 1, 1, 5, 15, 600, 90, 600, 90, 50, 30, 200, 10 }, {}, { 0, 0, 0, 2, 8, 120, 90, 120, 90, 24, 15, 120, 5 }, {}, { 0, 1, 1, 4, 15, 400, 90, 400, 90, 60, 30, 150, 10 }, {}, { 0, 1, 3, 8, 22, 1200, 200, 1200, 200, 100, 80, 300, 10 }, {}, { 0, 0, 2, 6, 18, 300, 90, 300, 90, 50, 40, 160, 5 }, {} };
		itemTexts = new String[][] { { "涯云枪" }, new String[0], { "金创药", "恢复生命40点." }, { "凝神丹", "恢复内力40点." } };
		GameData.typeCodes = new short[] { 0, 1, 5, 6 };
		GameData.flagBytes = new byte[] { 0, 0, 0 };
		placeNames = new String[] { "常山镇", "常山山腰", "枪圣居", "常山西", "寒壁潭", "常山镇东郊", "战场北郊", "三年后" };
	}

	/**
	 * Map 0 keeps index 0 and map n becomes n - 5, e.g. map 6 gives 1 and map 7 gives 2. The seven
	 * lists in skillLists cover map 0 and maps 6 to 11.
	 */
	private static int mapIndex(int mapNo) {
		return (mapNo != 0) ? (mapNo - 6 + 1) : mapNo;
	}

	/**
	 * Draws the text four times offset by one pixel in the outline color, then once on top in the
	 * text color, and restores the caller's color.
	 */
	public static void drawOutlinedText(final Graphics g, final String s, int x, int y, final int anchor, final int textColor, final int outlineColor) {
		final int previousColor = g.getColor();
		// 65 is BASELINE | HCENTER, and such text is moved down 5 pixels.
		if (anchor == 65) {
			y += 5;
		}
		g.setColor(outlineColor);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(textColor);
		g.drawString(s, x, y, anchor);
		g.setColor(previousColor);
	}

	public static void drawImageRegion(final Graphics graphics, final Image image, int x, int y, final int width, final int height, final int x2, final int y2, final int anchor, int rotation) {
		// map the stored orientation code to a drawRegion transform
		switch (rotation) {
		// Codes outside 0 to 5 pass through unchanged as the transform.
		case 0: {
			rotation = 0;
			break;
		}
		case 1: {
			rotation = 6;
			break;
		}
		case 2: {
			rotation = 3;
			break;
		}
		case 3: {
			rotation = 5;
			break;
		}
		case 4: {
			rotation = 2;
			break;
		}
		case 5: {
			rotation = 1;
			break;
		}
		}
		// drawRegion throws unless the source region lies inside the image. So negative origins
		// move to 0 and the size is cut at the right and bottom edges, e.g. x 56 with width 16 on
		// a 64-pixel image draws 8 pixels.
		if (x < 0) {
			x = 0;
		}
		if (y < 0) {
			y = 0;
		}
		int drawWidth = width;
		int drawHeight = height;
		if (x + width > image.getWidth()) {
			drawWidth -= x + width - image.getWidth();
		}
		if (y + height > image.getHeight()) {
			drawHeight -= y + height - image.getHeight();
		}
		graphics.drawRegion(image, x, y, drawWidth, drawHeight, rotation, x2, y2, anchor);
		// Every call resets the clip to the full 128x160 screen.
		graphics.setClip(0, 0, 128, 160);
	}
	
	public static void fillColorRect(final Graphics graphics, final int x, final int y, final int width, final int height, final int color) {
		graphics.setColor(color);
		graphics.fillRect(x, y, width, height);
	}

	/**
	 * Writes value in the given radix and pads on the left only. A value already at least width
	 * characters long is returned unchanged, and 7 with radix 10, width 3 and '0' gives "007".
	 */
	public static String padNumber(int value, final int radix, final int width, final char padChar) {
		String s = "";
		if ((s = Integer.toString(value, radix)).length() < width) {
			for (int i = width - s.length(); i > 0; --i) {
				s = padChar + s;
			}
		}
		return s;
	}

	public static String getItemName(final int itemType) {
		return GameData.itemTexts[itemType][0];
	}

	/**
	 * slot is index plus shift. Category 0 and categories 6 and up have their own tables, and
	 * categories 1 to 5 always give 0. E.g. category 0, slot 10 gives 11.
	 */
	public static int calcSkillBonus(final int category, final int index, final int base, final int shift) {
		final int slot = index + shift;
		if (category == 0) {
			if (slot == 0 || slot == 2 || slot == 3) {
				return base;
			}
			if (slot == 1 || slot == 13) {
				return 4 + base;
			}
			if (slot == 4 || slot == 5 || slot == 7 || slot == 8 || slot == 12 || slot == 14 || slot == 15) {
				return 8;
			}
			if (slot == 6) {
				return 9;
			}
			if (slot >= 9 && slot <= 11) {
				return slot + 1;
			}
		} else if (6 <= category) {
			if (slot == 6 || slot == 8) {
				return 2;
			}
			if (slot == 9) {
				return 1;
			}
		}
		return 0;
	}

	private static byte[] getFlagArray(final int mapNo, final int entry) {
		final int mapIndex = mapIndex(mapNo);
		// Entry n reads position 2n + 1, so entry 0 reads position 1.
		return GameData.skillLists[mapIndex][(entry << 1) + 1];
	}

	public static boolean containsFlag(final int mapNo, final int entry, final int value) {
		final byte[] flagArray = getFlagArray(mapNo, entry);
		for (int i = 0; i < flagArray.length; ++i) {
			if (flagArray[i] == value) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the cell holding pixel (x, y) has any nonzero object value. Empty cells give
	 * false.
	 */
	public static boolean isPassable(final int x, final int y) {
		if (TileMap.objectMap[y >> 4][x >> 4] == 0) {
			return false;
		}
		return true;
	}

	public static boolean rollChance(final int percent) {
		if (percent <= 0) {
			return false;
		}
		if (percent >= 100) {
			return true;
		}
		// The roll is 0 to 99 compared with <=, so 30 succeeds on 31 of 100 outcomes.
		if (Math.abs(new Random().nextInt()) % 100 <= percent) {
			return true;
		}
		return false;
	}

	public static boolean matchesEdge(final int mapNo, final int entry, final int value, final int edge) {
		final byte[] flagArray = getFlagArray(mapNo, entry);
		// Edge 0 tests the first value and edge 1 the last. Any other edge gives false.
		if (edge == 0) {
			return value == flagArray[0];
		}
		return edge == 1 && value == flagArray[flagArray.length - 1];
	}

	/**
	 * Returns null when the image cannot be created. "hero" with fromResDir true loads
	 * "/res/hero.png".
	 */
	public static Image loadImage(final String fileName, final boolean fromResDir) {
		Image image = null;
		try {
			final String s = fromResDir ? "/res/" : "/UIres/";
			image = Image.createImage(s + fileName + ".png");
		} catch (Exception ex) {
		}
		return image;
	}

	/**
	 * Reads from the start of the file, and every count is a short placed before the values it
	 * counts. This must run before any drawing that uses itemFrames, and a failure leaves the
	 * tables partly filled.
	 */
	public static void loadItemTables() {
		InputStream inStream = null;
		DataInputStream dataInStream = null;
		try {
			inStream = "".getClass().getResourceAsStream("/res/mapdata.item.bin");
			dataInStream = new DataInputStream(inStream);
			GameData.itemFrames = new short[dataInStream.readShort()][];
			for (int i = 0; i < GameData.itemFrames.length; ++i) {
				GameData.itemFrames[i] = new short[dataInStream.readShort()];
				for (int j = 0; j < GameData.itemFrames[i].length; ++j) {
					GameData.itemFrames[i][j] = dataInStream.readShort();
				}
			}
			GameData.itemAnimations = new short[dataInStream.readShort()][][][];
			for (int k = 0; k < GameData.itemAnimations.length; ++k) {
				GameData.itemAnimations[k] = new short[dataInStream.readShort()][][];
				for (int l = 0; l < GameData.itemAnimations[k].length; ++l) {
					GameData.itemAnimations[k][l] = new short[dataInStream.readShort()][];
					for (int m = 0; m < GameData.itemAnimations[k][l].length; ++m) {
						GameData.itemAnimations[k][l][m] = new short[dataInStream.readShort()];
						for (int q = 0; q < GameData.itemAnimations[k][l][m].length; ++q) {
							GameData.itemAnimations[k][l][m][q] = dataInStream.readShort();
						}
					}
				}
			}
			dataInStream.close();
			dataInStream = null;
			inStream = null;
		} catch (Exception ex) {
		} finally {
			dataInStream = null;
			inStream = null;
		}
	}

	/**
	 * Bounds are inclusive and corners may come in either order, e.g. x1 10 with x2 2 accepts x
	 * from 2 to 10.
	 */
	public static boolean isWithinBounds(final int x, final int y, final int x1, final int y1, final int x2, final int y2) {
		if (x1 > x2) {
			if (x > x1 || x < x2) {
				return false;
			}
		} else if (x < x1 || x > x2) {
			return false;
		}
		if (y1 > y2) {
			if (y > y1 || y < y2) {
				return false;
			}
		} else if (y < y1 || y > y2) {
			return false;
		}
		return true;
	}

	/**
	 * Picks the last frame whose start tick is not after tick, and returns the next tick, wrapping
	 * to 0 on the last one. Durations {3, 2} show frame 0 for ticks 0 to 2 and frame 1 for 3 and
	 * 4, and tick 4 returns 0.
	 */
	public static int drawAnimated(final Graphics g, final int animId, final int actionId, final int posX, final int posY, int tick) {
		int totalTicks = 0;
		int nframe = 0;
		for (int i = 0; i < Midlet.frameDurations[animId][actionId].length; ++i) {
			if (tick >= totalTicks) {
				nframe = i;
			}
			totalTicks += Midlet.frameDurations[animId][actionId][i];
		}
		if (tick >= totalTicks - 1) {
			tick = 0;
		} else {
			++tick;
		}
		// Parts are triples of frame id and offset, each centered on the point as in the map
		// sprites.
		int count = GameData.itemAnimations[animId][actionId][nframe].length / 3;
		if (count == 0) {
			count = 1;
		}
		for (int k = 0; k < count; ++k) {
			final int frameId = GameData.itemAnimations[animId][actionId][nframe][k * 3 + 0];
			final int offsetX = GameData.itemAnimations[animId][actionId][nframe][k * 3 + 1];
			final int offsetY = GameData.itemAnimations[animId][actionId][nframe][k * 3 + 2];
			final int transform = (GameData.itemFrames[frameId].length == 6) ? GameData.itemFrames[frameId][5] : 0;
			drawImageRegion(g, GameScreen.cachedImages[GameData.itemFrames[frameId][0]], GameData.itemFrames[frameId][1], GameData.itemFrames[frameId][2], GameData.itemFrames[frameId][3], GameData.itemFrames[frameId][4], posX + offsetX - (GameData.itemFrames[frameId][3] >> 1), posY + offsetY - (GameData.itemFrames[frameId][4] >> 1), 0, transform);
		}
		return tick;
	}
	
}
