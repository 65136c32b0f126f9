/*
 * Drives the main menu into Navigator's purchase prompts and info page, then checks
 * Navigator.state, the record fields a purchase sets and where the screens go next. With the
 * default payment, confirming leaves the record unchanged and shows the failure screen; the paid
 * test swaps in a payment whose charge returns true.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Purchase prompts through the SMS payment stand-in, and the info pages. */
public class NavigatorTest extends Harness
{
	/** Main menu entry 2 (id 1): the mode of prompt 3. */
	static void openPrompt3() throws Exception
	{
		toMenu();
		frame(DOWN);
		frame(DOWN);
		frame(FIRE);
		assertTrue(Navigator.state > 0);
	}

	@Test
	public void unpaidConfirmChangesNothingAndShowsFailure() throws Exception
	{
		openPrompt3();
		frame(FIRE);
		assertEquals(0, Game.readByte(1329));
		assertEquals(0, Game.readInt(132, 3));
		assertTrue(Navigator.state > 0);
		// NONE is 0xfffffff, which the failure screen treats as no key, so the message stays until
		// a real key arrives.
		frame(NONE);
		assertTrue(Navigator.state > 0);
		frame(FIRE);
		assertEquals(0, Navigator.state);
		assertEquals(1, Game.readInt(68, 0));
	}

	@Test
	public void paidConfirmAppliesTheItem() throws Exception
	{
		openPrompt3();
		game.screen.navigator.payment = new SmsPayment()
		{
			public boolean charge(int item)
			{
				return true;
			}
		};
		frame(FIRE);
		frame(NONE);
		assertEquals(0, Navigator.state);
		assertEquals(1, Game.readByte(1329) & 1);
		assertEquals(3, state());
	}

	@Test
	public void cancelPrompt4ReturnsToMainMenu() throws Exception
	{
		toMenu();
		frame(DOWN);
		frame(FIRE);
		frame(RIGHT_SOFT);
		assertEquals(0, Navigator.state);
		assertEquals(2, get(GameScreen.class, null, "nextState"));
	}

	@Test
	public void pageOpensScrollsAndCloses() throws Exception
	{
		toMenu();
		frame(UP);
		frame(UP);
		frame(UP);
		frame(FIRE);
		assertEquals(Navigator.PAGE, Navigator.state);
		assertEquals(6, game.screen.navigator.pageId);
		frame(DOWN);
		assertEquals(1, Sequence.index);
		frame(UP);
		// prevIndex runs without wrap, so the second UP holds the page at its first line instead
		// of jumping to the last.
		frame(UP);
		assertEquals(0, Sequence.index);
		frame(RIGHT_SOFT);
		assertEquals(0, Navigator.state);
	}
}
