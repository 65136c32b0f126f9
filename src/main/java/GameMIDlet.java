/*
 * Builds the Game canvas on the first startApp, shows it and runs its frame loop on a new thread;
 * clearing game in destroyApp ends that loop, which checks midlet.game each frame.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/** Starts the game: one Game canvas, full screen, with its frame loop. */
public final class GameMIDlet extends MIDlet
{
	Game game;

	protected void startApp() throws MIDletStateChangeException
	{
		if(game != null)return;
		try
		{
			game = new Game(this);
		}
		catch(IOException e)
		{
			throw new MIDletStateChangeException(e.toString());
		}
		Display.getDisplay(this).setCurrent(game);
		new Thread(game).start();
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		game = null;
	}
}
