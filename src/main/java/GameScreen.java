/*
 * Runs the whole game from one background thread: run() calls tick() and repaints about every 66
 * ms, and tick() hands the key pressed since the last step to the handler of the current state.
 * Key events only store codes in pressedKey and heldKey. tick() consumes pressedKey once, while
 * map walking reads heldKey, so a held arrow keeps moving the hero. Map mode moves the hero and
 * fighters and opens talk, shops and fights; battle mode runs a four-phase turn loop and returns
 * through a dialog to the map or the title. The static fields hold the shared play state (hero,
 * map, fighters, cell table, play time) that Midlet writes into and reads from save records.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas. run() ticks every 66 ms: the title menu, map mode, the menus and shops of
 * ItemMenuScreen, battles and dialogs. Keys are turned into the codes the other classes read: 1
 * up, 2 down, 3 left, 4 right, 5 select, 6 left soft key, 7 right soft key, digits and '#' as
 * themselves, -128 on release.
 */
public class GameScreen extends Canvas implements Runnable {
	/**
	 * tick() and paint() both switch on these values; DIALOG leaves for the state stored in
	 * afterDialog.
	 */
	public static final int TITLE = 0, MAP = 1, MENU = 2, BATTLE = 3, DIALOG = 4;
	private static final String[] titleEntries = { "新游戏", "读取记录", "游戏帮助", "设置", "退出" };
	// screen spots of the hero and the enemy in a fight
	private static final int HERO_X = 128, HERO_Y = 112, FOE_X = 48, FOE_Y = 112;
	public static GameScene player;
	// the loaded map
	public static TileMap gameMap;
	/**
	 * Keyed by the string of a fighter's object value: talk() looks townspeople up by
	 * String.valueOf(cell), and a won fight removes its enemy by String.valueOf(stats[0]).
	 */
	public static Hashtable fighters = new Hashtable();
	public static Image[] cachedImages;
	public static Image[] iconImages;
	public static Image headImage;
	public static int difficulty;
	public static int currentSkin = 2;
	/**
	 * Index into titleEntries, kept in 0..4 by the wrap in titleKey.
	 */
	public static int menuIndex;
	public static Vector helpLines = new Vector();
	// help overlay scroll in pixels, and the first line shown
	public static int overlayScrollY;
	public static int scrollOffset;
	// the help overlay is open
	public static boolean overlayOpen;
	public static boolean overlayPending;
	// music held back
	public static boolean musicHeld;
	/**
	 * Slot i holds the record store "save" + (i + 1), null when that store has no record.
	 */
	public static byte[][] saveRecords = new byte[2][];
	// {map, key, value}: cell replacements (key row * 256 + col) and spawn flags (key 65536 - cell value)
	public static Vector cellTable = new Vector();
	/**
	 * Counted only while the map or a fight ticks, and written first in a save.
	 */
	public static int playTicks;
	private static AudioPlayer music = new AudioPlayer();
	/**
	 * Set even when sound is off, so resumeMusic can start the right track later and toTitle/toMap
	 * can skip restarting the track already playing.
	 */
	private static String track;
	public ItemMenuScreen menu;
	public int state = TITLE;
	/**
	 * Cleared by each tick; keyReleased sets it to -128 only if the press was already consumed.
	 */
	public int pressedKey;
	public int heldKey;
	private Thread thread;
	private boolean running;
	// battle: the fighting enemy, the map enemy it stands for, whether it is a boss, the turn phase
	public EnemyBrain foe;
	private EnemyBrain mapFoe;
	private boolean boss;
	public int phase;
	// ticks after a flight in which touching enemies start no fight
	private int grace;
	private Vector dialogLines;
	/**
	 * Index of the first of the three wrapped lines drawn; advanced by 3 per key.
	 */
	private int dialogPage;
	private int dialogSpeaker;
	/**
	 * MAP returns to the map when the last page is passed; any other value goes to the title.
	 */
	private int afterDialog;

	public GameScreen() {
		gameMap = new TileMap();
		menu = new ItemMenuScreen(null);
	}

	public void start() {
		running = true;
		thread = new Thread(this);
		thread.start();
	}

	public void stop() {
		running = false;
		try {
			// quit() runs inside tick() on this very thread, so joining it there would wait on
			// itself forever; join only from another thread.
			if (thread != null && thread != Thread.currentThread()) {
				thread.join();
			}
		} catch (InterruptedException ex) {
		}
	}

