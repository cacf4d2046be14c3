/*
 * Draws an integer as digits cut from a ten-cell strip; setImage shrinks the size to one cell, and
 * getBounds, which draw and the inherited hittest both use, places the text by alignment.
 */
package sprite;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

/**
 * Draws a number from a strip of the digits 0-9, aligned on its position: 0 left, 1 centre, 2
 * right.
 */
public class NumberSprite extends Sprite {
	private boolean m_bVertical; // the strip runs down instead of across
	private boolean m_bBlankZero; // 0 draws nothing
	private int m_nNumber;
	private int m_nAlignment;

	public NumberSprite(boolean bVertical, boolean bBlankZero) {
		m_bVertical = bVertical;
		m_bBlankZero = bBlankZero;
	}

	public void setImage(Image image) {
		super.setImage(image);
		if (m_bVertical)
			m_nHeight /= 10;
		else
			m_nWidth /= 10;
	}

	public void setNumber(int nNumber) {
		m_nNumber = nNumber;
	}

	public int getNumber() {
		return m_nNumber;
	}

	public void setAlignment(int nAlignment) {
		m_nAlignment = nAlignment;
	}

	private String digits() {
		// With blank-zero on, 0 yields an empty string, so the bounds have no width and nothing is
		// drawn or hit.
		return m_bBlankZero && m_nNumber == 0 ? "" : Integer.toString(m_nNumber);
	}

	public Rectangle getBounds() {
		int w = digits().length() * m_nWidth;
		// Three 12-pixel digits at x 380 give a width of 36 and left edges of 380, 362 or 344 for
		// alignments 0, 1 and 2.
		return new Rectangle(m_nX - w * m_nAlignment / 2, m_nY, w, m_nHeight);
	}

	public void draw(Graphics g) {
		String s = digits();
		int x = getBounds().x;
		for (int i = 0; i < s.length(); i++, x += m_nWidth) {
			int d = s.charAt(i) - '0';
			int sx = m_bVertical ? 0 : d * m_nWidth;
			int sy = m_bVertical ? d * m_nHeight : 0;
			g.drawImage(m_image, x, m_nY, x + m_nWidth, m_nY + m_nHeight, sx, sy, sx + m_nWidth, sy + m_nHeight, null);
		}
	}

	// CLONER
	public Sprite copy() {
		NumberSprite n = new NumberSprite(m_bVertical, m_bBlankZero);
		copy(n);
		return n;
	}

	/**
	 * The two flags reach the new sprite through its constructor in copy(), so only number and
	 * alignment pass here; s must be a NumberSprite.
	 */
	public void copy(Sprite s) {
		super.copy(s);
		((NumberSprite) s).m_nNumber = m_nNumber;
		((NumberSprite) s).m_nAlignment = m_nAlignment;
	}
}
