import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Townsfolk, quests, chests and shops. Map 0 holds the quest giver (cell -4), the
 * shopkeeper (-5) and the chest (-6).
 */
public class TownTest extends GameTest {
	private static final int YELLOW = 0xFFFF00, GREY = 0x888888;

	/** Stands the hero below the cell holding value v, facing up. */
	private static void face(int v) {
		for (int r = 0; r < TileMap.mapHeightTiles; ++r) {
			for (int c = 0; c < TileMap.mapWidthTiles; ++c) {
				if (TileMap.objectMap[r][c] == v) {
					screen.enterMap((c << 4) + 8, (r << 4) + 24);
					GameScreen.player.setDirection(2);
				}
			}
		}
	}

	/** Text pixels of a colour (blended with the white background) above y 90. */
	private static int ink(Image img, int color) {
		int[] rgb = new int[176 * 90];
		img.getRGB(rgb, 0, 176, 0, 0, 176, 90);
		int n = 0;
		for (int i = 0; i < rgb.length; ++i) {
			int r = rgb[i] >> 16 & 255, g = rgb[i] >> 8 & 255, b = rgb[i] & 255;
			n += (color == YELLOW ? r == 255 && g == 255 && b < 255 : r == g && g == b && r < 255) ? 1 : 0;
		}
		return n;
	}

	/** Mark pixels of a colour when the townsperson of cell value v draws itself at (88, 104). */
	private static int mark(int v, int color) {
		Image img = Image.createImage(176, 208);
		((Fighter) GameScreen.fighters.get(String.valueOf(v))).render(img.getGraphics(), 88, 104);
		return ink(img, color);
	}

	private static int glyph(String s, int color) {
		Image img = Image.createImage(176, 208);
		Graphics g = img.getGraphics();
		g.setColor(color);
		g.drawString(s, 88, 76, Graphics.HCENTER | Graphics.BOTTOM);
		return ink(img, color);
	}

	private static Image paint(int frames) {
		Image img = Image.createImage(176, 208);
		for (int i = 0; i < frames; ++i) {
			screen.paint(img.getGraphics());
		}
		return img;
	}

	private static int[] stats() {
		return GameScreen.player.stats;
	}

	/** Marks: yellow ！ untaken, grey ！ pending, yellow ？ completable, none when done. */
	@Test
	public void marksFollowQuestState() {
		assertEquals(glyph("！", YELLOW), mark(-4, YELLOW));
		face(-4);
		key(5);
		assertEquals(glyph("！", GREY), mark(-4, GREY));
		assertEquals(0, mark(-4, YELLOW));
		key(5);
		key(5);
		assertEquals(glyph("？", YELLOW), mark(-4, YELLOW));
		for (int i = 0; i < 9; ++i) {
			key(5);
		}
		assertTrue(GameData.isDone(0) && GameData.isDone(1));
		assertEquals(0, mark(-4, YELLOW) + mark(-4, GREY));
	}

	/** Rule: a quest above the hero's level shows no mark (map 2's quests need level 2). */
	@Test
	public void questAboveHeroLevelShowsNoMark() {
		screen.changeMap(2, -3);
		assertEquals(0, mark(-4, YELLOW) + mark(-4, GREY));
		stats()[2] = 2;
		assertEquals(glyph("！", YELLOW), mark(-4, YELLOW));
	}

	/** Talk: select takes the quest, shows it in a dialog with the portrait and in the tasks tab. */
	@Test
	public void talkTakesQuestIntoTasksTab() {
		face(-4);
		key(5);
		assertEquals(GameScreen.DIALOG, screen.state);
		assertTrue(GameData.isPending(0));
		// speaker type 1: portraitRegions row {1, 0, 0, 46, 40}, right-aligned with its bottom at 162
		int[] face = new int[1], shown = new int[1];
		GameScreen.headImage.getRGB(face, 0, 1, 20, 20, 1, 1);
		paint(1).getRGB(shown, 0, 1, 176 - 46 + 20, 162 - 40 + 20, 1, 1);
		assertEquals(face[0] & 0xFFFFFF, shown[0] & 0xFFFFFF);
		key(5);
		assertEquals(GameScreen.MAP, screen.state);
		key(6);
		assertTrue(screen.menu.taskItems[0][0].indexOf(GameData.questName(0)) > 0);
	}

	/** Talk: a talk quest finishes on the next talk and is handed in for exp, gold, item and flag. */
	@Test
	public void talkFinishesAndHandsInWithRewards() {
		face(-4);
		key(5);
		key(5);
		key(5);
		assertTrue(GameData.isCompletable(0));
		key(5);
		int exp = stats()[11], gold = stats()[12];
		key(5);
		assertTrue(GameData.isDone(0) && GameData.isFlagSet(70));
		assertEquals(exp + 30, stats()[11]);
		assertEquals(gold + 50, stats()[12]);
		key(5);
		int potions = GameData.itemCounts[225];
		for (int i = 0; i < 5; ++i) {
			key(5);
		}
		assertTrue(GameData.isDone(1));
		assertEquals(potions + 1, GameData.itemCounts[225]);
	}

	/** Talk: handing in quest 3 takes back its three items 280 and gives its reward item. */
	@Test
	public void handingInQuest3TakesBackItems280() {
		stats()[2] = 2;
		GameData.questStates[2] = 3;
		GameData.questStates[3] = 2;
		GameData.itemCounts[280] = 3;
		screen.changeMap(2, -3);
		face(-4);
		key(5);
		assertTrue(GameData.isDone(3));
		assertEquals(0, GameData.itemCounts[280]);
		assertEquals(1, GameData.itemCounts[50]);
	}

