/*
 * Drives a figure that stands and strolls, and draws a bobbing symbol above it for the first
 * listed quest id that is unlocked for the player's stats[2] and not yet done. tick sends state 0
 * to stand, 1 to walk and 11 to moveTowardTarget, and stand and walk switch between states 0 and 1
 * using frame counts and random rolls. render chooses an animation from the state, then parses
 * questIds as integers on every frame to decide which mark, if any, to draw.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class SymbolMarker extends Fighter {

    /**
     * Vertical bob of the mark: it steps 0, -1, -2, -3 and then wraps back to 0.
     */
    private int drawOffset;
    /**
     * Strings holding integer quest ids; null means no mark. Each must parse as an int or render
     * throws NumberFormatException.
     */
    public Vector questIds;
    private static final String[] markSymbols = {"！", "？"};
    private final int cooldown = 30;
    private final int VISION_RANGE = 20;
    private final int alertRange = 30;

    public SymbolMarker() {
        super();
    
        animFrame = 0;
    } // SymbolMarker

    /**
     * Any state other than 0, 1 and 11 runs nothing and returns 0.
     */
    public int tick(int key) {
        restTicks = 0;
        switch (attrs[5]) {
            case 0: {
                stand();
                break;
            }
            case 1: {
                walk();
                break;
            }
            case 11: {
                restTicks = moveTowardTarget();
                break;
            }
        } // switch
        return restTicks;
    } // tick
    
    public void walk() {
        animFrame++;
        // Type 5 walks until more than 10 frames have passed, then stands; other types stop on a
        // 30-in-100 roll, and after more than 20 frames turn to a direction in 0-1 when stats[1]
        // is 1 or 0-3 when it is 10 before standing.
        if (attrs[0] == 5)
        {
            if (animFrame > 10) {
                setState(0);
            } else {
                moveStep(attrs[6]);
            }
        } else {
            if ((Math.abs(random.nextInt()) % 100) < 30) {
                setState(0);
            } else if (animFrame > 20) {
                switch (stats[1]) {
                    case 1: {
                        setDirection((Math.abs(random.nextInt()) % 2));
                        break;
                    }
                    case 10: {
                        setDirection((Math.abs(random.nextInt()) % 4));
                        break;
                    }
                } // switch
                setState(0);
            } else {
                moveStep(attrs[6]);
            }
        }
    } // walk
    
    public void stand() {
        // Only a positive stats[1] lets the figure start walking: type 5 after more than 10
        // frames, facing a random direction 0 or 1, other types on a 30-in-100 roll each tick.
        if (stats[1] > 0) {
            animFrame++;
            if (attrs[0] == 5)
            {
                if (animFrame > 10) {
                    setDirection((Math.abs(random.nextInt()) % 2));
                    setState(1);
                }
            } else {
                if ((Math.abs(random.nextInt()) % 100) < 30) {
                    setState(1);
                }
            }
        }
    } // stand

    public void render(Graphics g, int x, int y) {
        int effect = 0;
        int action = attrs[5];
        switch (action) {
            case 2: {
                action = 0;
                attrs[7] = 0;
                break;
            }
            case 11: {
                action = 1;
                break;
            }
        } // switch
        int anim = GameData.animationIndex(attrs[0], action, attrs[6], effect);
        attrs[7] = GameData.drawAnimated(g, attrs[0], anim, x, y, attrs[7]);
        if (questIds != null) {
            // Type 8 never shows a mark.
            if (attrs[0] == 8)
            {
                return;
            }
            // draws a bobbing mark above the first target id that applies
            for (int i = 0; i < questIds.size(); i++) {
                int questId = Integer.parseInt(((String) questIds.elementAt(i)));
                // The mark sits 28 pixels above y, moved by 3 right and 6 down for type 14.
                int markY = y - 28;
                int markX = x;
                if (attrs[0] == 14) {
                    markY = markY + 6;
                    markX = markX + 3;
                }
                if (GameData.isUnlocked(questId, GameScreen.player.stats[2]) && !GameData.isDone(questId)) {
                    // drawOffset advances only on frames where a mark is drawn.
                    drawOffset = (drawOffset - 1);
                    drawOffset = ((drawOffset < -3) ? 0 : drawOffset);
                    // Yellow question mark when completable, grey exclamation mark when pending,
                    // yellow exclamation mark otherwise; the return after drawing means one mark
                    // at most.
                    if (GameData.isCompletable(questId)) {
                        g.setColor(0xffff00);
                        g.drawString(markSymbols[1], markX, (markY + drawOffset),
                                Graphics.HCENTER | Graphics.BOTTOM);
                    } else if (GameData.isPending(questId)) {
                        g.setColor(0x888888);
                        g.drawString(markSymbols[0], markX, (markY + drawOffset),
                                Graphics.HCENTER | Graphics.BOTTOM);
                    } else {
                        g.setColor(0xffff00);
                        g.drawString(markSymbols[0], markX, (markY + drawOffset),
                                Graphics.HCENTER | Graphics.BOTTOM);
                    }
                    return;
                }
            }
            return;
        }
       
    } // render
} // SymbolMarker
