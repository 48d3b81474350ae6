import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Fights: a map enemy that touches the hero starts one; commands, damage, statuses,
 * enemy turns, rage, victory and defeat.
 */
public class BattleTest extends GameTest {
	/** Puts the hero in the cell left of the map enemy of a cell and ticks until it touches him. */
	private static EnemyBrain touch(String cell) {
		EnemyBrain e = (EnemyBrain) GameScreen.fighters.get(cell);
		screen.enterMap(((e.attrs[1] >> 4) - 1 << 4) + 8, e.attrs[2]);
		for (int i = 0; i < 60 && screen.state != GameScreen.BATTLE; ++i) {
			screen.tick();
		}
		assertEquals(GameScreen.BATTLE, screen.state);
		return screen.foe;
	}

	/** Ticks until the hero chooses again or the fight is over. */
	private static void untilTurn() {
		for (int i = 0; i < 300 && screen.state == GameScreen.BATTLE && screen.phase != 0; ++i) {
			screen.tick();
		}
	}

	private static void untilDialog() {
		for (int i = 0; i < 300 && screen.state == GameScreen.BATTLE; ++i) {
			screen.tick();
		}
		assertEquals(GameScreen.DIALOG, screen.state);
	}

	/** Chooses entry n of the command row: 0 attack, 1 guard, 2 skills, 3 flee, 4 items. */
	private static void choose(int n) {
		while (screen.menu.battleCommandCursor[0] != n) {
			key(4);
		}
		key(5);
	}

	/** Opens the skills (2) or items (4) list and selects the row of an id. */
	private static void pick(int entry, int id) {
		choose(entry);
		ItemMenuScreen m = screen.menu;
		for (int i = 0; i < 20; ++i) {
			String[][] rows = entry == 2 ? m.battleSkillItems : m.battleItems;
			if (rows[m.currentIndex(entry == 2 ? m.battleSkillCursor : m.battleItemCursor)][0].startsWith(GameData.padNumber(id, 16, 3, '0'))) {
				break;
			}
			key(2);
		}
		key(5);
	}

	/** Wins a fight against the map enemy of a cell in one blow and closes the result dialog. */
	private static void win(String cell) {
		touch(cell).stats[5] = 1;
		choose(0);
		untilDialog();
		key(5);
	}

	/** Starts a fight in which neither side dies soon. */
	private static EnemyBrain sturdyFight(String cell) {
		EnemyBrain foe = touch(cell);
		foe.stats[5] = foe.stats[7] = 10000;
		GameScreen.player.stats[5] = GameScreen.player.stats[7] = 10000;
		GameScreen.player.stats[6] = GameScreen.player.stats[8] = 1000;
		return foe;
	}

	/** Fills the rage and keys in the code that shows. */
	private static void rage() {
		GameScreen.player.stats[16] = 30;
		screen.tick();
		assertNotNull(GameScene.code);
		byte[] code = (byte[]) GameScene.code.clone();
		for (int i = 0; i < 5; ++i) {
			key(code[i]);
		}
	}

	/** What Fighter.attack takes from enemy 34 (defence 10) for a base damage at a spread percent. */
	private static int hit(int base, int percent) {
		int damage = base * percent / 100;
		return damage * 75 / 100 - 10 + damage * 25 / 100;
	}

