import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** PipePuzzle's path finder and slides on boards set by hand. */
public class BoardRulesTest extends Harness
{
	// Every cell of the grid, the border too, holds a 9 but where a board line says otherwise.
	static final String FULL = "99999999999";

	@Before
	public void setUp() throws Exception
	{
		toTrial();
	}

	int connect(int r1, int c1, int r2, int c2)
	{
		return (Integer) call(view(), "connect", r1, c1, r2, c2);
	}

	int path(String name)
	{
		return (Integer) get(PipePuzzle.class, view(), name);
	}

	@Test
	public void pathFinderRoutes()
	{
		// Row route: along row 3, then down column 5 to the tile below.
		board(FULL, FULL, FULL, "991...99999", "99999.99999", "99999.99999", "99999199999", FULL, FULL, FULL, FULL, FULL, FULL, FULL);
		assertEquals(1, connect(3, 2, 6, 5));
		assertEquals(5, path("cornerCol2"));
		assertEquals(5, path("cornerCol1"));
		// Column route: up to row 2, along it, down column 6.
		board(FULL, FULL, "99.....9999", "991999.9999", "999999.9999", "99999919999", FULL, FULL, FULL, FULL, FULL, FULL, FULL, FULL);
		assertEquals(1, connect(3, 2, 5, 6));
		assertEquals(2, path("cornerRow1"));
		assertEquals(2, path("cornerRow2"));
		// Blocked: the second tile is walled in; an unequal tile never pairs.
		board(FULL, FULL, "99.....9999", "991999.9999", "999999.9999", "99999919999", FULL, FULL, FULL, FULL, FULL, FULL, FULL, FULL);
		call(view(), "emptyCell", 4, 6);
		rows()[4] |= 9L << 24;
		assertEquals(-1, connect(3, 2, 5, 6));
		assertEquals(-1, connect(3, 2, 3, 3));
		// Only the empty border joins: left into column 0, down it, right again.
		String inner = ".999999999.";
		board("...........", ".199999999.", inner, inner, inner, inner, inner, inner, inner, inner, inner, inner, ".199999999.", "...........");
		assertEquals(1, connect(1, 1, 12, 1));
		assertEquals(0, path("cornerCol2"));
	}

	@Test
	public void rowSlides()
	{
		String[] expected = {".12345.....", ".....12345.", "...12345...", ".12..3..45."};
		for(int dir = 0; dir < 4; dir++)
		{
			board("...........", ".1.2.3.4.5.");
			call(view(), "slideRows", 1, 2, dir);
			assertEquals("direction " + dir, expected[dir], row(1));
		}
	}

	@Test
	public void columnSlides()
	{
		// Column 1 holds 1..6 at rows 1, 3, 5, 7, 9 and 11; each case lists the rows they end on.
		int[][] expected = {{1, 2, 3, 4, 5, 6}, {7, 8, 9, 10, 11, 12}, {4, 5, 6, 7, 8, 9}, {1, 2, 3, 10, 11, 12}};
		for(int dir = 0; dir < 4; dir++)
		{
			board("", ".1", "", ".2", "", ".3", "", ".4", "", ".5", "", ".6");
			call(view(), "slideCols", 1, 2, dir);
			for(int t = 0; t < 6; t++)
				assertEquals("direction " + dir + " tile " + (t + 1), "." + (t + 1) + ".........", row(expected[dir][t]));
		}
	}
}
