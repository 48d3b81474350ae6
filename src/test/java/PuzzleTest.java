import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The sliding puzzle on map 5 and the rules that name maps 3, 9, 12 and 15.
 */
public class PuzzleTest extends GameTest {
	// every cell of map 5 filled and the walk out at (40,15); U D L R, starting in the puzzle on (20,14)
	private static final String SOLUTION = "UUUURRRRRRRDDDDDLLULDRRRRRRRRULDRRDDDLLLLLLLLDLULLDLULUUUUUUUURRRRRRRRRRRULDLLLLLULDLLULDLDDDDDRRRRRRRDDDRRRRRRRRRDDDDRRRDRULLLLLLDLLLULLLDLULLLLLDLURRRRRRRRRRRRRRRUUUURRRUURU";

	private static int at(int tile) {
		return (tile << 4) + 8;
	}

	/** Arrives on map 5 from map 4 and walks right from (19,14) into the puzzle. */
	private static GameScene enterPuzzle() {
		screen.changeMap(5, -3);
		screen.enterMap(at(19), at(14));
		hold(4, 10);
		return GameScreen.player;
	}

	/** Presses each move of a string of U D L R and lets it play out. */
	private static void play(String moves) {
		for (int i = 0; i < moves.length(); ++i) {
			key("UDLR".indexOf(moves.charAt(i)) + 1);
			ticks(20);
		}
	}

