/*
 * Plays the game through Board, stepping frames by hand instead of with the render thread, so each
 * assertion sees a known number of frames; put and fire make layouts exact. Sprites are read by
 * slot: here 1 is the score, 2 the level, 88 a count of gems left starting at 100, and 10 to 75
 * the cells.
 */
package draberel;

import static draberel.Board.*;
import static org.junit.Assert.*;

import java.awt.Cursor;
import java.awt.Event;
import java.awt.Panel;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;

import sprite.AnimateSprite;

/**
 * The game's jobs, played through GemCanvas as the window plays them.
 */
public class GemCanvasTest
{
  @Test
  public void startSetsUpLevelOne() throws Exception
  {
    Board b = new Board();
    b.startGame();
    assertFalse(b.sprite(90).visible());
    assertFalse(b.sprite(93).visible());
    for (int r = 0; r < 11; r++) {
      for (int c = 0; c < 6; c++) {
        // Level one fills only the two outer columns, rows 5 to 10, six gems high.
        assertEquals((c == 0 || c == 5) && r >= 5, b.cell(r, c).visible());
      }
    }
    for (int i = 0; i < 5; i++) {
      assertTrue(b.gem(i).visible());
    }
    assertEquals(100, b.number(88));
    assertEquals(1, b.number(2));
    assertTrue(b.m_sounds[3].m_bLooping);
    assertEquals(Arrays.asList("LEVEL 1"), b.m_received);
  }

  @Test
  public void buttonAnswersTheMouse() throws Exception
  {
    Board b = new Board();
    b.hover(160, 180);
    // Hovering the start button at 160, 180 changes its frame and gives a hand cursor; moving off
    // restores both.
    assertEquals(1, ((AnimateSprite)b.sprite(93)).getFrame());
    assertEquals(Cursor.HAND_CURSOR, b.getCursor().getType());
    b.hover(10, 10);
    assertEquals(0, ((AnimateSprite)b.sprite(93)).getFrame());
    assertEquals(Cursor.DEFAULT_CURSOR, b.getCursor().getType());
  }

  @Test
  public void mouseAimsFingerAndReadyGem() throws Exception
  {
    Board b = new Board();
    b.startGame();
    b.frames(30);
    b.hover(colX(4) + 5, 200);
    // A mouse 5 pixels into column 4 snaps the finger and the ready gem to the column's left edge,
    // colX(4) = 196.
    assertEquals(colX(4), ((sprite.Sprite)b.sprite(3)).getX());
    assertEquals(colX(4), b.gem(0).getX());
  }

  @Test
  public void fireDropsGemIntoColumn() throws Exception
  {
    Board b = new Board();
    b.startGame();
    b.fire(2, 0);
    assertFalse(b.gem(0).visible());
    assertTrue(b.cell(10, 2).visible());
    // The fired gem appears one row above the grid, at rowY(-1) = 56, and 40 frames later rests on
    // row 10, at 320.
    assertEquals(rowY(-1), b.cell(10, 2).getY());
    b.frames(40);
    assertEquals(rowY(10), b.cell(10, 2).getY());
    assertEquals(99, b.number(88));
    assertTrue(b.gem(0).visible());
    assertTrue(b.gem(0).getX() > START_X);
    b.frames(20);  // the queue counts each gem once
    assertEquals(99, b.number(88));
    assertEquals(1, b.score());
  }

  @Test
  public void clickHurriesTravellingGem() throws Exception
  {
    Board b = new Board();
    b.startGame();
    b.hover(colX(5), 200);
    b.frames(1);
    int x = b.gem(0).getX();
    b.click(colX(5), 200);
    b.frames(1);
    // The click makes the next frame carry the travelling gem exactly 50 pixels.
    assertEquals(x + 50, b.gem(0).getX());
  }

  @Test
  public void readyGemShakesThenFiresItself() throws Exception
  {
    Board b = new Board();
    b.startGame();
    b.fire(2, 0);
    b.frames(50);
    assertEquals(colX(2), b.gem(0).getX());
    boolean shook = false;
    for (int i = 0; i < 20; i++) {
      b.frames(1);
      shook |= b.gem(0).getX() != colX(2) || b.gem(0).getY() != START_Y;
    }
    // The ready gem leaves its resting place at least once in these 20 frames without firing; two
    // frames later it has landed on row 9.
    assertTrue(shook);
    assertFalse(b.cell(9, 2).visible());
    b.frames(2);
    assertTrue(b.cell(9, 2).visible());
  }

