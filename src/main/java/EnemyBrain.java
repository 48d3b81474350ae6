/*
 * Runs an enemy fighter as a per-tick state machine keyed on attrs[5]: tick dispatches to one
 * handler per state, and each handler either acts (wandering, walking, chasing the player,
 * exploding into shards) or calls setState to choose the next state. Sight and contact checks test
 * the player's attrs[1] and attrs[2] against boxes built from this enemy's position and stats.
 * render reads the same state to choose an animation and, in state 8, draws the shards that
 * explode creates and moves. setStats rebuilds stats and rerolls the element; initForLevel derives
 * stats from a difficulty factor.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Enemy fighter driven by the state held in attrs[5]. tick advances one tick of that state,
 * and render draws it.
 */
public class EnemyBrain extends Fighter {

    private final int facingY;
    private final int SPAWN_COOLDOWN_BASE;
    private final int SIGHT_RANGE;
    private final int STEP_SIZE;
    public boolean dying;
    public short[] drops;
    /**
     * Each element is an int[5] shard: x and y offsets, x and y velocities, and a diameter; filled
     * and moved by explode and drawn by render in state 8.
     */
    public Vector shards;

    public EnemyBrain() {
        super();
        STEP_SIZE = 10;
        SPAWN_COOLDOWN_BASE = 20;
        facingY = 1;
        SIGHT_RANGE = 80;
        shards = new Vector();
        dying = false;
    } // EnemyBrain

    /**
     * Returns the delay before the next tick: restTicks is cleared, the current state's handler
     * may set it, and a dead enemy returns 100 whatever the handler did. When stats[1] is -31 no
     * handler runs and 1 is returned. States with no case here, such as 10 and 13, run nothing and
     * return 0 unless the enemy is dead.
     */
    public int tick(int key) {
        int delay = 1;
        if (stats[1] == -31) {
            return delay;
        }
        restTicks = 0;
        switch (attrs[5]) {
            case 0: {
                wander();

                break;
            }
            case 1: {
                walk();

                break;
            }
            case 2: {
                hold();

                break;
            }
            case 3: {
                standBy();

                break;
            }
            case 4: {
                pause();

                break;
            }
            case 5: {
                linger();

                break;
            }
            case 6: {
                rest();

                break;
            }
            case 7: {
                idle();

                break;
            }
            case 8: {
                explode();

                break;
            }
            case 9: {
                waitOut();

                break;
            }
            case 11: {
                // State 11 takes its delay directly from moveTowardTarget's return value.
                restTicks = moveTowardTarget();

                break;
            }
            case 12: {
                chase();

                break;
            }
            case 14: {
                restoreHealth();

                break;
            }
            case 15: {
                pauseBriefly();

                break;
            }
        } // switch
        // Checked after the handler so death overrides any delay the handler set.
        if (isDead()) {
            restTicks = 100;
        }
        return restTicks;
    } // tick

    public void waitOut() {
        // attrs[7] is the value render stores back from drawAnimated; once it is 0 the enemy falls
        // back to state 5 with a one-tick delay.
        if (attrs[7] == 0) {
            setState(5);
            restTicks = 1;
        }
    } // waitOut

    public void pauseBriefly() {
        if (attrs[7] == 0) {
            setState(5);
            restTicks = 1;
        }
    } // pauseBriefly

    public void restoreHealth() {
        if (attrs[7] == 0) {
            // Only type 51 heals: 500 is added to stats[5] and capped at stats[7], so 300 of a 600
            // maximum becomes 600, not 800. Every type then returns to state 5 once attrs[7] is 0.
            if (attrs[0] == 51) {
                stats[5] = stats[5] + 500;
                if (stats[5] > stats[7]) {
                    stats[5] = stats[7];
                }
            }
            setState(5);
            restTicks = 1;
        }
    } // restoreHealth

    public void idle() {
    } // idle

