/*
 * Runs only when LAN_BOX holds an address. It checks the network prefilled from the local address,
 * then runs search while sampling whether search and update are both disabled at some point and
 * enabled again at the end. It expects that address as the only result, then selects it and runs
 * update without any error dialog.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JList;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/** Search pings every address of the local networks: it runs only inside stubs/lan.sh, on the project's own. */
class SearchTest {
	@Test
	void searchFindsTheAzBoxAndUpdateConnectsToIt() throws Exception {
		final String box = System.getenv("LAN_BOX");
		Assumptions.assumeTrue(box != null, "runs only inside stubs/lan.sh");
		Gui.start();
		assertEquals(box.substring(0, box.lastIndexOf('.')) + ".0", Gui.text("ip1") + "." + Gui.text("ip2") + "." + Gui.text("ip3") + "." + Gui.text("ip4"));
		final AbstractButton search = (AbstractButton) Gui.part("search");
		Gui.edt(new Runnable() { public void run() { search.doClick(); } });
		boolean disabled = false;
		while (Gui.jobRunning()) {
			disabled |= !search.isEnabled() && !Gui.part("update").isEnabled();
			Thread.sleep(5);
		}
		assertTrue(disabled && search.isEnabled() && Gui.part("update").isEnabled());
		final JList list = (JList) Gui.find(Gui.start().getContentPane(), null, JList.class);
		assertEquals(1, list.getModel().getSize());
		assertEquals(box, list.getModel().getElementAt(0));

		Gui.edt(new Runnable() {
			public void run() {
				list.setSelectedIndex(0);
				list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));
			}
		});
		assertTrue(Gui.press("update").isEmpty());
		assertTrue(Gui.info().contains("ZenvoLix! is connected to your AZbox IP: " + box), Gui.info());
	}
}