	public void run() {
		while (running) {
			long begin = System.currentTimeMillis();
			tick();
			repaint();
			serviceRepaints();
			// The time left of the 66 ms frame, e.g. 20 ms of work leaves a 46 ms sleep; an
			// overrun still sleeps 1 ms.
			long rest = 66 - (System.currentTimeMillis() - begin);
			try {
				Thread.sleep(rest > 0 ? rest : 1);
			} catch (InterruptedException ex) {
			}
		}
	}

	protected void keyPressed(int keyCode) {
		int key = 0;
		// Digit and '#' key codes are kept as they are; -6 and -7 are the raw left and right soft
		// key codes.
		if (keyCode == KEY_POUND || (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)) {
			key = keyCode;
		} else if (keyCode == -6) {
			key = 6;
		} else if (keyCode == -7) {
			key = 7;
		} else {
			// Other keys go by game action; a key with none of these actions yields 0.
			switch (getGameAction(keyCode)) {
			case UP:
				key = 1;
				break;
			case DOWN:
				key = 2;
				break;
			case LEFT:
				key = 3;
				break;
			case RIGHT:
				key = 4;
				break;
			case FIRE:
				key = 5;
				break;
			}
		}
		pressedKey = key;
		heldKey = key;
	}

	protected void keyReleased(int keyCode) {
		heldKey = 0;
		// A press and release between two ticks keeps the pressed code, so the key is still
		// handled once; -128 marks a release only when nothing is pending.
		if (pressedKey == 0) {
			pressedKey = -128;
		}
	}

	/**
	 * One 66 ms step of whatever is on screen; the key pressed since the last tick is handled once.
	 */
	public synchronized void tick() {
		int key = pressedKey;
		pressedKey = 0;
		switch (state) {
		case TITLE:
			titleKey(key);
			break;
		case MAP:
			mapTick(key);
			break;
		case MENU:
			if (key != 0) {
				int result = menu.dispatchKey(key);
				// In shop mode 101 only result 1 leaves for the map; in the other modes 1 or 3
				// does, and mode 100 with result 2 goes to the title.
				if (ItemMenuScreen.screenMode == 101 ? result == 1 : (result == 1 || result == 3)) {
					toMap();
				} else if (ItemMenuScreen.screenMode == 100 && result == 2) {
					toTitle();
				}
			}
			break;
		case BATTLE:
			battleTick(key);
			break;
		case DIALOG:
			// Select, the 5 key or either soft key turns the page by the three lines paint()
			// shows; past the last line the dialog closes.
			if (key == 5 || key == KEY_NUM5 || key == 6 || key == 7) {
				dialogPage += 3;
				if (dialogPage >= dialogLines.size()) {
					if (afterDialog == MAP) {
						toMap();
					} else {
						toTitle();
					}
				}
			}
			break;
		}
	}

	private void titleKey(int key) {
		if (overlayOpen) {
			if (key == 1 && overlayScrollY > 0) {
				overlayScrollY -= 16;
			} else if (key == 2 && overlayScrollY < (helpLines.size() - 9) * 16) {
				overlayScrollY += 16;
			} else if (key == 7) {
				overlayOpen = false;
			}
			scrollOffset = overlayScrollY / 16;
			return;
		}
		if (key == 1 || key == 2) {
			// Adding 4 modulo 5 steps back one, so up from entry 0 wraps to 4.
			menuIndex = (menuIndex + (key == 1 ? 4 : 1)) % 5;
		} else if (key == 5 || key == KEY_NUM5) {
			switch (menuIndex) {
			case 0:
				Midlet.instance.newGame();
				toMap();
				break;
			case 1:
				menu.setScreenMode(100, 1);
				state = MENU;
				break;
			case 2:
				openOverlay();
				break;
			case 3:
				menu.setScreenMode(100, 2);
				state = MENU;
				break;
			case 4:
				Midlet.instance.quit();
				break;
			}
		}
	}

	public void toTitle() {
		state = TITLE;
		overlayOpen = false;
		// A screen already on its track leaves the music running instead of restarting it.
		if (!"6.mid".equals(track)) {
			playMusic("6.mid", -1);
		}
	}

	public void toMap() {
		state = MAP;
		gameMap.markDirty();
		if (!"1.mid".equals(track)) {
			playMusic("1.mid", -1);
		}
	}

