/*
 * Base class for combatants that keep their sprite data in the state array and their numbers in
 * the stats array; setState and setStats must run before any other method, since nearly every
 * method indexes those arrays. The attack method works out damage and hands it to the target's
 * takeDamage. takeDamage queues a popup, lowers HP in stats[5] and switches to action 8 on death.
 * drawPopups later lifts and retires those popups, and drawBar draws the HP or mana gauge.
 * Subclasses supply update and render.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Battler implements Entity {

	/**
	 * Index 0 is the prefix of damage popups, index 1 a prefix that drawPopups strips, index 2 the
	 * text of the doubled-damage popup, and index 3 the starting timer that drawPopups parses.
	 */
	private static final String[] textTable = { "-", "s", "会心一击", "0", };

	public int result = 0;

	/* Indexes the skill lists. */
	public int level = 0;

	public boolean selected = false;

	public boolean active = true;

	/** time spent in current state. */
	public int stateTime;

	/** Sprite state - current state, animation frame, etc. */
	public int[] state;

	/**
	 * Stats - current stats accounting for skills, level, and items.
	 */
	public int[] stats;

	/** Auxiliary random number generator. */
	public static Random random = new Random();

	public Vector popups = new Vector();

	public abstract int update(int keyCode);

	public void takeDamage(int amount, String comment) {

		// Each popup is a pair of {text, timer string}, and drawPopups raises the timer each frame
		// it draws.
		String tempState = textTable[3];
		if (comment == null) {
			// Damage popups show the negated amount, so 12 becomes "-12", which drawPopups picks
			// out by its textTable[0] prefix.
			comment = String.valueOf(-amount);
		} else {
			tempState = textTable[3];
		}
		String[] j = { comment, tempState };
		popups.addElement(j);

		// The popup keeps the unclamped amount, but HP is never reduced below zero.
		if (amount > stats[5]) {
			amount = stats[5];
		}

		stats[5] -= amount;

		if (stats[5] < 0) {
			stats[5] = 0;
		}

		// A takeDamage call of zero amount still runs this check, so a target already at zero HP
		// is put into action 8.
		if (isDead()) {
			setAction(8);
		}
	}

	public void loseMana(int amount) {
		// Mana in stats[6] is floored at zero.
		stats[6] -= amount;
		if (stats[6] < 0) {
			stats[6] = 0;
		}
	}

	/**
	 * Attacks the given Battler.
	 */
	public void attack(Battler target, boolean usesWeapon, boolean accurate) {

		if (target.isDead()) {
			return;
		}

		if ((usesWeapon) && ((target instanceof Fighter))
				&& (target.state[5] == 7)) {

			// Block chance for a weapon hit on a Fighter in action 7 comes from target stats[2]
			// minus attacker stats[3]. A difference of -3 gives maxChance -30 and a 30% chance,
			// any positive difference gives 10%, and equal values give 20%.
			int maxChance = (target.stats[2] - stats[3]) * 10;
			int baseChance = 10;

			if (maxChance < 0) {
				baseChance = -maxChance;
			} else if (maxChance > 0) {
				baseChance = 10;
			} else {
				baseChance = 20;
			}

			if (GameData.rollChance(baseChance)) {

				Fighter dynamicHit = (Fighter) target;

				// This is a static field, so it is shared by all Fighters.
				Fighter.myDirection = -1;
				target.setAction(5);
			}
		}

		// Damage is dealt only for accurate attacks on a target that is in neither action 7 nor
		// action 14.
		if ((accurate) && (target.state[5] != 7)
				&& (target.state[5] != 14)) {

			int myDamage;
			int base = 0;
			int tempAttack = 0;
			int tempTetsu = stats[9];

			if (target instanceof Effect) {
				// An Effect target makes this attacker be cast to Fighter, so any other attacker
				// class throws ClassCastException here.
				tempTetsu += ((Fighter) this).getHitChance();
			}

			// An attacker with sprite 0 adds column 3 of skill row level*2.
			int preDefense = base + tempTetsu + (state[0] == 0 ? GameData.skillLists[0][level << 1][3]
					: 0);

			if (target instanceof Effect) {
				// A stats[14] roll doubles the power and shows the textTable[2] popup through a
				// zero-damage call.
				if (GameData.rollChance(stats[14])) {
					base = preDefense;
					preDefense += base;
					target.takeDamage(0, textTable[2]);

				}
			}

			// Random spread of 90% to 109%.
			base = preDefense * (90 + (Math.abs(random.nextInt()) % 20)) / 100;

			int preHPDMG = 0;
			int preMPDMG = 0;
			// 75% of the power goes to HP, less the target's stats[10], and 25% is added
			// untouched. For a power of 100 and a stats[10] of 20, that is 55 + 25 = 80 damage.
			int preHPfinal = base * 75 / 100 - target.stats[10];
			int preMPfinal = base * 25 / 100;
			if (preHPfinal < 0) {
				preHPfinal = 0;
			}
			if (preMPfinal < 0) {
				preMPfinal = 0;
			}

			myDamage = preHPDMG + preMPDMG + preHPfinal + preMPfinal;

			target.takeDamage(myDamage, null);

			// In chapter 3, sprite 39 dies once below three fifths of its max HP.
			if ((GameCanvas.chapterIndex == 3) && (target.state[0] == 39)) {
				if (target.stats[5] < (target.stats[7] * 3 / 5)) {
					target.stats[5] = 0;
					target.setAction(8);
				}
			}

			// Skill effects on hit.
			if (target instanceof Effect) {
				switch (level) {
				case 1: {
					// A skill value of 130 gives 130/10*2 = 26% of the damage as healing, capped
					// at 50%. The healing uses the damage before takeDamage clamps it.
					int lifesteal = GameData.skillLists[0][level << 1][1] / 10 * 2;
					if (lifesteal > 50) {
						lifesteal = 50;
					}

					((Fighter) this).healHp((preHPDMG + preMPDMG + preHPfinal + preMPfinal)
							* lifesteal / 100);
					break;
				}
				case 2:
					if (GameData.skillLists[0][level << 1][1] > 50) {
						int bonus = 50;
					}
					break;
				}
			}
		}

		// A target that is not guarding (7 or 14) and not dead (8) plays action 6. A Fighter in 7
		// or 14 moves to 14.
		if ((target.state[5] != 7) && (target.state[5] != 14)) {
			if (target.state[5] != 8) {
				target.setAction(6);
			}
		} else {
			if (target instanceof Fighter) {
				((Fighter) target).setAction(14);
			}
		}
	}

	public boolean isDead() {
		// A battler counts as dead by HP or by action 8, so setting action 8 alone is enough.
		return ((stats[5] <= 0) || (state[5] == 8));
	}

	public void setFacing(int direction) {
		// Facing resets stateTime but leaves the frame in state[7].
		stateTime = 0;
		state[6] = direction;
	}

	public void setPosition(int worldX, int worldY) {
		state[3] = worldX;
		state[4] = worldY;
	}

	public void setCell(int cellX, int cellY) {
		state[1] = cellX;
		state[2] = cellY;
	}

	public void setState(int[] tempStats) {
		// These copy into a fresh array, so later writes don't reach the caller's array.
		state = new int[tempStats.length];
		System.arraycopy(tempStats, 0, state, 0, state.length);
	}

	public void setStats(int[] tempStats) {
		stats = new int[tempStats.length];
		System.arraycopy(tempStats, 0, stats, 0, stats.length);
	}

	public void setAction(int action) {
		stateTime = 0;
		state[5] = action;
		state[7] = 0;// Reset the animation frame.
	}

	public abstract void render(Graphics paramGraphics, int paramInt1,
			int paramInt2);

	public void drawPopups(Graphics g, int i, int j) {

		// Popups are advanced and drawn only during actions 5 to 8, and wait in the queue at other
		// times.
		if ((state[5] == 5)
				|| (state[5] == 6) 
				|| (state[5] == 7)
				|| (state[5] == 8)) {
			int xOffset = 0;
			int outline = 0x440000;
			int fill = 0xff0000;
			for (int k = 0; k < popups.size(); k++) {

				outline = 0x440000;
				fill = 0xff0000;
				String[] tuple = (String[]) popups
						.elementAt(k);
				String text = tuple[0];
				int timerFrames = Integer.parseInt(tuple[1]);

				// Damage numbers rise 2 px per frame in red. Other popups rise 1 px with a grey
				// fill and a yellow outline, or a light outline with the textTable[1] prefix
				// removed.
				if (tuple[0].startsWith(textTable[0])) {
					timerFrames += 2;
				} else {
					if (tuple[0].startsWith(textTable[1])) {
						outline = 0xcccccc;
						text = text.substring(1);
					} else {
						outline = 0xffff00;
					}
					fill = 0x888888;
					timerFrames++;
				}

				GameData.drawOutlinedText(g, text,
						i + xOffset, j - 20 - timerFrames, Graphics.BOTTOM | Graphics.HCENTER, outline, fill);
				// The popup is reinserted with its new timer. At 30 it is dropped, and k steps
				// back so the next popup, which shifted into slot k, isn't skipped.
				popups.removeElementAt(k);
				if (timerFrames < 30) {
					tuple[1] = String.valueOf(timerFrames);
					popups.insertElementAt(tuple, k);
				} else {
					k--;
				}
			}
		}
	}

	public void drawCursor(Graphics g, int i, int j) {
		if (state[0] == 0) {
			j--;
			j--;
			g.setColor(0x00ff00);
			g.drawRect(i-2, j-2, 4, 4);
			g.fillRect(i-1, j-1, 2, 2);
		} else {
			g.setColor(0xff0000);
			g.fillRect(i-2, j-2, 4, 4);
		}

	}

	public void drawBar(Graphics g, int i, int j, int color, int type) {
		int w = 20;
		int h = 2;
		int k = i - 10;
		int l = j - 40;
		int m = 5;

		int n = 7 ;

		if (type == 1) {
			m = 6;
			n = 8;
		}

		int i1;
		// Fill width rounds up, so 7 of 30 HP gives 140/30 = 4, plus 1, which is 5 px. A zero
		// maximum in stats[7] or stats[8] throws ArithmeticException.
		if (((stats[m] * w % stats[n]) > 0)) {
			i1 = stats[m] * w / stats[n] + 1;
		} else {
			i1 = stats[m] * w / stats[n];
		}

		g.setColor(color);
		g.fillRect(k, l, i1, h);
		// The white frame sits one pixel outside the 20x2 fill.
		k--;
		l--;
		w++;
		h++;
		int skillBonus = 3;
		g.setColor(0xffffff);
		g.drawRect(k, l, w, h);
	}
}
