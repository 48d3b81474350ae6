/*
 * Drives a key-controlled fighter: each call to tick maps a key press to a direction action, runs
 * the handler for the current state in attrs[5] and returns how many ticks to rest. The handlers
 * advance animFrame and move to another state through setState once the animation value in
 * attrs[7], written by render, reaches 0. The same class runs a sliding-tile puzzle on TileMap
 * with shared static cell flags, a five-key code sequence and a countdown timer. It also keeps
 * equipment bonuses in stats and tallies experience, gold and drops after a kill.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameScene extends Fighter implements Renderable {
    /**
     * Keypad codes that initCode draws from when it builds the five-key code.
     */
    public static final byte[] symbols;
    // Grid cells (column, row) checked by the tile puzzle
    public static final byte[][] cellCoords;
    /**
     * Slide direction chosen by applyCommand and followed by moveHero: 0 decreases x, 1 increases
     * x, 2 decreases y, 3 increases y, the same numbering action uses.
     */
    public int direction;
    public static int tickCount;
    public static boolean paused;
    public static boolean timerRunning;
    public static byte[] code;
    /**
     * Created on the first updateProgress call as experience string, gold string, then a Hashtable
     * from drop id string to count string; null until then.
     */
    public Vector progress;
    public Vector questIds = new Vector();
    /**
     * Item id that applyPending passes to useItemSlot; 0 until assigned.
     */
    public int pendingItem = 0;
    public static byte mode;
    private int action;
    public Vector queue = new Vector();
    public static boolean codeMode;
    /**
     * Parallel to code: entry i turns true once key i of the sequence has been entered.
     */
    public static boolean[] codeFound;
    public static boolean codeSolved = false;
    /**
     * One flag per cellCoords entry, 1 when that cell's tile is 53; probeTile ignores cells
     * already marked 1.
     */
    public static byte[] cellDone;
    public static int timerTicks;
    public static int timerLimit;

    /**
     * restTicks is reset before dispatch so only the handler run this tick can set it, and the
     * timer counts down first on every call whatever the state. States with no case, such as 10,
     * do nothing.
     */
    public int tick(int key) {
        tickTimer();
        restTicks = 0;
        mapKey(key);
        switch(attrs[5]) {
            case 0:
                stand();
                break;
            case 1:
                tryMove();
                break;
            case 2:
                noOp();
                break;
            case 3:
                idleAction();
                break;
            case 4:
                useItem();
                break;
            case 5:
                cancelAction();
                break;
            case 6:
                waitAndRest();
                break;
            case 7:
                skipTurn();
                break;
            case 8:
                endGame();
                break;
            case 9:
                finishSkill();
                break;
            default:
                break;
            case 11:
                restTicks = moveTowardTarget();
                break;
            case 12:
                idle();
                break;
            case 13:
                doAttack();
                break;
            case 14:
                waitTurn();
                break;
            case 15:
                applyCommand();
                break;
            case 16:
                moveHero();
                break;
            case 17:
                scriptedWalk();
        }

        // A dead fighter always reports 100 rest ticks, overriding whatever the handler set.
        if (isDead()) {
            restTicks = 100;
        }

        return restTicks;
    }

    public void waitTurn() {
        ++animFrame;
        // attrs[7] is the value render() got back from drawAnimated. The state change waits until
        // at least two ticks have passed and the animation has reported 0.
        if (animFrame > 1 && attrs[7] == 0) {
            setState(7);
        }

    }

    public void noOp() {
    }

    /**
     * Same wait as doAttack, but it also fires useSkill once the animation ends.
     */
    public void finishSkill() {
        ++animFrame;
        if (animFrame > 1 && attrs[7] == 0) {
            setState(5);
            useSkill();
            restTicks = 1;
        }

    }

    public void doAttack() {
        ++animFrame;
        if (animFrame > 1 && attrs[7] == 0) {
            setState(5);
            restTicks = 1;
        }

    }

    public void skipTurn() {
    }

    /**
     * Counts frames without consulting attrs[7]; once animFrame passes 10 the fighter is hidden
     * and rests 100 ticks.
     */
    public void endGame() {
        ++animFrame;
        if (animFrame > 10) {
            visible = false;
            restTicks = 100;
        }

    }

    /**
     * Same wait as doAttack, but it leaves restTicks at 0.
     */
    public void waitAndRest() {
        ++animFrame;
        if (animFrame > 1 && attrs[7] == 0) {
            setState(5);
        }

    }

    public void idle() {
    }

    public void useItem() {
        ++animFrame;
        if (animFrame > 1 && attrs[7] == 0) {
            setState(5);
            restTicks = 1;
        }

    }

    public void cancelAction() {
    }

    /**
     * Runs in state 1: a direction action turns the fighter to face it and takes a step, while no
     * direction (action 4) returns to state 0.
     */
    public void tryMove() {
        switch(action) {
            case 0:
            case 1:
            case 2:
            case 3:
                if (attrs[6] != action) {
                    attrs[6] = action;
                }

                // On map 5, two tiles start a scripted walk instead of a step. Targets are
                // tile centres: stepping right from (19,14) goes to 20*16+8=328, 14*16+8=232.
                // Stepping down from (40,15) goes to 648, 16*16+8=264.
                if (TileMap.mapId == 5 && attrs[1] >> 4 == 19 && attrs[2] >> 4 == 14 && action == 1) {
                    this.setTarget(328, 232, attrs[6]);
                    this.setState(17);
                } else if (TileMap.mapId == 5 && attrs[1] >> 4 == 40 && attrs[2] >> 4 == 15 && action == 3) {
                    this.setTarget(648, 264, attrs[6]);
                    this.setState(17);
                } else {
                    this.moveStep(action);
                }
                break;
            case 4:
                this.setState(0);
                break;
            default:
                break;
        }

    }

    /**
     * State 0: a direction press turns the fighter that way and switches to state 1, so the step
     * itself happens on a later tick in tryMove; action 4 leaves it standing.
     */
    public void stand() {
        switch(action) {
            case 0:
            case 1:
            case 2:
            case 3:
                if (attrs[6] != action) {
                    attrs[6] = action;
                }

                this.setState(1);
            default:
        }
    }

    public void idleAction() {
    }

    /**
     * State 16 slides one pixel per tick in direction, moving the overlay marker stats[0] from the
     * old pixel to the new one. The slide ends when probeTile reports a 53 tile ahead (2) or that
     * the hero sits on the centre of an unfinished puzzle cell (3 or more); the hero's tile then
     * becomes 53, every cellDone flag is recomputed and control returns to state 15.
     */
    public void moveHero() {
        int i = this.probeTile(this.direction);
        if (i != 2 && i < 3) {
            GameScreen.gameMap.setOverlayAtPixel(attrs[1], attrs[2], (byte)0);
            switch(this.direction) {
                case 0:
                    --attrs[1];
                    break;
                case 1:
                    ++attrs[1];
                    break;
                case 2:
                    --attrs[2];
                    break;
                case 3:
                    ++attrs[2];
            }

            this.setGridPos(attrs[1], attrs[2]);
            this.setPosition(attrs[1], attrs[2]);
            GameScreen.gameMap.setOverlayAtPixel(attrs[1], attrs[2], (byte)stats[0]);
        } else {
            this.setState(15);
            TileMap.tileMap[attrs[2] >> 4][attrs[1] >> 4] = 53;
            GameScreen.gameMap.markDirty();

            // Rebuilding every flag from the map rather than only the current one keeps cellDone
            // in step when a cell's 53 tile was reset, as applyCommand does to the tile a slide
            // starts from.
            for(i = 0; i < cellCoords.length; ++i) {
                if (TileMap.tileMap[cellCoords[i][1]][cellCoords[i][0]] == 53) {
                    cellDone[i] = 1;
                } else {
                    cellDone[i] = 0;
                }
            }
        }

    }

    /**
     * State 17 walks to the target set before entering it and, once moveTowardTarget returns
     * Integer.MAX_VALUE, hands control back to the puzzle in state 15.
     */
    public void scriptedWalk() {
        if (this.moveTowardTarget() == Integer.MAX_VALUE) {
            this.setState(15);
        }

    }

    /**
     * State 15 reads one direction and acts on what probeTile finds there: open floor starts a
     * slide, a 9 tile leads out of the puzzle, and an adjacent 53 tile is walked onto.
     */
    public void applyCommand() {
        if (this.action != 4) {
            int probe = this.probeTile(this.action);
            attrs[6] = this.action;
            switch(probe) {
                case 0:
                    // A slide starts only when canStepTo sees it will end on a 53 tile or a puzzle
                    // cell; the tile being left becomes 43 so it reads as open floor again.
                    if (this.canStepTo(this.action)) {
                        this.direction = this.action;
                        this.setState(16);
                        TileMap.tileMap[attrs[2] >> 4][attrs[1] >> 4] = 43;
                        GameScreen.gameMap.markDirty();
                    }
                    break;
                case 1:
                    // The exit targets are the centres of (19,14) facing 0 and (40,15) facing 2:
                    // 19*16+8=312, 14*16+8=232, and 40*16+8=648, 15*16+8=248. A hero in column 20
                    // goes to the first, any other to the second.
                    if (attrs[1] >> 4 == 20) {
                        this.setTarget(312, 232, 0);
                    } else {
                        this.setTarget(648, 248, 2);
                    }

                    GameScreen.difficulty = 1;
                    this.setState(11);
                    break;
                case 2:
                    // Walks onto the centre of the neighbouring 53 tile; from tile (22,9) facing 0
                    // the target is 21*16+8=344, 9*16+8=152.
                    int col = attrs[1] >> 4;
                    int row = attrs[2] >> 4;
                    switch(attrs[6]) {
                        case 0:
                            --col;
                            break;
                        case 1:
                            ++col;
                            break;
                        case 2:
                            --row;
                            break;
                        case 3:
                            ++row;
                    }

                    this.setTarget((col << 4) + 8, (row << 4) + 8, attrs[6]);
                    this.setState(17);
            }
        }

    }

    /**
     * Adds the current equipment bonuses to stats; equipItem pairs it with removeStats so each
     * bonus is counted once.
     */
    private void addAllStats() {
        int[] deltas = this.collectStatDeltas();

        for(int i = 0; i < stats.length; ++i) {
            stats[i] += deltas[i];
        }

    }

    /**
     * Caps stats[5] at stats[7].
     */
    public void healHp(int amount) {
        stats[5] += amount;
        if (stats[5] > stats[7]) {
            stats[5] = stats[7];
        }

    }

    /**
     * Floors stats[25] at 0, with no upper bound.
     */
    public void adjustEnergy(int amount) {
        stats[25] += amount;
        if (stats[25] < 0) {
            stats[25] = 0;
        }

    }

    /**
     * Returns element and power. When n is not -1 it replaces the equipped item of its own
     * category, so the result previews equipping n without touching stats. The weapon's element
     * and power are the starting point, and element 5 ends early with power 0.
     */
    public int[] computeElement(int n) {
        int weapon = stats[18];
        int armour = stats[19];
        int shoes = stats[20];
        int ring = stats[21];
        int amulet = stats[22];
        if (n != -1) {
            if (GameData.isInCategory((byte)0, n)) {
                weapon = n;
            } else if (GameData.isInCategory((byte)1, n)) {
                armour = n;
            } else if (GameData.isInCategory((byte)2, n)) {
                shoes = n;
            } else if (GameData.isInCategory((byte)3, n)) {
                ring = n;
            } else if (GameData.isInCategory((byte)4, n)) {
                amulet = n;
            }
        }

        int element = GameData.elementOf(weapon);
        int power = GameData.powerOf(weapon);
        if (element == 5) {
            return new int[]{element, 0};
        } else {
            int[] elements = new int[4];
            int[] powers = new int[4];
            elements[0] = GameData.elementOf(armour);
            elements[1] = GameData.elementOf(shoes);
            elements[2] = GameData.elementOf(ring);
            elements[3] = GameData.elementOf(amulet);
            powers[0] = GameData.powerOf(armour);
            powers[1] = GameData.powerOf(shoes);
            powers[2] = GameData.powerOf(ring);
            powers[3] = GameData.powerOf(amulet);

            // Each of the other four items shifts the power by its own power according to how its
            // element relates to the weapon's: relation 1 subtracts, relation 3 adds, any other
            // leaves it. Weapon power 10, armour at relation 1 with power 4 and ring at relation 3
            // with power 3 give 10-4+3=9, and the result never drops below 0.
            for(int i = 0; i < elements.length; ++i) {
                switch(GameData.elementRelation(element, elements[i])) {
                    case 0:
                    default:
                        break;
                    case 1:
                        power -= powers[i];
                        break;
                    case 3:
                        power += powers[i];
                }
            }

            if (power < 0) {
                power = 0;
            }

            return new int[]{element, power};
        }
    }

    /**
     * Scans from the hero's tile in dir over consecutive 43 tiles. It returns true on reaching a
     * 53 tile, or a 43 tile listed in cellCoords, and false on any other tile or when the scan
     * runs out of map; the cell check happens only on 43 tiles.
     */
    private boolean canStepTo(int dir) {
        int col = attrs[1] >> 4;
        int row = attrs[2] >> 4;
        switch(dir) {
            case 0:
                for(--col; col > 0; --col) {
                    if (TileMap.tileMap[row][col] != 43) {
                        if (TileMap.tileMap[row][col] == 53) {
                            return true;
                        }
                        break;
                    }

                    for(int i1 = cellCoords.length - 1; i1 >= 0; --i1) {
                        if (cellCoords[i1][0] == col && cellCoords[i1][1] == row) {
                            return true;
                        }
                    }
                }
                break;
            case 1:
                for(++col; col < TileMap.tileMap[0].length; ++col) {
                    if (TileMap.tileMap[row][col] != 43) {
                        if (TileMap.tileMap[row][col] == 53) {
                            return true;
                        }
                        break;
                    }

                    for(int j1 = cellCoords.length - 1; j1 >= 0; --j1) {
                        if (cellCoords[j1][0] == col && cellCoords[j1][1] == row) {
                            return true;
                        }
                    }
                }
                break;
            case 2:
                for(--row; row > 0; --row) {
                    if (TileMap.tileMap[row][col] != 43) {
                        if (TileMap.tileMap[row][col] == 53) {
                            return true;
                        }
                        break;
                    }

                    for(int k1 = cellCoords.length - 1; k1 >= 0; --k1) {
                        if (cellCoords[k1][0] == col && cellCoords[k1][1] == row) {
                            return true;
                        }
                    }
                }
                break;
            case 3:
                for(++row; row < TileMap.tileMap.length; ++row) {
                    if (TileMap.tileMap[row][col] != 43) {
                        if (TileMap.tileMap[row][col] == 53) {
                            return true;
                        }
                        break;
                    }

                    for(int l1 = cellCoords.length - 1; l1 >= 0; --l1) {
                        if (cellCoords[l1][0] == col && cellCoords[l1][1] == row) {
                            return true;
                        }
                    }
                }
        }

        return false;
    }

    private void removeStats() {
        int[] deltas = this.collectStatDeltas();

        for(int i = 0; i < stats.length; ++i) {
            stats[i] -= deltas[i];
        }

    }

    /**
     * Only the first entry not yet found is compared, so a wrong key is ignored and keys must
     * arrive in order. Matching the fifth entry sets codeSolved and drops code, which makes later
     * calls no-ops.
     */
    public void enterCode(int key) {
        if (code != null) {
            int i;
            for(i = 0; i < 5; ++i) {
                if (!codeFound[i]) {
                    if (key == code[i]) {
                        codeFound[i] = true;
                        if (i == 4) {
                            codeSolved = true;
                            code = null;
                            return;
                        }
                    }

                    return;
                }
            }

        }
    }

    /**
     * Only category 5 items do anything. Group 49 with actionType 1 ends the current action, group
     * 50 starts the timer, and anything else, group 49 included when actionType is not 1, adds its
     * stat bonuses with stats[5] capped at stats[7] and stats[6] at stats[8].
     */
    public void useItemSlot(int itemId) {
        if (GameData.isInCategory((byte)5, itemId)) {
            if (itemId / 5 == 49 && this.actionType == 1) {
                this.finishAction();
            } else if (itemId / 5 == 50) {
                this.startTimer();
            } else {
                int[] consumables = GameData.itemStatBonus(this.stats.length, itemId);

                for(int j = 0; j < this.stats.length; ++j) {
                    stats[j] += consumables[j];
                    if (j == 5 && stats[5] > stats[7]) {
                        stats[5] = stats[7];
                    }

                    if (j == 6 && stats[6] > stats[8]) {
                        this.stats[6] = this.stats[8];
                    }
                }
            }

            // The count at itemId drops by one whichever branch ran, and never goes below 0.
            GameData.itemCounts[itemId]--;
            if (GameData.itemCounts[itemId] < 0) {
                GameData.itemCounts[itemId] = 0;
            }
        }

    }

    /**
     * Builds a fresh five-key code from symbols; each draw is independent, so the same key may
     * appear more than once.
     */
    public void initCode() {
        codeMode = true;
        code = new byte[5];
        codeFound = new boolean[5];

        for(int i = 0; i < 5; ++i) {
            int j = Math.abs(random.nextInt()) % symbols.length;
            code[i] = symbols[j];
            codeFound[i] = false;
        }

    }

    /**
     * Adds one defeated enemy's rewards to progress: experience from its stats[11], gold from
     * stats[12] when a roll on stats[17] succeeds, and item drops counted by id. npc must be an
     * EnemyBrain, or the cast throws ClassCastException.
     */
    public void updateProgress(Fighter npc, boolean bonusDrop) {
        String key;
        int exp = 0;
        int gold = 0;
        Hashtable dropCounts;
        if (this.progress == null) {
            this.progress = new Vector();
            dropCounts = new Hashtable();
            this.progress.addElement(String.valueOf(0));
            this.progress.addElement(String.valueOf(0));
            this.progress.addElement(dropCounts);
        } else {
            exp = Integer.parseInt((String)this.progress.elementAt(0));
            gold = Integer.parseInt((String)this.progress.elementAt(1));
            dropCounts = (Hashtable)this.progress.elementAt(2);
        }

        EnemyBrain enemy = (EnemyBrain)npc;
        exp += enemy.stats[11];
        if (GameData.rollChance(enemy.stats[17])) {
            gold += enemy.stats[12];
        }

        // drops holds pairs of (percent chance, item id).
        for(int i = 0; i < enemy.drops.length; i += 2) {
            if (GameData.rollChance(enemy.drops[i])) {
                int dropId = enemy.drops[i + 1];
                // A drop id with variant 4 takes the enemy's element as its variant instead, so id
                // 29 with element 2 becomes 25+2=27.
                if (dropId % 5 == 4) {
                    dropId = dropId / 5 * 5 + npc.getElement();
                }

                key = String.valueOf(dropId);
                if (!dropCounts.containsKey(key)) {
                    dropCounts.put(key, String.valueOf(1));
                } else {
                    dropCounts.put(key, String.valueOf(1 + Integer.parseInt((String)dropCounts.get(key))));
                }
            }
        }

        int group;
        // The bonus item is variant 0 of the first group from categoryStarts[6] onward whose
        // required level equals the enemy's level stats[2]; when none matches, nothing is added.
        if (bonusDrop && GameData.rollChance(60)) {
            key = null;

            for(group = GameData.categoryStarts[6]; group < GameData.itemTable.length; ++group) {
                if (GameData.requiredLevel(group * 5) == npc.stats[2]) {
                    key = String.valueOf(group * 5);
                    break;
                }
            }

            if (key != null) {
                if (!dropCounts.containsKey(key)) {
                    dropCounts.put(key, String.valueOf(1));
                } else {
                    dropCounts.put(key, String.valueOf(1 + Integer.parseInt((String)dropCounts.get(key))));
                }
            }
        }

        // Quest 3 collects item 280 from enemy types 34 and 35 at 50 percent per kill, up to three
        // in total, and the third one finishes the quest.
        if (!GameData.questFinished(3) && GameData.questTaken(3) && !GameData.questCleared(3) && (enemy.attrs[0] == 34 || enemy.attrs[0] == 35) && GameData.rollChance(50) && GameData.quest3Count < 3) {
            key = String.valueOf(280);
            if (!dropCounts.containsKey(key)) {
                ++GameData.quest3Count;
                dropCounts.put(key, String.valueOf(1));
            } else {
                ++GameData.quest3Count;
                dropCounts.put(key, String.valueOf(1 + Integer.parseInt((String)dropCounts.get(key))));
            }

            if (GameData.quest3Count == 3) {
                GameData.finishQuest(3);
            }
        }

        // Quest 8 finishes after ten kills of types 36 or 37; every such kill counts, with no
        // roll.
        if (!GameData.questFinished(8) && GameData.questTaken(8) && !GameData.questCleared(8) && (enemy.attrs[0] == 36 || enemy.attrs[0] == 37)) {
            ++GameData.quest8Count;
            if (GameData.quest8Count >= 10) {
                GameData.finishQuest(8);
            }
        }

        // Killing type 38 while quest 9 is active finishes it and sets items 325 and 330 to a
        // count of 1, replacing any count already there.
        if (!GameData.questFinished(9) && GameData.questTaken(9) && !GameData.questCleared(9) && enemy.attrs[0] == 38) {
            GameData.finishQuest(9);
            dropCounts.put(String.valueOf(325), String.valueOf(1));
            dropCounts.put(String.valueOf(330), String.valueOf(1));
        }

        // Each slot is removed and reinserted at its own index, which keeps the three-element
        // layout that the parsing above expects on the next call.
        this.progress.removeElementAt(0);
        this.progress.insertElementAt(String.valueOf(exp), 0);
        this.progress.removeElementAt(1);
        this.progress.insertElementAt(String.valueOf(gold), 1);
        this.progress.removeElementAt(2);
        this.progress.insertElementAt(dropCounts, 2);
    }

    /**
     * Sums the bonus arrays of the five equipment slots stats[18] to stats[22], one entry per
     * stat.
     */
    public int[] collectStatDeltas() {
        int[] sum = new int[this.stats.length];

        for(int i = 0; i < sum.length; ++i) {
            sum[i] = 0;
        }

        int[] s0 = GameData.itemStatBonus(this.stats.length, this.stats[18]);
        int[] s1 = GameData.itemStatBonus(this.stats.length, this.stats[19]);
        int[] s2 = GameData.itemStatBonus(this.stats.length, this.stats[20]);
        int[] s3 = GameData.itemStatBonus(this.stats.length, this.stats[21]);
        int[] s4 = GameData.itemStatBonus(this.stats.length, this.stats[22]);

        for(int i = 0; i < sum.length; ++i) {
            sum[i] += s0[i] + s1[i] + s2[i] + s3[i] + s4[i];
        }

        return sum;
    }

    public void addItemAt(int group, int variant, int count) {
        this.addItemCount(group * 5 + variant, count);
    }

    /**
     * Category 5 ids collapse to variant 0 of their group, so 253 is counted under 250; other
     * categories keep a count per variant.
     */
    public void addItemCount(int id, int count) {
        if (GameData.isInCategory((byte)5, id)) {
            id = id / 5 * 5;
        }

        GameData.itemCounts[id] += count;
    }

    /**
     * Sets action to 0 to 3 for a direction, or 4 when the key is none of these; each direction
     * accepts both a small code from 1 to 4 and a number key 2, 8, 4 or 6.
     */
    public void mapKey(int key) {
        this.action = 4;
        switch(key) {
            case 1:
            case Canvas.KEY_NUM2:
                this.action = 2;
                break;
            case 2:
            case Canvas.KEY_NUM8:
                this.action = 3;
                break;
            case 3:
            case Canvas.KEY_NUM4:
                this.action = 0;
                break;
            case 4:
            case Canvas.KEY_NUM6:
                this.action = 1;
        }

    }

    public void addGold(int amount) {
        this.stats[12] += amount;
    }

    /**
     * Applies the same category 5 collapse as addItemCount, with the count floored at 0.
     */
    public void removeItemAt(int group, int variant, int count) {
        int id = group * 5 + variant;
        if (GameData.isInCategory((byte)5, id)) {
            id = group * 5;
        }

        GameData.itemCounts[id] -= count;
        if (GameData.itemCounts[id] < 0) {
            GameData.itemCounts[id] = 0;
        }

    }

    public void spendGold(int amount) {
        this.stats[12] -= amount;
        if (this.stats[12] < 0) {
            this.stats[12] = 0;
        }

    }

    /**
     * Returns -1 at once for dir 4. Otherwise, standing exactly on the centre of an unfinished
     * puzzle cell returns 3 plus its index whatever dir is; failing that, the tile 9 pixels ahead
     * gives 0 for 43, 1 for 9, 2 for 53 and -1 for anything else. From a tile centre this lands on
     * the neighbour: x=328 in column 20 probes 337, column 21.
     */
    public int probeTile(int dir) {
        int probeX = attrs[1];
        int probeY = attrs[2];
        switch(dir) {
            case 0:
                probeX = probeX - 9;
                break;
            case 1:
                probeX = probeX + 9;
                break;
            case 2:
                probeY = probeY - 9;
                break;
            case 3:
                probeY += 9;
                break;
            case 4:
                return -1;
        }

        int probeCol = probeX >> 4;
        int probeRow = probeY >> 4;

        for(int cell = 0; cell < cellCoords.length; ++cell) {
            if (cellDone[cell] == 0 && attrs[1] == (cellCoords[cell][0] << 4) + 8 && attrs[2] == (cellCoords[cell][1] << 4) + 8) {
                return 3 + cell;
            }
        }

        if (TileMap.tileMap[probeRow][probeCol] == 43) {
            return 0;
        } else {
            if (TileMap.tileMap[probeRow][probeCol] == 9) {
                return 1;
            } else {
                return TileMap.tileMap[probeRow][probeCol] == 53 ? 2 : -1;
            }
        }
    }

    /**
     * Bonuses of the old equipment are subtracted before the slot changes and the new totals added
     * after, so no bonus is held twice; reversing the order would subtract the new item's bonus
     * instead of the old one. The element is reset to 5 with power 0 in between and then
     * recomputed from the slots.
     */
    public void equipItem(int itemId, boolean equip, int amount) {
        int slotIdx = -1;
        this.removeStats();
        this.setElement(5);
        this.setElementPower(0);
        if (GameData.isInCategory((byte)0, itemId)) {
            slotIdx = 18;
            if (itemId < 5) {
                // Weapons with ids below 5 also add amount to tallies[0][1].
                GameData.tallies[0][1] += amount;
            }
        } else if (GameData.isInCategory((byte)1, itemId)) {
            slotIdx = 19;
        } else if (GameData.isInCategory((byte)2, itemId)) {
            slotIdx = 20;
        } else if (GameData.isInCategory((byte)3, itemId)) {
            slotIdx = 21;
        } else if (GameData.isInCategory((byte)4, itemId)) {
            slotIdx = 22;
        }

        if (slotIdx != -1) {
            // With equip false the slot is emptied to -1.
            this.stats[slotIdx] = equip ? itemId : -1;
        }

        this.addAllStats();
        int[] info = this.computeElement(-1);
        this.setElement(info[0]);
        this.setElementPower(info[1]);
    }

    public void resetCode() {
        code = null;
        codeFound = null;
        codeSolved = false;
        codeMode = false;
        this.stats[16] = 0;
    }

    /**
     * Stores the base values, then adds equipment bonuses and recomputes the element; applyState
     * below stores a snapshot as is, without either step.
     */
    public void setStats(int[] stats) {
        super.setStats(stats);
        this.addAllStats();
        int[] info = this.computeElement(-1);
        this.setElement(info[0]);
        this.setElementPower(info[1]);
    }

    public void applyState(int[] snapshot) {
        super.setStats(snapshot);
    }

    public void startTimer() {
        // tickTimer runs once per tick call, so the timer lasts 303 ticks.
        timerTicks = 303;
        timerRunning = true;
        // timerLimit is three times stats[9] and is cleared to 0 by tickTimer when the countdown
        // runs out.
        timerLimit = this.stats[9] * 3;
    }

    /**
     * Maps the logic state to an animation state before drawing and keeps drawAnimated's return
     * value in attrs[7], which the waiting handlers read on the next tick.
     */
    public void render(Graphics g, int screenX, int screenY) {
        int animOffset = 0;
        int animIndex = 0;
        int visualState = attrs[5];
        // State 15 is drawn as 16, states 11 and 17 use state 1's animation, and any other state
        // above 9 uses the last frame offset, frameCount minus 1.
        if (attrs[5] == 15) {
            visualState = 16;
        }

        switch(attrs[5]) {
            case 2:
                // States 2 and 8 are drawn from animation value 0 on every frame.
                visualState = 0;
                attrs[7] = 0;
                break;
            case 9:
                animOffset = this.skillType;
                break;
            case 11:
            case 17:
                visualState = 1;
                break;
            default:
                if (attrs[5] > 9) {
                    animOffset = GameData.frameCount(attrs[0]) - 1;
                }
        }

        if (attrs[5] == 8) {
            visualState = 6;
            attrs[7] = 0;
        }

        animIndex = GameData.animationIndex(attrs[0], visualState, attrs[6], animOffset);
        attrs[7] = GameData.drawAnimated(g, attrs[0], animIndex, screenX, screenY, attrs[7]);
        // The HP bar appears only with skin 2 and only in states 5 to 8.
        if (GameScreen.currentSkin == 2 && (attrs[5] == 5 || attrs[5] == 6 || attrs[5] == 7 || attrs[5] == 8)) {
            this.drawHpBar(g, screenX, screenY, 16711680);
        }

        this.drawFloatingTexts(g, screenX, screenY);
        this.renderIfActive(g, screenX, screenY);
    }

    /**
     * Counts down only while timerRunning; on reaching 0 it stops and clears timerLimit.
     */
    public void tickTimer() {
        if (timerRunning) {
            --timerTicks;
            if (timerTicks <= 0) {
                timerTicks = 0;
                timerRunning = false;
                timerLimit = 0;
            }
        }

    }

    /**
     * Surplus experience carries over, so 60 against a threshold stats[17] of 48 leaves 12. One
     * level at most is gained per call, returning the new level, or -1 when experience falls
     * short.
     */
    public int tryLevelUp() {
        if (stats[11] >= stats[17]) {
            stats[11] -= stats[17];
            int newLevel = stats[2] + 1;
            this.computeLevelStats(newLevel);
            return newLevel;
        } else {
            return -1;
        }
    }

    /**
     * For level 1: base 12, pool 144/5+12+7=47, pool50 23, pool30 14, pool15 7. That gives
     * stats[2]=1, stats[4]=4, stats[5] and stats[7]=119, stats[6] and stats[8]=28, stats[9]=13,
     * stats[10]=11 and the next threshold stats[17]=288-240=48. Other entries are copied, and
     * setStats then adds equipment bonuses.
     */
    public void computeLevelStats(int level) {
        int base = 11 + level;
        int pool = base * base / 5 + base + 7;
        int pool50 = pool * 50 / 100;
        int pool30 = pool * 30 / 100;
        int pool15 = pool * 15 / 100;
        this.setStats(new int[]{this.stats[0], this.stats[1], base - 11, this.stats[3], pool30 / 3, pool50 * 3 + 50, pool15 * 4, pool50 * 3 + 50, pool15 * 4, pool50 - 10, pool50 / 2, this.stats[11], this.stats[12], this.stats[13], this.stats[14], this.stats[15], this.stats[16], base * base * 2 - 20 * base, this.stats[18], this.stats[19], this.stats[20], this.stats[21], this.stats[22], this.stats[23], this.stats[24], this.stats[25]});
    }

    /**
     * Uses the item stored in pendingItem, then enters state 13, whose doAttack handler waits for
     * the animation before returning to state 5.
     */
    public void applyPending() {
        this.useItemSlot(this.pendingItem);
        this.setState(13);
    }

    static {
        // symbols holds the number keys 1 to 8.
        symbols = new byte[]{Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8};
        cellCoords = new byte[][]{{21, 9}, {24, 9}, {30, 9}, {27, 12}, {20, 14}, {24, 14}, {40, 16}, {27, 17}, {33, 17}, {21, 19}, {24, 19}, {31, 14}, {21, 23}, {27, 23}, {31, 23}, {33, 23}, {40, 23}};
        codeMode = false;
        mode = 0;
    }
}