  @Test
  public void matchClearsScoresAndGemsAboveFall() throws Exception
  {
    Board b = new Board();
    b.startGame();
    b.clearBoard();
    b.put(10, 1, 8);
    b.put(10, 2, 8);
    b.put(10, 4, 8);
    b.put(9, 1, 3);
    b.fire(3, 8);
    b.frames(45);
    for (int c = 2; c < 5; c++) {
      assertFalse(b.cell(10, c).visible());
    }
    assertTrue(b.cell(10, 1).visible());
    assertEquals(3, b.cell(10, 1).getPiece());
    assertFalse(b.cell(9, 1).visible());
    // Four piece-8 gems in row 10 clear, the 3 above column 1 drops to row 10, and the score is 1
    // for the fired gem plus 70 * 5 * 10 = 3500.
    assertEquals(1 + 70 * 5 * 10, b.score());
  }

  @Test
  public void chainMultipliesAndShowsTotal() throws Exception
  {
    Board b = new Board();
    b.startGame();
    b.clearBoard();
    b.put(10, 1, 0);
    b.put(10, 2, 0);
    b.put(9, 2, 1);
    b.put(8, 2, 1);
    b.put(7, 2, 0);
    b.put(10, 3, 2);
    // The fired 1 lands at (9, 3) beside the two 1s in column 2; once they clear, the 0 from row 7
    // drops to row 9 and meets the two 0s in row 10, a second match.
    b.fire(3, 1);
    b.frames(50);
    assertEquals(1, b.m_sounds[1].m_nPlayed);
    assertEquals(1, b.m_sounds[2].m_nPlayed);
    assertTrue(b.sprite(4).visible());
    // Slot 4 shows the chain's total, 70 + 420 = 490.
    assertEquals(70 + 70 * 6, b.number(4));
    assertEquals(1 + 70 + 70 * 6, b.score());
    // Slot 4 is expected gone only after 3.1 seconds of real time and one more frame.
    Thread.sleep(3100);
    b.frames(1);
    assertFalse(b.sprite(4).visible());
  }

  @Test
  public void specialPieceClearsItsKind() throws Exception
  {
    Board b = new Board();
    b.startGame();
    b.clearBoard();
    b.put(10, 0, 3);
    b.put(10, 5, 3);
    b.put(9, 5, 4);
    // The special gem lands on the 3 at (10, 0) and clears every 3 along with itself; the 4 in
    // column 5 drops to row 10, for a score of 1 + 210.
    b.fire(0, GemSprite.SPECIAL);
    b.frames(45);
    assertFalse(b.cell(10, 0).visible());
    assertFalse(b.cell(9, 0).visible());
    assertEquals(4, b.cell(10, 5).getPiece());
    assertEquals(1, b.m_sounds[4].m_nPlayed);
    assertEquals(1 + 2 * 15 * 7, b.score());
  }

  @Test
  public void specialPieceIntoFullColumnClearsTopKind() throws Exception
  {
    Board b = new Board();
    b.startGame();
    b.clearBoard();
    for (int r = 0; r < 11; r++) {
      b.put(r, 2, r % 2);
    }
    b.frames(1);
    b.fire(2, GemSprite.SPECIAL);
    assertFalse(b.sprite(92).visible());
    for (int r = 0; r < 11; r++) {
      // The full column takes the special gem without ending the game, and the gems marked
      // clearing are those of the top gem's piece, the 0s on even rows.
      assertEquals(r % 2 == 0, b.cell(r, 2).clearing());
    }
  }

  @Test
  public void lastGemClearsLevelAndStartsTheNext() throws Exception
  {
    Board b = new Board();
    b.startGame();
    for (int i = 0; i < 100; i++) {
      b.fire(2, 0);
    }
    b.frames(60);
    assertTrue(b.sprite(91).visible());
    assertFalse(b.sprite(5).visible());
    b.frames(120);
    assertEquals(Arrays.asList("LEVEL 1", "LEVEL 2"), b.m_received);
    assertEquals(2, b.number(2));
    assertFalse(b.sprite(91).visible());
    for (int c = 0; c < 6; c++) {
      // Level 2 starts with five gems in each outer column and two in each inner one.
      int height = c == 0 || c == 5 ? 5 : 2;
      for (int r = 0; r < 11; r++) {
        assertEquals(r >= 11 - height, b.cell(r, c).visible());
      }
    }
    // 100 for the gems, 33 * 70 = 2310 for the matches and 1000 more make 3410.
    assertEquals(100 + 33 * 70 + 1000, b.score());
  }

  @Test
  public void gemIntoFullColumnEndsGame() throws Exception
  {
    Board b = new Board();
    b.startGame();
    for (int r = 5; r < 11; r++) {
      b.cell(r, 0).setPiece(r % 2);
    }
    for (int r = 4; r >= -1; r--) {
      // Each piece continues the column's alternation, so nothing matches; five land on rows 4 to
      // 0 for a score of 5, and the sixth overflows.
      b.fire(0, (r + 2) % 2);
    }
    assertTrue(b.sprite(92).visible());
    assertEquals("CASH OUT 5", b.m_received.get(1));
    b.frames(100);
    assertTrue(b.sprite(90).visible());
    b.startGame();
    assertEquals(0, b.number(1));
    assertEquals("LEVEL 1", b.m_received.get(2));
  }

