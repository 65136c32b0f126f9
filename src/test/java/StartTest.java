/*
 * Runs the sound question through the title into the main menu, and saves the record twice to
 * check that loading returns the latest values.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends Harness
{
	@Test
	public void soundQuestionLeadsToTitleAndMenu() throws Exception
	{
		start();
		assertEquals(7, state());
		frame(LEFT_SOFT);
		frame(NONE);
		assertEquals(80, Game.volume);
		assertEquals(0, state());
		frame(NONE);
		assertEquals(0, state());
		frame(53);
		frame(NONE);
		assertEquals(2, state());
	}

	@Test
	public void recordSurvivesSaveAndLoad() throws Exception
	{
		start();
		Game.writeByte((byte) 3, 9809);
		Game.saveRecord();
		Game.writeByte((byte) 7, 9809);
		// Int 5 from 1620 starts at byte 1620 + 5 × 4 = 1640, where the check reads it.
		Game.writeInt(-123456, 1620, 5);
		Game.saveRecord();
		Game.loadRecord();
		assertEquals(7, Game.readByte(9809));
		assertEquals(-123456, Game.readInt(1640, 0));
	}
}
