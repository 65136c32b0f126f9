import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Purchase prompts and info pages. While state is above 0 it paints the whole screen and takes
 * the keys. Its texts are the 'r' pack's first block, in sections headed "[prompt id]" and
 * "[page id]".
 */
public final class Navigator
{
	static int state;
	// Prompt open, purchase failed, info page shown.
	private static final int PROMPT = 1;
	private static final int FAILED = 2;
	static final int PAGE = 17413;
	int pageId;
	private int promptId;
	private GameScreen screen;
	private TextBook book;
	SmsPayment payment = new SmsPayment();

	public Navigator(GameScreen gameScreen)
	{
		screen = gameScreen;
	}

	static void setState(int newState)
	{
		state = newState;
	}

	final void loadAssets(Assets assets) throws IOException
	{
		book = new TextBook(assets.getData());
	}

	final void showPrompt(int id, boolean flag, boolean flag1)
	{
		promptId = id;
		setState(PROMPT);
	}

	// The first line of a section, after its heading.
	private int find(String heading)
	{
		int i = 0;
		while(i < book.lineCount && !book.getLine(i).equals(heading))
			i++;
		return i + 1;
	}

	// Lines of the section from its first line.
	private int count(int first)
	{
		int end = first;
		while(end < book.lineCount && !book.getLine(end).startsWith("["))
			end++;
		return end - first;
	}

	final void paint(Graphics g)
	{
		int key = Game.keyCode;
		g.setColor(0xffffe1);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0);
		if(state == PAGE)
		{
			int first = find("[page " + pageId + "]");
			int lines = count(first);
			if(key == -2 || key == Canvas.KEY_NUM8)
				Sequence.index = Game.nextIndex(Sequence.index, lines, false);
			if(key == -1 || key == Canvas.KEY_NUM2)
				Sequence.index = Game.prevIndex(Sequence.index, lines, false);
			for(int i = Sequence.index, y = 7; i < lines && y < 290; i++, y += 18)
				g.drawString(book.getLine(first + i), 10, y, 20);
			GameScreen.drawRightText("返回", 0);
			if(key == -7)
				setState(0);
			return;
		}
		if(state == FAILED)
		{
			g.drawString("购买失败", 120, 143, 17);
			GameScreen.drawRightText("返回", 0);
			if(key != 0xfffffff)
				GameScreen.resetGame(promptId);
			return;
		}
		int first = find("[prompt " + promptId + "]");
		for(int i = 0, n = count(first); i < n; i++)
			g.drawString(book.getLine(first + i), 120, 100 + i * 18, 17);
		GameScreen.drawLeftText("确认", 0);
		GameScreen.drawRightText("返回", 0);
		switch(key)
		{
		case -6:
		case -5:
		case Canvas.KEY_NUM5:
			if(payment.charge(promptId))
			{
				setState(0);
				screen.onMenuSelect(promptId);
			}
			else
				setState(FAILED);
			break;

		case -7:
			GameScreen.resetGame(promptId);
			break;
		}
	}
}
