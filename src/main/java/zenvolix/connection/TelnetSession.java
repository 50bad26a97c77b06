package zenvolix.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.SocketException;

import org.apache.commons.net.telnet.TelnetClient;

/**
 * Provides methods for connecting, sending commands, and disconnecting from a telnet server.
 */
public final class TelnetSession{
	/** Specifies whether server responses should be echoed to System.out. */
	public boolean echo = false; 
	private String host, user, password, prompt;
	/** The telnet client. */
	public TelnetClient client;
	private InputStream in;
	private PrintStream out;
	
	/**
	 * Creates a new <code>TelnetSession</code> to a specified host.
	 * 
	 * @param host host name or IP
	 * @param user user name
	 * @param password password
	 * 
	 */
	public TelnetSession(String host, String user, String password) {
		this.host = host;
		this.user = user;
		this.password = password;
		client = new TelnetClient();
		// 30000 ms, so connect in login gives up after 30 seconds.
		client.setConnectTimeout(30000);
	}

	/**
	 * Connects to the host, logs in and returns the responses received so far.
	 * 
	 * @return a string - initial response from the host
	 * @throws TelnetException if a network error occurs or the login fails
	 */
	public final String login() throws TelnetException {
		String initialResponse = null;
		try {
			client.connect(host, 23);
			client.setKeepAlive(true);
			in = client.getInputStream();
			out = new  PrintStream(client.getOutputStream());
			// This matches prompts ending in ": ", for example "login: " or "Password: ".
			prompt = ": ";
			initialResponse = readUntilPrompt();
			write(user);
			// a host that identifies as both OpenDreambox and AZBox is not asked for a password
			if(!(initialResponse.contains("OpenDreambox") && initialResponse.contains("AZBox"))) {
				initialResponse += readUntilPrompt();
				write(password);	
			}
			// After the credentials, wait for a shell prompt. The prompt found there is the one
			// sendCommand later waits for.
			initialResponse += awaitRootPrompt();
		} catch(SocketException se) {
			throw new TelnetException(se.getMessage());
		} catch (IOException ioe) {
			throw new TelnetException(ioe.getMessage());
		}
		return initialResponse;
	}

	/**
	 * Disconnects from the host.
	 * @throws TelnetException if a network error occurs
	 */
	public final void disconnect() throws TelnetException {
		try {
			if (client.isConnected()) client.disconnect();
		}
		catch(Exception e) {
			throw new TelnetException(e.getMessage());
		}
	}

	/**
	 * Sends a command to the telnet host and returns the response.
	 * 
	 * @param command - the command to be sent 
	 * @return a String - the response from the server
	 * @throws TelnetException - if a network error occurs
	 */
	public final String sendCommand(String command) throws TelnetException {
		String response = null;
		try {
			write(command);
			response = readUntilPrompt();
		} catch (Exception e) {
			throw new TelnetException(e.getMessage());
		}
		return response;
	}

	private void write(String value) throws TelnetException {
		try {
			out.println(value);
			out.flush();
		} catch (Exception e) {
			throw new TelnetException(e.getMessage());
		}
	}

	private char readChar() throws IOException, TelnetException {
		int read = in.read();
		// -1 means the stream has ended. Raising here stops the read loops, which would otherwise
		// never end.
		if (read == -1) throw new TelnetException("Connection closed by foreign host");
		return (char) read;
	}

	private String awaitRootPrompt() throws TelnetException {
		// Starts from "# ", but the check below replaces it with whatever the host actually
		// prints.
		char lastChar = (this.prompt = "# ").charAt(this.prompt.length() - 1);
		StringBuffer buffer = new StringBuffer();
		char ch = 0;
		try {
			while (true) {
				if (ch == lastChar) {
					if (buffer.toString().endsWith(this.prompt)) {
						break;
					}
				}
				ch = readChar();
				if (echo) System.out.print(ch);
				buffer.append(ch);
				int index;
				// The prompt becomes the buffer tail from the first "$ " or "# ". Its last char is
				// the char just read, so the next pass breaks. For example, "box~$ " gives "$ ".
				if(((index = buffer.toString().indexOf("$ ")) != -1) || ((index = buffer.toString().indexOf("# ")) != -1)) {
					this.prompt = buffer.toString().substring(index);
					lastChar = this.prompt.charAt(this.prompt.length() - 1);						
				}
				if(buffer.toString().contains("Login incorrect")) {
					if(!this.prompt.equals(": ")) {
						throw new TelnetException("Login incorrect");
					}
				}
			}
		} catch (Exception e) {
			// Every error, including TelnetException, is rewrapped with its message only.
			throw new TelnetException(e.getMessage());
		}
		return buffer.toString();
	}

	private String readUntilPrompt() throws TelnetException {
		// Building the buffer string is only worth doing when the last read char matches the
		// prompt's final char. This blocks until the prompt appears or the stream ends.
		char lastChar = this.prompt.charAt(this.prompt.length() - 1);
		StringBuffer buffer = new StringBuffer();
		char ch = 0;
		try {
			while (true) {
				if (ch == lastChar) {
					if (buffer.toString().endsWith(this.prompt)) {
						break;
					}
				}
				ch = readChar();
				if (echo) System.out.print(ch);
				buffer.append(ch);
			}
		} catch (Exception e) {
			throw new TelnetException(e.getMessage());
		}
		return buffer.toString();
	}

	@Override
	protected final void finalize() { 
		try {
			// Streams are closed before the disconnect, and all errors are ignored.
			if(in != null) { in.close(); in = null; }
			if(out != null) { out.close(); out = null; }
			this.disconnect();
		} catch (Exception e) {}
	}
}
