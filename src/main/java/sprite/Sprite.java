/*
 * A picture drawn whole at its top-left corner, sized from the image; getBounds feeds both hittest
 * and nextFrame, so a subclass that overrides it changes both.
 */
package sprite;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

/**
 * A picture at a position.
 */
public class Sprite extends SpriteBase {
	protected Image m_image;
	protected int m_nX, m_nY;
	protected int m_nWidth, m_nHeight;

	public void setImage(Image image) {
		m_image = image;
		m_nWidth = image.getWidth(null);
		m_nHeight = image.getHeight(null);
	}

	public void setPosition(int x, int y) {
		m_nX = x;
		m_nY = y;
	}

	public int getX() {
		return m_nX;
	}

	public int getY() {
		return m_nY;
	}

	/**
	 * The area the sprite covers on the canvas.
	 */
	public Rectangle getBounds() {
		return new Rectangle(m_nX, m_nY, m_nWidth, m_nHeight);
	}

	public boolean hittest(int x, int y) {
		// Rectangle.contains leaves out the right and bottom edges, so a 36-wide sprite at x 344
		// is hit from 344 to 379.
		return getBounds().contains(x, y);
	}

	public boolean nextFrame(int ticks, Rectangle cdZone) {
		return m_bVisible && cdZone.intersects(getBounds());
	}

	public void draw(Graphics g) {
		g.drawImage(m_image, m_nX, m_nY, null);
	}

	// CLONER
	public Sprite copy() {
		Sprite s = new Sprite();
		copy(s);
		return s;
	}

	/**
	 * Passes this sprite's state to s.
	 */
	public void copy(Sprite s) {
		// The image reference is shared between the two sprites.
		s.m_image = m_image;
		s.m_nX = m_nX;
		s.m_nY = m_nY;
		s.m_nWidth = m_nWidth;
		s.m_nHeight = m_nHeight;
		s.m_bVisible = m_bVisible;
	}
}
