/*
 * Plays the puzzle through the real screens and keys, frame by frame, using reflection to set
 * boards, cursor and move and to read score, state and selection. select presses FIRE on a cell,
 * match joins a pair and runs the animation out, and boardSelect writes what a purchase would
 * leave before opening that mode's board select.
 */
import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** The play jobs, driven frame by frame from the screen where a user meets them. */
public class PlayTest extends Harness
{
	/**
	 * Writing the cursor fields skips the arrow keys; the one FIRE frame then acts on that cell as
	 * a keypress would.
	 */
	static void select(int r, int c)
	{
		set(PipePuzzle.class, view(), "cursorRow", r);
		set(PipePuzzle.class, view(), "cursorCol", c);
		frame(FIRE);
	}

	/** Joins two tiles and plays the link animation out. */
	static void match(int r1, int c1, int r2, int c2)
	{
		select(r1, c1);
		select(r2, c2);
		// Sixteen idle frames let the link animation finish and the pair leave the board, as the
		// row checks after each match show.
		frames(16);
	}

	static int anim()
	{
		return (Integer) get(PipePuzzle.class, view(), "animTicks");
	}

	static void setMove(int move)
	{
		set(PipePuzzle.class, view(), "slideMode", move);
	}

	/** A record as a purchase of mode 3 (byte 1329) or 4 (byte 1601) would leave it, then that mode's board select. */
	static void boardSelect(int mode) throws Exception
	{
		toMenu();
		// These are the fields NavigatorTest checks a purchase against; with them set, the menu
		// entry goes straight to board select, state 3.
		Game.writeInt(1, 132, mode);
		Game.writeByte((byte) 1, mode == 3 ? 1329 : 1601);
		frame(DOWN);
		if(mode == 3)
			frame(DOWN);
		frame(FIRE);
		frame(NONE);
		assertEquals(3, state());
	}

	@Test
	public void trialStartsBoardZeroAndLeavesTheMenu() throws Exception
	{
		toMenu();
		frame(FIRE);
		frame(NONE);
		assertEquals(10, state());
		frame(FIRE);
		frame(NONE);
		assertEquals(16, state());
		assertEquals(0x1000, get(PipePuzzle.class, view(), "slideMode"));
		assertEquals(0, view().board);
		assertEquals(1, Game.readByte(1313));
		frame(LEFT_SOFT);
		frame(UP);
		frame(FIRE);
		frame(NONE);
		assertEquals(2, state());
		// The main menu wraps: UP from the first entry lands on index 6, and DOWN comes back to 0.
		frame(UP);
		assertEquals(6, get(GameScreen.class, game.screen, "menuIndex"));
		frame(DOWN);
		assertEquals(0, get(GameScreen.class, game.screen, "menuIndex"));
	}

	@Test
	public void matchScoresAndSelects() throws Exception
	{
		toTrial();
		setMove(-1);
		// Row 2 holds a pair three columns apart, and row 7 holds two 1s split by a 3. The 5 at
		// row 9 column 5 is boxed in by the 7s beside it, the 6 above and the 8 below.
		board("", "", "..1..1", "", "", "", "", ".131", ".....6", "....757", ".....8", "", ".........5");
		select(2, 2);
		select(2, 5);
		assertTrue(anim() > 0);
		frames(16);
		assertEquals("...........", row(2));
		assertEquals(3, view().score);
		// A second match of the same type in a row scores twice its distance.
		match(7, 1, 7, 3);
		assertEquals(3 + 2 * 2, view().score);
		// An equal tile that no path joins becomes the selection; an empty cell drops it.
		select(12, 9);
		select(9, 5);
		assertEquals(0, anim());
		assertEquals(9, get(PipePuzzle.class, view(), "anchorRow"));
		assertEquals(".........5.", row(12));
		select(11, 1);
		assertEquals(-1, get(PipePuzzle.class, view(), "anchorRow"));
	}

	@Test
	public void shiftsAfterMatchFollowTheMove() throws Exception
	{
		toTrial();
		board("", "", "..1..1.2", "", "....3..3");
		match(2, 2, 2, 5);
		// Under the trial's move 0x1000, every row packs left from column 1, even row 4, where
		// nothing was removed.
		assertEquals(".2.........", row(2));
		assertEquals(".33........", row(4));
		// 0x3320: columns 1-4 up, columns 6-9 to the edges, column 5 stays.
		setMove(0x3320);
		board("", "", "..1..1", "", "", "", "..2..4.3", "", "", "", "", "........3");
		match(2, 2, 2, 5);
		assertEquals("..2....3...", row(1));
		assertEquals(".....4.....", row(6));
		assertEquals("........3..", row(12));
		setMove(-1);
		board("", "", "..1..1.2", "", "....3..3");
		match(2, 2, 2, 5);
		// With move -1 nothing shifts, so the 2 stays in column 7.
		assertEquals(".......2...", row(2));
	}

	@Test
	public void hintUsesCountOrPrompts() throws Exception
	{
		toTrial();
		setMove(-1);
		board("", "", "..1..1", "", "....3..3");
		call(view(), "findPair");
		Game.writeByte((byte) 2, 1281);
		// Key 42, the star key, spends one hint from byte 1281 and plays the link of the found
		// pair.
		frame(42);
		assertTrue(anim() > 0);
		assertEquals(1, Game.readByte(1281));
		frames(16);
		assertEquals("...........", row(2));
		Game.writeByte((byte) 0, 1281);
		// With the count at zero, the right soft key opens purchase prompt 1 instead.
		frame(RIGHT_SOFT);
		assertEquals(1, get(Navigator.class, game.screen.navigator, "promptId"));
		assertTrue(Navigator.state > 0);
	}

