/*
 * Holds the game's fixed tables (items, skills, quests, spawns, monsters, map offsets) and its
 * running progress state (item stock, quest states, flags, smelting tallies), with static helpers
 * that read and update them. An item id is group * 5 + variant: the group selects the row in
 * itemTable and itemTexts, and for equipment and stones the variant is the element. Each list in
 * skillLists alternates rows, with an even row holding a skill's numbers and the following odd row
 * holding a flag array. loadItemTables must fill clips and actorAnimations before drawAnimated is
 * called. drawAnimated draws each part with drawImageRegion and returns the next tick, which the
 * caller must keep and pass back.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameData implements Renderable {
	public static final int[][] anchorPoints;
	public static final int[] actorStats;
	public static final byte[][] actorFlags;
	public static final short[][] monsterStats;
	public static final short[] playerStats;
	/**
	 * Seventeen values rising from 0.
	 */
	public static final long[] expThresholds = new long[] { 0L, 3723L, 6170L, 8903L, 11139L, 11387L, 12598L, 15142L, 16513L, 17349L, 19403L, 20508L, 21059L, 22395L, 23755L, 25106L, 26435L };
	public static final String[] placeNames;
	// Per map, spawn marker -4 - k of mapdata.map is actor type spawnTypesN[k] - 1.
	public static final short[] spawnTypes0 = new short[] { 2, 4, 34, 7, 35, 36, 35 };
	public static final short[] spawnTypes1 = new short[] { 35, 36, 35, 36 };
	public static final short[] spawnTypes2 = new short[] { 11, 13, 8 };
	public static final short[] spawnTypes3 = new short[] { 40, 36 };
	public static final short[] spawnTypes4 = new short[] { 12, 34, 36, 37 };
	/**
	 * This list is empty, and spawnTable's row for map 5 is empty too.
	 */
	public static final short[] spawnTypes5 = new short[] {};
	public static final short[] spawnTypes6 = new short[] { 15, 37, 37, 38 };
	public static final short[] spawnTypes7 = new short[] { 16, 17, 10, 7 };
	public static final short[] spawnTypes8 = new short[] { 21, 37, 38, 38 };
	public static final short[] spawnTypes9 = new short[] { 55, 38 };
	public static final short[] spawnTypes10 = new short[] { 23, 26, 8 };
	public static final short[] spawnTypes11 = new short[] { 38, 37, 34 };
	public static final short[] spawnTypes12 = new short[] { 14, 38, 37 };
	public static final short[] spawnTypes13 = new short[] { 39, 38 };
	public static final short[] spawnTypes14 = new short[] { 37, 38, 15 };
	public static final short[] spawnTypes15 = new short[] { 37, 38, 37, 0, 0, 29, 30, 0, 0, 12, 0, 10, 7 };
	public static final short[] spawnTypes16 = new short[] { 38, 37, 34 };
	public static final short[] spawnTypes17 = new short[] { 27, 6 };
	public static final short[] spawnTypes18 = new short[] { 52, 38 };
	public static final short[] spawnTypes19 = new short[] { 37, 38, 38 };
	public static final short[] spawnTypes20 = new short[] { 9, 38 };
	// Actor types spawned as still objects with no spawnTable row.
	public static final byte[] stillActorTypes = new byte[] { 33 };
	// Rows { contact half-width, contact half-height, -, -, sight width, sight height, speed }.
	public static final byte[][] enemyStats = new byte[][] { { 14, 14, 0, 0, 64, 64, 2 }, { 14, 14, 0, 0, 96, 96, 3 }, { 16, 16, 0, 0, 80, 80, 1 }, { 14, 14, 0, 0, 48, 48, 2 } };
	// Rows { a townsperson's speed }.
	public static final byte[][] townsfolkStats = new byte[][] { { 2 } };
	// Per actor type, a townsperson's wander mode: 0 stays, 1 left and right, 10 any way.
	public static final byte[] wanderModes = new byte[] { 0, 0, 0, 0, 0, 1, 10, 1, 1, 10, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 1, 0, 0, 0, 0 };
	// Per map, flat pairs { cell value, quest id }.
	public static final byte[][] questLinks = new byte[][] { { -4, 0, -4, 1 }, {}, { -4, 2, -4, 3 }, {}, {}, {}, {}, { -5, 7 }, { -4, 8 }, {}, { -4, 9 }, {}, { -4, 4, -4, 5, -4, 6 }, {}, {}, {}, {}, {}, {}, {}, {} };
	// Rows { actor type, shop kind }.
	public static final byte[][] shopKeepers = new byte[][] { { 3, 0 }, { 12, 1 }, { 15, 2 }, { 25, 3 }, { 26, 4 } };
	// Per map, flat pairs { chest cell value, item id }.
	public static final short[][] chestItems = new short[][] { { -6, 225 }, {}, {}, {}, { -5, 47 }, {}, {}, {}, {}, {}, {}, { -6, 264 }, {}, {}, {}, {}, { -6, 235 }, {}, {}, {}, {} };
	// Rows { enemy actor type, monsterStats pair, boss }.
	public static final byte[][] battleMonsters = new byte[][] { { 34, 0, 0 }, { 35, 6, 0 }, { 36, 2, 0 }, { 37, 5, 0 }, { 38, 1, 1 }, { 39, 7, 1 }, { 51, 4, 0 }, { 54, 3, 1 } };
	// Hero's cell on map 0 for a new game, and the walls of map 5 that the solved puzzle clears.
	public static final byte[] startCell = new byte[] { 2, 11 };
	public static final byte[] puzzleGate = new byte[] { 40, 12, 41, 12, 42, 12 };
	public static int[] mapDataOffsets;
	/**
	 * Rows { name, description }, one per item group, indexed by id / 5 through getItemName and
	 * itemDesc.
	 */
	public static final String[][] itemTexts;
	public static short[] typeCodes;
	public static byte[][][] spawnTable;
	public static byte[] flagBytes;
	/**
	 * Filled by loadItemTables. drawAnimated reads each row as { index into
	 * GameScreen.cachedImages, srcX, srcY, width, height } plus a drawImageRegion rotation code at
	 * [5] when the row has six values.
	 */
	public static short[][] clips;
	/**
	 * Filled by loadItemTables and indexed [actor type][action][frame]. Each frame is a flat run
	 * of triples { clip id, x offset, y offset } that drawAnimated draws in order.
	 */
	public static short[][][][] actorAnimations;
	public static int[] ordinals;
	public static short[][][] skillLists;
	/**
	 * Indexed by skill number j, like skillDescs. Both arrays have seven entries, matching the
	 * seven skills in list 0 of skillLists.
	 */
	public static String[] skillNames; 
	public static final String[] skillDescs;
	// Rows per item group: { price, required level, element power, defense, then the bonuses to
	// hero stats 4 to 10 at their own positions }. Props have level -1.
	public static final short[][] itemTable;
	/**
	 * Group where each category starts. Category k covers groups categoryStarts[k] up to
	 * categoryStarts[k + 1], so category 1 is groups 9 to 17, which is ids 45 to 89. Category 6 is
	 * groups 51 to the end of itemTable, which holds both stones and props.
	 */
	public static final byte[] categoryStarts = new byte[] { 0, 9, 18, 27, 36, 45, 51 };
	/**
	 * Count held of each full item id, with five slots per group. The static block sizes it and
	 * sets the starting stock.
	 */
	public static int[] itemCounts;
	public static short[] bonusStats = new short[] { 0, 0 };
	/**
	 * tallies[0][1] is the smelted attack that itemStatBonus adds to the spear.
	 */
	public static int[][] tallies = new int[][] { { 0, 0 } };
	/**
	 * Indexed by element 0 to 4. elementLabel gives an empty label for element 5.
	 */
	public static final String[] elementLabels = new String[] { "(金)", "(木)", "(水)", "(火)", "(土)" };
	// Per element, the element it overcomes and the one it generates.
	private static final byte[] overcomes = new byte[] { 1, 4, 3, 0, 2 };
	/**
	 * For example, generates[0] is 2, so elementRelation(2, 0) gives 3.
	 */
	private static final byte[] generates = new byte[] { 2, 3, 1, 4, 0 };
	/**
	 * Five rows, one for each shop kind 0 to 4 in the second column of shopKeepers.
	 */
	public static final byte[][] shopLists = new byte[][] { { 1, 2, 3, 51, 52 }, { 9, 10, 11, 18, 19, 20 }, { 45, 46, 47, 48, 49, 50 }, { 27, 28, 29, 36, 37, 38, 51, 52, 53 }, { 4, 12, 21, 51, 52, 53, 54 } };
	/**
	 * Rows { name, description } for quests 0 to 9.
	 */
	public static final String[][] questTexts;
	/**
	 * Hero level that isUnlocked requires, per quest.
	 */
	public static final byte[] questLevels = new byte[] { 1, 1, 2, 2, 4, 5, 6, 7, 8, 10 };
	public static final byte[] questKinds = new byte[] { 0, 0, 0, 1, 0, 0, 0, 0, 1, 1 };
	public static final int[][] questRewards;
	/**
	 * Per quest: 0 is untouched, 1 taken, 2 finished and 3 cleared. The >= checks below rely on
	 * this order.
	 */
	public static byte[] questStates = new byte[10];
	public static int quest3Count;
	public static int quest8Count;
	/**
	 * 71 flags. clearQuest sets the one named in column 3 of questRewards, and quest 0 uses 70,
	 * the last index.
	 */
	public static boolean[] flags = new boolean[71];
	public static final String helpText;

	static {
		// Two entries per map for maps 0 to 20: the length of the map's block and its offset.
		// loadLevelData skips by the odd entry to reach that map's data in mapdata.item.bin.
		mapDataOffsets = new int[] { 344, 3004, 344, 3348, 344, 3692, 344, 4036, 344, 4380, 344, 4724, 344, 5068, 344, 5412, 344, 5756, 344, 6100, 344, 6444, 344, 6788, 344, 7132, 344, 7476, 344, 7820, 344, 8164, 344, 8508, 344, 8852, 344, 9196, 344, 9540, 344, 9884 };
		// Per map, rows { count, cell ids..., stats }: 3 stats { townsfolkStats row, state, facing } make a
		// townsperson, 4 stats { enemyStats row, state, facing, behaviour } an enemy.
		spawnTable = new byte[][][] { { { 3, 4, 5, 7, 0, 0, 3 }, { 3, 8, 9, 10, 3, 0, 3, -3 } }, { { 4, 4, 5, 6, 7, 3, 0, 3, -3 } }, { { 3, 4, 5, 6, 0, 0, 3 } }, { { 1, 4, 2, 0, 3, -3 }, { 1, 5, 3, 0, 3, -3 } }, { { 1, 4, 0, 0, 3 }, { 1, 6, 3, 0, 3, -3 }, { 1, 7, 0, 0, 3, -3 } }, {}, { { 1, 4, 0, 0, 3 }, { 2, 5, 6, 0, 0, 3, -3 }, { 1, 7, 1, 0, 3, -3 } }, { { 4, 4, 5, 6, 7, 0, 0, 3 } }, { { 1, 4, 0, 0, 3 }, { 1, 5, 0, 0, 3, -3 }, { 2, 6, 7, 1, 0, 3, -3 } }, { { 1, 4, 2, 0, 3, -2 }, { 1, 5, 1, 0, 3, -3 } }, { { 3, 4, 5, 6, 0, 0, 3 } }, { { 1, 4, 1, 0, 3, -3 }, { 1, 5, 0, 0, 3, -3 } }, { { 1, 4, 0, 0, 3 }, { 1, 5, 1, 0, 3, -3 }, { 1, 6, 0, 0, 3, -3 } }, { { 1, 4, 2, 0, 3, -3 }, { 1, 5, 1, 0, 3, -3 } }, { { 1, 4, 0, 0, 3, -3 }, { 1, 5, 1, 0, 3, -3 }, { 1, 6, 0, 0, 3 } }, { { 5, 9, 10, 13, 15, 16, 0, 0, 3 }, { 2, 4, 6, 0, 0, 3, -3 }, { 1, 5, 1, 0, 3, -3 } }, { { 1, 4, 1, 0, 3, -3 }, { 1, 5, 0, 0, 3, -3 } }, { { 2, 4, 5, 0, 0, 3 } }, { { 1, 4, 0, 0, 3, -3 }, { 1, 5, 1, 0, 3, -3 } }, { { 1, 4, 0, 0, 3, -3 }, { 2, 5, 6, 1, 0, 3, -3 } }, { { 1, 4, 0, 0, 3 }, { 1, 5, 1, 0, 3, -3 } } };
		// skillNames and skillDescs share the index j, so entry 0 of each belongs to the plain
		// attack row in list 0.
		GameData.skillNames = new String[] { "", "青龙献抓", "四仪宾服", "七探盘蛇", "百鸟朝凤", "龙战于野", "怒龙破天" };
		skillDescs = new String[] { "普通攻击.", "以枪为爪,连刺敌身.", "枪势圆转,伤敌且吸其生命.", "枪走蛇形,易出会心一击,令敌迟缓.", "枪影如百鸟,令敌中毒.", "全力一击,令敌昏晕.", "怒气所聚,伤害加倍,令敌停滞." };
		// Indexed by mapIndex. Within each list, the odd positions hold the arrays read by
		// getFlagArray. List 0 is also the hero's skill table, one even row per skill: { learned,
		// uses, MP cost, power, rate, status (-1 none), level, uses left to the next level, uses
		// per level }.
		GameData.skillLists = new short[][][] { { { 1, 0, 0, 0, 0, -1, 1, 10, 10 }, { 2, 3 }, { 1, 0, 5, 40, 0, -1, 1, 10, 10 }, { 4, 5, 6 }, { 1, 0, 10, 30, 0, -1, 1, 10, 10 }, { 4, 6, 8 }, { 1, 0, 14, 40, 20, 2, 1, 10, 10 }, new short[0], { 1, 0, 18, 50, 30, 1, 1, 10, 10 }, new short[0], { 1, 0, 24, 60, 25, 4, 1, 10, 10 }, new short[0], { 1, 0, 0, 80, 0, 0, 1, 10, 10 }, new short[0] }, { new short[0], { 1 } }, { new short[0], { 1 } }, { new short[0], { 2 } }, { new short[0], { 2 } }, { new short[0], { 1 } }, { new short[0], { 1 } } };
		actorStats = new int[] { 0, 0, 19, 40, 30, 30, 40, 40, 50, 50, 46, 12, 23, 8, 41, 17, 0, 0 };
		anchorPoints = new int[][] { { 33, 74 }, { 33, 64, 33, 84 } };
		actorFlags = new byte[][] { { 9, 0, 1 }, { 7, 0, 1 }, { 10, 0, 1 }, { 10, 0, 1 } };
		playerStats = new short[] { -1, 0, 1, 10, 8, 80, 60, 80, 60, 30, 10, 0, 20, 1, 20, 0, 0, 48, -1, -1, -1, -1, -1, 5, 0, 0 };
		// Pairs of rows: a battle monster's stats in EnemyBrain's order ([2] the level of the stone a
		// rage kill may drop, [13] element, [14] its power, [15] 1 rerolls the element, [17] gold
		// chance, [18] the status it inflicts or -1), then its drops { percent, item id, ... }.
		monsterStats = new short[][] { { 0, 0, 1, 1, 5, 60, 90, 60, 90, 16, 10, 80, 5, 1, 5, 0, 0, 80, -1 }, { 40, 225, 10, 259 }, { 0, 1, 1, 5, 15, 600, 90, 600, 90, 50, 30, 200, 10, 3, 20, 1, 0, 100, 4 }, { 100, 235, 50, 264 }, { 0, 0, 1, 2, 8, 120, 90, 120, 90, 24, 15, 120, 5, 2, 10, 0, 0, 70, 1 }, { 30, 225, 20, 230, 10, 259 }, { 0, 1, 1, 4, 15, 400, 90, 400, 90, 60, 30, 150, 10, 4, 20, 0, 0, 100, 3 }, { 100, 240, 50, 264 }, { 0, 1, 3, 8, 22, 1200, 200, 1200, 200, 100, 80, 300, 10, 1, 30, 1, 0, 100, -1 }, { 50, 235, 30, 269 }, { 0, 0, 3, 6, 18, 300, 90, 300, 90, 50, 40, 160, 5, 0, 15, 0, 0, 70, 2 }, { 30, 230, 15, 264 }, { 0, 0, 1, 2, 6, 90, 40, 90, 40, 18, 6, 90, 8, 3, 5, 0, 0, 80, 1 }, { 30, 225, 15, 245 }, { 0, 0, 3, 3, 10, 200, 60, 200, 60, 30, 14, 150, 20, 4, 10, 0, 0, 100, -1 }, { 50, 250, 40, 259 } };
		// Groups 0-8 weapons, 9-17 armour, 18-26 shoes, 27-35 rings, 36-44 amulets, 45-50
		// consumables, 51-55 stones, 56-66 props.
		itemTexts = new String[][] {
			{ "涯云枪", "赵云的佩枪,可熔炼.攻击+10." },
			{ "铁枪", "攻击+13." },
			{ "钢枪", "攻击+19." },
			{ "虎头枪", "攻击+25." },
			{ "蛇矛", "攻击+31." },
			{ "银枪", "攻击+37." },
			{ "龙胆枪", "攻击+46." },
			{ "青釭剑", "攻击+55." },
			{ "百鸟朝凤枪", "攻击+64." },
			{ "布衣", "防御+4,生命+10." },
			{ "皮甲", "防御+8,生命+30." },
			{ "铁甲", "防御+12,生命+50." },
			{ "锁子甲", "防御+16,生命+70." },
			{ "鱼鳞甲", "防御+20,生命+90." },
			{ "明光铠", "防御+24,生命+110." },
			{ "白银铠", "防御+30,生命+140." },
			{ "玄铁铠", "防御+36,生命+170." },
			{ "龙鳞铠", "防御+42,生命+200." },
			{ "草鞋", "敏捷+1,防御+1." },
			{ "布靴", "敏捷+2,防御+3." },
			{ "皮靴", "敏捷+3,防御+5." },
			{ "快靴", "敏捷+4,防御+7." },
			{ "铁靴", "敏捷+5,防御+9." },
			{ "追风靴", "敏捷+6,防御+11." },
			{ "踏云靴", "敏捷+8,防御+14." },
			{ "飞燕靴", "敏捷+9,防御+17." },
			{ "神行靴", "敏捷+11,防御+20." },
			{ "铜环", "攻击+2,内力+5." },
			{ "银环", "攻击+4,内力+15." },
			{ "金环", "攻击+6,内力+25." },
			{ "玉环", "攻击+8,内力+35." },
			{ "翡翠环", "攻击+10,内力+45." },
			{ "紫晶环", "攻击+12,内力+55." },
			{ "龙纹环", "攻击+15,内力+70." },
			{ "凤纹环", "攻击+18,内力+85." },
			{ "麒麟环", "攻击+21,内力+100." },
			{ "木佩", "生命+5,内力+5." },
			{ "石佩", "生命+15,内力+15." },
			{ "铜佩", "生命+25,内力+25." },
			{ "银佩", "生命+35,内力+35." },
			{ "玉佩", "生命+45,内力+45." },
			{ "碧玉佩", "生命+55,内力+55." },
			{ "龙佩", "生命+70,内力+70." },
			{ "凤佩", "生命+85,内力+85." },
			{ "麒麟佩", "生命+100,内力+100." },
			{ "金创药", "恢复生命40点." },
			{ "凝神丹", "恢复内力40点." },
			{ "大还丹", "恢复生命150点." },
			{ "回神丹", "恢复内力120点." },
			{ "解毒散", "解除中毒,恢复生命10点." },
			{ "龙虎丹", "短时间内攻击大增." },
			{ "玄石", "熔炼用的五行石,五行+5." },
			{ "灵石", "熔炼用的五行石,五行+10." },
			{ "玉石", "熔炼用的五行石,五行+20." },
			{ "精魄石", "熔炼用的五行石,五行+40." },
			{ "天晶石", "熔炼用的五行石,五行+80." },
			{ "狼牙", "山狼的牙齿,猎户要的东西." },
			{ "书信", "乡亲托付的书信." },
			{ "草药", "常山特产的草药." },
			{ "兽皮", "野兽的皮毛." },
			{ "铜钱串", "一串旧铜钱." },
			{ "令旗", "军中传令的小旗." },
			{ "残剑", "一把断了的剑." },
			{ "玉簪", "女子用的玉簪." },
			{ "地图", "常山一带的地图." },
			{ "虎符", "调兵遣将的凭证." },
			{ "兵书", "记载兵法的古书." } };
		// 67 rows, one per group, in the same order as itemTexts. Rows have different lengths.
		// itemStatBonus copies only the positions a row has, so a shorter row gives 0 for the
		// stats it lacks. For example, group 2 is { 225, 5, 15, 0, ..., 19 }, which has length 10
		// and gives bonus[9] = 19.
		itemTable = new short[][] {
			{ 33, 1, 7, 0, 0, 0, 0, 0, 0, 10 }, { 117, 3, 11, 0, 0, 0, 0, 0, 0, 13 }, { 225, 5, 15, 0, 0, 0, 0, 0, 0, 19 }, { 357, 7, 19, 0, 0, 0, 0, 0, 0, 25 }, { 513, 9, 23, 0, 0, 0, 0, 0, 0, 31 }, { 693, 11, 27, 0, 0, 0, 0, 0, 0, 37 }, { 1008, 14, 33, 0, 0, 0, 0, 0, 0, 46 }, { 1377, 17, 39, 0, 0, 0, 0, 0, 0, 55 }, { 1800, 20, 45, 0, 0, 0, 0, 0, 0, 64 },
			{ 33, 1, 4, 0, 0, 0, 0, 10, 0, 0, 4 }, { 117, 3, 6, 0, 0, 0, 0, 30, 0, 0, 8 }, { 225, 5, 8, 0, 0, 0, 0, 50, 0, 0, 12 }, { 357, 7, 10, 0, 0, 0, 0, 70, 0, 0, 16 }, { 513, 9, 12, 0, 0, 0, 0, 90, 0, 0, 20 }, { 693, 11, 14, 0, 0, 0, 0, 110, 0, 0, 24 }, { 1008, 14, 17, 0, 0, 0, 0, 140, 0, 0, 30 }, { 1377, 17, 20, 0, 0, 0, 0, 170, 0, 0, 36 }, { 1800, 20, 23, 0, 0, 0, 0, 200, 0, 0, 42 },
			{ 33, 1, 4, 0, 1, 0, 0, 0, 0, 0, 1 }, { 117, 3, 6, 0, 2, 0, 0, 0, 0, 0, 3 }, { 225, 5, 8, 0, 3, 0, 0, 0, 0, 0, 5 }, { 357, 7, 10, 0, 4, 0, 0, 0, 0, 0, 7 }, { 513, 9, 12, 0, 5, 0, 0, 0, 0, 0, 9 }, { 693, 11, 14, 0, 6, 0, 0, 0, 0, 0, 11 }, { 1008, 14, 17, 0, 8, 0, 0, 0, 0, 0, 14 }, { 1377, 17, 20, 0, 9, 0, 0, 0, 0, 0, 17 }, { 1800, 20, 23, 0, 11, 0, 0, 0, 0, 0, 20 },
			{ 33, 1, 4, 0, 0, 0, 0, 0, 5, 2 }, { 117, 3, 6, 0, 0, 0, 0, 0, 15, 4 }, { 225, 5, 8, 0, 0, 0, 0, 0, 25, 6 }, { 357, 7, 10, 0, 0, 0, 0, 0, 35, 8 }, { 513, 9, 12, 0, 0, 0, 0, 0, 45, 10 }, { 693, 11, 14, 0, 0, 0, 0, 0, 55, 12 }, { 1008, 14, 17, 0, 0, 0, 0, 0, 70, 15 }, { 1377, 17, 20, 0, 0, 0, 0, 0, 85, 18 }, { 1800, 20, 23, 0, 0, 0, 0, 0, 100, 21 },
			{ 33, 1, 4, 0, 0, 0, 0, 5, 5 }, { 117, 3, 6, 0, 0, 0, 0, 15, 15 }, { 225, 5, 8, 0, 0, 0, 0, 25, 25 }, { 357, 7, 10, 0, 0, 0, 0, 35, 35 }, { 513, 9, 12, 0, 0, 0, 0, 45, 45 }, { 693, 11, 14, 0, 0, 0, 0, 55, 55 }, { 1008, 14, 17, 0, 0, 0, 0, 70, 70 }, { 1377, 17, 20, 0, 0, 0, 0, 85, 85 }, { 1800, 20, 23, 0, 0, 0, 0, 100, 100 },
			{ 20, 1, 0, 0, 0, 40 }, { 30, 1, 0, 0, 0, 0, 40 }, { 80, 1, 0, 0, 0, 150 }, { 90, 1, 0, 0, 0, 0, 120 }, { 30, 1, 0, 0, 0, 10 }, { 100, 1 },
			{ 15, 1, 5, 2 }, { 60, 3, 10, 4 }, { 180, 6, 20, 8 }, { 433, 10, 40, 16 }, { 900, 15, 80, 32 },
			{ 0, -1 }, { 0, -1 }, { 0, -1 }, { 0, -1 }, { 0, -1 }, { 0, -1 }, { 0, -1 }, { 0, -1 }, { 0, -1 }, { 0, -1 }, { 0, -1 } };
		// 67 groups times 5 variants gives 335 slots, one for every possible id.
		itemCounts = new int[itemTable.length * 5];
		// Starting stock by full id. For example, 225 is group 45 variant 0, and 47 is group 9
		// variant 2.
		itemCounts[1] = 1;
		itemCounts[47] = 1;
		itemCounts[225] = 5;
		itemCounts[230] = 3;
		itemCounts[245] = 2;
		itemCounts[255] = 2;
		itemCounts[256] = 2;
		itemCounts[258] = 1;
		questTexts = new String[][] {
			{ "铸枪之法", "向铁匠请教熔炼五行石之法." },
			{ "拜见村长", "初到常山镇,去拜见村长." },
			{ "采药", "替药铺掌柜留意常山的草药." },
			{ "猎户之托", "猎户要三颗镇外野兽的狼牙." },
			{ "东营烽火", "去点燃东营的烽火." },
			{ "中营烽火", "去点燃中营的烽火." },
			{ "西营烽火", "去点燃西营的烽火." },
			{ "寻访故人", "去寻访父亲的故人." },
			{ "扫荡贼兵", "击败十名贼兵." },
			{ "斩杀贼将", "斩杀贼兵的首领." } };
		// Per quest: { exp, gold, item id or -1, flag or -1 }.
		questRewards = new int[][] { { 30, 50, -1, 70 }, { 30, 30, 225, -1 }, { 60, 60, 230, -1 }, { 120, 150, 50, -1 }, { 150, 100, 235, 3 }, { 180, 120, 240, 4 }, { 220, 150, 260, 5 }, { 260, 200, 150, -1 }, { 400, 400, 65, 7 }, { 600, 800, 25, 8 } };
		helpText = "【行走】方向键或2、4、6、8键行走,选择键或5键与人交谈、开宝箱,左软键打开菜单,右软键返回.\n【菜单】装备:选中装备按选择键穿上,按#键卸下.物品:服药,查看道具.武功:查看武功的等级与熟练度.另有地图、任务、记忆(存档)与系统(设置).\n【战斗】碰到敌人便进入战斗,可选攻击、防御、武功、逃跑和物品.五行相克时伤害更高.受到攻击会积累怒气,怒气满后依画面提示按数字键1至8输入口诀,可发动绝招.\n【商店】可买卖物品.学会熔炼之法后,可在铁匠铺把五颗五行石熔入涯云枪,提升攻击.";
		GameData.typeCodes = new short[] { 0, 1, 5, 6 };
		GameData.flagBytes = new byte[] { 0, 0, 0 };
		// 21 names, one per map, matching the 21 entries in spawnTable, questLinks and chestItems.
		placeNames = new String[] { "常山镇", "常山山腰", "枪圣居", "常山西", "寒壁潭", "常山镇东郊", "战场北郊", "三年后", "真定城", "城西古道", "白马坡", "长坂坡", "当阳桥", "汉津渡", "江夏", "夏口", "柴桑", "赤壁", "华容道", "南郡", "荆州" };
	}

	/**
	 * Map 0 keeps list 0, and any other map n uses list n - 5. Map 6 gives list 1 and map 11 gives
	 * list 6, and skillLists holds lists 0 to 6.
	 */
	private static int mapIndex(int mapNo) {
		return (mapNo != 0) ? (mapNo - 6 + 1) : mapNo;
	}

	/**
	 * Draws the text four times in outlineColor, shifted one pixel left, right, up and down, then
	 * once in textColor on top. The outline must come first or it would cover the text. The color
	 * in effect before the call is put back at the end.
	 */
	public static void drawOutlinedText(final Graphics g, final String s, int x, int y, final int anchor, final int textColor, final int outlineColor) {
		final int previousColor = g.getColor();
		// BASELINE | HCENTER text is moved down 5 pixels.
		if (anchor == (Graphics.BASELINE | Graphics.HCENTER)) {
			y += 5;
		}
		g.setColor(outlineColor);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(textColor);
		g.drawString(s, x, y, anchor);
		g.setColor(previousColor);
	}

	public static void drawImageRegion(final Graphics graphics, final Image image, int srcX, int srcY, final int width, final int height, final int destX, final int destY, final int anchor, int rotation) {
		// map the stored orientation code to a drawRegion transform
		switch (rotation) {
		// Maps codes 0 to 5 to the MIDP Sprite transforms: none, ROT270, ROT180, ROT90, MIRROR and
		// MIRROR_ROT180. Any other code is passed to drawRegion unchanged.
		case 0: {
			rotation = 0;
			break;
		}
		case 1: {
			rotation = 6;
			break;
		}
		case 2: {
			rotation = 3;
			break;
		}
		case 3: {
			rotation = 5;
			break;
		}
		case 4: {
			rotation = 2;
			break;
		}
		case 5: {
			rotation = 1;
			break;
		}
		}
		// Clamps the source origin into the image. The width and height are not changed here; the
		// trim below handles an overrun.
		if (srcX < 0) {
			srcX = 0;
		}
		if (srcY < 0) {
			srcY = 0;
		}
		int drawWidth = width;
		int drawHeight = height;
		// Cuts the region back so drawRegion does not reject a region that extends past the image.
		// For an image 64 wide, with srcX 50 and width 20, drawWidth becomes 20 - 6 = 14.
		if (srcX + width > image.getWidth()) {
			drawWidth -= srcX + width - image.getWidth();
		}
		if (srcY + height > image.getHeight()) {
			drawHeight -= srcY + height - image.getHeight();
		}
		graphics.drawRegion(image, srcX, srcY, drawWidth, drawHeight, rotation, destX, destY, anchor);
		// Every call resets the clip to the full 176x208 screen.
		graphics.setClip(0, 0, 176, 208);
	}
	
	/**
	 * Leaves the graphics color set to color; unlike drawOutlinedText, it does not restore the
	 * previous one.
	 */
	public static void fillColorRect(final Graphics graphics, final int x, final int y, final int width, final int height, final int color) {
		graphics.setColor(color);
		graphics.fillRect(x, y, width, height);
	}

	/**
	 * Writes value in the given radix and pads on the left only. A value already at least width
	 * characters long is returned unchanged, and 7 with radix 10, width 3 and '0' gives "007".
	 */
	public static String padNumber(int value, final int radix, final int width, final char padChar) {
		String s = "";
		if ((s = Integer.toString(value, radix)).length() < width) {
			for (int i = width - s.length(); i > 0; --i) {
				s = padChar + s;
			}
		}
		return s;
	}

	/**
	 * Takes a group, not a full id. itemName takes a full id.
	 */
	public static String getItemName(final int itemType) {
		return GameData.itemTexts[itemType][0];
	}

	/**
	 * Categories are runs of groups from categoryStarts, and category 6 runs to the end of
	 * itemTable. -1 is in none.
	 */
	public static boolean isInCategory(final byte category, final int id) {
		// This guard is needed because -1 / 5 is 0 in Java, so without it -1 would count as group
		// 0 and fall in category 0.
		if (id < 0) {
			return false;
		}
		// For example, category 5 ends at group 51, so id 230 (group 46) is in it.
		final int end = (category == 6) ? itemTable.length : categoryStarts[category + 1];
		return categoryStarts[category] <= id / 5 && id / 5 < end;
	}

	/**
	 * The count for the full id, so each element variant of a group is counted on its own.
	 */
	public static int stockOf(final int id) {
		return itemCounts[id];
	}

	public static String itemName(final int id) {
		// All variants share the group's name, and itemSuffix adds the element label. The -1 check
		// is needed because -1 / 5 would otherwise read group 0.
		return (id < 0) ? "" : getItemName(id / 5);
	}

	/**
	 * There is no negative check, so callers must pass a real id; -1 would read group 0.
	 */
	public static String itemDesc(final int id) {
		return itemTexts[id / 5][1];
	}

	public static String itemSuffix(final int id) {
		return elementLabel(elementOf(id));
	}

	public static int price(final int id) {
		return itemTable[id / 5][0];
	}

	public static int requiredLevel(final int id) {
		return itemTable[id / 5][1];
	}

	public static int groupOf(final int id) {
		return id / 5;
	}

	/**
	 * The variant for equipment and stones, 5 for everything else and for -1.
	 */
	public static int elementOf(final int id) {
		// Consumables (category 5) and props (category 6 rows with level -1) have no element.
		// Stones share category 6 but have a level of 1 or more, so they keep id % 5. For example,
		// 258 is a stone of element 3, and 230 is a consumable and gives 5.
		if (id < 0 || isInCategory((byte) 5, id) || (isInCategory((byte) 6, id) && requiredLevel(id) == -1)) {
			return 5;
		}
		return id % 5;
	}

	public static int powerOf(final int id) {
		// Column 2, with the same -1 guard as itemName.
		return (id < 0) ? 0 : itemTable[id / 5][2];
	}

	public static int defenseOf(final int id) {
		return itemTable[id / 5][3];
	}

	/**
	 * Row positions 4 to 10 are the bonuses to the stats of the same index. The spear (ids 0 to 4)
	 * also carries the smelted attack, which equipItem adds to tallies[0][1] between taking the
	 * old bonuses off and putting the new ones on.
	 */
	public static int[] itemStatBonus(final int length, final int id) {
		// The caller picks the length. Positions 0 to 3 always stay 0, as does any position past
		// the end of the row.
		final int[] bonus = new int[length];
		if (id < 0) {
			return bonus;
		}
		final short[] row = itemTable[id / 5];
		for (int i = 4; i < row.length && i < length; ++i) {
			bonus[i] = row[i];
		}
		// Ids 0 to 4 are the five element variants of group 0.
		if (id < 5) {
			bonus[9] += tallies[0][1];
		}
		return bonus;
	}

	public static String elementLabel(final int element) {
		return (element == 5) ? "" : elementLabels[element];
	}

	/**
	 * 0 when a overcomes b, 1 when b overcomes a, 3 when b generates a, otherwise 2, also when
	 * either is 5.
	 */
	public static int elementRelation(final int a, final int b) {
		// Overcoming is checked before generating, so a pair where one overcomes the other never
		// returns 3. For example, (0, 1) gives 0 because overcomes[0] is 1; (1, 0) gives 1 because
		// overcomes[0] is 1; and (2, 0) gives 3 because generates[0] is 2.
		if (a == 5 || b == 5) {
			return 2;
		}
		if (overcomes[a] == b) {
			return 0;
		}
		if (overcomes[b] == a) {
			return 1;
		}
		if (generates[b] == a) {
			return 3;
		}
		return 2;
	}

	/**
	 * Each entry uses two rows, a stats row and a flag array, so the count is half the list
	 * length. List 0 has 14 rows, which gives 7 skills.
	 */
	public static int entryCount(final int table) {
		return skillLists[table].length >> 1;
	}

	/**
	 * Column 0 of the entry's even row, which is 1 for every skill in list 0 as initialised.
	 */
	public static boolean hasEntry(final int table, final int j) {
		return skillLists[table][j << 1][0] != 0;
	}

	/**
	 * Only j is used for the lookup, so every table shares the same names.
	 */
	public static String entryName(final int table, final int j) {
		return skillNames[j];
	}

	public static String entryDesc(final int table, final int j) {
		return skillDescs[j];
	}

	public static int entryLevel(final int table, final int j) {
		return skillLists[table][j << 1][6];
	}

	public static int entryCurrent(final int table, final int j) {
		return skillLists[table][j << 1][1];
	}

	/**
	 * Column 8, the uses per level.
	 */
	public static int entryMax(final int table, final int j) {
		return skillLists[table][j << 1][8];
	}

	public static int entryMpCost(final int table, final int j) {
		return skillLists[table][j << 1][2];
	}

	/**
	 * Only the hero (actor type 0) has a skill table; other types have no skills and give 0.
	 */
	private static int skillValue(final int type, final int s, final int k) {
		return (type == 0) ? skillLists[0][s << 1][k] : 0;
	}

	public static boolean hasSkill(final int type, final int s) {
		return skillValue(type, s, 0) != 0;
	}

	public static int skillMpCost(final int type, final int s) {
		return skillValue(type, s, 2);
	}

	public static int skillPower(final int type, final int s) {
		return skillValue(type, s, 3);
	}

	public static int skillRate(final int type, final int s) {
		return skillValue(type, s, 4);
	}

	public static int skillLevel(final int type, final int s) {
		return skillValue(type, s, 6);
	}

	/**
	 * Changes only column 1. The level (column 6) and the uses left to the next level (column 7)
	 * stay as they are.
	 */
	public static void addSkillUse(final int table, final int s, final int n) {
		skillLists[table][s << 1][1] += n;
	}

	public static String questName(final int quest) {
		return questTexts[quest][0];
	}

	public static String questDesc(final int quest) {
		return questTexts[quest][1];
	}

	/**
	 * For example, quest 9 needs hero level 10.
	 */
	public static boolean isUnlocked(final int quest, final int heroLevel) {
		return heroLevel >= questLevels[quest];
	}

	/**
	 * These setters overwrite the state without checking it, so calling takeQuest on a cleared
	 * quest sets it back to 1.
	 */
	public static void takeQuest(final int quest) {
		questStates[quest] = 1;
	}

	public static void finishQuest(final int quest) {
		questStates[quest] = 2;
	}

	public static void clearQuest(final int quest) {
		// Sets only the state and the reward flag; for example, quest 4 raises flags[3]. The exp,
		// gold and item in questRewards are not given out here.
		questStates[quest] = 3;
		if (questRewards[quest][3] != -1) {
			flags[questRewards[quest][3]] = true;
		}
	}

	/**
	 * True for states 1, 2 and 3. isPending is true for 1 only.
	 */
	public static boolean questTaken(final int quest) {
		return questStates[quest] >= 1;
	}

	public static boolean questFinished(final int quest) {
		return questStates[quest] >= 2;
	}

	public static boolean questCleared(final int quest) {
		return questStates[quest] == 3;
	}

	public static boolean isPending(final int quest) {
		return questStates[quest] == 1;
	}

	public static boolean isCompletable(final int quest) {
		return questStates[quest] == 2;
	}

	public static boolean isDone(final int quest) {
		return questStates[quest] == 3;
	}

	public static boolean isFlagSet(final int n) {
		return flags[n];
	}

	/**
	 * slot is action plus variant. Actor type 0 and types 6 and up have their own tables, and
	 * types 1 to 5 always give 0. E.g. type 0, slot 10 gives 11.
	 */
	public static int animationIndex(final int actorType, final int action, final int direction, final int variant) {
		// Actor type 0 uses rows 0 to 3 for one direction group and 4 to 7 for another, so
		// direction must stay below 4 to keep clear of the shared rows 8 to 12. For example, slot
		// 1 with direction 2 gives 6.
		final int slot = action + variant;
		if (actorType == 0) {
			if (slot == 0 || slot == 2 || slot == 3) {
				return direction;
			}
			if (slot == 1 || slot == 13) {
				return 4 + direction;
			}
			if (slot == 4 || slot == 5 || slot == 7 || slot == 8 || slot == 12 || slot == 14 || slot == 15) {
				return 8;
			}
			if (slot == 6) {
				return 9;
			}
			if (slot >= 9 && slot <= 11) {
				return slot + 1;
			}
		} else if (6 <= actorType) {
			if (slot == 6 || slot == 8) {
				return 2;
			}
			if (slot == 9) {
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Reads the odd row that follows the entry's even row. For example, map 0 entry 1 reads row 3,
	 * { 4, 5, 6 }.
	 */
	private static short[] getFlagArray(final int mapNo, final int entry) {
		final int mapIndex = mapIndex(mapNo);
		return GameData.skillLists[mapIndex][(entry << 1) + 1];
	}

	/**
	 * A linear search, and an empty array gives false.
	 */
	public static boolean containsFlag(final int mapNo, final int entry, final int value) {
		final short[] flagArray = getFlagArray(mapNo, entry);
		for (int i = 0; i < flagArray.length; ++i) {
			if (flagArray[i] == value) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Animation variants of an actor type; the plain art has one of each.
	 */
	public static int frameCount(final int type) {
		return 1;
	}

	/**
	 * Divides pixel coordinates by 16 with >> 4 to get cells, so (37, 20) is row 1, column 2. Any
	 * nonzero object cell counts as blocked.
	 */
	public static boolean isBlocked(final int x, final int y) {
		if (TileMap.objectMap[y >> 4][x >> 4] == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Percents of 0 or less and 100 or more return without using Random. Otherwise a new Random is
	 * made on each call and its value reduced to 0 to 99 before the comparison.
	 */
	public static boolean rollChance(final int percent) {
		if (percent <= 0) {
			return false;
		}
		if (percent >= 100) {
			return true;
		}
		if (Math.abs(new Random().nextInt()) % 100 <= percent) {
			return true;
		}
		return false;
	}

	/**
	 * Edge 0 compares with the first value and edge 1 with the last; any other edge gives false.
	 * The array must not be empty for edges 0 and 1.
	 */
	public static boolean matchesEdge(final int mapNo, final int entry, final int value, final int edge) {
		final short[] flagArray = getFlagArray(mapNo, entry);
		if (edge == 0) {
			return value == flagArray[0];
		}
		return edge == 1 && value == flagArray[flagArray.length - 1];
	}

	/**
	 * Builds "/res/" or "/UIres/" plus the name plus ".png". Any exception, such as a missing
	 * file, is swallowed and gives null, so callers must check for null.
	 */
	public static Image loadImage(final String fileName, final boolean fromResDir) {
		Image image = null;
		try {
			final String s = fromResDir ? "/res/" : "/UIres/";
			image = Image.createImage(s + fileName + ".png");
		} catch (Exception ex) {
		}
		return image;
	}

	/**
	 * Reads from the start of the file, and every count is a short placed before the values it
	 * counts. This must run before any drawing that uses clips, and a failure leaves the
	 * tables partly filled.
	 */
	public static void loadItemTables() {
		InputStream inStream = null;
		DataInputStream dataInStream = null;
		try {
			inStream = GameData.class.getResourceAsStream("/res/mapdata.item.bin");
			dataInStream = new DataInputStream(inStream);
			// The layout is nested counts: the clip count, then for each clip its length and that
			// many shorts. The animations follow as counts for types, actions, frames and values.
			GameData.clips = new short[dataInStream.readShort()][];
			for (int i = 0; i < GameData.clips.length; ++i) {
				GameData.clips[i] = new short[dataInStream.readShort()];
				for (int j = 0; j < GameData.clips[i].length; ++j) {
					GameData.clips[i][j] = dataInStream.readShort();
				}
			}
			GameData.actorAnimations = new short[dataInStream.readShort()][][][];
			for (int k = 0; k < GameData.actorAnimations.length; ++k) {
				GameData.actorAnimations[k] = new short[dataInStream.readShort()][][];
				for (int l = 0; l < GameData.actorAnimations[k].length; ++l) {
					GameData.actorAnimations[k][l] = new short[dataInStream.readShort()][];
					for (int m = 0; m < GameData.actorAnimations[k][l].length; ++m) {
						GameData.actorAnimations[k][l][m] = new short[dataInStream.readShort()];
						for (int q = 0; q < GameData.actorAnimations[k][l][m].length; ++q) {
							GameData.actorAnimations[k][l][m][q] = dataInStream.readShort();
						}
					}
				}
			}
			// Any exception before this point leaves the tables partly built. The finally block
			// drops the references whether or not the read succeeded.
			dataInStream.close();
			dataInStream = null;
			inStream = null;
		} catch (Exception ex) {
		} finally {
			dataInStream = null;
			inStream = null;
		}
	}

	/**
	 * Inclusive on all sides, and each pair of corners may come in either order. For example, x1 =
	 * 10 and x2 = 2 accept x from 2 to 10.
	 */
	public static boolean isWithinBounds(final int x, final int y, final int x1, final int y1, final int x2, final int y2) {
		if (x1 > x2) {
			if (x > x1 || x < x2) {
				return false;
			}
		} else if (x < x1 || x > x2) {
			return false;
		}
		if (y1 > y2) {
			if (y > y1 || y < y2) {
				return false;
			}
		} else if (y < y1 || y > y2) {
			return false;
		}
		return true;
	}

	/**
	 * Frame i starts at the sum of the durations before it, and the last start at or below tick
	 * wins. For durations { 3, 2 }, the starts are 0 and 3 and the total is 5, so tick 4 draws
	 * frame 1 and returns 0. The tick therefore cycles from 0 to 4.
	 */
	public static int drawAnimated(final Graphics g, final int actorType, final int actionId, final int posX, final int posY, int tick) {
		int totalTicks = 0;
		int frame = 0;
		for (int i = 0; i < Midlet.frameDurations[actorType][actionId].length; ++i) {
			if (tick >= totalTicks) {
				frame = i;
			}
			totalTicks += Midlet.frameDurations[actorType][actionId][i];
		}
		if (tick >= totalTicks - 1) {
			tick = 0;
		} else {
			++tick;
		}
		int count = GameData.actorAnimations[actorType][actionId][frame].length / 3;
		if (count == 0) {
			count = 1;
		}
		for (int k = 0; k < count; ++k) {
			final int clipId = GameData.actorAnimations[actorType][actionId][frame][k * 3 + 0];
			final int offsetX = GameData.actorAnimations[actorType][actionId][frame][k * 3 + 1];
			final int offsetY = GameData.actorAnimations[actorType][actionId][frame][k * 3 + 2];
			// A clip with five values has no rotation code and is drawn with transform 0.
			final int transform = (GameData.clips[clipId].length == 6) ? GameData.clips[clipId][5] : 0;
			// Centres the clip on the actor position plus its offset, and anchor 0 means top-left
			// for drawRegion. A clip 20 by 30 at offset (4, -6) from (100, 100) is drawn at (94,
			// 79). drawImageRegion also resets the clip to the full screen after each part.
			drawImageRegion(g, GameScreen.cachedImages[GameData.clips[clipId][0]], GameData.clips[clipId][1], GameData.clips[clipId][2], GameData.clips[clipId][3], GameData.clips[clipId][4], posX + offsetX - (GameData.clips[clipId][3] >> 1), posY + offsetY - (GameData.clips[clipId][4] >> 1), 0, transform);
		}
		return tick;
	}
	
}
