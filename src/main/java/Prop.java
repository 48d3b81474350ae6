/*
 * A Battler that never reports a result from update and always draws its action-0 animation,
 * facing state[6].
 */
import javax.microedition.lcdui.Graphics;

public class Prop extends Battler {

	public int update(int rawKeyCode) {
		return 0;
	}
	
	public void render(Graphics g, int i, int j) {
		int a = 0;
		int b = 0;
		a = GameData.animationIndex(state[0], 0, state[6], b);

		state[7] = GameData.drawAnimated(g, state[0], a, i, j, state[7]);
		
	
	}
}
