package sprite;

import java.awt.Image;

/**
 * A button drawn from a grid of frames, with one frame for each state: 0 disabled, 1 normal, 2
 * under the mouse. A disabled button is neither shown nor hit.
 */
public class ButtonSprite extends AnimateSprite {
	private int m_nStateFrames[];
	private boolean m_bEnabled;

	public ButtonSprite(Image image, int nAcross, int nDown, int nDisabledFrame, int nNormalFrame, int nOverFrame) {
		super(image, nAcross, nDown, null);
		m_nStateFrames = new int[] { nDisabledFrame, nNormalFrame, nOverFrame };
	}

	public void setState(int nState) {
		setFrame(m_nStateFrames[nState]);
	}

	public void enable(boolean bEnable) {
		m_bEnabled = bEnable;
		show(bEnable);
		setState(bEnable ? 1 : 0);
	}

	public boolean enabled() {
		return m_bEnabled;
	}

	public boolean hittest(int x, int y) {
		return m_bEnabled && super.hittest(x, y);
	}
}
