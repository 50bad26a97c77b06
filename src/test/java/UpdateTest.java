import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The Update button's jobs, pressed as a user does, against the AZBox stand-in on 127.0.0.1. */
class UpdateTest {
	/**
	 * Null until a test calls box(); JUnit makes a new instance for each test, so each test starts
	 * without one.
	 */
	private AzBox box;

	private AzBox box(String... settings) throws Exception {
		if (this.box != null)
			this.box.close();
		this.box = new AzBox(AzBox.settings(settings)).start();
		return this.box;
	}

	@AfterEach
	void closeBox() throws Exception {
		if (this.box != null)
			this.box.close();
	}

	/** Sets the window as a user would, presses Update and returns the error dialogs shown. */
	private static List update(String device, boolean backup, boolean restore) throws Exception {
		Gui.start();
		Gui.setIp("127.0.0.1");
		// Device first, then backup before restore: because selecting one of the two clears the
		// other, passing both as true leaves only restore selected.
		Gui.check(device, true);
		Gui.check("backupdata", backup);
		Gui.check("restoredata", restore);
		return Gui.press("update");
	}

	/** A host on port 23 that sends the greeting, reads the given number of lines, then drops the connection. */
	private static void dropping(final String greeting, final int lines) throws Exception {
		final ServerSocket server = new ServerSocket(23, 1, InetAddress.getByName("127.0.0.1"));
		new Thread() {
			public void run() {
				try {
					Socket socket = server.accept();
					// Closed after the first accept, so only one connection is served and the port
					// is free again for the next listener.
					server.close();
					socket.getOutputStream().write(greeting.getBytes());
					// Counts newline bytes until the given number is reached or the stream ends;
					// with 0 lines the socket closes right after the greeting. An IOException ends
					// the thread quietly.
					for (int left = lines, ch = 0; left > 0 && ch != -1; )
						if ((ch = socket.getInputStream().read()) == '\n')
							left--;
					socket.close();
				} catch (IOException e) {
				}
			}
		}.start();
	}

	private boolean received(String command) {
		return this.box.received.contains(command);
	}

	@Test
	void connectionFailuresShowTheErrorAndGiveTheControlsBack() throws Exception {
		List dialogs = update("DOM", true, false);
		assertEquals(1, dialogs.size());
		// No box is listening yet, so the first connection is refused.
		assertTrue(((String) dialogs.get(0)).startsWith("Connection Error: Connection refused"), dialogs.toString());
		assertTrue(Gui.info().contains("IS NOT connected to your AZbox IP:127.0.0.1"));
		assertTrue(Gui.part("update").isEnabled() && Gui.part("ip4").isEnabled());

		// One host drops right after its greeting; the other sends login and password prompts and
		// drops after reading two lines. Both runs must end with the closed-by-foreign-host
		// dialog.
		String[][] drops = {{"AZBox", "0"}, {"login: Password: ", "2"}};
		for (int i = 0; i < drops.length; i++) {
			dropping(drops[i][0], Integer.parseInt(drops[i][1]));
			assertEquals(Arrays.asList(new String[] {"Connection Error: Connection closed by foreign host"}), update("DOM", true, false));
			assertTrue(Gui.info().contains("IS NOT connected") && Gui.part("update").isEnabled());
		}

		box("pwd=other");
		assertEquals(Arrays.asList(new String[] {"Connection Error: Login incorrect"}), update("DOM", true, false));
		assertTrue(Gui.info().contains("IS NOT connected"));
		// A rejected login must send no command, so the box records nothing.
		assertTrue(this.box.received.isEmpty());

		box("kernel=2.6.22.19-the_ripper", "pwd=other");
		assertTrue(update("DOM", true, false).isEmpty());
		String info = Gui.info();
		assertTrue(info.contains("Your AZbox Kernel is Enigma2") && info.contains("Your AZbox is in Normal mode"), info);
	}

