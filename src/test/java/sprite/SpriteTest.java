/*
 * Checks AnimateSprite's glide and NumberSprite's right alignment, using blank images.
 */
package sprite;

import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class SpriteTest
{
  static final Rectangle VIEW = new Rectangle(0, 0, 400, 360);

  @Test
  public void destinationIsReachedExactlyOnTheLastFrame()
  {
    AnimateSprite a = new AnimateSprite(new BufferedImage(24, 48, BufferedImage.TYPE_INT_ARGB), 1, 2, null);
    // Each frame moves by the remaining distance over the remaining steps, truncated: x goes 4, 8,
    // 12, 16, 20, then 25.
    a.setDestination(25, 7, 6);
    for (int i = 0; i < 5; i++) {
      a.nextFrame(i, VIEW);
    }
    assertTrue(a.Animating());
    assertNotEquals(25, a.getX());
    a.nextFrame(5, VIEW);
    assertFalse(a.Animating());
    assertEquals(25, a.getX());
    assertEquals(7, a.getY());
  }

  @Test
  public void rightAlignedNumberEndsAtItsPosition()
  {
    NumberSprite n = new NumberSprite(false, false);
    n.setImage(new BufferedImage(120, 18, BufferedImage.TYPE_INT_ARGB));
    n.setPosition(380, 0);
    n.setAlignment(2);
    n.setNumber(100);
    // The 120-pixel strip gives 12-pixel digits, so "100" is 36 wide and ends at 379.
    assertTrue(n.hittest(344, 5) && n.hittest(379, 5));
    assertFalse(n.hittest(343, 5) || n.hittest(380, 5));
  }
}