  @Test
  public void pauseStopsPlayAndItsClock() throws Exception
  {
    Board b = new Board();
    b.startGame();
    b.fire(2, 0);
    b.frames(40);
    // A click at 300, 310 pauses: slot 89 shows, the music loop stops and slot 5 turns to frame 1.
    b.click(300, 310);
    assertTrue(b.sprite(89).visible());
    assertFalse(b.m_sounds[3].m_bLooping);
    assertEquals(1, ((AnimateSprite)b.sprite(5)).getFrame());
    b.frames(100);
    b.key('x');
    assertFalse(b.sprite(89).visible());
    assertTrue(b.m_sounds[3].m_bLooping);
    assertEquals(0, ((AnimateSprite)b.sprite(5)).getFrame());
    b.frames(20);
    // Twenty frames after resuming no gem has landed, though 160 frames have been stepped since
    // the fire; after a second pause and 15 frames one has.
    assertFalse(b.cell(9, 2).visible());
    b.key('P');
    assertTrue(b.sprite(89).visible());
    b.click(300, 310);
    b.frames(15);
    assertTrue(b.cell(9, 2).visible());
  }

  @Test
  public void keysTurnMusicAndSoundOffAndOn() throws Exception
  {
    Board b = new Board();
    b.startGame();
    // Both cases are checked: 'm' stops the music loop and 'M' brings it back; 's' stops it too
    // and silences the fire sound until 'S'.
    b.key('m');
    assertFalse(b.m_sounds[3].m_bLooping);
    b.key('M');
    assertTrue(b.m_sounds[3].m_bLooping);
    b.key('s');
    assertFalse(b.m_sounds[3].m_bLooping);
    b.fire(2, 0);
    assertEquals(0, b.m_sounds[0].m_nPlayed);
    b.key('S');
    assertTrue(b.m_sounds[3].m_bLooping);
  }

  @Test
  public void secondButtonSendsItsWord() throws Exception
  {
    Board b = new Board();
    final Object posted[] = new Object[1];
    Panel window = new Panel() {
      public boolean action(Event evt, Object arg)
      {
        posted[0] = arg;
        return true;
      }
    };
    // The panel gives the board's action event somewhere to go; a click on the second button at
    // 160, 215 posts the word "MORE".
    window.add(b);
    assertTrue(b.sprite(94).visible());
    b.click(160, 215);
    assertEquals("MORE", posted[0]);
  }

  @Test
  public void scoreDisplayCountsUp() throws Exception
  {
    Board b = new Board();
    b.startGame();
    b.clearBoard();
    b.put(10, 2, 0);
    b.put(10, 3, 0);
    b.put(10, 4, 0);
    b.frames(2);
    // Three 0s placed in a row match with no gem fired; the shown score climbs over frames,
    // between 0 and 70 after two and at 70 after 32.
    assertTrue(b.number(1) > 0 && b.number(1) < 70);
    b.frames(30);
    assertEquals(70, b.number(1));
  }

  @Test
  public void namedDataFileIsRead() throws Exception
  {
    File f = File.createTempFile("plain", ".dat");
    f.deleteOnExit();
    String dat = new String(Draberel.class.getResourceAsStream("draberel.dat").readAllBytes());
    // Without the word MORE in the data, slot 94 holds no sprite.
    Files.write(f.toPath(), dat.replace("MORE", "").getBytes());
    Board b = new Board(f.toURI().toString());
    assertNull(b.sprite(94));
    b.startGame();
    assertEquals(Arrays.asList("LEVEL 1"), b.m_received);
  }

  @Test
  public void renderThreadStepsAndDrawsUntilStopped() throws Exception
  {
    Board b = new Board();
    b.startGame();
    b.start();
    Thread.sleep(500);
    b.stop();
    Thread.sleep(100);
    int frames = b.frameCount();
    // Board's delay is 10 ms, so 500 ms should step well over 10 frames.
    assertTrue(frames > 10);
    assertTrue(b.gem(0).getX() > START_X);
    BufferedImage shot = new BufferedImage(400, 360, BufferedImage.TYPE_INT_RGB);
    b.paint(shot.getGraphics());
    BufferedImage background = ImageIO.read(Draberel.class.getResource("background.png"));
    assertEquals(background.getRGB(5, 5), shot.getRGB(5, 5));
    assertEquals(background.getRGB(270, 105), shot.getRGB(270, 105));  // the hidden title is not drawn
    Thread.sleep(100);
    assertEquals(frames, b.frameCount());
  }
}
