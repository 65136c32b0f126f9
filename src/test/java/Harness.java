import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/** Runs the game headless in MicroEmulator's device, one frame at a time as Game.run does. */
class Harness
{
	static final int NONE = 0xfffffff, LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	static GameMIDlet midlet;
	static Game game;
	static Graphics g;

	static
	{
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] {"--rms", "memory"});
	}

	/** A new game on its first screen, the sound question, with nothing saved. */
	static void start() throws Exception
	{
		try { RecordStore.deleteRecordStore("save"); } catch(Exception e) { }
		Navigator.setState(0);
		midlet = new GameMIDlet();
		game = midlet.game = new Game(midlet);
		g = Image.createImage(240, 320).getGraphics();
		frame(NONE);
	}

	/** Sound off, title, main menu. */
	static void toMenu() throws Exception
	{
		start();
		frame(RIGHT_SOFT);
		frame(NONE);
		frame(FIRE);
		frame(NONE);
	}

	/** Main menu, trial text, then the trial game (board 0, move 0x1000) in play. */
	static void toTrial() throws Exception
	{
		toMenu();
		frame(FIRE);
		frame(FIRE);
		frame(NONE);
	}

	static void frames(int n)
	{
		while(n-- > 0)
			frame(NONE);
	}

	static void frame(int key)
	{
		Game.keyCode = key;
		game.screen.update();
		game.paint(g);
		Game.clearKey();
	}

	static int state()
	{
		return (Integer) get(GameScreen.class, null, "currentState");
	}

	static PipePuzzle view()
	{
		return (PipePuzzle) get(GameScreen.class, game.screen, "view");
	}

	static long[] rows()
	{
		return (long[]) get(PipePuzzle.class, view(), "rows");
	}

	/** Sets the board: one string a row from row 0, one hex digit a column, '.' empty. */
	static void board(String... lines)
	{
		long[] rows = rows();
		for(int r = 0; r < 14; r++)
		{
			rows[r] = 0;
			for(int c = 0; r < lines.length && c < lines[r].length(); c++)
				rows[r] |= (long) Math.max(0, Character.digit(lines[r].charAt(c), 16)) << (c << 2);
		}
	}

	static String row(int r)
	{
		String s = "";
		for(int c = 0; c < 11; c++)
		{
			int cell = (int) (rows()[r] >> (c << 2) & 15);
			s += cell == 0 ? "." : Integer.toHexString(cell);
		}
		return s;
	}

	static Object call(Object o, String name, Object... args)
	{
		for(Method m : o.getClass().getDeclaredMethods())
			if(m.getName().equals(name))
				try
				{
					m.setAccessible(true);
					return m.invoke(o, args);
				}
				catch(Exception e) { throw new RuntimeException(e); }
		throw new IllegalArgumentException(name);
	}

	static Object get(Class c, Object o, String name)
	{
		try
		{
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		}
		catch(Exception e) { throw new RuntimeException(e); }
	}

	static void set(Class c, Object o, String name, Object value)
	{
		try
		{
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			f.set(o, value);
		}
		catch(Exception e) { throw new RuntimeException(e); }
	}
}
