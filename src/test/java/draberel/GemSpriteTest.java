/*
 * Checks GemSprite alone on a blank strip of nineteen 24-pixel frames: falling, shaking, launching
 * and frame cycling, each driven by direct calls with chosen ticks.
 */
package draberel;

import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class GemSpriteTest
{
  static final Rectangle VIEW = new Rectangle(0, 0, 400, 360);

  private GemSprite gem(int x, int y)
  {
    // One frame across and nineteen down make each frame 24 by 24.
    GemSprite g = new GemSprite(new BufferedImage(24, 24 * 19, BufferedImage.TYPE_INT_ARGB), 1, 19);
    g.setPosition(x, y);
    return g;
  }

  @Test
  public void fallAcceleratesFromItsFirstSpeedAndStopsAtBottom()
  {
    GemSprite g = gem(10, 0);
    g.fall(2, 100);
    // The 9s are ignored: the speed grows from the first call's 2.
    g.fall(9, 100);
    g.fall(9, 100);
    assertEquals(7, g.getY());  // 2, then 2.6 and 3.2 more
    for (int i = 0; i < 20; i++) {
      g.fall(2, 100);
    }
    // Twenty more steps would pass the bottom, but the gem stops at 100.
    assertEquals(100, g.getY());
    assertEquals(10, g.getX());
  }

  @Test
  public void shakeJittersAroundItsBaseAndLaunchMovesUntilPlaced()
  {
    GemSprite g = gem(50, 60);
    g.shake(true);
    g.nextFrame(0, VIEW);
    assertEquals(49, g.getX());
    g.nextFrame(2, VIEW);
    // Shaking puts x at 49 on tick 0 and back at 50, with y 61, on tick 2; ending the shake
    // restores y to 60.
    assertEquals(50, g.getX());
    assertEquals(61, g.getY());
    g.shake(false);
    assertEquals(60, g.getY());

    g.launch(10);
    g.nextFrame(1, VIEW);
    g.nextFrame(3, VIEW);
    // Launched at 10, two frames carry x from 50 to 70; setPosition ends the launch.
    assertEquals(70, g.getX());
    g.setPosition(5, 5);
    g.nextFrame(1, VIEW);
    assertEquals(5, g.getX());
    assertEquals(0, g.launchSpeed());
  }

  @Test
  public void specialCyclesItsFramesAndClearingHidesAfterThree()
  {
    GemSprite g = gem(0, 0);
    g.setPiece(GemSprite.SPECIAL);
    for (int t = 0; t < 10; t++) {
      g.nextFrame(t, VIEW);
    }
    assertEquals(15, g.getFrame());
    g.nextFrame(10, VIEW);
    // A special gem shows frame 15 at tick 9 and frame 10 at tick 10.
    assertEquals(10, g.getFrame());

    g.clear();
    assertEquals(16, g.getFrame());
    g.nextFrame(14, VIEW);
    assertEquals(17, g.getFrame());
    g.nextFrame(16, VIEW);
    assertEquals(18, g.getFrame());
    assertTrue(g.visible());
    // Clearing moves through frames 16, 17 and 18 every two ticks, then hides at tick 18.
    g.nextFrame(18, VIEW);
    assertFalse(g.visible());
    assertFalse(g.clearing());
  }
}