	@Test
	void normalModeDisablesOverclockingBacksUpAndReboots() throws Exception {
		box("cpu=347625000");
		assertTrue(update("DOM", true, false).isEmpty());
		String info = Gui.info();
		assertTrue(info.contains("Your AZbox Kernel is Official") && info.contains("Your AZbox is in Normal mode"), info);
		assertTrue(info.contains("Your AZbox CPU mode is Overclock") && info.contains("Overclocking Disabled"), info);
		// After overclocking is disabled, the box's x.pll3 setting must hold exactly this value.
		assertEquals("0x01020057", this.box.xenv.getProperty("x.pll3"));
		assertTrue(info.contains("Backup is Ok."), info);
		String backup = (String) this.box.files.get("/DATA/usb1/sda1/jazbackup.tgz");
		assertTrue(backup.contains("DISK2/channels.db") && backup.contains("PLUGINS/plugins.cfg"), backup);
		assertTrue(received("/tmp/Zenvolix.sh &") && info.endsWith("Rebooting..."), info);
	}

	@Test
	void normalModeBackupRestoreAndMissingStick() throws Exception {
		// An existing backup means no tar is run. In normal mode the run then stops, asking for
		// rescue mode, and never sends the reboot command.
		box("backup=true");
		update("DOM", true, false);
		assertTrue(Gui.info().contains("Backup file is already on USB..."));
		assertFalse(received("tar -cvzf $JAZDEV/jazbackup.tgz /DISK2 /PLUGINS"));
		assertTrue(Gui.info().endsWith("You MUST put Your AZbox in Rescue mode for upgrade to E2...\nZenvoLix! is disconnected from your AZBOX"));
		assertFalse(received("/tmp/Zenvolix.sh &"));

		box("backup=true");
		// The channel file is deleted on the box first, so the restore run must bring back its
		// backed-up content.
		this.box.execute("rm -rf /DISK2/channels.db");
		update("DOM", false, true);
		assertTrue(received("tar -xvzf $JAZDEV/jazbackup.tgz"));
		assertEquals("user channels and timers\n", this.box.files.get("/DISK2/channels.db"));

		box("usb=none");
		update("DOM", true, false);
		assertTrue(Gui.info().contains("USB Memory Stick isn't detected.\nNo backup !"));
		assertTrue(Gui.info().contains("You MUST put Your AZbox in Rescue mode for upgrade to E2..."));
	}

	@Test
	void rescueModeMakesTheEnigma2PartitionsOnOfficialDomThenUpgrades() throws Exception {
		// The same box serves two updates. The first finds official DOM partitions and asks for
		// power off without writing /dev/mtdblock4; the second sees the new partitions and
		// completes the upgrade.
		box("mode=rescue");
		update("DOM", true, false);
		assertTrue(Gui.info().contains("Your DOM Partition is Official"));
		assertTrue(received("vfd_display -td210 'Power OFF now!'"));
		assertTrue(Gui.info().endsWith("Your MUST Power OFF/ON Your AZbox.\nZenvoLix! is disconnected from your AZBOX"));
		assertFalse(this.box.files.containsKey("/dev/mtdblock4"));

		assertTrue(update("DOM", true, false).isEmpty());
		String info = Gui.info();
		assertTrue(info.contains("Your AZbox is in Rescue mode") && info.contains("Your DOM Partition is Enigma2"), info);
		assertTrue(info.endsWith("Please remove the USB stick and enjoy E2 on Azbox!"), info);
		assertTrue(((String) this.box.files.get("/dev/mtdblock4")).contains("the_ripper"));
		assertEquals("enigma2\n", this.box.files.get("/MMP/usr/bin/enigma2"));
		String fstab = (String) this.box.files.get("/MMP/etc/fstab");
		assertTrue(fstab.contains("/dev/hda2            /boot") && fstab.contains("/dev/hdb1            /media/hdd"), fstab);
		assertFalse(this.box.files.containsKey("/mnt/root/patch.cra"));
		assertTrue(received("/tmp/Zenvolix.sh &"));
	}

