import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The start: title, walking, exits and roaming enemies.
 */
public class StartTest extends GameTest {
	/** The MIDlet starts with the title menu on screen. */
	@Test
	public void titleIsOnScreenAtStart() {
		screen.toTitle();
		screen.paint(Image.createImage(176, 208).getGraphics());
		assertEquals(GameScreen.TITLE, screen.state);
		assertEquals(0, GameScreen.menuIndex);
	}

	/** One step right moves the hero by his speed and marks his cell; an object stops him. */
	@Test
	public void heroWalksAndObjectsStopHim() {
		GameScene hero = GameScreen.player;
		assertEquals(GameScreen.MAP, screen.state);
		int x = hero.attrs[1];
		hold(4, 2);
		assertEquals(x + hero.stats[3], hero.attrs[1]);
		assertEquals(-1, TileMap.objectMap[hero.attrs[2] >> 4][hero.attrs[1] >> 4]);
		// the rock at (5, 10) of map 0
		screen.enterMap(4 * 16 + 8, 10 * 16 + 8);
		hold(4, 3);
		assertEquals(4 * 16 + 8, hero.attrs[1]);
	}

	/** Walking into the exit of map 0 loads map 1 and puts the hero beside its way back. */
	@Test
	public void exitLoadsTheNextMap() {
		screen.enterMap(14 * 16 + 8, 7 * 16 + 8);
		hold(4, 2);
		GameScene hero = GameScreen.player;
		assertEquals(1, TileMap.mapId);
		assertEquals(-1, TileMap.objectMap[hero.attrs[2] >> 4][hero.attrs[1] >> 4]);
		assertEquals(-3, TileMap.objectMap[hero.attrs[2] >> 4][(hero.attrs[1] >> 4) - 1]);
	}

	/** An enemy whose sight box holds the hero starts chasing him. */
	@Test
	public void enemyInSightChases() {
		EnemyBrain enemy = (EnemyBrain) GameScreen.fighters.get("-8");
		screen.enterMap(enemy.attrs[1] - 20, enemy.attrs[2]);
		screen.tick();
		assertTrue(enemy.attrs[5] == 12 || enemy.attrs[5] == 13);
	}
}
