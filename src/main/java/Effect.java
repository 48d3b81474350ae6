/*
 * A Battler that update drives by its action in state[5]. Actions 4, 6 and 9 return to idle action
 * 5 once the frame index in state[7], which render advances, reads 0, and action 9 then reports
 * result 1. In death action 8, a burst of particles is spawned once and moved for about ten
 * updates. render draws the animation, HP bar, popups and, while dying, the particles.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Effect extends Battler {

	/** Death particles. */
	public Vector particles = new Vector();

	public int update(int a) {
		result = 0;

		switch (state[5]) {
		case 5:
			idle();
			break;
		case 4:
			approach();
			break;
		case 6:
			retreat();
			break;
		case 9:
			attack();
			break;
		case 8:
			updateParticles();
			break;
		}

		// Death reports 100 on every update, even after the particles end.
		if (isDead()) {
			result = 100;
		}

		return result;
	}

	public void attack() {

		if ((state[7] == 0)) {
			setAction(5);
			result = 1;
		}
	}

	public void updateParticles() {
		if (!active) {
			return;
		}

		int particleCount = 0;
		// stateTime is 0 right after setAction(8), so 31 to 40 particles spawn on the first death
		// update only.
		if (stateTime < 1) {
			particleCount = (Math.abs(random.nextInt()) % 10)+30;
			for (int i = particleCount; i >= 0; i--) {
				int dx = Math.abs(random.nextInt()) % 10;
				int dy = Math.abs(random.nextInt()) % 10;

				// Index bands pick a quadrant for each particle. Indices 4, 8, 12 and 16 and up
				// fall through to a one-pixel diagonal.
				if (i < 4) {
					if (i < 2) {
						dy = 0;
					}
				} else if ((4 < i) && (i < 8)) {
					dx = -dx;
					if (i < 6) {
						dx = 0;
					}
				} else if ((8 < i) && (i < 12)) {
					dx = -dx;
					dy = -dy;
					if (i < 10) {
						dy = 0;
					}
				} else if ((12 < i) && (i < 16)) {
					dy = -dy;
					if (i < 14) {
						dx = 0;
					}
				} else {
					dx = (GameData.rollChance(50) ? 1 : -1);
					dy = (GameData.rollChance(50) ? 1 : -1); /* 45 degree angle. */
				}
				// The step is half the offset pushed 5 away from zero, so 6 gives 8, -6 gives -8
				// and 0 gives 5.
				int ax = (dx / 2) + (dx < 0 ? -5 : 5);
				int ay = (dy / 2) + (dy < 0 ? -5 : 5);
				int[] particle = new int[] {
						/* dx, dy. */dx, dy,/* ax, ay. */ ax, ay,
						/* size (pixels) */
						(Math.abs(random.nextInt())) % 2 + 4 };
				
				particles.addElement(particle);
			}
		}

		for (int j = particles.size() - 1; j >= 0; j--) {
			int[] particle = (int[]) (particles.elementAt(j));
			particle[0] += particle[2]; // dx += ax
			particle[1] += particle[3]; // dy += ay

			particles.removeElementAt(j);
			particles.insertElementAt(particle, j);

		}

		stateTime++;
		// After eleven death updates the particles stop moving.
		if (stateTime > 10) {
			active = false;
			result = 100;
		}
	}

	public void retreat() {
		if (state[7] == 0) {
			setAction(5);
		}

	}

	public void approach() {
		if (state[7] == 0) {
			setAction(5);
		}

	}

	public void idle() {
	}

	public void render(Graphics g, int i, int j) {
		// Action 13 draws nothing at all.
		if (state[5] == 13) {
			return;
		}

		int a = 0;
		int b = 0;
		int tempAction = state[5];

		switch (state[5]) {
		case 8://death flicker
			tempAction = 6;
			state[7] = 0;
			break;
		}

		// While stateTime is above 6 in action 6, or in death, the sprite, bar and popups are
		// hidden.
		if (!(tempAction == 6 && stateTime > 6)) {
			a = GameData.animationIndex(state[0],
					tempAction, state[6], b);

			state[7] = GameData.drawAnimated(g, state[0], a, i, j, state[7]);

			if ((state[5] == 5) || (state[5] == 6)
					|| (state[5] == 7) || (state[5] == 8)) {
				drawBar(g, i, j, 0xff0000, 0);
			}
			drawPopups(g, i, j);
		}

		if (state[5] == 8) {

			g.setColor(0xff0000);
			
			// Each particle is a red dot 4 or 5 px wide, drawn 15 px above its anchor.
			for (int k = particles.size() - 1; k >= 0; k--) {
				int particle[] = (int[]) particles.elementAt(k);

				g.fillArc(i + particle[0], j + particle[1] - 15, particle[4],
						particle[4], 0, 360);
			}
			return;
		}
		
	}
}
