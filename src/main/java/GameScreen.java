import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * SKELETON (being written): the game canvas and loop.
 */
public class GameScreen extends Canvas {
	public static GameScene player;
	public static TileMap audioPlayer;
	public static Hashtable cache = new Hashtable();
	public static Image[] cachedImages;
	public static Image[] iconImages;
	public static Image headImage;
	public static int difficulty;
	public static int currentSkin;
	public static int menuIndex;
	public static Vector helpLines = new Vector();
	public static int coins2;
	public static int scrollOffset;
	public static boolean debugMode2;
	public static boolean overlayPending;
	public static boolean busy;
	public static byte[][] rawResources = new byte[2][];

	public static void openOverlay() {
	}

	public static void paintOverlay(Graphics g) {
	}

	public static void playMusic(String file, int loops) {
	}

	public static void stopMusic() {
	}

	public static void resumeMusic() {
	}

	public static boolean[] loadRecords() {
		return new boolean[2];
	}

	public static byte accessCellValue(int op, int map, int col, int row, byte value) {
		return -1;
	}

	public static int accessCellFlag(int op, int map, int cellValue) {
		return 0;
	}

	protected void paint(Graphics g) {
	}
}
