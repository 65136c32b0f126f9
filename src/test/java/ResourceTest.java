/*
 * Checks what start loads, the 55-image sprite pack and the full-screen title background, and how
 * the help screen pages through its text, reading GameScreen's private fields by reflection.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The resource packs as the start loads them, and the help text. */
public class ResourceTest extends Harness
{
	@Test
	public void startLoadsPacks() throws Exception
	{
		start();
		Assets sprites = (Assets) get(GameScreen.class, game.screen, "spriteAtlas");
		for(int i = 0; i < 55; i++)
			assertNotNull(sprites.getImage(i));
		assertEquals(336, sprites.getImage(4).getHeight());
		frame(RIGHT_SOFT);
		frame(NONE);
		Image title = game.screen.background;
		assertEquals(240, title.getWidth());
		assertEquals(320, title.getHeight());
	}

	@Test
	public void helpPagesThroughText() throws Exception
	{
		toMenu();
		for(int i = 0; i < 3; i++)
			frame(DOWN);
		frame(FIRE);
		frame(NONE);
		assertEquals(4, state());
		TextBook book = (TextBook) get(GameScreen.class, game.screen, "textBook");
		int pages = (Integer) get(GameScreen.class, game.screen, "pageCount");
		assertTrue(book.lineCount > 16);
		// Sixteen lines make a page, rounded up: 40 lines give (40 + 15) / 16 = 3 pages.
		assertEquals((book.lineCount + 15) / 16, pages);
		assertEquals("【操作】", book.getLine(0));
		// This presses RIGHT once more than there are page turns, so an index ending at pages - 1
		// shows that paging stops at the last page.
		for(int i = 0; i < pages; i++)
			frame(RIGHT);
		assertEquals(pages - 1, get(GameScreen.class, game.screen, "pageIndex"));
		frame(LEFT);
		assertEquals(pages - 2, get(GameScreen.class, game.screen, "pageIndex"));
		frame(RIGHT_SOFT);
		frame(NONE);
		assertEquals(2, state());
	}
}
