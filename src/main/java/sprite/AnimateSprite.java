package sprite;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;

/**
 * A sprite whose image is a grid of frames, numbered across then down, that can glide to a
 * destination.
 */
public class AnimateSprite extends Sprite {
	protected int m_nAcross;
	protected int m_nFrame;
	protected ImageObserver m_observer;
	private int m_nDestX, m_nDestY;
	private int m_nSteps;

	public AnimateSprite() {
	}

	public AnimateSprite(Image image, int nAcross, int nDown, ImageObserver observer) {
		setImage(image);
		m_nAcross = nAcross;
		m_nWidth /= nAcross;
		m_nHeight /= nDown;
		m_observer = observer;
	}

	public void setFrame(int nFrame) {
		m_nFrame = nFrame;
	}

	public int getFrame() {
		return m_nFrame;
	}

	/**
	 * Moves to x, y over the next ticks frames, landing there exactly on the last.
	 */
	public void setDestination(int x, int y, int ticks) {
		m_nDestX = x;
		m_nDestY = y;
		m_nSteps = ticks;
	}

	/**
	 * Places the sprite at once, ending any move under way.
	 */
	public void setPosition(int x, int y) {
		m_nSteps = 0;
		super.setPosition(x, y);
	}

	public boolean Animating() {
		return m_nSteps > 0;
	}

	public boolean nextFrame(int ticks, Rectangle cdZone) {
		if (m_nSteps > 0) {
			m_nX += (m_nDestX - m_nX) / m_nSteps;
			m_nY += (m_nDestY - m_nY) / m_nSteps;
			m_nSteps--;
		}
		return super.nextFrame(ticks, cdZone);
	}

	public void draw(Graphics g) {
		int sx = (m_nFrame % m_nAcross) * m_nWidth;
		int sy = (m_nFrame / m_nAcross) * m_nHeight;
		g.drawImage(m_image, m_nX, m_nY, m_nX + m_nWidth, m_nY + m_nHeight, sx, sy, sx + m_nWidth, sy + m_nHeight,
				m_observer);
	}

	public void copy(Sprite s) {
		super.copy(s);
		AnimateSprite a = (AnimateSprite) s;
		a.m_nAcross = m_nAcross;
		a.m_nFrame = m_nFrame;
		a.m_observer = m_observer;
	}
}
