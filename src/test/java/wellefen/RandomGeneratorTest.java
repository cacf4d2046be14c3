/*
 * Checks RandomGenerator's range and the time delta randomize records.
 */
package wellefen;

import static org.junit.Assert.*;

import org.junit.Test;

public class RandomGeneratorTest
{
  @Test
  public void getIntDrawsZeroToRangeInclusive()
  {
    RandomGenerator r = new RandomGenerator();
    boolean seen[] = new boolean[7];
    for (int i = 0; i < 2000; i++) {
      // getInt(6) must reach each of the seven values 0 to 6 within 2000 draws.
      seen[r.getInt(6)] = true;
    }
    for (int i = 0; i < seen.length; i++) {
      assertTrue(seen[i]);
    }
  }

  @Test
  public void randomizeAddsTheTimeSinceTheLastCall()
  {
    RandomGenerator r = new RandomGenerator();
    r.lastTime -= 400;
    r.randomize();
    assertTrue(r.timeDelta >= 100 && r.timeDelta < 120);
  }
}
