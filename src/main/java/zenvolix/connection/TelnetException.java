package zenvolix.connection;

/**
 * Carries only the message of the underlying network or login error.
 */
public final class TelnetException extends Exception {
	public TelnetException() { super(); }
	public TelnetException(String message) { super(message); }
}
