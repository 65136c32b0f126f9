import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/** The sound resource /s/id, played through a new Player each time. */
public final class SoundClip
{
	private byte[] data;
	private Player player;

	public SoundClip(int id) throws IOException
	{
		data = Assets.read("/s/" + id);
	}

	// loops -1 plays until stopped. Where nothing can play, it stays silent.
	final void play(int loops, int volume)
	{
		stop();
		try
		{
			player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
			player.realize();
			VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
			if(vc != null)
				vc.setLevel(volume);
			// 1 is the default; MicroEmulator would play it twice.
			if(loops != 1)
				player.setLoopCount(loops);
			player.start();
		}
		catch(Exception e)
		{
			player = null;
		}
	}

	final void stop()
	{
		if(player == null)return;
		try { player.close(); } catch(Exception e) { }
		player = null;
	}
}
