/*
 * On first start the midlet reads the settings, loads images and item tables, gives every
 * animation frame a duration, builds the canvas and a starting hero, and snapshots that as the
 * new-game state before the game loop starts. A game is written by writeState and rebuilt by
 * readState in the same field order; newGame, saveGame and loadGame only wrap these and the record
 * helpers. Each record store is used through its record 1 alone. A later startApp only resumes the
 * music and the thread.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The start class. It loads the settings, the images and the item tables, shows the game canvas
 * and keeps the saves: records "save1" and "save2" hold a game, "settings" the two toggles.
 */
public class Midlet extends MIDlet {
	public static Midlet instance;
	// ticks per frame, [actor type][animation][frame], shaped like GameData.actorAnimations
	public static short[][][] frameDurations;
	public GameScreen screen;
	// the state a new game starts from
	private byte[] newGameState;

	protected void startApp() {
		// A resumed app keeps its screen; musicHeld is cleared first so resumeMusic can play.
		if (screen != null) {
			GameScreen.musicHeld = false;
			GameScreen.resumeMusic();
			screen.start();
			return;
		}
		instance = this;
		byte[] settings = readRecord("settings");
		// A missing settings record turns both on; otherwise byte 1 means on.
		ItemMenuScreen.soundEnabled = settings == null || settings[0] == 1;
		ItemMenuScreen.vibrationEnabled = settings == null || settings[1] == 1;
		GameScreen.cachedImages = new Image[20];
		for (int i = 0; i < GameScreen.cachedImages.length; ++i) {
			GameScreen.cachedImages[i] = GameData.loadImage(String.valueOf(i), true);
		}
		GameScreen.iconImages = new Image[] { GameScreen.cachedImages[19], GameData.loadImage("19b", true) };
		GameScreen.headImage = GameData.loadImage("head", true);
		GameData.loadItemTables();
		frameDurations = new short[GameData.actorAnimations.length][][];
		for (int t = 0; t < frameDurations.length; ++t) {
			frameDurations[t] = new short[GameData.actorAnimations[t].length][];
			for (int a = 0; a < frameDurations[t].length; ++a) {
				frameDurations[t][a] = new short[GameData.actorAnimations[t][a].length];
				for (int f = 0; f < frameDurations[t][a].length; ++f) {
					// Every frame of every animation lasts 2 ticks.
					frameDurations[t][a][f] = 2;
				}
			}
		}
		screen = new GameScreen();
		// Option index 0 shows on and 1 off, the reverse of the stored byte.
		screen.menu.soundOption[0] = (byte) (ItemMenuScreen.soundEnabled ? 0 : 1);
		screen.menu.vibrationOption[0] = (byte) (ItemMenuScreen.vibrationEnabled ? 0 : 1);
		GameScene hero = new GameScene();
		int x = (GameData.startCell[0] << 4) + 8;
		int y = (GameData.startCell[1] << 4) + 8;
		// Placed at the centre of the start cell, facing 3 (down) in state 0.
		hero.setAttrs(new int[] { 0, x, y, x, y, 0, 3, 0 });
		int[] stats = new int[GameData.playerStats.length];
		for (int i = 0; i < stats.length; ++i) {
			stats[i] = GameData.playerStats[i];
		}
		hero.setStats(stats);
		GameScreen.player = hero;
		// Taken before any play, so newGame brings back this exact start through readState.
		newGameState = writeState();
		screen.setFullScreenMode(true);
		Display.getDisplay(this).setCurrent(screen);
		GameScreen.playMusic("6.mid", -1);
		screen.start();
	}

	protected void pauseApp() {
		GameScreen.musicHeld = true;
		screen.stop();
	}

	protected void destroyApp(boolean unconditional) {
		GameScreen.stopMusic();
		screen.stop();
	}

	public void quit() {
		GameScreen.stopMusic();
		screen.stop();
		notifyDestroyed();
	}

	public void newGame() {
		readState(newGameState);
	}

	public void saveGame(int slot) {
		writeRecord("save" + slot, writeState());
	}

	public void loadGame(int slot) {
		readState(readRecord("save" + slot));
	}

	public void saveSettings() {
		writeRecord("settings", new byte[] { (byte) (ItemMenuScreen.soundEnabled ? 1 : 0), (byte) (ItemMenuScreen.vibrationEnabled ? 1 : 0) });
	}

	/**
	 * The first record of a store, null when there is none.
	 */
	public static byte[] readRecord(String name) {
		try {
			// Opened without creating, so a missing store throws and yields null.
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			return data;
		} catch (Exception ex) {
			return null;
		}
	}

