package zenvolix.console;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Provides static methods to set the standard error stream to a specified file.
 *
 */
public final class StderrRedirector {
	/**
	 * This is null before redirect and after close, so flush or close at those times throws
	 * NullPointerException.
	 */
	private static PrintStream errStream = null;

	/**
	 * Redirects the standard error stream to the file specified by name.
	 * 
	 * @param fileName
	 *            the name of the file that will be directed to the standard
	 *            error stream
	 * @throws FileNotFoundException
	 */
	public static final void redirect(String fileName) throws FileNotFoundException {
		// Output is buffered with no autoflush, so it reaches the file only on flush, close, or a
		// full buffer.
		errStream = new PrintStream(new BufferedOutputStream(
				new FileOutputStream(fileName)));
		System.setErr(errStream);
	}

	/**
	 * Flushes the error stream.
	 */
	public static final void flush() {
		errStream.flush();
	}

	/**
	 * Closes the stream.
	 */
	public static final void close() {
		// The original System.err is not restored.
		errStream.close();
		errStream = null;
	}
}
