import javax.microedition.lcdui.Font;

/**
 * Shared constants of the map, the fighters and the menus.
 */
public interface Renderable {
	// the small system font the menus draw with
	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
}
