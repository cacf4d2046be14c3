package sprite;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * What GameCanvas keeps in a slot: it steps every sprite each frame and draws the visible ones.
 * A new sprite is visible.
 */
public abstract class SpriteBase {
	protected boolean m_bVisible = true;

	public void show(boolean bShow) {
		m_bVisible = bShow;
	}

	public boolean visible() {
		return m_bVisible;
	}

	public abstract boolean hittest(int x, int y);

	/**
	 * Steps one frame; returns true when the sprite is to be drawn within cdZone.
	 */
	public abstract boolean nextFrame(int ticks, Rectangle cdZone);

	public abstract void draw(Graphics g);
}
