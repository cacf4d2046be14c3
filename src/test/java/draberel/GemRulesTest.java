/*
 * Checks single board rules on a cleared board: where a fired gem lands, what counts as touching,
 * the points cap per gem, random level layouts and a missing data file.
 */
package draberel;

import static org.junit.Assert.*;

import java.io.UncheckedIOException;

import org.junit.Test;

/**
 * The board's rules that the jobs rest on.
 */
public class GemRulesTest
{
  @Test
  public void gemLandsAboveTopGemUnlessItIsClearingInRowZero() throws Exception
  {
    Board b = new Board();
    b.startGame();
    b.clearBoard();
    b.put(10, 2, 0);
    b.aim(2);
    // A clearing gem at the bottom still holds the fired gem above it, on row 9.
    b.cell(10, 2).clear();
    b.fire(2, 1);
    assertTrue(b.cell(9, 2).visible());

    for (int r = 0; r < 11; r++) {
      b.put(r, 3, r % 2);
    }
    b.aim(3);
    b.cell(0, 3).clear();
    // With the top gem of a full column clearing, the fired gem takes row 0 and the game does not
    // end.
    b.fire(3, 5);
    assertFalse(b.sprite(92).visible());
    assertEquals(5, b.cell(0, 3).getPiece());
  }

  @Test
  public void onlyThreeOrMoreTouchingGemsMatch() throws Exception
  {
    Board b = new Board();
    b.startGame();
    b.clearBoard();
    b.put(10, 0, 0);
    b.put(10, 1, 0);
    b.put(10, 2, 1);
    b.put(9, 2, 0);  // touches the pair only at a corner
    b.frames(5);
    for (int c = 0; c < 3; c++) {
      assertTrue(b.cell(10, c).visible() && !b.cell(10, c).clearing());
    }
    b.put(9, 1, 0);  // joins all four
    b.frames(1);
    assertTrue(b.cell(10, 0).clearing() && b.cell(10, 1).clearing() && b.cell(9, 1).clearing());
    assertTrue(b.cell(9, 2).clearing());
    // The 1 at (10, 2) stays, as only the four 0s join.
    assertFalse(b.cell(10, 2).clearing());
  }

  @Test
  public void pointsAreCappedAtAMillionAGem() throws Exception
  {
    Board b = new Board();
    b.startGame();
    b.clearBoard();
    for (int c = 0; c < 6; c++) {
      b.put(10, c, 8);
    }
    for (int c = 0; c < 3; c++) {
      b.put(9, c, 8);
    }
    b.frames(1);
    // Nine piece-8 gems in one group, each capped at 1,000,000, give 9,000,000.
    assertEquals(9000000, b.score());
  }

  @Test
  public void levelNeverStartsWithAMatch() throws Exception
  {
    // Layouts are random, so thirty fresh boards are tried.
    for (int i = 0; i < 30; i++) {
      Board b = new Board();
      b.startGame();
      b.frames(1);
      for (int j = 10; j <= 75; j++) {
        assertFalse(((GemSprite)b.sprite(j)).clearing());
      }
    }
  }

  @Test(expected = UncheckedIOException.class)
  public void missingDataFileStopsTheStart() throws Exception
  {
    new Board("missing.dat");
  }
}
