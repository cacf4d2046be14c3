package sprite;

import java.applet.AudioClip;
import java.awt.Canvas;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;

import wellefen.User;

/**
 * A canvas that holds a game's sprites in numbered slots, steps them each frame and draws the
 * visible ones in slot order into an off-screen picture. Mouse-down and drag are handed to
 * processEvent() through m_saveEvent.
 */
public abstract class GameCanvas extends Canvas {
	protected SpriteBase m_sprites[];
	protected Event m_saveEvent;
	protected String m_strDataFile;
	protected int m_nDataFile[];
	protected String m_strStrings[];
	protected Object m_clips[];
	protected User m_user;
	protected int m_nFrameCount;
	protected boolean m_bWaiting;
	protected boolean m_bInitDone;
	protected boolean m_bSoundEnabled = true;
	protected int m_nFrameRate; // milliseconds a frame
	protected boolean m_bDropFrames = true;
	private BufferedImage m_picture;
	private boolean m_bInView[];
	private RenderThread m_thread;

	public abstract boolean initGame();

	public abstract boolean processEvent();

	public void InitCanvas(URL url, User u, String strDataFile, int nDelay) {
		m_user = u;
		m_strDataFile = strDataFile;
		m_nFrameRate = nDelay;
	}

	/**
	 * Reads the data file, resolved against url: its numbers into m_nDataFile and its words into
	 * m_strStrings, each in order. '#' starts a comment.
	 */
	public void loadDataFile(URL url) {
		ArrayList<Integer> numbers = new ArrayList<Integer>();
		ArrayList<String> strings = new ArrayList<String>();
		try (Reader r = new InputStreamReader(new URL(url, m_strDataFile).openStream())) {
			StreamTokenizer st = new StreamTokenizer(r);
			st.commentChar('#');
			while (st.nextToken() != StreamTokenizer.TT_EOF) {
				if (st.ttype == StreamTokenizer.TT_NUMBER)
					numbers.add((int) st.nval);
				else
					strings.add(st.sval);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		m_nDataFile = numbers.stream().mapToInt(Integer::intValue).toArray();
		m_strStrings = strings.toArray(new String[0]);
	}

	public void setImageSize(int w, int h) {
		m_picture = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
	}

	/**
	 * Called last, once the sprites are made: the canvas is ready.
	 */
	public void setImages(Image img[], Object clips[]) {
		m_bInView = new boolean[m_sprites.length];
		m_bInitDone = true;
		initGame();
	}

	/**
	 * Sets the game going: the render thread steps and draws it every m_nFrameRate milliseconds.
	 */
	public void start() {
		m_thread = new RenderThread(this, this);
	}

	public void stop() {
		m_thread.halt();
	}

	public void nextFrame() {
		Rectangle rcView = new Rectangle(0, 0, m_picture.getWidth(), m_picture.getHeight());
		for (int i = 0; i < m_sprites.length; i++)
			m_bInView[i] = m_sprites[i] != null && m_sprites[i].nextFrame(m_nFrameCount, rcView);
		m_nFrameCount++;
	}

	public void doUpdate() {
		synchronized (this) {
			Graphics g = m_picture.getGraphics();
			for (int i = 0; i < m_sprites.length; i++)
				if (m_bInView[i] && m_sprites[i].visible())
					m_sprites[i].draw(g);
			g.dispose();
		}
		repaint();
	}

	public void update(Graphics g) {
		paint(g);
	}

	public void paint(Graphics g) {
		if (m_picture != null)
			g.drawImage(m_picture, 0, 0, null);
	}

	public synchronized boolean mouseDown(Event e, int x, int y) {
		m_saveEvent = e;
		return m_bInitDone && processEvent();
	}

	public synchronized boolean mouseDrag(Event e, int x, int y) {
		m_saveEvent = e;
		return m_bInitDone && processEvent();
	}

	public void playSound(int i) {
		if (m_bSoundEnabled)
			((AudioClip) m_clips[i]).play();
	}

	public void loopSound(int i) {
		if (m_bSoundEnabled)
			((AudioClip) m_clips[i]).loop();
	}

	public void stopSound(int i) {
		((AudioClip) m_clips[i]).stop();
	}

	public void enableSound(boolean bEnable) {
		m_bSoundEnabled = bEnable;
		if (!bEnable)
			for (int i = 0; i < m_clips.length; i++)
				stopSound(i);
	}

	public void waitCursor() {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	public void normalCursor() {
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	public void handCursor() {
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}
}
