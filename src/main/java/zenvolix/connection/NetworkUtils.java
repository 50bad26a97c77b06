package zenvolix.connection;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.ListIterator;

/**
 * Provides useful methods for networking related tasks.
 *
 */
public final class NetworkUtils {

	/**
	 * Returns a list of local IPv4 adresses.
	 * 
	 * @return a <code>ListIterator</code> - the list of local IPv4 adresses
	 */
	public static ListIterator localAddresses() {
		// Each address kept here is added as text, so the iterator yields String values.
		ArrayList list = new ArrayList();

		try {
			Enumeration en = NetworkInterface.getNetworkInterfaces();

			while(en.hasMoreElements()) {
				NetworkInterface intf = (NetworkInterface) en.nextElement();
				Enumeration addr = intf.getInetAddresses();

				while (addr.hasMoreElements()) {
					InetAddress ip = (InetAddress) addr.nextElement();
					String address = ip.getHostAddress().toString();
					if(address.contains(".") && !address.startsWith("127")) {
						list.add(address);
					}
				}
			}

		} catch (Exception e) {
			// A failure is only printed. Addresses gathered before it are still returned, so the
			// result may be empty but is never null.
			e.printStackTrace();
		}

		return list.listIterator();
	}

	/**
	 * Checks whether the designated host is reachable.
	 * 
	 * @param host - The IP or host name of the recipient
	 * @param timeout - not used; a fixed timeout of 5 milliseconds is applied
	 * @return <code>true</code> if the ping is successful, <code>false</code> otherwise.
	 */
	public static boolean ping(String host, int timeout) {
		boolean success = false;
		try {
			// An unresolvable host throws here, and the method then returns false.
			InetAddress inet = InetAddress.getByName(host);
			success = inet.isReachable(5);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Returns the local machine's arp table.
	 * 
	 * @return a string representation of the host's current arp table.
	 */
	public static String arpTable() {
		StringBuffer buffer = new StringBuffer();

		String command;

		// Outside Windows, -n stops arp from resolving addresses to host names.
		if (!System.getProperty("os.name").toLowerCase().contains("windows"))
			command = "arp -a -n";
		else
			command = "arp -a";

		try {
			Process proc = Runtime.getRuntime().exec(command);
			InputStream in = proc.getInputStream();

			int ch;
			// Only the process's standard output is read, one byte per char, until it closes.
			while((ch = in.read()) != -1) 
				buffer.append((char)ch);

		} catch (Exception e) {
			e.printStackTrace();
		}
		// On failure this holds whatever was read so far, possibly an empty string.
		return buffer.toString();
	}
}