	/** Chests: the item is given once, also after leaving the map and after save/load. */
	@Test
	public void chestGivesItsItemOnce() {
		int n = GameData.itemCounts[225];
		face(-6);
		key(5);
		assertEquals(GameScreen.DIALOG, screen.state);
		key(5);
		key(5);
		screen.changeMap(1, -3);
		screen.changeMap(0, -2);
		face(-6);
		key(5);
		Midlet.instance.saveGame(1);
		Midlet.instance.newGame();
		Midlet.instance.loadGame(1);
		face(-6);
		key(5);
		assertEquals(GameScreen.MAP, screen.state);
		assertEquals(n + 1, GameData.itemCounts[225]);
	}

	/** Shops: the shopkeeper opens his kind; buying a labelled row adds that element's item. */
	@Test
	public void shopkeeperOpensShopAndSellsLabelledItem() {
		face(-5);
		key(5);
		assertEquals(101, ItemMenuScreen.screenMode);
		assertEquals(GameData.shopKeepers[0][1], ItemMenuScreen.shopKind);
		key(2);
		key(2);
		key(2);
		String row = screen.menu.buyItems[3][0];
		int id = Integer.parseInt(row.substring(0, 3), 16), e = 0;
		while (!row.endsWith(GameData.elementLabels[e])) {
			++e;
		}
		int n = GameData.itemCounts[id + e];
		key(5);
		key(5);
		assertEquals(n + 1, GameData.itemCounts[id + e]);
		assertEquals(20 - GameData.price(id), stats()[12]);
	}

	/** Rule: buying with too little money changes neither money nor stock, then shows the help. */
	@Test
	public void buyingWithTooLittleMoneyChangesNothing() {
		int[] counts = (int[]) GameData.itemCounts.clone();
		face(-5);
		key(5);
		key(5);
		assertTrue(screen.menu.notEnoughMoney);
		key(7);
		assertTrue(GameScreen.overlayOpen && GameScreen.helpLines.size() > 1);
		key(7);
		assertFalse(GameScreen.overlayOpen);
		assertEquals(20, stats()[12]);
		assertArrayEquals(counts, GameData.itemCounts);
	}

	/** Shops: selling pays half the price; the spear (ids 0-4) is refused. */
	@Test
	public void sellPaysHalfAndRefusesSpear() {
		face(-5);
		key(5);
		key(4);
		key(5);
		assertTrue(screen.menu.cannotSellPending);
		key(5);
		assertEquals(1, GameData.itemCounts[1]);
		key(2);
		key(5);
		key(5);
		assertEquals(0, GameData.itemCounts[47]);
		assertEquals(20 + GameData.price(47) / 2, stats()[12]);
	}

	/** Smelt: with flag 70, five stones turn the worn spear to their element and add the bonus. */
	@Test
	public void smeltWithFlag70TurnsSpear() {
		GameData.flags[70] = true;
		GameData.itemCounts[255] = GameData.itemCounts[256] = GameData.itemCounts[258] = 0;
		GameData.itemCounts[267] = 5;
		GameScreen.player.equipItem(1, true, 0);
		int attack = stats()[9];
		face(-5);
		key(5);
		key(4);
		key(4);
		for (int i = 0; i < 15; ++i) {
			key(5);
		}
		paint(20);
		assertTrue(screen.menu.smeltSucceeded);
		key(5);
		assertEquals(2, stats()[18]);
		assertEquals(0, GameData.itemCounts[1] + GameData.itemCounts[267]);
		// five stones of power 20: 100 / 20 * 5
		assertEquals(attack + 25, stats()[9]);
	}

	/** Smelt: without the spear worn it refuses; without flag 70 it fails and uses the stones. */
	@Test
	public void smeltNeedsSpearAndFailsWithoutFlag70() {
		face(-5);
		key(5);
		key(4);
		key(4);
		key(5);
		assertTrue(screen.menu.noGunEquipped);
		key(5);
		GameScreen.player.equipItem(1, true, 0);
		for (int i = 0; i < 15; ++i) {
			key(5);
		}
		paint(20);
		assertTrue(screen.menu.smeltFailed);
		key(5);
		assertEquals(1, stats()[18]);
		assertEquals(0, GameData.itemCounts[255] + GameData.itemCounts[256] + GameData.itemCounts[258]);
	}

	/** Rule: fewer than five stones are refused, and leaving the smelt tab (or the shop from another tab) returns slotted stones. */
	@Test
	public void leavingSmeltTabReturnsStones() {
		GameScreen.player.equipItem(1, true, 0);
		face(-5);
		key(5);
		key(4);
		key(4);
		key(5);
		key(5);
		assertEquals(1, GameData.itemCounts[255]);
		for (int i = 0; i < 4; ++i) {
			key(4);
		}
		key(5);
		assertTrue(screen.menu.notEnoughStone);
		key(5);
		key(7);
		assertEquals(GameScreen.MAP, screen.state);
		assertEquals(2, GameData.itemCounts[255]);
		key(5);
		key(4);
		key(4);
		key(5);
		key(5);
		key(7);
		key(3);
		assertEquals(" 2", screen.menu.smeltItems[0][2]);
		key(7);
		assertEquals(GameScreen.MAP, screen.state);
		assertEquals(2, GameData.itemCounts[255]);
	}
}
