/*
 * Checks the shared window: its start-up values, key handling in an ip field, the backup/restore
 * exclusion, filling the ip fields from the found-address list, and the config file and closing
 * behaviour. Order(1) makes the start-up test run before any unordered test changes the fields.
 * The config test runs this class's main in a child JVM whose working directory is a temporary
 * folder holding the config, and asserts on the lines main prints, its exit code and the log it
 * writes.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The window as the program starts it, its fields, and closing it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartTest {
	private static String[] localNetwork() throws Exception {
		for (Enumeration i = NetworkInterface.getNetworkInterfaces(); i.hasMoreElements();) {
			for (Enumeration k = ((NetworkInterface) i.nextElement()).getInetAddresses(); k.hasMoreElements();) {
				InetAddress address = (InetAddress) k.nextElement();
				if (address instanceof Inet4Address && !address.isLoopbackAddress())
					return address.getHostAddress().split("\\.");
			}
		}
		return null;
	}

	private static boolean selected(String name) throws Exception {
		return ((AbstractButton) Gui.part(name)).isSelected();
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	@Order(1)
	void startOpensTheWindowWithTheLocalNetworkAndTheDefaults() throws Exception {
		JFrame window = Gui.start();
		assertEquals("ZenvoLix! By Alex & Sam V1.0", window.getTitle());
		String[] local = localNetwork();
		if (local != null) {
			assertEquals(local[0] + "." + local[1] + "." + local[2] + ".0", Gui.text("ip1") + "." + Gui.text("ip2") + "." + Gui.text("ip3") + "." + Gui.text("ip4"));
		}
		assertEquals("azbox", Gui.text("pwd"));
		assertTrue(selected("DOM") && !selected("USB") && !selected("HDD"));
		assertTrue(selected("backupdata") && !selected("restoredata") && !selected("extendedformat"));
		assertTrue(Gui.info().startsWith("ZenvoLix! by Alex Doe and Sam Roe\n"));
		// Relative path: the log folder must exist in the working directory, or listFiles returns
		// null.
		File[] logs = new File("log").listFiles();
		String names = "";
		for (int i = 0; i < logs.length; i++)
			names += logs[i].getName() + " ";
		assertTrue(names.contains("ZenvolixOut") && names.contains("ZenvolixError"), names);
	}

	@Test
	void anIpFieldTakesThreeDigitsAtMostAndClampsThem() throws Exception {
		final JTextField field = (JTextField) Gui.part("ip4");
		// Selecting the old text makes the first typed digit replace it instead of appending to
		// it.
		Gui.edt(new Runnable() { public void run() { field.selectAll(); } });
		String seen = "";
		// Keys 9, x, 9, 9, 1, then three backspaces. The expected trace shows x ignored, a third
		// digit turning 999 into 254, a fourth digit refused, and the backspaces leaving 25, 2 and
		// finally 0.
		String keys = "9x99" + "1" + "\b\b\b";
		for (int i = 0; i < keys.length(); i++) {
			final char key = keys.charAt(i);
			Gui.edt(new Runnable() {
				public void run() {
					long now = System.currentTimeMillis();
					if (key == '\b')
						field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, now, 0, KeyEvent.VK_BACK_SPACE, KeyEvent.CHAR_UNDEFINED));
					else
						field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_TYPED, now, 0, KeyEvent.VK_UNDEFINED, key));
					// A release follows each key, so handlers that act on release see every
					// keystroke.
					field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, now, 0, KeyEvent.VK_0, KeyEvent.CHAR_UNDEFINED));
				}
			});
			seen += field.getText() + " ";
		}
		assertEquals("9 9 99 254 254 25 2 0 ", seen);
	}

	@Test
	void backupAndRestoreExcludeEachOther() throws Exception {
		Gui.check("backupdata", true);
		Gui.check("restoredata", true);
		assertFalse(selected("backupdata"));
		Gui.check("backupdata", true);
		assertFalse(selected("restoredata"));
	}

	@Test
	void clickingAFoundBoxFillsTheIpFields() throws Exception {
		final JList list = (JList) Gui.find(Gui.start().getContentPane(), null, JList.class);
		// The second entry has an out-of-range octet. Clicking it is expected to reset the fields
		// to the local network with last octet 0, not to keep the previous 10.1.2.3.
		final String[] found = {"10.1.2.3", "10.1.300.4"};
		for (int i = 0; i < found.length; i++) {
			final int index = i;
			Gui.edt(new Runnable() {
				public void run() {
					list.setListData(found);
					list.setSelectedIndex(index);
					list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));
				}
			});
			String ip = Gui.text("ip1") + "." + Gui.text("ip2") + "." + Gui.text("ip3") + "." + Gui.text("ip4");
			String[] local = localNetwork();
			assertEquals(index == 0 ? "10.1.2.3" : local[0] + "." + local[1] + "." + local[2] + ".0", ip);
		}
	}

	@Test
	void theConfigFileIsReadAndClosingEndsTheProgramButNotDuringAJob() throws Exception {
		File dir = Files.createTempDirectory("zenvolix").toFile();
		new File(dir, "file").mkdir();
		FileOutputStream conf = new FileOutputStream(new File(dir, "file/zenvolix.conf"));
		conf.write("pwd=secret\nverbose=true\ndebugUnix=true\nreboot=false\n".getBytes("UTF-8"));
		conf.close();
		// The child uses the same JVM and class path, with the temporary folder as its working
		// directory so the relative file/ and log/ paths resolve there.
		Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "StartTest")
				.directory(dir).redirectErrorStream(true).start();
		InputStream in = child.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Errors are merged into this stream and read to its end before waitFor, so a full pipe
		// cannot stall the child.
		for (int b; (b = in.read()) != -1;)
			out.write(b);
		assertTrue(child.waitFor(60, TimeUnit.SECONDS));
		String printed = out.toString("UTF-8");
		assertTrue(printed.contains("pwd secret\nopen during the job true\ndebug true\nreboot false\n"), printed);
		// Exit code 0 shows that the final window close ended the program before main's own
		// fallback exit with 2.
		assertEquals(0, child.exitValue());
		File[] logs = new File(dir, "log").listFiles();
		String log = read(logs[0].getName().startsWith("ZenvolixOut") ? logs[0] : logs[1]);
		assertTrue(log.contains("CPU frequency           : 347625000 Hz") && log.contains("!!!! Rebootting not actived !!!!"), log);
	}

	/** The program run by the test above: prints what it sees, runs a job, and closes the window during and after it. */
	public static void main(String[] args) throws Exception {
		// Kept before start so the lines reach the parent's pipe even if starting the program
		// reassigns System.out.
		PrintStream out = System.out;
		final JFrame window = Gui.start();
		out.println("pwd " + Gui.text("pwd"));
		AzBox box = new AzBox(AzBox.settings(new String[] {"ip=127.0.0.3", "pwd=secret", "cpu=347625000"})).start();
		Gui.setIp("127.0.0.3");
		Runnable close = new Runnable() { public void run() { window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)); } };
		// Holding the lock on box.files while closing means any AzBox work that synchronizes on
		// that map waits, so the close arrives while the job is still running.
		synchronized (box.files) {
			final AbstractButton update = (AbstractButton) Gui.part("update");
			Gui.edt(new Runnable() { public void run() { update.doClick(); } });
			while (box.received.isEmpty())
				Thread.sleep(10);
			Gui.edt(close);
			out.println("open during the job " + window.isDisplayable());
		}
		while (Gui.jobRunning())
			Thread.sleep(10);
		out.println("debug " + box.received.contains("JAZDBG=1"));
		out.println("reboot " + box.received.contains("/tmp/Zenvolix.sh &"));
		Gui.edt(close);
		// If the close did not end the program, this exits with 2 after 30 s, failing the parent's
		// exit-code check.
		Thread.sleep(30000);
		System.exit(2);
	}
}