	public static void writeRecord(String name, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			// The first write adds record 1; later writes overwrite it.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	/**
	 * Play time, map, 10 bytes (hero x, y, facing, difficulty, skin as shorts) and level come
	 * first, as ItemMenuScreen.refreshPage reads them; then the hero's stats, items, skills,
	 * quests, flags, taken quest ids, the cell tables, bonusStats and tallies.
	 */
	private byte[] writeState() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		GameScene hero = GameScreen.player;
		try {
			out.writeInt(GameScreen.playTicks);
			out.writeByte(TileMap.mapId);
			out.writeShort(hero.attrs[1]);
			out.writeShort(hero.attrs[2]);
			out.writeShort(hero.attrs[6]);
			out.writeShort(GameScreen.difficulty);
			out.writeShort(GameScreen.currentSkin);
			// The level goes into the header for the save list and again inside the stats.
			out.writeInt(hero.stats[2]);
			for (int i = 0; i < hero.stats.length; ++i) {
				out.writeInt(hero.stats[i]);
			}
			for (int i = 0; i < GameData.itemCounts.length; ++i) {
				out.writeInt(GameData.itemCounts[i]);
			}
			// Only the even rows of skillLists[0] are written, the same rows readState fills.
			for (int i = 0; i < GameData.skillLists[0].length; i += 2) {
				for (int j = 0; j < GameData.skillLists[0][i].length; ++j) {
					out.writeShort(GameData.skillLists[0][i][j]);
				}
			}
			// Written raw and read back with readFully into the same array, so its length must
			// match the record.
			out.write(GameData.questStates);
			out.writeInt(GameData.quest3Count);
			out.writeInt(GameData.quest8Count);
			for (int i = 0; i < GameData.flags.length; ++i) {
				out.writeBoolean(GameData.flags[i]);
			}
			out.writeInt(hero.questIds.size());
			for (int i = 0; i < hero.questIds.size(); ++i) {
				out.writeUTF((String) hero.questIds.elementAt(i));
			}
			out.writeInt(GameScreen.cellTable.size());
			for (int i = 0; i < GameScreen.cellTable.size(); ++i) {
				int[] entry = (int[]) GameScreen.cellTable.elementAt(i);
				out.writeInt(entry[0]);
				out.writeInt(entry[1]);
				out.writeInt(entry[2]);
			}
			for (int i = 0; i < GameData.bonusStats.length; ++i) {
				out.writeShort(GameData.bonusStats[i]);
			}
			for (int i = 0; i < GameData.tallies.length; ++i) {
				for (int j = 0; j < GameData.tallies[i].length; ++j) {
					out.writeInt(GameData.tallies[i][j]);
				}
			}
		} catch (IOException ex) {
		}
		return bytes.toByteArray();
	}

	/**
	 * Puts the game in the state of a record: a new hero, the tables refilled, the map loaded and
	 * the hero placed on it.
	 */
	private void readState(byte[] data) {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		GameScene hero = new GameScene();
		try {
			GameScreen.playTicks = in.readInt();
			int map = in.readByte();
			int x = in.readShort();
			int y = in.readShort();
			// The third short is the facing.
			hero.setAttrs(new int[] { 0, x, y, x, y, 0, in.readShort(), 0 });
			GameScreen.difficulty = in.readShort();
			GameScreen.currentSkin = in.readShort();
			// The header's level copy is skipped; the stats carry it again.
			in.readInt();
			// The stat count comes from playerStats, so the record must hold that many ints.
			int[] stats = new int[GameData.playerStats.length];
			for (int i = 0; i < stats.length; ++i) {
				stats[i] = in.readInt();
			}
			hero.applyState(stats);
			for (int i = 0; i < GameData.itemCounts.length; ++i) {
				GameData.itemCounts[i] = in.readInt();
			}
			for (int i = 0; i < GameData.skillLists[0].length; i += 2) {
				for (int j = 0; j < GameData.skillLists[0][i].length; ++j) {
					GameData.skillLists[0][i][j] = in.readShort();
				}
			}
			in.readFully(GameData.questStates);
			GameData.quest3Count = in.readInt();
			GameData.quest8Count = in.readInt();
			for (int i = 0; i < GameData.flags.length; ++i) {
				GameData.flags[i] = in.readBoolean();
			}
			for (int i = in.readInt(); i > 0; --i) {
				hero.questIds.addElement(in.readUTF());
			}
			// A new vector replaces the table, so cell entries of an earlier game are dropped.
			GameScreen.cellTable = new Vector();
			for (int i = in.readInt(); i > 0; --i) {
				GameScreen.cellTable.addElement(new int[] { in.readInt(), in.readInt(), in.readInt() });
			}
			for (int i = 0; i < GameData.bonusStats.length; ++i) {
				GameData.bonusStats[i] = in.readShort();
			}
			for (int i = 0; i < GameData.tallies.length; ++i) {
				for (int j = 0; j < GameData.tallies[i].length; ++j) {
					GameData.tallies[i][j] = in.readInt();
				}
			}
			// Fight and code statics are reset so nothing of a running fight carries over.
			GameScene.paused = false;
			GameScene.timerRunning = false;
			GameScene.codeMode = false;
			GameScene.codeSolved = false;
			GameScene.code = null;
			GameScreen.player = hero;
			screen.menu.setHero(hero);
			// The map is loaded before enterMap, which places the hero on it and checks the map-5
			// puzzle.
			GameScreen.gameMap.loadLevel(map, false);
			screen.enterMap(x, y);
		} catch (IOException ex) {
		}
	}
}
