/*
 * Launches the program once through Start.main, keeps the frame it shows, and lets test threads
 * drive its Swing parts by component name. Name lookups reach the window through start(), so the
 * first use starts the program and every test class in the JVM then shares that one window and its
 * field values. Changes and clicks run on the event dispatch thread through edt(). press() clicks,
 * then polls jobRunning() while dismissing option-pane dialogs.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import zenvolix.Start;
import zenvolix.gui.UpgradeThread;

/** Starts ZenvoLix once, as a user does, and works its window by the names MainFrame gives the parts. */
final class Gui {
	private static JFrame window;

	/**
	 * Synchronized so concurrent first calls launch the program once. Polls every 50 ms for 200
	 * rounds, about 10 s; if no frame shows by then, window stays null and the next call runs
	 * Start.main again.
	 */
	static synchronized JFrame start() throws Exception {
		if (window == null) {
			Start.main(new String[0]);
			for (int i = 0; window == null && i < 200; i++) {
				Frame[] frames = Frame.getFrames();
				for (int k = 0; k < frames.length; k++) {
					if (frames[k].isShowing())
						window = (JFrame) frames[k];
				}
				Thread.sleep(50);
			}
			// An empty invokeAndWait returns only after the events already queued are handled, so
			// the window's setup has run when start returns.
			edt(new Runnable() { public void run() { } });
		}
		return window;
	}

	static void edt(Runnable task) throws Exception {
		SwingUtilities.invokeAndWait(task);
	}

	/**
	 * Depth-first, testing a container before its children. With a name, only an exact getName
	 * match counts; with name null, the first instance of type counts. Returns null when nothing
	 * matches.
	 */
	static Component find(Container root, String name, Class type) {
		Component[] parts = root.getComponents();
		for (int i = 0; i < parts.length; i++) {
			if ((name == null ? type.isInstance(parts[i]) : name.equals(parts[i].getName())))
				return parts[i];
			if (parts[i] instanceof Container) {
				Component found = find((Container) parts[i], name, type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	static Component part(String name) throws Exception {
		return find(start().getContentPane(), name, null);
	}

	static String text(String name) throws Exception {
		return ((JTextField) part(name)).getText();
	}

	static String info() throws Exception {
		return ((JTextArea) find(start().getContentPane(), null, JTextArea.class)).getText();
	}

	static void setIp(String ip) throws Exception {
		final String[] octets = ip.split("\\.");
		for (int i = 0; i < 4; i++) {
			final JTextField field = (JTextField) part("ip" + (i + 1));
			final String octet = octets[i];
			edt(new Runnable() { public void run() { field.setText(octet); } });
		}
	}

	static void check(String name, final boolean selected) throws Exception {
		final AbstractButton button = (AbstractButton) part(name);
		edt(new Runnable() { public void run() { if (button.isSelected() != selected) button.doClick(); } });
	}

	/** Presses a button as a user does, waits for the job's thread, and closes the error dialogs it shows. */
	static List press(String name) throws Exception {
		final AbstractButton button = (AbstractButton) part(name);
		edt(new Runnable() { public void run() { button.doClick(); } });
		List dialogs = new ArrayList();
		// Up to 1200 rounds of 50 ms, about 60 s; closing dialogs in every round keeps a modal one
		// from holding the job.
		for (int i = 0; i < 1200 && jobRunning(); i++) {
			dialogs.addAll(closeDialogs());
			Thread.sleep(50);
		}
		if (jobRunning())
			throw new AssertionError("the job did not end");
		return dialogs;
	}

	/**
	 * Any live UpgradeThread counts, whichever press started it.
	 */
	static boolean jobRunning() {
		for (Iterator i = Thread.getAllStackTraces().keySet().iterator(); i.hasNext();) {
			Object thread = i.next();
			if (thread instanceof UpgradeThread && ((Thread) thread).isAlive())
				return true;
		}
		return false;
	}

	static List closeDialogs() throws Exception {
		List messages = new ArrayList();
		Window[] windows = Window.getWindows();
		for (int i = 0; i < windows.length; i++) {
			if (windows[i] instanceof JDialog && windows[i].isShowing()) {
				final JOptionPane pane = (JOptionPane) find((JDialog) windows[i], null, JOptionPane.class);
				messages.add(((JDialog) windows[i]).getTitle() + ": " + pane.getMessage());
				edt(new Runnable() { public void run() { pane.setValue(Integer.valueOf(JOptionPane.OK_OPTION)); } });
				// Waits until the dialog is hidden, so the next poll does not record it again.
				while (windows[i].isShowing())
					Thread.sleep(10);
			}
		}
		return messages;
	}
}