    // spawns a burst of shards on the first frame, then moves them outward each tick
    public void explode() {
        // An inactive enemy neither creates nor moves shards, and animFrame does not advance.
        if (!active) {
            return;
        }
        if (animFrame < 1) {
            // n starts between 16 and 25 and counts down to 0 inclusive, so 17 to 26 shards are
            // created, and only on a call where animFrame is below 1.
            for (int n = Math.abs(random.nextInt()) % 10 + 16; n >= 0; n--) {
                int[] shard = new int[5];
                shard[0] = Math.abs(random.nextInt()) % 10;
                shard[1] = Math.abs(random.nextInt()) % 10;
                // n chooses a direction in bands: 0-3 keep x and y positive, 5-7 negate x, 9-11
                // negate both, 13-15 negate y, with the lowest values of each band zeroing one
                // axis. n of 4, 8, 12 and 16 or more take the last branch, a unit offset of random
                // sign on each axis.
                if (n < 4) {
                    if (n < 2) {
                        shard[1] = 0;
                    }
                } else if (4 < n && n < 8) {
                    shard[0] = -shard[0];
                    if (n < 6) {
                        shard[0] = 0;
                    }
                } else if (8 < n && n < 12) {
                    shard[0] = -shard[0];
                    shard[1] = -shard[1];
                    if (n < 10) {
                        shard[1] = 0;
                    }
                } else if (12 < n && n < 16) {
                    shard[1] = -shard[1];
                    if (n < 14) {
                        shard[0] = 0;
                    }
                } else {
                    shard[0] = GameData.rollChance(50) ? -1 : 1;
                    shard[1] = GameData.rollChance(50) ? -1 : 1;
                }
                // Velocity is half the start offset plus 5 away from the centre: offset 7 gives
                // 3+5 = 8, offset -7 gives -3-5 = -8, and offset 0 gives +5.
                shard[2] = shard[0] / 2 + (shard[0] < 0 ? -5 : 5);
                shard[3] = shard[1] / 2 + (shard[1] < 0 ? -5 : 5);
                // Diameter for render's fillArc, 4 or 5 pixels.
                shard[4] = Math.abs(random.nextInt()) % 2 + 4;
                shards.addElement(shard);
            }
        }
        for (int n = shards.size() - 1; n >= 0; n--) {
            int[] shard = (int[]) shards.elementAt(n);
            shard[0] += shard[2];
            shard[1] += shard[3];
            shards.removeElementAt(n);
            // The updated shard is put back at index n, so the vector keeps its order.
            shards.insertElementAt(shard, n);
        }
        animFrame++;
        // Starting from animFrame 0, the eleventh call makes the enemy inactive and requests a
        // 100-tick delay.
        if (animFrame > 10) {
            active = false;
            restTicks = 100;
        }
    } // explode

    public void rest() {
        // Like waitOut but leaves restTicks at 0.
        if (attrs[7] == 0) {
            setState(5);
        }
    } // rest

    public void pause() {
        if (attrs[7] == 0) {
            setState(5);
        }
    } // pause

    public void linger() {
    } // linger

    public void hold() {
    } // hold

    public void walk() {
        animFrame++;
        // Sees the player first unless stats[1] is -1; otherwise it may stop at random, and after
        // more than 4 frames it picks a random direction 0-3 and stands, else it steps in the
        // direction held in attrs[6].
        if ((stats[1] != -1) && inSightRange()) {
            setState(12);
        } else if (GameData.rollChance(20)) {
            setState(0);
        } else {
            if (animFrame > 4) {
                setDirection(Math.abs(random.nextInt()) % 4);
                setState(0);
            } else {
                moveStep(attrs[6]);
            }
        }
    } // walk

    public void chase() {
        animFrame++;
        // Chasing lasts only while the player stays in the sight box; leaving it drops the enemy
        // to state 0.
        if (inSightRange()) {
            moveTowardPlayer();
        } else {
            setState(0);
        }
    } // chase

