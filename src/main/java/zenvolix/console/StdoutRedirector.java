package zenvolix.console;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Provides static methods to set the standard output stream to a specified file.
 *
 */
public final class StdoutRedirector {
	/**
	 * This is null before redirect and after close, so flush or close at those times throws
	 * NullPointerException.
	 */
	private static PrintStream outStream = null;

	/**
	 * Redirects the standard output stream to the file specified by name.
	 * 
	 * @param fileName
	 *            the name of the file that will be directed to the standard out
	 *            stream
	 * @throws FileNotFoundException
	 */
	public static final void redirect(String fileName) throws FileNotFoundException {
		// Output is buffered with no autoflush, so it reaches the file only on flush, close, or a
		// full buffer.
		outStream = new PrintStream(new BufferedOutputStream(
				new FileOutputStream(fileName)));
		System.setOut(outStream);
	}

	/**
	 * Flushes the out buffer.
	 */
	public static final void flush() {
		outStream.flush();
	}

	/**
	 * Closes the stream.
	 */
	public static final void close() {
		// The original System.out is not restored.
		outStream.close();
		outStream = null;
	}
}
