/*
 * Checks that LineReader splits text at "\n", "\r" or "\r\n" and returns null at the end, even
 * when a buffer fill splits a "\r\n" pair.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;

import org.junit.Test;

public class LineReaderTest
{
	@Test
	public void readsLinesByEveryEnding() throws Exception
	{
		LineReader r = new LineReader(new StringReader("a\nb\rc\r\n\nlast"));
		assertEquals("a", r.readLine());
		assertEquals("b", r.readLine());
		assertEquals("c", r.readLine());
		// An empty line between two breaks comes back as "".
		assertEquals("", r.readLine());
		assertEquals("last", r.readLine());
		assertNull(r.readLine());
	}

	@Test
	public void carriageReturnLineFeedAcrossBufferFill() throws Exception
	{
		/* the buffer holds "ab\r", so the '\n' comes with the next fill */
		LineReader r = new LineReader(new StringReader("ab\r\ncd\r"), 3);
		assertEquals("ab", r.readLine());
		assertEquals("cd", r.readLine());
		assertNull(r.readLine());
	}
}
