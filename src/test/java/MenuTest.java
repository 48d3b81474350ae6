import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The game menu's tabs, saving and loading, the settings and the help overlay.
 */
public class MenuTest extends GameTest {
	/**
	 * Opens the game menu with the left soft key, walks the tab selector to a tab and opens it.
	 */
	private static ItemMenuScreen tab(int index) {
		key(6);
		while (screen.menu.selectorCursor[0] != index) {
			key(2);
		}
		key(5);
		return screen.menu;
	}

	private static void paint() {
		screen.paint(Image.createImage(176, 208).getGraphics());
	}

	/** The in-memory RMS lives as long as the emulator: saves of earlier tests go. */
	private static void clearSaves() throws Exception {
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; ++i) {
			if (names[i].startsWith("save")) {
				RecordStore.deleteRecordStore(names[i]);
			}
		}
	}

	/** Equipment tab: the spear is listed and compared, select wears it with its bonus and element, '#' takes it off (and offers nothing on an empty slot). */
	@Test
	public void equipmentTabWearsAndTakesOff() {
		GameScene hero = GameScreen.player;
		int attack = hero.stats[9];
		ItemMenuScreen menu = tab(0);
		while (menu.equipTabCursor[0] != 0) {
			key(3);
		}
		assertEquals(1, menu.weaponItems.length);
		assertEquals("攻: " + attack + "/" + (attack + 10), menu.statSummary[0]);
		assertEquals(1, menu.statChangeFlags[0]);
		key(5);
		assertTrue(menu.useConfirmPending);
		paint();
		key(5);
		assertEquals(1, hero.stats[18]);
		assertEquals(attack + 10, hero.stats[9]);
		assertEquals(1, hero.getElement());
		assertEquals(7, hero.getElementPower());
		key(35);
		assertTrue(menu.unequipConfirmPending);
		key(5);
		assertEquals(-1, hero.stats[18]);
		assertEquals(attack, hero.stats[9]);
		assertEquals(5, hero.getElement());
		while (menu.equipTabCursor[0] != 3) {
			key(4);
		}
		assertEquals(0, menu.ringItems.length);
		key(35);
		key(5);
		assertFalse(menu.unequipConfirmPending);
	}

	/** Rule: a piece above the hero's level shows 等级不够！ and changes nothing. */
	@Test
	public void pieceAboveLevelChangesNothing() {
		GameScene hero = GameScreen.player;
		GameData.itemCounts[10] = 1;
		int[] before = (int[]) hero.stats.clone();
		ItemMenuScreen menu = tab(0);
		while (menu.equipTabCursor[0] != 0) {
			key(3);
		}
		key(2);
		key(5);
		key(5);
		assertTrue(menu.levelInsufficient);
		paint();
		assertArrayEquals(before, hero.stats);
	}

	/** Bag tab: a medicine is used after 吃药吗？ (HP raised, capped, count lowered); props are listed. */
	@Test
	public void bagTabUsesMedicineAndListsProps() {
		GameScene hero = GameScreen.player;
		GameData.itemCounts[280] = 1;
		hero.stats[5] = hero.stats[7] - 10;
		ItemMenuScreen menu = tab(1);
		while (menu.bagTabCursor[0] != 0) {
			key(3);
		}
		while (menu.medicineCursor[0] != 0 || menu.medicineCursor[1] != 0) {
			key(1);
		}
		key(5);
		assertTrue(menu.useConfirmPending);
		paint();
		key(5);
		assertEquals(hero.stats[7], hero.stats[5]);
		assertEquals(4, GameData.itemCounts[225]);
		hero.removeItemAt(45, 2, 1);
		assertEquals(3, GameData.itemCounts[225]);
		key(4);
		assertEquals(1, menu.propItems.length);
		assertEquals(280, Integer.parseInt(menu.propItems[0][0].substring(0, 3), 16));
		paint();
	}

	/** Skills tab: skills 2..5 with their level and proficiency (current/max). */
	@Test
	public void skillsTabListsSkillsWithProficiency() {
		GameData.skillLists[0][4][1] = 3;
		ItemMenuScreen menu = tab(2);
		assertEquals(4, menu.skillItems.length);
		assertEquals(2, Integer.parseInt(menu.skillItems[0][0].substring(0, 3), 16));
		assertEquals(" 1", menu.skillItems[0][2]);
		assertEquals(" 3/10", menu.skillItems[0][3]);
		paint();
	}

	/** Map tab: the cursor walks every listed map and its name is drawn; back returns to the selector. */
	@Test
	public void mapTabWalksTheListedMaps() {
		screen.changeMap(1, -3);
		ItemMenuScreen menu = tab(3);
		for (int i = 0; i < 10; ++i) {
			paint();
			key(4);
		}
		assertEquals(0, menu.mapCursor[0]);
		key(7);
		assertEquals(10, menu.menuState);
	}

	/** Tasks tab: a taken main-line quest is listed with its tag and select opens its description. */
	@Test
	public void tasksTabListsTakenQuests() {
		GameData.takeQuest(8);
		GameScreen.player.questIds.addElement("8");
		ItemMenuScreen menu = tab(4);
		assertEquals(1, menu.taskItems.length);
		assertTrue(menu.taskItems[0][0].endsWith("-主线"));
		key(5);
		assertTrue(menu.taskDetailOpen);
		paint();
		key(7);
		assertFalse(menu.taskDetailOpen);
	}

	/** Save tab: an empty slot asks 保存吗？, a used one 要覆盖记录吗？; a saved slot shows its map, level and time. */
	@Test
	public void saveTabSavesIntoSlots() throws Exception {
		clearSaves();
		ItemMenuScreen menu = tab(5);
		while (menu.saveSlotCursor[0] != 0) {
			key(2);
		}
		key(5);
		assertTrue(menu.saveNewConfirmPending);
		key(5);
		assertTrue(menu.slotHasSave[0]);
		assertFalse(menu.slotHasSave[1]);
		assertEquals(GameData.placeNames[0], menu.saveSlotInfo[0][0]);
		assertEquals("等级：1", menu.saveSlotInfo[0][1]);
		paint();
		key(5);
		assertTrue(menu.overwriteConfirmPending);
		paint();
		key(7);
		assertFalse(menu.overwriteConfirmPending);
	}

	/** Load from the title: an empty slot shows 无记录！, a used one loads map, position, items, quests, flags and cells. */
	@Test
	public void loadFromTitleRestoresTheGame() throws Exception {
		clearSaves();
		GameScene hero = GameScreen.player;
		screen.changeMap(1, -3);
		int x = hero.attrs[1];
		GameData.itemCounts[280] = 2;
		GameData.takeQuest(1);
		hero.questIds.addElement("1");
		GameData.flags[7] = true;
		GameScreen.accessCellValue(0, 5, 3, 4, (byte) 0);
		ItemMenuScreen menu = tab(5);
		while (menu.saveSlotCursor[0] != 1) {
			key(2);
		}
		key(5);
		key(5);
		key(7);
		key(7);
		assertEquals(GameScreen.MAP, screen.state);
		screen.toTitle();
		GameScreen.menuIndex = 0;
		key(5);
		assertEquals(0, TileMap.mapId);
		assertFalse(GameData.questTaken(1) || GameData.flags[7] || GameData.itemCounts[280] > 0);
		assertEquals(-1, GameScreen.accessCellValue(1, 5, 3, 4, (byte) 0));
		screen.toTitle();
		GameScreen.menuIndex = 1;
		key(5);
		while (menu.saveSlotCursor[0] != 0) {
			key(2);
		}
		key(5);
		assertTrue(menu.noRecordPending);
		paint();
		while (menu.saveSlotCursor[0] != 1 || menu.noRecordPending) {
			key(2);
		}
		key(5);
		assertTrue(menu.loadConfirmPending);
		key(5);
		assertEquals(GameScreen.MAP, screen.state);
		assertEquals(1, TileMap.mapId);
		assertEquals(x, GameScreen.player.attrs[1]);
		assertEquals(2, GameData.itemCounts[280]);
		assertTrue(GameData.questTaken(1));
		assertEquals("1", GameScreen.player.questIds.elementAt(0));
		assertTrue(GameData.flags[7]);
		assertEquals(0, GameScreen.accessCellValue(1, 5, 3, 4, (byte) 0));
	}

	/** Rule: a save/load round trip keeps the hero's stats with a worn piece, its bonus counted once. */
	@Test
	public void roundTripCountsBonusesOnce() {
		ItemMenuScreen menu = tab(0);
		while (menu.equipTabCursor[0] != 0) {
			key(3);
		}
		key(5);
		key(5);
		int[] worn = (int[]) GameScreen.player.stats.clone();
		key(7);
		while (menu.selectorCursor[0] != 5) {
			key(2);
		}
		key(5);
		key(5);
		key(5);
		Midlet.instance.loadGame(menu.saveSlotCursor[0] + 1);
		assertArrayEquals(worn, GameScreen.player.stats);
		GameScreen.player.equipItem(1, false, 0);
		assertEquals(worn[9] - 10, GameScreen.player.stats[9]);
	}

	/** Settings tab: sound off stops the music and on restarts it, vibration off, 退出游戏 asks and returns to the title. */
	@Test
	public void settingsTabTogglesAndQuits() {
		ItemMenuScreen menu = tab(6);
		while (menu.optionCursor[0] != 0) {
			key(1);
		}
		for (int i = 0; i < 3; ++i) {
			key(4);
			key(5);
			assertEquals(menu.soundOption[0] == 0, ItemMenuScreen.soundEnabled);
			assertEquals(ItemMenuScreen.soundEnabled, AudioPlayer.player != null);
		}
		key(2);
		while (menu.vibrationOption[0] != 1) {
			key(4);
		}
		key(5);
		assertFalse(ItemMenuScreen.vibrationEnabled);
		key(2);
		key(5);
		paint();
		assertEquals(GameScreen.MENU, screen.state);
		key(5);
		assertEquals(GameScreen.TITLE, screen.state);
	}

	/** Rule: the settings made on the title's 设置 survive a restart of the MIDlet; back returns to the title. */
	@Test
	public void settingsSurviveRestart() {
		screen.toTitle();
		GameScreen.menuIndex = 3;
		key(5);
		boolean sound = !ItemMenuScreen.soundEnabled;
		boolean vibration = !ItemMenuScreen.vibrationEnabled;
		key(4);
		key(5);
		key(2);
		key(4);
		key(5);
		paint();
		key(7);
		assertEquals(GameScreen.TITLE, screen.state);
		// statics do not outlive a real restart; MicroEmulator then starts the MIDlet class again
		// and its in-memory RMS lives on with the emulator
		ItemMenuScreen.soundEnabled = !sound;
		ItemMenuScreen.vibrationEnabled = !vibration;
		((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
		Midlet.instance.pauseApp();
		screen = Midlet.instance.screen;
		assertEquals(sound, ItemMenuScreen.soundEnabled);
		assertEquals(vibration, ItemMenuScreen.vibrationEnabled);
		assertEquals(sound ? 0 : 1, screen.menu.soundOption[0]);
		assertEquals(vibration ? 0 : 1, screen.menu.vibrationOption[0]);
	}

	/** Help: title entry 游戏帮助 opens the help text, up/down scroll it to its last line, back closes it. */
	@Test
	public void helpOverlayScrollsAndCloses() {
		screen.toTitle();
		GameScreen.menuIndex = 2;
		key(5);
		assertTrue(GameScreen.overlayOpen);
		assertTrue(GameScreen.helpLines.size() > 9);
		paint();
		key(2);
		assertEquals(1, GameScreen.scrollOffset);
		key(1);
		assertEquals(0, GameScreen.scrollOffset);
		for (int i = 0; i < GameScreen.helpLines.size(); ++i) {
			key(2);
		}
		assertEquals(GameScreen.helpLines.size() - 9, GameScreen.scrollOffset);
		key(7);
		assertFalse(GameScreen.overlayOpen);
		assertEquals(GameScreen.TITLE, screen.state);
	}
}
