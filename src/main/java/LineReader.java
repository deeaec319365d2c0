import java.io.IOException;
import java.io.Reader;

/**
 * This is a buffered Reader whose readLine treats '\n', '\r' and "\r\n" as a single line end. When
 * com.siemens.mp.game.Sound exists, readLine bypasses the buffer instead.
 */
public class LineReader extends Reader
{
	private Reader source;
	private char[] buffer;
	private int bufferEnd; // <= buffer.length
	private int bufferPos; // < bufferEnd
	private int markPos = -1;
	private int markLimit = 0;
	private static int defaultBufferSize = 8192; // default unless told otherwise
	private static int lineSizeHint = 80; // average line size
	
	private boolean siemensDevice = false;

	public LineReader(Reader in, int sz)
	{
		super(in);
		
		if (sz <= 0) {
			throw new IllegalArgumentException("Buffer size <= 0");
		}
		
		source = in;
		bufferEnd = 0;
		bufferPos = 0;
		
		try {
			// The class is only probed for presence. Any Throwable keeps the buffered mode.
			Class.forName("com.siemens.mp.game.Sound");
			siemensDevice = true;
		} catch (Throwable t) { }
		
		// In unbuffered mode the buffer stays null, so only readLine is usable then.
		if (!siemensDevice)
			buffer = new char[sz];
	}

	public LineReader(Reader in)
	{
		this(in, defaultBufferSize);
	}

	/** Checks to make sure that the stream has not been closed */
	private void ensureOpen() throws IOException
	{
		if (source == null)
			throw new IOException("Stream closed");
	}

	/**
	 * Fill the buffer
	 */
	private void fill() throws IOException
	{
		int bufferstart = 0; // where the new data goes in the buffer
		
		// While marked, the characters from markPos on are moved to the buffer start, and the
		// buffer grows to markLimit if needed. Once markLimit is overrun, the mark is dropped.
		if (markPos > -1) { // marked
			int length = bufferPos - markPos;
			
			if (length >= markLimit) { //overrun
				markPos = -2; // unmark
				markLimit = 0;
			}
			else if (markLimit <= buffer.length) {
				System.arraycopy(buffer, markPos, buffer, 0, length);
				markPos = 0;
				bufferstart = length;
			}
			else {
				char[] newbuffer = new char[markLimit];
				System.arraycopy(buffer, markPos, newbuffer, 0, length);
				buffer = newbuffer;
				markPos = 0;
				bufferstart = length;
			}
		}
		
		/* retry while the source returns no characters */
		int count = 0;
		int total = 0;
		
		// This loops until the source gives data or -1. At end of stream total is 0 and the
		// positions stay put, so callers see bufferPos >= bufferEnd.
		do
		{
			count = source.read(buffer, bufferstart, buffer.length - bufferstart);
			
			if (count > 0)
				total += count;
		}
		while (count == 0);
		
		if (total > 0) {
			bufferEnd = bufferstart + total;
			bufferPos = bufferstart;
		}
	}

	/**
	 * Reads a single character.
	 *
	 * @return The character read, or -1 if the end of the stream has been reached
	 * @exception IOException If an I/O error occurs
	 */
	public int read() throws IOException
	{
		synchronized (lock)
		{
			ensureOpen();

			if (bufferPos >= bufferEnd)
			{
				fill();
				if (bufferPos >= bufferEnd)
					return -1;
			}

			return buffer[bufferPos++];
		}
	}

	public int read(char cbuf[], int off, int len) throws IOException
	{
		synchronized (lock)
		{
			ensureOpen();

			if (bufferPos >= bufferEnd)
			{
				// A large read with no mark goes straight to the source, skipping the buffer copy.
				if (len >= buffer.length && markPos <= -1)
					return source.read(cbuf, off, len);

				fill();
			}

			if (bufferPos >= bufferEnd)
				return -1;

			int count = Math.min(len, bufferEnd - bufferPos);

			System.arraycopy(buffer, bufferPos, cbuf, off, count);
			bufferPos += count;

			return count;
		}
	}

	/**
	 * Reads a line of text. A line is considered to be terminated by any one
	 * of a line feed ('\n'), a carriage return ('\r'), or a carriage return
	 * followed immediately by a linefeed.
	 *
	 * @return A String containing the contents of the line, not including
	 *         any line-termination characters, or <code>null</code> if the
	 *         end of the stream has been reached
	 *
	 * @exception IOException If an I/O error occurs
	 */
	public String readLine() throws IOException
	{
		if (siemensDevice) {
			return readLineUnbuffered();
		}
		
		StringBuffer sb = new StringBuffer(lineSizeHint);

		synchronized (lock)
		{
			ensureOpen();

			while (true)
			{
				if (bufferPos >= bufferEnd)
					fill();

				// An unterminated last line is still returned. null comes only when nothing is
				// left.
				if (bufferPos >= bufferEnd)
					return sb.length() > 0 ? sb.toString() : null;

				boolean eol = false;
				char c = 0;
				int i;

				for (i = bufferPos; i < bufferEnd; ++i)
				{
					c = buffer[i];

					if (c == '\n' || c == '\r') {
						eol = true;
						break;
					}
				}

				sb.append(buffer, bufferPos, i - bufferPos);
				bufferPos = i;
				
				if (eol) {
					bufferPos++;
					
					// A '\r' at the end of the buffer needs one more fill to see whether '\n'
					// follows, so a "\r\n" split across fills still counts as one break.
					if (c == '\r') {
						if (bufferPos >= bufferEnd)
							fill();
						
						if (bufferPos < bufferEnd && buffer[bufferPos] == '\n')
							bufferPos++;
					}
					break;
				}
			}

			return sb.toString();
		}
	}

	public void close() throws IOException
	{
		synchronized (lock)
		{
			// A second close does nothing.
			if (source == null)
				return;

			source.close();

			source = null;
			buffer = null;
		}
	}
	
	private String readLineUnbuffered() {
		StringBuffer sb = new StringBuffer(lineSizeHint);
		boolean eol = false;
		
		try {
			int c;
			
			// Here '\r' is dropped wherever it appears and only '\n' ends a line. A read error
			// ends the line silently.
			while ((c = source.read()) != -1) {
				if (c == '\r')
					continue;
				if (c == '\n') {
					eol = true;
					break;
				}
				sb.append((char)c);
			}
		}
		catch (Throwable t) {
		}

		/* end of the stream, as in readLine() */
		if (!eol && sb.length() == 0)
			return null;

		return sb.toString();
	}
}