    public void wander() {
        // While standing, a visible player starts the chase; otherwise the enemy may start walking
        // and, more rarely, turn to a random direction 0-3.
        if ((stats[1] != -1) && inSightRange()) {
            setState(12);
        } else {
            if (GameData.rollChance(10)) {
                setState(1);
            }
            if (GameData.rollChance(1)) {
                setDirection(Math.abs(random.nextInt()) % 4);
            }
        }
    } // wander

    public void standBy() {
    } // standBy

    public void moveTowardPlayer() {
        // The enemy's mark on the map overlay is cleared at its old pixel; it is rewritten with
        // stats[0] after moving, or left cleared when contact is made.
        GameScreen.gameMap.setOverlayAtPixel(attrs[1], attrs[2], ((byte) 0));
        // Direction follows where the player lies: at or left of and at or above this enemy gives
        // 0, strictly right and below gives 1, at or right of and at or above gives 2, anything
        // else gives 3.
        if ((attrs[1] >= GameScreen.player.attrs[1]) && (attrs[2] >= GameScreen.player.attrs[2])) {
            setDirection(0);
        } else if ((attrs[1] < GameScreen.player.attrs[1]) && (attrs[2] < GameScreen.player.attrs[2])) {
            setDirection(1);
        } else if ((attrs[1] <= GameScreen.player.attrs[1]) && (attrs[2] >= GameScreen.player.attrs[2])) {
            setDirection(2);
        } else {
            setDirection(3);
        }
        if (!inContactRange()) {
            moveDirection(attrs[6]);
            if (GameData.isBlocked(attrs[3], attrs[4])) {
                setPosition(attrs[1], attrs[2]);
            }
            setGridPos(attrs[3], attrs[4]);
            GameScreen.gameMap.setOverlayAtPixel(attrs[1], attrs[2], ((byte) stats[0]));
        } else {
            // On contact the enemy waits 2 ticks and enters state 13, which render does not draw
            // and tick has no case for.
            restTicks = 2;
            GameScreen.gameMap.setOverlayAtPixel(attrs[1], attrs[2], ((byte) 0));
            setState(13);
        }
    } // moveTowardPlayer

    public boolean inContactRange() {
        // stats[4] and stats[5] act as half-width and half-height of a box centred on the enemy;
        // at (100,50) with 8 and 6 it spans 92 to 108 by 44 to 56.
        int x1 = attrs[1] - stats[4];
        int y1 = attrs[2] - stats[5];
        int x2 = attrs[1] + stats[4];
        int y2 = attrs[2] + stats[5];
        return GameData.isWithinBounds(GameScreen.player.attrs[1], GameScreen.player.attrs[2], x1, y1, x2, y2);
    } // inContactRange

    public boolean inSightRange() {
        // stats[8] and stats[9] are the full width and height, halved with >>1 to centre the box;
        // width 80 at x 100 spans 60 to 140.
        int x1 = (attrs[1] - (stats[8] >> 1));
        int y1 = (attrs[2] - (stats[9] >> 1));
        int x2 = x1 + stats[8];
        int y2 = y1 + stats[9];
        return GameData.isWithinBounds(GameScreen.player.attrs[1], GameScreen.player.attrs[2], x1, y1, x2, y2);
    } // inSightRange

    public void rerollElement() {
        // A random element 0-4 is set only when stats[1] is non-negative and stats[15] is 1; any
        // other stats[15] leaves the element unchanged.
        if (stats[1] >= 0) {
            switch (stats[15]) {
                case -1: {
                    return;
                }
                case 0: {
                    return;
                }
                case 1: {
                    super.setElement(Math.abs(random.nextInt()) % 5);
                    break;
                }
            } // switch
        } // if
    } // rerollElement

    public void setStats(int[] stats) {
        // The reroll follows every setStats call here; initForLevel calls super.setStats directly
        // and so skips it.
        super.setStats(stats);
        rerollElement();
    } // setStats

