import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen canvas: runs the frame loop over GameScreen and holds the static toolbox
 * (keys, record, random, drawing, angles and sound) that the screens call.
 */
public final class Game extends Canvas implements Runnable
{
	static Graphics graphics;
	// 0xfffffff means no key is down.
	static int keyCode = 0xfffffff;
	static int volume;
	private static GameMIDlet midlet;
	// The whole save is one record: counters, purchases and best scores up to byte 9809.
	private static byte[] record;
	private static byte[] sinTable;
	private static SoundClip music;
	private static final Random random = new Random();
	GameScreen screen;

	Game(GameMIDlet m) throws IOException
	{
		midlet = m;
		setFullScreenMode(true);
		screen = new GameScreen(this);
		screen.loadResources();
		screen.loadSounds();
		GameScreen.setNextState(7);
	}

	public void run()
	{
		// One frame about every 70 ms until the MIDlet lets this canvas go.
		while(midlet.game == this)
		{
			long start = System.currentTimeMillis();
			screen.update();
			repaint();
			serviceRepaints();
			clearKey();
			long wait = 70 - (System.currentTimeMillis() - start);
			if(wait > 0)
				try { Thread.sleep(wait); } catch(InterruptedException e) { }
		}
	}

	protected void paint(Graphics g)
	{
		graphics = g;
		screen.paint(g);
	}

	protected void keyPressed(int key)
	{
		keyCode = key;
	}

	// A call or another screen taking the display opens the pause screen.
	protected void hideNotify()
	{
		GameScreen.setNextState(6);
	}

	static void clearKey()
	{
		keyCode = 0xfffffff;
	}

	static void exit(Object o)
	{
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	/** Reads the saved record, or leaves it all zero when none is stored yet. */
	static void loadRecord()
	{
		record = new byte[9810];
		try
		{
			RecordStore rs = RecordStore.openRecordStore("save", true);
			if(rs.getNumRecords() > 0)
				rs.getRecord(1, record, 0);
			rs.closeRecordStore();
		}
		catch(Exception e) { }
	}

	static void saveRecord()
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore("save", true);
			if(rs.getNumRecords() > 0)
				rs.setRecord(1, record, 0, record.length);
			else
				rs.addRecord(record, 0, record.length);
			rs.closeRecordStore();
		}
		catch(Exception e) { }
	}

	static byte readByte(int off)
	{
		return record[off];
	}

	static void writeByte(byte b, int off)
	{
		record[off] = b;
	}

	// The i-th big-endian int from off.
	static int readInt(int off, int i)
	{
		off += i << 2;
		return record[off] << 24 | (record[off + 1] & 255) << 16 | (record[off + 2] & 255) << 8 | record[off + 3] & 255;
	}

	static void writeInt(int value, int off, int i)
	{
		off += i << 2;
		record[off] = (byte)(value >> 24);
		record[off + 1] = (byte)(value >> 16);
		record[off + 2] = (byte)(value >> 8);
		record[off + 3] = (byte)value;
	}

	// lo..hi, both included.
	static int random(int lo, int hi)
	{
		return lo + random.nextInt(hi - lo + 1);
	}

	static int nextIndex(int i, int n, boolean wrap)
	{
		if(++i < n)return i;
		return wrap ? 0 : n - 1;
	}

	static int prevIndex(int i, int n, boolean wrap)
	{
		if(--i >= 0)return i;
		return wrap ? n - 1 : 0;
	}

	static void drawRegion(Image img, int x, int y, int srcX, int srcY, int w, int h)
	{
		graphics.drawRegion(img, srcX, srcY, w, h, 0, x, y, 20);
	}

	// transform is a Sprite transform: 2 TRANS_MIRROR, 5 TRANS_ROT90.
	static void drawRotated(Image img, int x, int y, int anchor, int transform)
	{
		graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}

	static void drawMirrored(Image img, int x, int y, int anchor)
	{
		drawRotated(img, x, y, anchor, 2);
	}

	// Takes the table of sin(0..359) * 1024, one big-endian short a degree.
	static void loadData(byte[] data)
	{
		sinTable = data;
	}

	static int normalizeAngle(int deg)
	{
		deg %= 360;
		return deg < 0 ? deg + 360 : deg;
	}

	static int sin(int deg)
	{
		deg = normalizeAngle(deg) << 1;
		return sinTable[deg] << 8 | sinTable[deg + 1] & 255;
	}

	static int cos(int deg)
	{
		return sin(deg + 90);
	}

	// Loops clip as the music, stopping the one before.
	static void playMusic(SoundClip clip)
	{
		if(music != null)
			music.stop();
		music = clip;
		if(volume > 0)
			clip.play(-1, volume);
	}

	static void playSound(SoundClip clip)
	{
		if(volume > 0)
			clip.play(1, volume);
	}
}
