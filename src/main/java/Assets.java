/*
 * Reads the numbered resources /c/0, /c/1 and on from the jar. The constructor opens each of its
 * first entries in turn, decodes it into the image array the getters index, then closes the
 * stream. open leaves entry one past the entry it opened. So the first getData after construction
 * returns the raw bytes of the entry just after the images, and each later call returns the one
 * after that.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/** A resource pack: entry i of pack c is the resource /c/i. */
public final class Assets
{
	private char pack;
	private Image[] images;
	private int entry;
	private InputStream in;

	// Loads the first images entries as Images. The third argument is unused.
	public Assets(char c, int images, int i) throws IOException
	{
		pack = c;
		this.images = new Image[images];
		for(int j = 0; j < images; j++)
		{
			open(j);
			this.images[j] = readImage();
		}
		close();
	}

	final Image getImage(int i)
	{
		return images[i];
	}

	final int getWidth(int i)
	{
		return images[i].getWidth();
	}

	final void open(int i) throws IOException
	{
		close();
		in = stream("/" + pack + "/" + i);
		entry = i + 1;
	}

	final Image readImage() throws IOException
	{
		return Image.createImage(in);
	}

	/** The next entry's bytes. */
	final byte[] getData() throws IOException
	{
		return read("/" + pack + "/" + entry++);
	}

	static byte[] read(String name) throws IOException
	{
		InputStream in = stream(name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		// read returns -1 at end of stream, which ends the loop; a missing resource has already
		// failed in stream with an IOException.
		for(int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}

	private static InputStream stream(String name) throws IOException
	{
		InputStream in = Assets.class.getResourceAsStream(name);
		if(in == null)
			throw new IOException("no resource " + name);
		return in;
	}

	final void close()
	{
		if(in == null)return;
		try { in.close(); } catch(IOException e) { }
		in = null;
	}
}