    public void render(Graphics g, int x, int y) {
        if (attrs[5] == 13) {
            return;
        }
        int effect = 0;
        int action = attrs[5];
        // Maps state to animation action: 2 becomes 0 and 8 becomes 6, both resetting attrs[7]; 9
        // and 14 become 9, with effect 2 when skillType is 1; 11 and 12 become 1. Other states
        // above 9 take frameCount(attrs[0]) minus one as the effect.
        switch (attrs[5]) {
            case 2: {
                action = 0;
                attrs[7] = 0;
                break;
            }
            case 8: {
                action = 6;
                attrs[7] = 0;
                break;
            }
            case 9:
            case 14: {
                action = 9;
                effect = 0;
                if (skillType == 1) {
                    effect = 2;
                }
                break;
            }
            case 11:
            case 12: {
                action = 1;
                break;
            }
            default: {
                if ((attrs[5] > 9) && ((attrs[5] != 12) && (attrs[5] != 13))) {
                    effect = GameData.frameCount(attrs[0]) - 1;
                }
                break;
            }
        } // switch
        // On map 9, type 54 swaps cachedImages[19] between two icon images depending on whether
        // stats[1] is -2.
        if ((TileMap.mapId == 9) && (attrs[0] == 54)) {
            if (stats[1] == -2) {
                GameScreen.cachedImages[19] = GameScreen.iconImages[1];
            } else {
                GameScreen.cachedImages[19] = GameScreen.iconImages[0];
            }
        }
        // The explode animation (action 6) is drawn only while animFrame is 6 or less; the shards
        // below keep drawing after that.
        if ((action != 6) || (animFrame <= 6)) {
            int anim = GameData.animationIndex(attrs[0], action, attrs[6], effect);
            attrs[7] = GameData.drawAnimated(g, attrs[0], anim, x, y, attrs[7]);
            // The HP bar appears only with skin 1 or 2 and in states 5 to 8.
            if (((GameScreen.currentSkin == 1) || (GameScreen.currentSkin == 2)) && ((attrs[5] == 5) || (attrs[5] == 6) || (attrs[5] == 7) || (attrs[5] == 8))) {
                drawHpBar(g, x, y, 0xFF0000);
            }
            renderIfActive(g, x, y);
            drawFloatingTexts(g, x, y);
        }
        if (attrs[5] == 8) {
            g.setColor(0xFF0000);
            int[] c;
            for (int i = (shards.size() - 1); i >= 0; i--) {
                c = ((int[]) shards.elementAt(i));
                // Shard offsets are relative to x and y-15.
                g.fillArc((x + c[0]), (y - 30 + 15 + c[1]), c[4], c[4], 0, 360);
            }
            return;
        }
    } // render

    public void initForLevel(int difficultyFactor) {
        // Level is 11 plus difficultyFactor, and stats[2] gets difficultyFactor itself. For factor
        // 4: level 15, pool 45+15+7 = 67, so pool50 33, pool40 26, pool15 10, giving stats[4] 8,
        // stats[5] and stats[7] 96, stats[6] and stats[8] 40, stats[9] 33, stats[10] 16. This also
        // resizes the contact and sight boxes.
        int baseLevel = 11;
        int newLevel = baseLevel + difficultyFactor;
        int pool = (((newLevel * newLevel) / 5) + newLevel + 7);
        int pool50 = (pool * 50) / 100;
        int pool40 = (pool * 40) / 100;
        int pool15 = (pool * 15) / 100;
        super.setStats(new int[]{
                    stats[0],
                    stats[1],
                    (newLevel) - baseLevel,
                    stats[3],
                    (pool40 / 3),
                    (pool50 * 2) + 30,
                    (pool15 * 4),
                    (pool50 * 2) + 30,
                    (pool15 * 4),
                    pool50,
                    (pool50 / 2),
                    stats[11],
                    stats[12],
                    stats[13],
                    stats[14],
                    stats[15],
                    stats[16],
                    stats[17],
                    stats[18]});
    } // initForLevel
} // EnemyBrain
