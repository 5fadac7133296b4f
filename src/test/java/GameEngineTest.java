/*
 * Checks GameEngine's rules on exact positions laid out by TenAppTest.field: take needs an empty
 * orthogonal neighbour, put follows any empty path, and FindFired then Fire burn pairs summing to
 * ten and squares of four equal digits.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The rules that taking, moving and burning rest on. */
public class GameEngineTest
{
	/**
	 * JUnit builds a new instance for each test, so every test gets its own engine.
	 */
	private final GameEngine e = new GameEngine((byte) 6, (byte) 5);

	@Test
	public void takeNeedsAnOrthogonalEmptyNeighbourAtEveryEdge() throws Exception
	{
		// Only (4,5) is empty, so only its orthogonal neighbours (3,5) and (4,4) may be taken;
		// corners, the diagonal (3,4) and the empty cell itself are refused.
		TenAppTest.field(e, "11111", "11111", "11111", "11111", "11111", "1111.");
		assertFalse(e.take((byte) 0, (byte) 0));
		assertFalse(e.take((byte) 4, (byte) 0));
		assertFalse(e.take((byte) 0, (byte) 5));
		assertFalse(e.take((byte) 3, (byte) 4));
		assertFalse(e.take((byte) 4, (byte) 5));
		assertFalse(e.is_selected());
		assertTrue(e.take((byte) 3, (byte) 5));
		assertTrue(e.take((byte) 4, (byte) 4));
	}

	@Test
	public void moveFollowsWindingPathOfEmptyCells() throws Exception
	{
		// The 7's only route winds left along row 0, down column 0, up column 2 and down column 4.
		TenAppTest.field(e, "....7", ".1111", ".1...", ".1.1.", ".1.1.", "...1.");
		assertTrue(e.take((byte) 4, (byte) 0));
		assertTrue(e.put((byte) 4, (byte) 5));
		assertTrue(e.is_free((byte) 4, (byte) 0));
		assertEquals('7', e.getCell((byte) 4, (byte) 5));
		assertFalse(e.is_selected());
	}

	@Test
	public void eachPairOfTenScoresOnceAndChainsBurnTogether() throws Exception
	{
		// Both 3s pair with the shared 7, so 2 x 10 points and three cells freed leave 28 free;
		// the 1 and 9 touch only diagonally and stay.
		TenAppTest.field(e, "373..", "....1", "...9.", ".....", ".....", ".....");
		assertTrue(e.FindFired());
		assertTrue(e.is_fired((byte) 1, (byte) 0));
		assertFalse(e.is_fired((byte) 4, (byte) 1));
		e.Fire();
		assertEquals(20, e.getPoints());
		assertEquals(28, e.getFreeCellsCount());
		assertTrue(e.is_free((byte) 2, (byte) 0));
		assertFalse(e.FindFired());
	}

	@Test
	public void blockOfFourEqualDigitsScoresDigitTimesFour() throws Exception
	{
		// The 2 x 2 square of 2s scores 2 x 4 = 8 and frees four cells; the fifth 2 at (3,2)
		// stays.
		TenAppTest.field(e, ".....", ".22..", ".222.", ".....", ".....", ".....");
		assertTrue(e.FindFired());
		assertFalse(e.is_fired((byte) 3, (byte) 2));
		e.Fire();
		assertEquals(8, e.getPoints());
		assertEquals(29, e.getFreeCellsCount());
		assertEquals('2', e.getCell((byte) 3, (byte) 2));
	}
}