	@Test
	public void reshuffleKeepsTypesAndDeadBoardReshuffles() throws Exception
	{
		toTrial();
		long[] before = typeCounts();
		Game.writeByte((byte) 1, 1297);
		// Key 35, the pound key, uses the one reshuffle stored in byte 1297; the next frame enters
		// reshuffle state 22.
		frame(35);
		assertEquals(0, Game.readByte(1297));
		frame(NONE);
		assertEquals(22, state());
		frames(16);
		frame(NONE);
		assertEquals(16, state());
		// Every cell value, empty cells included, appears as often as before, so the reshuffle
		// only moved tiles.
		assertArrayEquals(before, typeCounts());
		frame(48);
		assertEquals(2, get(Navigator.class, game.screen.navigator, "promptId"));
		Navigator.setState(0);
		// No two tiles on this board are equal, so idle frames alone bring the reshuffle.
		board("", "", "..1..2", "", "....3");
		call(view(), "findPair");
		frame(NONE);
		frame(NONE);
		assertEquals(22, state());
	}

	static long[] typeCounts()
	{
		long[] n = new long[16];
		for(long r : rows())
			for(int c = 0; c < 11; c++)
				n[(int) (r >> (c << 2) & 15)]++;
		return n;
	}

	@Test
	public void winKeepsBestScoreAndOpensNextLevel() throws Exception
	{
		toTrial();
		board("", "", "..1..1");
		match(2, 2, 2, 5);
		frame(NONE);
		// With the last pair gone, the next frame enters win state 21, and the score grows past 3
		// over the following frames.
		assertEquals(21, state());
		frames(120);
		int score = view().score;
		assertTrue(score > 3);
		frame(FIRE);
		assertEquals(score, Game.readInt(1620, 0));
		// Byte 9809 now records level 1 as reached, and once the prompt closes, level select opens
		// on level 1.
		assertEquals(1, Game.readByte(9809));
		assertTrue(Navigator.state > 0);
		Navigator.setState(0);
		frame(NONE);
		assertEquals(11, state());
		assertEquals(1, get(GameScreen.class, game.screen, "level"));
	}

	@Test
	public void modeOneWinKeepsBoardBest() throws Exception
	{
		boardSelect(3);
		frame(FIRE);
		frame(NONE);
		assertEquals(-1, get(PipePuzzle.class, view(), "slideMode"));
		board("", "", "..1..1");
		match(2, 2, 2, 5);
		frames(122);
		frame(FIRE);
		// In this mode the best score goes to 1348, and play returns to board select, state 3, not
		// level select.
		assertEquals(view().score, Game.readInt(1348, 0));
		frame(NONE);
		assertEquals(3, state());
	}

	@Test
	public void timeOutGoesToLevelSelect() throws Exception
	{
		toTrial();
		// From tickCount 6263, two frames reach time-out state 19; FIRE then leads to level
		// select.
		view().tickCount = 6263;
		frame(NONE);
		frame(NONE);
		assertEquals(19, state());
		frame(FIRE);
		frame(NONE);
		assertEquals(11, state());
	}

	@Test
	public void pauseMenuResumesLeavesAndExits() throws Exception
	{
		toTrial();
		frame(LEFT_SOFT);
		frame(NONE);
		assertEquals(20, state());
		frame(DOWN);
		frame(DOWN);
		frame(FIRE);
		frame(NONE);
		assertEquals(16, state());
		frame(LEFT_SOFT);
		frame(UP);
		frame(FIRE);
		frame(NONE);
		assertEquals(2, state());
		toTrial();
		frame(LEFT_SOFT);
		frame(UP);
		frame(UP);
		frame(FIRE);
		assertNull(midlet.game);
	}

	@Test
	public void interruptionPausesAndResumes() throws Exception
	{
		toTrial();
		game.hideNotify();
		frame(NONE);
		assertEquals(6, state());
		frame(FIRE);
		frame(NONE);
		assertEquals(16, state());
	}

	@Test
	public void boardSelectLocksAndStarts() throws Exception
	{
		boardSelect(3);
		frame(RIGHT);
		frame(FIRE);
		// The board to the right of the first is locked and opens prompt 5; the first one starts
		// play.
		assertEquals(5, get(Navigator.class, game.screen.navigator, "promptId"));
		frame(RIGHT_SOFT);
		frame(LEFT);
		frame(FIRE);
		frame(NONE);
		assertEquals(16, state());
		boardSelect(4);
		frame(DOWN);
		frame(FIRE);
		// In mode 4 the entry below opens prompt 6, while the entry reached by UP leads to level
		// select, state 11.
		assertEquals(6, get(Navigator.class, game.screen.navigator, "promptId"));
		frame(RIGHT_SOFT);
		frame(UP);
		frame(FIRE);
		frame(NONE);
		assertEquals(11, state());
	}

	@Test
	public void levelSelectOffersLevelsReached() throws Exception
	{
		boardSelect(4);
		Game.writeByte((byte) 9, 9809);
		// With byte 9809 raised to 9, LEFT in level select reaches a level whose game starts with
		// move 0x3320.
		frame(FIRE);
		frame(LEFT);
		frame(FIRE);
		frame(NONE);
		assertEquals(16, state());
		assertEquals(0x3320, get(PipePuzzle.class, view(), "slideMode"));
	}

	@Test
	public void mainMenuExitEndsTheMidlet() throws Exception
	{
		toMenu();
		for(int i = 0; i < 4; i++)
			frame(DOWN);
		// The exit entry sits four below the first; choosing it clears midlet.game through
		// destroyApp.
		frame(FIRE);
		assertNull(midlet.game);
		assertEquals(true, get(MIDlet.class, midlet, "destroyed"));
	}
}
