import javax.microedition.lcdui.Canvas;

import org.junit.Before;

/**
 * Starts the real MIDlet once per test JVM in MicroEmulator's headless mode (RMS in memory),
 * pauses its loop through pauseApp and drives the game through GameScreen's keys and ticks. Every
 * test begins with a new game on map 0.
 */
public abstract class GameTest {
	protected static GameScreen screen;

	@Before
	public void newGame() {
		if (Midlet.instance == null) {
			org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Midlet" });
			Midlet.instance.pauseApp();
			screen = Midlet.instance.screen;
		}
		screen.toTitle();
		GameScreen.menuIndex = 0;
		key(5);
	}

	/**
	 * Presses a key as the game numbers it (1 up, 2 down, 3 left, 4 right, 5 select, 6 and 7 the
	 * soft keys, digits and '#' as themselves), lets one tick handle it and releases it.
	 */
	protected static void key(int code) {
		int keyCode = code;
		if (code >= 1 && code <= 5) {
			keyCode = screen.getKeyCode(new int[] { 0, Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE }[code]);
		} else if (code == 6 || code == 7) {
			keyCode = -code;
		}
		screen.keyPressed(keyCode);
		screen.tick();
		screen.keyReleased(keyCode);
	}

	/**
	 * Holds a direction key for the given ticks.
	 */
	protected static void hold(int code, int ticks) {
		int keyCode = screen.getKeyCode(new int[] { 0, Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT }[code]);
		screen.keyPressed(keyCode);
		ticks(ticks);
		screen.keyReleased(keyCode);
		screen.tick();
	}

	protected static void ticks(int n) {
		for (int i = 0; i < n; ++i) {
			screen.tick();
		}
	}
}