	private static int pixel(Image img, int x, int y) {
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** Fight screen: the enemy's battle monster, the command row of mode 102, HP bars by currentSkin. */
	@Test
	public void touchStartsFightScreen() {
		EnemyBrain foe = touch("-8");
		assertEquals(34, foe.attrs[0]);
		assertEquals(GameData.monsterStats[0][5], foe.stats[5]);
		assertTrue(foe.active);
		assertEquals(102, ItemMenuScreen.screenMode);
		assertEquals(10, screen.menu.battleMenuState);
		Image img = Image.createImage(176, 208);
		screen.paint(img.getGraphics());
		assertEquals(0xFF0000, pixel(img, 45, 72));
		GameScreen.currentSkin = 0;
		screen.paint(img.getGraphics());
		assertTrue(pixel(img, 45, 72) != 0xFF0000);
	}

	/** Commands: attack, a skill (MP spent, use counted, refused without MP), an item, guard, flee. */
	@Test
	public void commandsWork() {
		EnemyBrain foe = sturdyFight("-8");
		GameScene hero = GameScreen.player;
		hero.stats[7] = 20000;
		choose(0);
		assertTrue(foe.stats[5] < 10000);
		untilTurn();
		int uses = GameData.skillLists[0][4][1];
		int mp = hero.stats[6];
		pick(2, 2);
		untilTurn();
		assertEquals(mp - 10, hero.stats[6]);
		assertEquals(uses + 1, GameData.skillLists[0][4][1]);
		int hp = hero.stats[5];
		pick(4, 225);
		assertEquals(hp + 40, hero.stats[5]);
		assertEquals(4, GameData.itemCounts[225]);
		untilTurn();
		choose(1);
		assertEquals(7, hero.attrs[5]);
		untilTurn();
		hero.stats[6] = 0;
		pick(2, 2);
		assertTrue(screen.menu.notEnoughMpPending);
		assertEquals(0, screen.phase);
		key(7);
		key(7);
		for (int i = 0; i < 50 && screen.state == GameScreen.BATTLE; ++i) {
			untilTurn();
			choose(3);
		}
		assertEquals(GameScreen.MAP, screen.state);
		ticks(5);
		assertEquals(GameScreen.MAP, screen.state);
	}

	/** Damage: element bonus, spread, defence, the floating number; a crit says 会心一击 and doubles. */
	@Test
	public void damageAsFighterAttackComputes() {
		EnemyBrain foe = sturdyFight("-8");
		GameScene hero = GameScreen.player;
		hero.stats[23] = 0;
		// 金 overcomes the enemy's 木: power 20 is added
		hero.setElement(0);
		hero.setElementPower(20);
		choose(0);
		int dealt = 10000 - foe.stats[5];
		assertTrue(dealt >= hit(hero.stats[9] + 20, 90) && dealt <= hit(hero.stats[9] + 20, 109));
		assertEquals("-" + dealt, ((String[]) foe.floatingTexts.lastElement())[0]);
		hero.stats[23] = 20;
		boolean crit = false;
		for (int i = 0; i < 100 && !crit; ++i) {
			untilTurn();
			foe.floatingTexts.removeAllElements();
			int hp = foe.stats[5];
			choose(0);
			crit = "会心一击".equals(((String[]) foe.floatingTexts.firstElement())[0]);
			assertTrue(!crit || hp - foe.stats[5] >= hit(2 * (hero.stats[9] + 20), 90));
		}
		assertTrue(crit);
	}

	/** Statuses: stun skips enemy turns, slow lowers stats[4], both give it back; 龙虎丹 adds its bonus. */
	@Test
	public void statusesWork() {
		GameScreen.player.addItemCount(250, 1);
		EnemyBrain foe = sturdyFight("-8");
		GameScene hero = GameScreen.player;
		pick(2, 5);
		assertEquals(4, foe.actionType);
		assertEquals(0, foe.stats[4]);
		untilTurn();
		assertEquals(10000, hero.stats[5]);
		ticks(20);
		assertEquals(5, foe.stats[4]);
		pick(2, 3);
		assertEquals(4, foe.stats[4]);
		ticks(130);
		assertEquals(5, foe.stats[4]);
		hero.stats[23] = 0;
		untilTurn();
		pick(4, 250);
		assertTrue(GameScene.timerRunning);
		untilTurn();
		int hp = foe.stats[5];
		choose(0);
		assertTrue(hp - foe.stats[5] > hit(hero.stats[9], 109));
	}

	/** Enemy turns: the enemy hits the hero in state 9; enemy 51 below half its HP heals in state 14. */
	@Test
	public void enemyTurnsAndEnemy51Heals() {
		screen.changeMap(18, -3);
		EnemyBrain foe = sturdyFight("-4");
		GameScene hero = GameScreen.player;
		choose(0);
		while (screen.phase != 3) {
			screen.tick();
		}
		assertEquals(9, foe.attrs[5]);
		assertTrue(hero.stats[5] < 10000);
		untilTurn();
		foe.stats[5] = 100;
		choose(0);
		while (screen.phase != 3) {
			screen.tick();
		}
		assertEquals(14, foe.attrs[5]);
		untilTurn();
		assertTrue(foe.stats[5] > 500);
	}

	/** Rage: at 30 the code shows; keyed in, skill 6 hits double, pauses the enemy, may drop a stone. */
	@Test
	public void rageCodeFiresSkill6() {
		EnemyBrain foe = sturdyFight("-8");
		GameScene hero = GameScreen.player;
		rage();
		assertTrue(10000 - foe.stats[5] >= hit(2 * (hero.stats[9] + 80), 90));
		assertTrue(GameScene.paused);
		assertEquals(0, hero.stats[16]);
		untilTurn();
		assertEquals(10000, hero.stats[5]);
		foe.stats[5] = 1;
		choose(0);
		untilDialog();
		key(5);
		for (int i = 0; i < 12 && GameData.itemCounts[255] == 2; ++i) {
			screen.changeMap(0, -2);
			touch("-8").stats[5] = 1;
			rage();
			untilDialog();
			key(5);
		}
		assertEquals(3, GameData.itemCounts[255]);
	}

	/** Victory: explosion, exp, gold and element-matched drop, the dialog, the map without the enemy. */
	@Test
	public void victoryGivesSpoilsAndReturnsToMap() {
		EnemyBrain foe = touch("-8");
		GameScene hero = GameScreen.player;
		foe.stats[5] = 1;
		foe.stats[17] = 100;
		foe.drops = new short[] { 100, 259 };
		int gold = hero.stats[12];
		int stones = GameData.itemCounts[256];
		choose(0);
		ticks(3);
		assertEquals(8, foe.attrs[5]);
		assertTrue(foe.active && foe.shards.size() > 0);
		untilDialog();
		assertEquals(2, hero.stats[2]);
		assertEquals(gold + 5, hero.stats[12]);
		assertEquals(stones + 1, GameData.itemCounts[256]);
		key(5);
		assertEquals(GameScreen.MAP, screen.state);
		assertNull(GameScreen.fighters.get("-8"));
	}

	/** A beaten boss (enemy 38 of map 13) does not come back, and killing it finishes quest 9. */
	@Test
	public void beatenBossStaysAwayAndFinishesQuest9() {
		GameData.takeQuest(9);
		screen.changeMap(13, -3);
		win("-4");
		assertTrue(GameData.questFinished(9));
		assertEquals(1, GameData.itemCounts[325]);
		screen.changeMap(13, -3);
		assertNull(GameScreen.fighters.get("-4"));
	}

	/** Defeat: the hero's death ends in the game-over dialog and then the title. */
	@Test
	public void defeatEndsOnTitle() {
		touch("-8").stats[5] = 10000;
		GameScreen.player.stats[5] = 1;
		choose(0);
		untilDialog();
		key(5);
		assertEquals(GameScreen.TITLE, screen.state);
	}

	/** A level-up carries the surplus exp, and enough exp gives several levels. */
	@Test
	public void levelUpCarriesSurplusExp() {
		touch("-8").stats[11] = GameScreen.player.stats[17] + 78 + 4;
		screen.foe.stats[5] = 1;
		choose(0);
		untilDialog();
		assertEquals(3, GameScreen.player.stats[2]);
		assertEquals(4, GameScreen.player.stats[11]);
	}

	/** A hero whose guard holds loses only a tenth of the attacker's attack, goes to 14 and back to 7. */
	@Test
	public void guardThatHoldsCostsATenth() {
		EnemyBrain foe = sturdyFight("-8");
		GameScene hero = GameScreen.player;
		foe.stats[9] = 50;
		for (int i = 0; i < 30 && hero.attrs[5] != 14; ++i) {
			untilTurn();
			int hp = hero.stats[5];
			choose(1);
			while (screen.phase != 3) {
				screen.tick();
			}
			assertTrue(hero.attrs[5] != 14 || hp - hero.stats[5] == 5);
		}
		assertEquals(14, hero.attrs[5]);
		ticks(3);
		assertEquals(7, hero.attrs[5]);
	}

	/** Poison deals its damage every 13 ticks and ends after its duration; 解毒散 cures it. */
	@Test
	public void poisonTicksEvery13TicksAndEnds() {
		sturdyFight("-9");
		GameScene hero = GameScreen.player;
		poisonHero();
		while (hero.elapsed % 13 != 0) {
			screen.tick();
		}
		int hp = hero.stats[5];
		ticks(12);
		assertEquals(hp, hero.stats[5]);
		screen.tick();
		assertEquals(hp - 1, hero.stats[5]);
		ticks(60);
		assertEquals(-1, hero.actionType);
		poisonHero();
		pick(4, 245);
		assertEquals(-1, hero.actionType);
	}

	/** Attacks until the enemy's turn has poisoned the hero, and waits for his turn. */
	private static void poisonHero() {
		for (int i = 0; i < 100 && GameScreen.player.actionType != 1; ++i) {
			choose(0);
			untilTurn();
		}
		assertEquals(1, GameScreen.player.actionType);
	}

	/** A status on the hero (slow from enemy 37 of map 6) gives its stats back when the fight ends. */
	@Test
	public void heroStatusEndsWithTheFight() {
		screen.changeMap(6, -3);
		EnemyBrain foe = sturdyFight("-7");
		GameScene hero = GameScreen.player;
		int speed = hero.stats[4];
		for (int i = 0; i < 100 && hero.actionType != 2; ++i) {
			choose(1);
			untilTurn();
		}
		assertEquals(speed - 1, hero.stats[4]);
		foe.stats[5] = 1;
		foe.stats[11] = 0;
		choose(0);
		untilDialog();
		assertEquals(speed, hero.stats[4]);
	}

	/** Kills of enemy 34 hand out quest 3's three items 280 and finish it. */
	@Test
	public void quest3CountsKills() {
		GameData.takeQuest(3);
		for (int i = 0; i < 40 && !GameData.questFinished(3); ++i) {
			screen.changeMap(0, -2);
			win("-8");
		}
		assertEquals(3, GameData.itemCounts[280]);
	}

	/** Quest 8 finishes at the tenth kill of enemies 36/37 (enemy 36 of map 4), not before. */
	@Test
	public void quest8FinishesAtTenthKill() {
		GameData.takeQuest(8);
		GameData.quest8Count = 8;
		screen.changeMap(4, -3);
		win("-7");
		assertFalse(GameData.questFinished(8));
		screen.changeMap(4, -3);
		win("-7");
		assertTrue(GameData.questFinished(8));
	}

	/** A flee that fails gives the enemy its turn. */
	@Test
	public void failedFleeGivesEnemyTurn() {
		EnemyBrain foe = sturdyFight("-8");
		for (int i = 0; i < 30; ++i) {
			untilTurn();
			choose(3);
			if (screen.state == GameScreen.BATTLE) {
				break;
			}
			foe = touch("-8");
			foe.stats[5] = 10000;
		}
		assertEquals(2, screen.phase);
		screen.tick();
		assertEquals(9, foe.attrs[5]);
		assertTrue(GameScreen.player.stats[5] < 10000);
	}
}
