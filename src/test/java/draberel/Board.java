package draberel;

import java.applet.AudioClip;
import java.awt.Event;
import java.awt.Image;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import sprite.NumberSprite;
import sprite.SpriteBase;
import wellefen.User;

/**
 * A GemCanvas set up as Draberel sets it up, with a User and sound clips that record what they get,
 * played through its mouse and key events. Positions are those of draberel.dat.
 */
class Board extends GemCanvas
{
  static final int GEM = 24, START_X = 40, START_Y = 56, GRID_X = 100, GRID_Y = 80;

  static class Clip implements AudioClip
  {
    int m_nPlayed;
    boolean m_bLooping;
    public void play() { m_nPlayed++; }
    public void loop() { m_bLooping = true; }
    public void stop() { m_bLooping = false; }
  }

  final List<String> m_received = new ArrayList<String>();
  final Clip m_sounds[] = { new Clip(), new Clip(), new Clip(), new Clip(), new Clip() };

  Board(String strDataFile) throws IOException
  {
    InitCanvas(Draberel.BASE, new User() {
      public void runCommand(String strCommand) { m_received.add(strCommand); }
      public void cashOut(int nScore) { m_received.add("CASH OUT " + nScore); }
    }, strDataFile, 10);
    Image img[] = Draberel.loadImages(Draberel.BASE);
    setSize(img[0].getWidth(null), img[0].getHeight(null));
    setImages(img, m_sounds);
  }

  Board() throws IOException { this(null); }

  SpriteBase sprite(int i) { return m_sprites[i]; }
  GemSprite cell(int row, int col) { return (GemSprite)m_sprites[10 + row * 6 + col]; }
  GemSprite gem(int i) { return (GemSprite)m_sprites[82 + i]; }
  int number(int i) { return ((NumberSprite)m_sprites[i]).getNumber(); }
  int frameCount() { return m_nFrameCount; }
  static int colX(int col) { return GRID_X + col * GEM; }
  static int rowY(int row) { return GRID_Y + row * GEM; }

  void click(int x, int y) { mouseDown(new Event(this, 0, Event.MOUSE_DOWN, x, y, 0, 0), x, y); }
  void hover(int x, int y) { mouseMove(new Event(this, 0, Event.MOUSE_MOVE, x, y, 0, 0), x, y); }
  void key(int k) { keyDown(new Event(this, 0, Event.KEY_PRESS, 0, 0, k, 0), k); }
  void frames(int n) { for (int i = 0; i < n; i++) nextFrame(); }
  void startGame() { click(160, 180); }

  /** Waits for the next gem to be ready over the column. */
  void aim(int col)
  {
    for (int i = 0; i < 100 && !(gem(0).visible() && gem(0).getX() == colX(col)); i++) {
      hover(colX(col) + 1, 200);
      nextFrame();
    }
  }

  /** Drops the next gem into the column as piece p. */
  void fire(int col, int p)
  {
    aim(col);
    gem(0).setPiece(p);
    click(colX(col) + 1, 200);
  }

  void put(int row, int col, int p)
  {
    cell(row, col).setPiece(p);
    cell(row, col).show(true);
  }

  void clearBoard()
  {
    for (int i = 10; i <= 75; i++) m_sprites[i].show(false);
  }

  /** The score shown once the display has caught up; paused meanwhile, so no gem fires itself. */
  int score()
  {
    key('p');
    frames(200);
    key('p');
    return number(1);
  }
}
