package draberel;

import wellefen.User;

import java.applet.Applet;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * The start: a window that sets up the GemCanvas as the game's host page did. An optional
 * argument names a data file to read instead of draberel.dat.
 */
public class Draberel extends Frame {
  // In the order GemCanvas.setImages takes them; the last is the optional second button.
  static final String IMAGES[] = { "background.png", "digits.png", "gems.png", "finger.png", "pipe.png",
    "title.png", "clear.png", "end.png", "paused.png", "pause.png", "start.png", "more.png" };
  // 0 a gem fired, 1 a match, 2 a chain bonus, 3 the music loop, 4 a colour cleared
  static final String SOUNDS[] = { "fire.wav", "match.wav", "chain.wav", "music.wav", "colour.wav" };
  static final int DELAY = 40;  // milliseconds a frame
  // The folder of the game's resources: names resolve against the default data file in it.
  static final URL BASE = Draberel.class.getResource("draberel.dat");

  private GemCanvas m_canvas = new GemCanvas();
  private User m_user = new User();

  private Draberel(String strDataFile) throws IOException
  {
    super("Draberel");
    m_canvas.InitCanvas(BASE, m_user, strDataFile, DELAY);
    Image img[] = loadImages(BASE);
    Object clips[] = new Object[SOUNDS.length];
    for (int i = 0; i < SOUNDS.length; i++) {
      clips[i] = Applet.newAudioClip(new URL(BASE, SOUNDS[i]));
    }
    m_canvas.setSize(img[0].getWidth(null), img[0].getHeight(null));
    add(m_canvas);
    pack();
    setResizable(false);
    setVisible(true);
    m_canvas.setImages(img, clips);
    m_canvas.start();
  }

  static Image[] loadImages(URL base) throws IOException
  {
    Image img[] = new Image[IMAGES.length];
    for (int i = 0; i < IMAGES.length; i++) {
      img[i] = ImageIO.read(new URL(base, IMAGES[i]));
    }
    return img;
  }

  // The second title button's word
  public boolean action(Event evt, Object arg)
  {
    m_user.runCommand((String)arg);
    return true;
  }

  public boolean handleEvent(Event evt)
  {
    if (evt.id == Event.WINDOW_DESTROY) {
      m_canvas.stop();
      dispose();
      return true;
    }
    return super.handleEvent(evt);
  }

  public static void main(String args[]) throws IOException
  {
    new Draberel(args.length > 0 ? new File(args[0]).toURI().toString() : null);
  }
}
