/*
 * Checks, from a fixed seed, that randomRange keeps to its inclusive bounds and reaches both ends.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MathUtilTest
{
	@Test
	public void randomRangeStaysWithinItsBounds()
	{
		MathUtil.randomSeed = -739132197L;
		boolean low = false, high = false;
		for (int i = 0; i < 2000; i++)
		{
			int r = MathUtil.randomRange(3, 7);
			assertTrue(r >= 3 && r <= 7);
			// The run fails if 3 or 7 never comes up, so both bounds are inclusive.
			low |= r == 3;
			high |= r == 7;
			int z = MathUtil.randomRange(0, 4);
			assertTrue(z >= 0 && z <= 4);
		}
		assertTrue(low && high);
		assertEquals(5, MathUtil.randomRange(5, 5));
	}
}