	private void mapTick(int key) {
		++playTicks;
		if (key == 6) {
			menu.setScreenMode(100, 0);
			state = MENU;
			return;
		}
		if (key == 5 || key == KEY_NUM5) {
			talk();
			// talk() may have opened a dialog or a shop; then the hero does not walk this tick.
			if (state != MAP) {
				return;
			}
		}
		// The held key wins so walking continues; a key pressed and released between ticks still
		// gives one step.
		int move = heldKey != 0 ? heldKey : key;
		player.tick(move);
		player.update();
		int dir = directionOf(move);
		// Exits are checked only when the key points the way the hero faces and his attrs[5] is
		// below 2; stats[3] pixels ahead an exit -2 leads to the next map id, arriving beside its
		// -3, and -3 to the previous one, arriving beside its -2.
		if (dir == player.attrs[6] && player.attrs[5] < 2) {
			int exit = ahead(player.stats[3]);
			if (exit == -2 || exit == -3) {
				changeMap(TileMap.mapId + (exit == -2 ? 1 : -1), exit == -2 ? -3 : -2);
				return;
			}
		}
		EnemyBrain contact = null;
		// Each fighter is ticked with no key; an enemy in state 13 is touching the hero, and with
		// several, the last one enumerated is taken.
		for (Enumeration e = fighters.elements(); e.hasMoreElements();) {
			Fighter f = (Fighter) e.nextElement();
			f.tick(0);
			f.update();
			if (f instanceof EnemyBrain && f.attrs[5] == 13) {
				contact = (EnemyBrain) f;
			}
		}
		// After a flight grace is 30 ticks, about two seconds, during which a touching enemy is
		// sent back to state 0 instead of starting a fight.
		if (grace > 0) {
			--grace;
			if (contact != null) {
				contact.setState(0);
				contact = null;
			}
		}
		if (contact != null) {
			startBattle(contact);
		}
		// the solved puzzle opens its passage for good
		if (TileMap.mapId == 5 && TileMap.objectMap[GameData.puzzleGate[1]][GameData.puzzleGate[0]] != 0) {
			for (int i = 0; i < GameScene.cellDone.length; ++i) {
				if (GameScene.cellDone[i] != 1) {
					return;
				}
			}
			// puzzleGate holds col,row pairs; storing 0 in the cell table makes each gate cell
			// stay open when the map is loaded again, and once the first cell reads 0 this block
			// stops running.
			for (int i = 0; i < GameData.puzzleGate.length; i += 2) {
				accessCellValue(0, 5, GameData.puzzleGate[i], GameData.puzzleGate[i + 1], (byte) 0);
				gameMap.setOverlayAtTile(GameData.puzzleGate[i], GameData.puzzleGate[i + 1], (byte) 0);
			}
		}
	}

	/**
	 * Arrows and the digits 2, 8, 4, 6 map to the facings ahead() uses: 0 left, 1 right, 2 up, 3
	 * down; -1 matches no facing.
	 */
	private static int directionOf(int key) {
		switch (key) {
		case 1:
		case KEY_NUM2:
			return 2;
		case 2:
		case KEY_NUM8:
			return 3;
		case 3:
		case KEY_NUM4:
			return 0;
		case 4:
		case KEY_NUM6:
			return 1;
		}
		return -1;
	}

	/**
	 * The object value of the cell dist pixels ahead of the hero, 0 off the map.
	 */
	private static int ahead(int dist) {
		int x = player.attrs[1];
		int y = player.attrs[2];
		switch (player.attrs[6]) {
		case 0:
			x -= dist;
			break;
		case 1:
			x += dist;
			break;
		case 2:
			y -= dist;
			break;
		default:
			y += dist;
		}
		if (x < 0 || y < 0 || x >= TileMap.mapPixelWidth || y >= TileMap.mapPixelHeight) {
			return 0;
		}
		// Pixels shift down by 4 to 16-pixel cells, e.g. x 40 is column 2.
		return TileMap.objectMap[y >> 4][x >> 4];
	}

