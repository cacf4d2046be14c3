/*
 * Animates one board gem: the piece value picks its frame, and each nextFrame applies shake jitter
 * around a saved base point, a sideways launch drift, the special piece's frame cycle and the
 * clearing frames before the superclass steps on. setPosition records that base point and cancels
 * any launch.
 */
package draberel;

import java.awt.Image;
import java.awt.Rectangle;

import sprite.AnimateSprite;
import sprite.Sprite;

public class GemSprite extends AnimateSprite {
	// CONSTANTS
	public final static int SPECIAL = -1;

	private float fallY;
	private float fallSpeed;
	private boolean falling = false;
	private boolean shaking = false;
	private boolean clearing;
	private int baseX, baseY;
	private boolean virgin = true;
	private boolean launched = false;
	private int launchSpeed = 0;
	private int piece;

	public void setPiece(int piece) {
		clearing = false;
		this.piece = piece;
		// SPECIAL starts at frame 10, which nextFrame then cycles through 15; any other piece
		// value is used directly as its frame number.
		if (piece == SPECIAL)
			super.setFrame(10);
		else
			super.setFrame(piece);
	}

	public int getPiece() {
		return piece;
	}

	public void launch(int speed) {
		launched = true;
		launchSpeed = speed;
	}

	public boolean clearing() {
		return clearing;
	}

	private GemSprite() {
	}

	public GemSprite(Image image, int nFrameWidth, int nFrameHeight) {
		super(image, nFrameWidth, nFrameHeight, null);
	}

	public int launchSpeed() {
		if (launched)
			return launchSpeed;
		else
			return 0;
	}

	/**
	 * The fallSpeed argument only applies when a fall starts; each later call adds 0.6 to the
	 * stored speed. Example: speed 2 from y 100 gives y 102, then 104 (104.6 truncated).
	 */
	public void fall(int fallSpeed, int bottom) {

		if (!falling)
			setFalling(fallSpeed);

		fallY += this.fallSpeed;
		this.fallSpeed += 0.6;
		if (fallY >= bottom) {
			fallY = bottom;
		}
		setPosition(getX(), (int) fallY);
	}

	// MAIN NEXT FRAME LOGIC HERE
	public boolean nextFrame(int ticks, Rectangle cdZone) {

		// Uses super.setPosition so the base point and any launch survive; over four ticks the gem
		// sits one pixel left, at base, one pixel down, then at base.
		if (shaking)
			switch (ticks % 4) {
			case 0:
				super.setPosition(baseX - 1, baseY);
				break;
			case 1:
			case 3:
				super.setPosition(baseX, baseY);
				break;
			case 2:
				super.setPosition(baseX, baseY + 1);
				break;
			}

		if (launched) {
			// Bypasses the override, which would clear launched and stop the drift after one
			// frame.
			super.setPosition(getX() + launchSpeed, getY());
		}

		if (piece == SPECIAL && (ticks % 2 == 0)) {
			int f = super.getFrame() + 1;
			if (f > 15)
				f = 10;
			super.setFrame(f);
		}
		// clear sets frame 16, so frames 16 to 18 play, one per call, and the gem is then hidden.
		if (clearing) {
			int f = getFrame() + 1;
			if (f > 18) {
				clearing = false;
				show(false);
			} else {
				super.setFrame(f);
			}
		}

		return super.nextFrame(ticks, cdZone);
	}

	// CLONER
	public Sprite copy() // clone self
	{
		GemSprite s = new GemSprite();
		copy(s);
		return s;
	}

	public void stopFall() {
		falling = false;
	}

	public void setPosition(int x, int y) {
		baseX = x;
		baseY = y;
		launched = false;
		super.setPosition(x, y);
	}

	public void shake(boolean bEnable) {
		if (bEnable == shaking)
			return; // redundant call
		if (bEnable) {
			baseX = getX();
			baseY = getY();
		} else {
			// put back to base
			setPosition(baseX, baseY);
		}
		shaking = bEnable;
	}

	public void clear() {
		clearing = true;
		piece = 16;
		super.setFrame(16);
	}

	public void setVirgin(boolean bVirginState) {
		falling = false;
		clearing = false;
		virgin = bVirginState;
	}

	public boolean getVirgin() {
		return virgin;
	}

	public void setFalling(float setFallSpeed) {
		// Ending the shake first restores the base position, so fallY starts from the unshaken y.
		shake(false);
		falling = true;
		fallSpeed = setFallSpeed;
		fallY = m_nY;
	}

	public void makecopy(GemSprite gem) {
		setPosition(gem.getX(), gem.getY());
		setPiece(gem.getPiece());
		setVirgin(gem.getVirgin());

		if (gem.falling)
			setFalling(gem.fallSpeed);
	}

}