	@Test
	void rescueModeUpgradesToTheHardDiskOrTheOtherUsbStick() throws Exception {
		// hdb=1000 adds a second disk, and choosing HDD makes the run target /dev/hdb. Choosing
		// USB with sdb=1000 targets /dev/sdb, while /boot stays on /dev/sda2.
		box("mode=rescue", "hdb=1000,");
		update("HDD", true, false);
		assertTrue(received("JAZDEV=\"/dev/hdb\""));
		assertTrue(this.box.execute("fdisk -l /dev/hdb").contains("/dev/hdb3             382         499"));
		assertTrue(((String) this.box.files.get("/MMP/etc/fstab")).contains("/dev/hdb5            /media/hdd"));
		assertTrue(Gui.info().endsWith("enjoy E2 on Azbox!"));

		box("mode=rescue", "sdb=1000,");
		update("USB", true, false);
		assertTrue(received("JAZDEV=\"/dev/sdb\""));
		assertTrue(this.box.execute("fdisk -l /dev/sdb").contains("/dev/sdb5"));
		assertTrue(((String) this.box.files.get("/MMP/etc/fstab")).contains("/dev/sda2            /boot"));
		assertTrue(Gui.info().endsWith("Please remove the USB stick with patch.bin and enjoy E2 on Azbox!"));
	}

	@Test
	void rescueModeStopsOnAMissingStickTooLittleRoomOrNoPatch() throws Exception {
		// Each setting must stop the run before partition analysis, print its reason, disconnect
		// and enable update again.
		String[][] cases = {{"usb=none", "USB Memory Stick isn't detected."}, {"usb=120M", "You MUST have at least 150MB free on your USB stick."},
				{"patch=none", "Please check your USB stick with patch.bin!\nZenvoLix! stopped, please fix the problem and retry"}};
		for (int i = 0; i < cases.length; i++) {
			box("mode=rescue", cases[i][0]);
			update("DOM", true, false);
			assertTrue(Gui.info().contains(cases[i][1]), Gui.info());
			assertFalse(Gui.info().contains("Analyse Partiton"), Gui.info());
			assertTrue(Gui.info().endsWith("ZenvoLix! is disconnected from your AZBOX"), Gui.info());
			assertTrue(Gui.part("update").isEnabled());
		}
	}

	@Test
	void officialFirmwareGivesDomBackItsPartitionsAndRestores() throws Exception {
		// With this patch setting the DOM gets its partitions back and the kernel block is
		// rewritten. The hda layout given in the first case leads to a restore and a power-off
		// request; without it, no restore happens and the reboot command is sent.
		box("mode=rescue", "hda=183,4,58,,", "patch=AZBox HD 0.9.5011", "backup=true");
		update("DOM", false, true);
		assertTrue(Gui.info().contains("Restoring yours data..."));
		assertEquals("user channels and timers\n", this.box.files.get("/DISK2/channels.db"));
		assertTrue(this.box.execute("fdisk -l /dev/hda").contains("/dev/hda3             319         335"));
		assertTrue(((String) this.box.files.get("/dev/mtdblock4")).startsWith("Linux 2.6.22.19-sigma"));
		assertTrue(received("vfd_display -td210 'Power OFF now!'"));
		assertFalse(received("/tmp/Zenvolix.sh &"));

		box("mode=rescue", "patch=AZBox HD 0.9.5011", "backup=true");
		update("DOM", false, true);
		assertFalse(this.box.files.containsKey("/DISK2/channels.db"));
		assertTrue(((String) this.box.files.get("/dev/mtdblock4")).startsWith("Linux 2.6.22.19-sigma"));
		assertTrue(received("/tmp/Zenvolix.sh &"));
		assertTrue(Gui.info().contains("Use Standard AZbox Upgrade...\nWelcome to the real world..."));
	}
}