	/** Paints the screen and returns the colour of one pixel. */
	private static int pixel(int x, int y) {
		Image image = Image.createImage(176, 208);
		screen.paint(image.getGraphics());
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** Touches a map enemy and returns the fighting enemy it brings in. */
	private static EnemyBrain fight(String cell) {
		EnemyBrain enemy = (EnemyBrain) GameScreen.fighters.get(cell);
		screen.enterMap(enemy.attrs[1], enemy.attrs[2] + 16);
		for (int i = 0; i < 100 && screen.state != GameScreen.BATTLE; ++i) {
			screen.tick();
		}
		assertEquals(GameScreen.BATTLE, screen.state);
		return screen.foe;
	}

	/** Right from (19,14) and down from (40,15) walk the hero into the puzzle. */
	@Test
	public void puzzleIsEnteredFromBothSides() {
		GameScene hero = enterPuzzle();
		assertEquals(15, hero.attrs[5]);
		assertEquals(at(20), hero.attrs[1]);
		assertEquals(at(14), hero.attrs[2]);
		screen.changeMap(5, -2);
		screen.enterMap(at(40), at(15));
		hold(2, 10);
		assertEquals(15, hero.attrs[5]);
		assertEquals(at(40), hero.attrs[1]);
		assertEquals(at(16), hero.attrs[2]);
	}

	/** A slide stops before a block; a cell counts only while a block stands on it. */
	@Test
	public void slidesStopAtBlocksAndCellsCountOnlyUnderABlock() {
		GameScene hero = enterPuzzle();
		play("UUUURRRRRRRD");
		assertEquals(at(11), hero.attrs[2]);
		// down onto the empty cell (27,12): the block comes with him
		play("D");
		assertEquals(12, hero.attrs[2] >> 4);
		assertEquals(53, TileMap.tileMap[12][27]);
		assertEquals(43, TileMap.tileMap[11][27]);
		assertEquals(1, GameScene.cellDone[3]);
		// back up: he stops on (27,11), before the block on (27,10), and the cell is empty again
		play("U");
		assertEquals(at(11), hero.attrs[2]);
		assertEquals(53, TileMap.tileMap[11][27]);
		assertEquals(43, TileMap.tileMap[12][27]);
		assertEquals(0, GameScene.cellDone[3]);
		assertEquals(15, hero.attrs[5]);
	}

	/** Solving the puzzle opens the passage, also after leaving the map and after save/load. */
	@Test
	public void solvedPuzzleOpensThePassageForGood() {
		GameScene hero = enterPuzzle();
		play(SOLUTION);
		for (int i = 0; i < GameScene.cellDone.length; ++i) {
			assertEquals(1, GameScene.cellDone[i]);
		}
		assertEquals(0, hero.attrs[5]);
		assertEquals(at(15), hero.attrs[2]);
		hold(1, 10);
		assertTrue(hero.attrs[2] < 12 << 4);
		screen.changeMap(6, -3);
		screen.changeMap(5, -2);
		for (int i = 0; i < GameData.puzzleGate.length; i += 2) {
			assertEquals(0, TileMap.objectMap[GameData.puzzleGate[i + 1]][GameData.puzzleGate[i]]);
		}
		Midlet.instance.saveGame(1);
		screen.toTitle();
		key(5);
		Midlet.instance.loadGame(1);
		assertEquals(5, TileMap.mapId);
		assertEquals(0, TileMap.objectMap[GameData.puzzleGate[1]][GameData.puzzleGate[0]]);
	}

	/** The exit tile 9 sets difficulty 1 and walks him out; later fights raise the enemy by initForLevel. */
	@Test
	public void exitTileSetsDifficultyAndRaisesEnemies() {
		GameScene hero = enterPuzzle();
		play("L");
		assertEquals(1, GameScreen.difficulty);
		assertEquals(0, hero.attrs[5]);
		assertEquals(at(19), hero.attrs[1]);
		hold(3, 2);
		assertTrue(hero.attrs[1] < at(19));
		screen.changeMap(4, -2);
		EnemyBrain foe = fight("-6");
		int level = 12, base = level * level / 5 + level + 7;
		assertEquals(1, foe.stats[2]);
		assertEquals(base * 50 / 100 * 2 + 30, foe.stats[7]);
	}

	/** Map 3 is drawn on white, and its enemy 39 dies in a fight once below three fifths of its HP. */
	@Test
	public void mapThreeIsWhiteAndItsBossFallsEarly() {
		screen.changeMap(3, -3);
		assertEquals(0xFFFFFF, pixel(24, 24));
		EnemyBrain foe = fight("-4");
		assertEquals(39, foe.attrs[0]);
		foe.stats[5] = foe.stats[7] * 3 / 5 + 1;
		key(5);
		assertTrue(foe.isDead());
		ticks(200);
		assertEquals(GameScreen.DIALOG, screen.state);
		assertNull(GameScreen.fighters.get("-4"));
	}

	/** Enemy 54 on map 9 shows its second look while its stats[1] is -2. */
	@Test
	public void mapNineEnemyShowsItsSecondLook() {
		screen.changeMap(9, -3);
		EnemyBrain enemy = (EnemyBrain) GameScreen.fighters.get("-4");
		assertEquals(-2, enemy.stats[1]);
		pixel(0, 0);
		assertSame(GameScreen.iconImages[1], GameScreen.cachedImages[19]);
		enemy.stats[1] = -3;
		pixel(0, 0);
		assertSame(GameScreen.iconImages[0], GameScreen.cachedImages[19]);
	}

	/** Map 12 plays an effect in a column band while its quest flag holds, until its timer runs out. */
	@Test
	public void mapTwelveEffectsPlayInTheirBandsUntilTheirTimersRunOut() {
		GameData.clearQuest(6);
		assertTrue(GameData.flags[5]);
		screen.changeMap(12, -3);
		screen.enterMap(at(15), at(6));
		// statues (12,9) of the band below 13 and (20,3) of the band 13..27, their centres 4 px up
		assertEquals(0x00E0FF, pixel(2 * 16 + 8, 9 * 16 + 4));
		assertEquals(0xD0D0D0, pixel(10 * 16 + 8, 3 * 16 + 4));
		for (int i = 0; i < 300 && GameData.flags[5]; ++i) {
			pixel(0, 0);
		}
		assertFalse(GameData.flags[5]);
		assertEquals(0xD0D0D0, pixel(2 * 16 + 8, 9 * 16 + 4));
	}

	/** With flags 7 and 8 map 15 spawns only the listed cells, and with flag 7 its enemies at level -4. */
	@Test
	public void mapFifteenSpawnsByFlagsSevenAndEight() {
		GameData.clearQuest(8);
		GameData.clearQuest(9);
		screen.changeMap(15, -3);
		assertNotNull(GameScreen.fighters.get("-9"));
		assertNull(GameScreen.fighters.get("-15"));
		assertNull(GameScreen.fighters.get("-16"));
		assertEquals(-4, ((Fighter) GameScreen.fighters.get("-4")).stats[1]);
	}
}
