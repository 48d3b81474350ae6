import javax.microedition.midlet.MIDlet;

/**
 * SKELETON (being written): the start class.
 */
public class Midlet extends MIDlet {
	public static Midlet instance;
	public static short[][][] frameDurations;

	protected void startApp() {
		instance = this;
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void saveGame(int slot) {
	}

	public void loadGame(int slot) {
	}

	public void saveSettings() {
	}
}