	/**
	 * Loads the map and puts the hero on a free cell beside its exit of the given value.
	 */
	public void changeMap(int map, int exit) {
		gameMap.loadLevel(map, false);
		// Row by row, the first exit cell with a free (0) neighbour wins, neighbours tried left,
		// right, up, down; if there is none the map is loaded but the hero is not placed.
		for (int row = 0; row < TileMap.mapHeightTiles; ++row) {
			for (int col = 0; col < TileMap.mapWidthTiles; ++col) {
				if (TileMap.objectMap[row][col] == exit) {
					for (int d = 0; d < 4; ++d) {
						int c = col + (d == 0 ? -1 : d == 1 ? 1 : 0);
						int r = row + (d == 2 ? -1 : d == 3 ? 1 : 0);
						if (c >= 0 && r >= 0 && c < TileMap.mapWidthTiles && r < TileMap.mapHeightTiles && TileMap.objectMap[r][c] == 0) {
							// The centre of the cell, e.g. column 3 gives x 56.
							enterMap((c << 4) + 8, (r << 4) + 8);
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Puts the hero at a pixel of the loaded map and marks his cell.
	 */
	public void enterMap(int x, int y) {
		player.setGridPos(x, y);
		player.setPosition(x, y);
		player.setState(0);
		gameMap.setOverlayAtPixel(x, y, (byte) player.stats[0]);
		if (TileMap.mapId == 5) {
			// Rebuilt on every entry to map 5: a puzzle cell counts as done when its tile is 53.
			GameScene.cellDone = new byte[GameScene.cellCoords.length];
			for (int i = 0; i < GameScene.cellCoords.length; ++i) {
				if (TileMap.tileMap[GameScene.cellCoords[i][1]][GameScene.cellCoords[i][0]] == 53) {
					GameScene.cellDone[i] = 1;
				}
			}
		}
		gameMap.markDirty();
	}

	/**
	 * Select facing a townsperson: a chest opens, a shopkeeper opens his shop, anyone else talks
	 * about his first quest that is unlocked and not done.
	 */
	private void talk() {
		int cell = ahead(16);
		// Townspeople have object values of -4 or below, -128 excepted, and must be a SymbolMarker
		// in fighters.
		if (cell > -4 || cell == -128 || !(fighters.get(String.valueOf(cell)) instanceof SymbolMarker)) {
			return;
		}
		SymbolMarker npc = (SymbolMarker) fighters.get(String.valueOf(cell));
		int type = npc.attrs[0];
		// chestItems[map] holds (cell, item) pairs; flag 2 under key 65536 - cell, the same key
		// accessCellFlag reads, makes each chest give its item once.
		if (type == 33) {
			short[] chests = GameData.chestItems[TileMap.mapId];
			for (int i = 0; i < chests.length; i += 2) {
				if (chests[i] == cell && accessCellFlag(1, TileMap.mapId, cell) != 2) {
					player.addItemCount(chests[i + 1], 1);
					accessCell(0, TileMap.mapId, 65536 - cell, 2, 0);
					npc.setDirection(1);
					dialog("获得" + GameData.itemName(chests[i + 1]) + GameData.itemSuffix(chests[i + 1]) + "！", type, MAP);
				}
			}
			return;
		}
		// Rows are {actor type, shop page}; a match opens the shop instead of any quest.
		for (int i = 0; i < GameData.shopKeepers.length; ++i) {
			if (GameData.shopKeepers[i][0] == type) {
				menu.setScreenMode(101, GameData.shopKeepers[i][1]);
				state = MENU;
				return;
			}
		}
		// Only the first quest in the list that is unlocked for stats[2] and not done is handled,
		// one step per talk: taken, finished, or completed with its reward; otherwise its text is
		// shown again.
		for (int i = 0; npc.questIds != null && i < npc.questIds.size(); ++i) {
			int id = Integer.parseInt((String) npc.questIds.elementAt(i));
			if (GameData.isUnlocked(id, player.stats[2]) && !GameData.isDone(id)) {
				String text = GameData.questName(id) + "：" + GameData.questDesc(id);
				if (!GameData.questTaken(id)) {
					GameData.takeQuest(id);
					player.questIds.addElement(String.valueOf(id));
				} else if (GameData.isPending(id) && GameData.questKinds[id] == 0) {
					GameData.finishQuest(id);
				} else if (GameData.isCompletable(id)) {
					int[] reward = GameData.questRewards[id];
					GameData.clearQuest(id);
					if (id == 3) {
						player.removeItemAt(56, 0, 3);
					}
					// Rewards are {exp, gold, item}; an item below 0 adds nothing, as gain()
					// checks.
					text = "完成" + GameData.questName(id) + "！" + gain(reward[0], reward[1], null, reward[2]);
				}
				dialog(text, type, MAP);
				return;
			}
		}
	}

	/**
	 * Adds exp, gold, the drops of a fight ({id: count}) and one item, levels up, and tells what
	 * was gained.
	 */
	private String gain(int exp, int gold, Hashtable drops, int item) {
		StringBuffer text = new StringBuffer().append("经验+").append(exp).append(" 金钱+").append(gold);
		player.stats[11] += exp;
		player.addGold(gold);
		if (item >= 0) {
			player.addItemCount(item, 1);
			text.append(" 获得").append(GameData.itemName(item)).append(GameData.itemSuffix(item));
		}
		// With no drops an empty enumeration is walked; drop keys and values are numbers as
		// strings.
		for (Enumeration e = drops == null ? new Vector().elements() : drops.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			int id = Integer.parseInt(key);
			int n = Integer.parseInt((String) drops.get(key));
			player.addItemCount(id, n);
			text.append(" 获得").append(GameData.itemName(id)).append(GameData.itemSuffix(id)).append("x").append(n);
		}
		boolean up = false;
		// Repeated until -1, so a big gain can give several levels at once.
		while (player.tryLevelUp() != -1) {
			up = true;
		}
		return up ? text.append(" 等级提升！").toString() : text.toString();
	}

	public void dialog(String text, int speaker, int next) {
		dialogLines = wrap(text, 116);
		dialogPage = 0;
		dialogSpeaker = speaker;
		afterDialog = next;
		state = DIALOG;
	}

	/**
	 * Cuts text into lines no wider than width pixels, also at '\n'.
	 */
	public static Vector wrap(String text, int width) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < text.length(); ++i) {
			char c = text.charAt(i);
			// Widths are measured with the font: a char that would overflow starts a new line, a
			// '\n' ends one and is dropped. A first char wider than width yields an empty line
			// before it, and empty text gives one empty line.
			if (c == '\n' || Renderable.font.stringWidth(line.toString() + c) > width) {
				lines.addElement(line.toString());
				line = new StringBuffer();
				if (c == '\n') {
					continue;
				}
			}
			line.append(c);
		}
		lines.addElement(line.toString());
		return lines;
	}

	/**
	 * A touching map enemy brings in the battle monster of its actor type.
	 */
	private void startBattle(EnemyBrain contact) {
		// Rows are {actor type, monster index, boss flag}; row 0 is the default and the last
		// matching row wins. monsterStats holds stats at 2 * index and drops at 2 * index + 1.
		byte[] row = GameData.battleMonsters[0];
		for (int i = 0; i < GameData.battleMonsters.length; ++i) {
			if (GameData.battleMonsters[i][0] == contact.attrs[0]) {
				row = GameData.battleMonsters[i];
			}
		}
		short[] base = GameData.monsterStats[row[1] * 2];
		// Copied so battle damage leaves the table intact for later fights.
		int[] stats = new int[base.length];
		for (int i = 0; i < stats.length; ++i) {
			stats[i] = base[i];
		}
		foe = new EnemyBrain();
		foe.setAttrs(new int[] { contact.attrs[0], FOE_X, FOE_Y, FOE_X, FOE_Y, 5, 1, 0 });
		foe.setStats(stats);
		foe.drops = GameData.monsterStats[row[1] * 2 + 1];
		foe.active = true;
		if (difficulty > 0) {
			foe.initForLevel(difficulty);
		}
		mapFoe = contact;
		boss = row[2] == 1;
		// Cleared so victory reads only what this fight adds to progress.
		player.progress = null;
		player.setDirection(0);
		player.setState(5);
		menu.setScreenMode(102, 0);
		heroTurn();
		state = BATTLE;
		playMusic("2.mid", -1);
	}

	private void heroTurn() {
		phase = 0;
		menu.openBattleCommands(player);
	}

	/**
	 * Phases: 0 the hero chooses, 1 his action plays, 2 the enemy acts, 3 its action plays.
	 */
	private void battleTick(int key) {
		++playTicks;
		// While a code is shown, digits 1 to 8 go to it and never reach the battle menu.
		if (GameScene.codeMode && key >= KEY_NUM1 && key <= KEY_NUM8) {
			player.enterCode(key);
			key = 0;
		}
		// Rage in stats[16] reaching 30 starts the code once; codeMode keeps it from restarting
		// every tick.
		if (player.stats[16] >= 30 && !GameScene.codeMode) {
			player.initCode();
		}
		// A tick result of 1 marks the end of the current action; phases 1 and 3 wait for it.
		int heroRest = player.tick(0);
		int foeRest = foe.tick(0);
		player.update();
		foe.update();
		switch (phase) {
		case 0:
			// A solved code fires skill 6 through command code 3006.
			if (GameScene.codeSolved) {
				player.resetCode();
				command(3006);
			} else if (player.stats[4] == 0) {
				phase = 2;
			} else if (key != 0) {
				command(menu.dispatchKey(key));
			}
			break;
		case 1:
			if (heroRest == 1) {
				phase = 2;
			}
			break;
		case 2:
			// While either side is dead nothing is chosen; the end of the fight is handled below.
			if (foe.isDead() || player.isDead()) {
				break;
			}
			if (GameScene.paused || foe.stats[4] == 0) {
				heroTurn();
				break;
			}
			// Actor type 51 below half of stats[7] enters state 14 instead of attacking, e.g. 499
			// of 1000.
			if (foe.attrs[0] == 51 && foe.stats[5] < foe.stats[7] / 2) {
				foe.setState(14);
			} else {
				foe.setState(9);
				foe.attack(player, true, true);
				// stats[18] is a status id, below 0 for none, landing on 30 percent of hits.
				if (foe.stats[18] >= 0 && GameData.rollChance(30)) {
					player.startAction(foe, foe.stats[18]);
				}
			}
			phase = 3;
			break;
		case 3:
			if (foeRest == 1) {
				heroTurn();
			}
			break;
		}
		// Victory waits until the foe is no longer active, after its death plays, and state BATTLE
		// makes it run once; progress holds exp, gold and a drop table as strings.
		if (foe.isDead() && !foe.active && state == BATTLE) {
			Vector progress = player.progress;
			player.progress = null;
			String text = progress == null ? gain(0, 0, null, -1) : gain(Integer.parseInt((String) progress.elementAt(0)), Integer.parseInt((String) progress.elementAt(1)), (Hashtable) progress.elementAt(2), -1);
			endBattle();
			fighters.remove(String.valueOf(mapFoe.stats[0]));
			if (boss) {
				// A boss gets flag 1 under its spawn key, so it stays away when the map is loaded
				// again.
				accessCell(0, TileMap.mapId, 65536 - mapFoe.stats[0], 1, 0);
			}
			dialog("胜利！" + text, 0, MAP);
		} else if (!player.visible) {
			endBattle();
			dialog("你被打败了……游戏结束", 0, TITLE);
		}
	}

	private void command(int code) {
		// Codes from dispatchKey: 1000 attack, 2000 guard, 4000 flee, 3000 + skill, 5000 + item.
		// The item test comes before the skill test since item codes also exceed 3000.
		if (code == 1000) {
			player.skillType = 0;
			player.attack(foe, true, true);
			player.setState(13);
			phase = 1;
		} else if (code == 2000) {
			player.setState(7);
			phase = 2;
		} else if (code == 4000) {
			phase = 2;
			// Half of flights succeed; a failed one leaves phase 2, so the enemy acts next tick. A
			// success restores the enemy's cell mark and starts the 30-tick grace.
			if (GameData.rollChance(50)) {
				endBattle();
				mapFoe.setState(0);
				gameMap.setOverlayAtPixel(mapFoe.attrs[1], mapFoe.attrs[2], (byte) mapFoe.stats[0]);
				grace = 30;
				toMap();
			}
		} else if (code > 5000) {
			player.pendingItem = code - 5000;
			player.applyPending();
			phase = 1;
		} else if (code > 3000) {
			player.skillType = code - 3000;
			player.attack(foe, true, true);
			// Skill rows sit at even indices of skillLists[0]; column 5 is the status it inflicts,
			// below 0 for none.
			int status = GameData.skillLists[0][player.skillType << 1][5];
			if (status >= 0) {
				foe.startAction(player, status);
			}
			player.setState(9);
			phase = 1;
		}
	}

	private void endBattle() {
		player.finishAction();
		player.resetAction();
		player.setState(0);
		player.visible = true;
		player.skillType = 0;
	}

	protected void paint(Graphics g) {
		// The screen is drawn at a fixed 176 by 208 pixels.
		g.setClip(0, 0, 176, 208);
		switch (state) {
		case TITLE:
			ItemMenuScreen.drawMenuFrame(g);
			g.setFont(Renderable.font);
			for (int i = 0; i < titleEntries.length; ++i) {
				g.setColor(i == menuIndex ? 0xFFFF00 : 0xFFFFFF);
				g.drawString(titleEntries[i], 88, 50 + i * 24, Graphics.TOP | Graphics.HCENTER);
			}
			paintOverlay(g);
			break;
		case MAP:
			gameMap.render(g, player.attrs[1], player.attrs[2], false);
			break;
		case MENU:
			menu.paint(g);
			break;
		case BATTLE:
			gameMap.render(g, player.attrs[1], player.attrs[2], true);
			player.render(g, HERO_X, HERO_Y);
			foe.render(g, FOE_X, FOE_Y);
			menu.paint(g);
			break;
		case DIALOG:
			gameMap.render(g, player.attrs[1], player.attrs[2], false);
			ItemMenuScreen.drawDialogPanel(g, 1, dialogSpeaker);
			g.setFont(Renderable.font);
			g.setColor(0xFFFFFF);
			for (int i = dialogPage; i < dialogPage + 3 && i < dialogLines.size(); ++i) {
				g.drawString((String) dialogLines.elementAt(i), 46, 167 + (i - dialogPage) * 13, Graphics.TOP | Graphics.LEFT);
			}
			break;
		}
	}

	/**
	 * Opens the help overlay with the help text of title entry menuIndex.
	 */
	public static void openOverlay() {
		// Only title entry 2 has help text; lines are wrapped to 144 px.
		helpLines = wrap(menuIndex == 2 ? GameData.helpText : "", 144);
		overlayScrollY = 0;
		scrollOffset = 0;
		overlayOpen = true;
	}

	public static void paintOverlay(Graphics g) {
		if (!overlayOpen) {
			return;
		}
		ItemMenuScreen.drawPanelBackground(g, new int[] { 0, 8, 30, 160, 150 });
		g.setFont(Renderable.font);
		g.setColor(0xFFFFFF);
		for (int i = scrollOffset; i < scrollOffset + 9 && i < helpLines.size(); ++i) {
			g.drawString((String) helpLines.elementAt(i), 16, 36 + (i - scrollOffset) * 16, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static void playMusic(String file, int loops) {
		track = file;
		if (ItemMenuScreen.soundEnabled) {
			music.play(file);
			music.loop(loops);
		}
	}

	public static void stopMusic() {
		music.stop();
	}

	public static void resumeMusic() {
		// musicHeld stays set while the app is paused.
		if (!musicHeld && ItemMenuScreen.soundEnabled && track != null) {
			playMusic(track, -1);
		}
	}

	/**
	 * Reads both save slots into saveRecords; true where a slot holds a save.
	 */
	public static boolean[] loadRecords() {
		boolean[] used = new boolean[2];
		for (int i = 0; i < 2; ++i) {
			saveRecords[i] = Midlet.readRecord("save" + (i + 1));
			used[i] = saveRecords[i] != null;
		}
		return used;
	}

	/**
	 * Op 1 reads the replacement stored for a cell of a map, -1 when there is none; op 0 stores
	 * value.
	 */
	public static byte accessCellValue(int op, int map, int col, int row, byte value) {
		// The key is row * 256 + col, e.g. col 3 row 2 gives 515; -1 is returned when nothing is
		// stored, and the result is cut to a byte.
		return (byte) accessCell(op, map, (row << 8) + col, value, -1);
	}

	/**
	 * Op 1 reads the flag of a spawn marker: 0 none, 1 cleared, 2 opened.
	 */
	public static int accessCellFlag(int op, int map, int cellValue) {
		// Negative cell values give keys above 65536, e.g. -8 gives 65544, apart from the cell
		// keys accessCellValue uses for rows below 256.
		return accessCell(op, map, 65536 - cellValue, 0, 0);
	}

	/**
	 * A linear search by (map, key): op 0 updates the entry or appends one and returns value; any
	 * other op returns the stored value or none.
	 */
	private static int accessCell(int op, int map, int key, int value, int none) {
		for (int i = 0; i < cellTable.size(); ++i) {
			int[] entry = (int[]) cellTable.elementAt(i);
			if (entry[0] == map && entry[1] == key) {
				if (op == 0) {
					entry[2] = value;
				}
				return entry[2];
			}
		}
		if (op == 0) {
			cellTable.addElement(new int[] { map, key, value });
			return value;
		}
		return none;
	}
}
