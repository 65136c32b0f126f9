/*
 * Decodes the bytes as UTF-8, splits them at each '\n' and drops one trailing '\r' from each line;
 * lineCount is fixed once construction ends.
 */
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/** UTF-8 text split into display lines, one a line of the text. */
public final class TextBook
{
	int lineCount;
	private Vector lines = new Vector();

	public TextBook(byte[] data) throws UnsupportedEncodingException
	{
		String s = new String(data, "UTF-8");
		int start = 0;
		while(start < s.length())
		{
			int end = s.indexOf('\n', start);
			// The last line needs no newline; text ending in '\n' adds no empty line, since start
			// then equals the length.
			if(end < 0)end = s.length();
			String line = s.substring(start, end);
			if(line.endsWith("\r"))
				line = line.substring(0, line.length() - 1);
			lines.addElement(line);
			start = end + 1;
		}
		lineCount = lines.size();
	}

	final String getLine(int i)
	{
		return (String) lines.elementAt(i);
	}
}
