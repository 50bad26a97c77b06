/*
 * Connects the main window's controls to install and scan actions run through a RescueCommands
 * connection. The constructor fills the address fields from the first local address, sets the
 * password from the config or a default, selects the first upgrade-mode radio button, registers
 * listeners and writes a banner to the log area. Buttons named "update" and "search" start an
 * UpgradeThread so long jobs run off the event thread. upgradeE2 runs the install steps in a fixed
 * order, stopping at the first step that isSuccess rejects. scanNetwork fills the IP list, and
 * clicking a list entry copies its address into the four address fields.
 */
package zenvolix.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

import zenvolix.Start;
import zenvolix.console.StderrRedirector;
import zenvolix.console.StdoutRedirector;
import zenvolix.connection.NetworkUtils;
import zenvolix.rescue.RescueCommands;

public final class UpgradeController implements ActionListener, MouseListener {

    /**
     * Groups the mode radio buttons so that at most one is selected at a time.
     */
    private ButtonGroup radioGroup;
    MainFrame window;
    RescueCommands connection;
    /**
     * Refers to the window's infoArea, so every log line lands in the main window.
     */
    JTextArea logArea;

    /**
     * Setup the Controller
     *
     * @param window MainFrame
     */
    public UpgradeController(final MainFrame window) {
        this.window = window;
        this.connection = new RescueCommands();
        this.logArea = this.window.infoArea;

        this.fillAddressFields();

        // Uses the "pwd" config property when it is set, otherwise the default shown.
        this.window.passwordField.setText(Start.config.getProperty("pwd") == null
                ? "azbox" // default
                : Start.config.getProperty("pwd"));
        // Focus goes to the fourth field because fillAddressFields copies the first three parts of
        // the local address and leaves the host part as "0".
        this.window.ipField4.requestFocus();

        initRadioGroup();

        //init formatExtended to unchecked
        this.window.formatExtendedCheck.setSelected(false);
        // init backup checkbox to checked
        this.window.backupCheck.setSelected(true);

        registerListeners();

        this.logArea.setText("ZenvoLix! by Alex Doe and Sam Roe\n");
        this.logArea.append("This program is based on the work of Jordan Poe.\n\n");
        this.logArea.append("See you soon on http://www.community-forum.example/\n");

    }

    /**
     * Radio buttons to chose the type of upgrade
     */
    private void initRadioGroup() {
        radioGroup = new ButtonGroup();
        boolean sel = true;
        // Only the first button in radioList starts selected, because sel is cleared after the
        // first pass.
        for (Iterator i = window.radioList.listIterator(); i.hasNext();) {
            JRadioButton rb = (JRadioButton) i.next();
            rb.setSelected(sel); // select the first one by default
            sel = false;
            radioGroup.add(rb);
        }
    }

    /**
     * Wire each button with a listener
     */
    private void registerListeners() {
        // Every button gets this controller as its listener. actionPerformed dispatches on the
        // button's name, so buttons with other names trigger nothing.
        for (Iterator i = this.window.buttonList.listIterator(); i.hasNext();) {
            JButton button = (JButton) i.next();
            button.addActionListener(this);
        }
        this.window.ipList.addMouseListener(this);
    }

    /**
     * Update GUI components
     *
     * @param string
     */
    void appendLog(final String string) {
        this.logArea.append(string);
        // Moves the caret to the end so the text area scrolls to the newest line.
        this.logArea.setCaretPosition(this.logArea.getDocument().getLength());
        System.out.println(string);
        StdoutRedirector.flush();
    }

    /**
     * Checks if the most recent rescue command has executed "ok", or log an
     * error message to the user.
     *
     * @param returnCode
     * @return true if the command executed normally
     */
    boolean isSuccess(final int returnCode) {
        // Only -1 counts as failure. Any other code, including 52 from checkPartitions, is treated
        // as success, and upgradeE2 relies on this.
        if (returnCode == -1) {
            appendLog("\nCritical : ZenvoLix! have a problem !");
            StderrRedirector.flush();
            return false;
        }
        StdoutRedirector.flush();
        return true;
    }

    /**
     * Fill the fields with the local address, mostly used at the program start
     */
    private void fillAddressFields() {
        ListIterator i = NetworkUtils.localAddresses();
        if (i.hasNext()) {
            final String firstFound = (String) i.next();
            // StringTokenizer treats the delimiter string as a set of characters, so this splits
            // on both backslash and dot.
            final StringTokenizer st = new StringTokenizer(firstFound, "\\.");
            this.window.ipField1.setText(st.nextToken());
            this.window.ipField2.setText(st.nextToken());
            this.window.ipField3.setText(st.nextToken());
            this.window.ipField4.setText("0");
        }
    }

    /**
     * Get type of the Upgrade mode DOM,HDD,USB
     *
     * @return int
     */
    public int getSelectedMode() {
        // The mapping DOM=0, USB=1 and HDD=2 matches the cases in prepareDisk. The method returns
        // -1 when no button is selected or the selected button's name is none of these.
        JRadioButton btn = null;
        for (Iterator i = this.window.radioList.listIterator(); i.hasNext();) {
            btn = (JRadioButton) i.next();
            if (btn.isSelected()) {
                if (btn.getName().equals("DOM")) {
                    System.out.println("DOM is selected for Upgrade");
                    return 0;
                } else if (btn.getName().equals("USB")) {
                    System.out.println("USB is selected for Upgrade");
                    return 1;
                } else if (btn.getName().equals("HDD")) {
                    System.out.println("HDD is selected for Upgrade");
                    return 2;
                }

            }
        }
        return -1;
    }

    /**
     * Return the AzBox IPaddress given by the User in create IP Form
     *
     * @return String
     */
    public String getIpAddress() {
        // Joins the four fields with dots without checking them.
        return this.window.ipField1.getText() + "."
                + this.window.ipField2.getText() + "."
                + this.window.ipField3.getText() + "."
                + this.window.ipField4.getText();
    }

    /**
     * Enable or disable the user controls, they are disabled during a long job
     *
     * @param active boolean
     */
    public void setControlsEnabled(final boolean active) {
        // Locks or unlocks every user control: buttons, address and password fields, the IP list,
        // radio buttons and check boxes.
        for (Iterator i = this.window.buttonList.listIterator(); i.hasNext();) {
            final JButton btn = (JButton) i.next();
            btn.setEnabled(active);
        }
        this.window.ipField1.setEditable(active);
        this.window.ipField2.setEditable(active);
        this.window.ipField3.setEditable(active);
        this.window.ipField4.setEditable(active);

        this.window.passwordField.setEditable(active);
        this.window.ipList.setEnabled(active);
        for (Iterator i = this.window.radioList.listIterator(); i.hasNext();) {
            final JRadioButton radio = (JRadioButton) i.next();
            radio.setEnabled(active);
        }
        for (Iterator i = this.window.checkBoxList.listIterator(); i.hasNext();) {
            final JCheckBox check = (JCheckBox) i.next();
            check.setEnabled(active);
        }
    }

    /**
     * Execute the whole sequence of e2 installation. The
     * method also takes care of the correct installation
     * order of the different parts
     *
     * @param mode int
     * @return int
     */
    int upgradeE2(final int mode) {
        int returnCode;
        // Set only when partitions are created during this run, which forces the extended format
        // in step 2b even if its check box is clear.
        boolean doFormatPartitions = false;

        /**
         * Step 0. Identify the target disk for installation
         *
         */
        returnCode = this.prepareDisk(mode);
        if (!isSuccess(returnCode)) {
            // On failure returnCode is -1, since isSuccess rejects only that value, so the caller
            // receives -1.
            return returnCode;
        }
        this.window.progressBar.setValue(35);
        /**
         * Step 1. Checking if partitions exist on Disk
         *
         */

        appendLog("\nCheck partitions E2...");
        returnCode = this.connection.checkPartitions();
        // A return code of 52 skips creating partitions, while any other accepted code leads to
        // creating them.
        if (!isSuccess(returnCode)) {
            return returnCode;
        } else if (returnCode != 52) {
            /**
             * Step 1b. Create the partitions for E2
             *
             */
            this.window.progressBar.setValue(40);
            appendLog("\nCreate E2 partitions...");
            returnCode = this.connection.createE2Partitions();
            if (!isSuccess(returnCode)) {
                return returnCode;
            } else // partition are just created so force formatting
            {
                doFormatPartitions = true;
            }
        }
        /**
         * Step 2. Create file systems
         *
         */
        this.window.progressBar.setValue(45);
        appendLog("\nFormat E2 partitions...");
        returnCode = this.connection.formatE2Partitions();
        if (!isSuccess(returnCode)) {
            return returnCode;
        }
        // Runs when the user ticked the extended format option or when the partitions were just
        // created.
        if (window.formatExtendedCheck.isSelected() || doFormatPartitions) {
            /**
             * Step 2b Format the extended partitions
             *
             */
            this.window.progressBar.setValue(50);
            appendLog("\nFormat Extended partitions... Please wait! This operation can take a very long time.");
            returnCode = this.connection.formatE2Extended();
            if (!isSuccess(returnCode)) {
                return returnCode;
            }
        }
        /**
         * Step 3. Mount the firmware
         *
         */

        this.window.progressBar.setValue(55);
        appendLog("\nMounting firmware, please wait!");
        returnCode = this.connection.mountCramfs();
        if (!isSuccess(returnCode)) {
            return returnCode;
        }
        /*
         * Step 4. Mount MMP
         *
         */
        this.window.progressBar.setValue(60);
        appendLog("\nMonting MMP, please wait!");
        returnCode = this.connection.mountMmp();
        if (!isSuccess(returnCode)) {
            return returnCode;
        }
        /**
         * Step 5. Copy the new kernel and E2
         *
         */
        this.window.progressBar.setValue(65);
        appendLog("\nCopy New Kernel (Hot!)... Please wait, this operation takes time!");
        returnCode = this.connection.copyNewKernel();
        if (!isSuccess(returnCode)) {
            return returnCode;
        }

        this.window.progressBar.setValue(70);
        appendLog("\nCopy E2... Please wait, this operation takes time!");
        returnCode = this.connection.copyE2Files();
        if (!isSuccess(returnCode)) {
            return returnCode;
        }

        /**
         * Step 6. Set the mount point and clean up
         *
         */
        this.window.progressBar.setValue(90);
        appendLog("\nSet Correct Mount Point...");
        returnCode = this.connection.setCorrectMountPoint();
        if (!isSuccess(returnCode)) {
            return returnCode;
        }
        this.window.progressBar.setValue(95);
        appendLog("\nClean Up Cramfs...");
        returnCode = this.connection.cleanUpCramfs();
        if (!isSuccess(returnCode)) {
            return returnCode;
        }

        // The log read is checked like the install steps, so a failure here stops the sequence
        // before the reboot.
        returnCode = this.connection.readLog();
        if (!isSuccess(returnCode)) {
            return returnCode;
        }

        appendLog("\nRebooting...");
        returnCode = this.connection.reboot();
        if (!isSuccess(returnCode)) {
            return returnCode;
        }
        this.window.progressBar.setValue(100);

        // Mode 1 (USB) asks for the stick that holds patch.bin, while modes 0 and 2 get the plain
        // message.
        if (mode == 0 || mode == 2) {
            appendLog("\nPlease remove the USB stick and enjoy E2 on Azbox!");
        } else if (mode == 1) {
            appendLog("\nPlease remove the USB stick with patch.bin and enjoy E2 on Azbox!");
        }
        // Reaching this line means every step passed, so 0 signals success.
        return 0;
    }

    /**
     * Identifies target disk
     *
     * @param mode int
     * @return returnCode int
     */
    public int prepareDisk(final int mode) {
        int returnCode;
        // DOM (0) targets /dev/hda and HDD (2) targets /dev/hdb, with the quote characters
        // included in the argument. USB (1) calls detectRescueMode instead. Any other mode, such
        // as -1 from getSelectedMode, yields -1, which isSuccess reports as failure.
        switch (mode) {
            case 0:
                returnCode = this.connection.setSupportDevice("\"/dev/hda\"");
                break;
            case 1:
                returnCode = this.connection.detectRescueMode();
                break;
            case 2:
                returnCode = this.connection.setSupportDevice("\"/dev/hdb\"");
                break;
            default:
                returnCode = -1;
                break;
        }
        return returnCode;
    }

    /**
     * Method called to scan the local network to search connected AzBox
     */
    public void scanNetwork() {
        // Stops the window from closing while the scan runs. The last line of this method restores
        // EXIT_ON_CLOSE.
        this.window.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setControlsEnabled(false);
        String hostName = null;
        // Each local address gets its own list of found boxes.
        for (ListIterator i = NetworkUtils.localAddresses(); i.hasNext();) {
            hostName = (String) i.next();
            final List azboxIPs = new ArrayList();
            System.out.println("Find AzBox IP...");
            // Get IP Address
            StringTokenizer st = new StringTokenizer(hostName, "\\.");
            String ipClassCAddress = st.nextToken() + "." + st.nextToken() + "." + st.nextToken() + ".";

            // Pings hosts .0 through .254 of that prefix before the ARP table is read.
            for (int ip = 0; ip <= 254; ip++) {
                NetworkUtils.ping(ipClassCAddress + ip, 5);
            }
            st = new StringTokenizer(NetworkUtils.arpTable(), "\n");
            while (st.hasMoreTokens()) {
                final String line = st.nextToken();
                // A line matches when it holds the prefix and the 00-02-14 MAC prefix, written
                // with either dashes or colons.
                if (line.contains(ipClassCAddress) && (line.contains("00-02-14") || line.contains("00:02:14"))) {
                    final int position = line.indexOf(ipClassCAddress);
                    StringBuffer ip = new StringBuffer();
                    for (int j = 0; "0123456789.".indexOf(line.charAt(position + j)) != -1; j++) {
                        ip.append(line.charAt(position + j));
                    }
                    System.out.println("AzBox IP Found -> " + ip.toString());
                    azboxIPs.add(ip.toString());
                }
            }
            StdoutRedirector.flush();
            StderrRedirector.flush();
            final Vector listData = new Vector();
            for (final ListIterator k = azboxIPs.listIterator(); k.hasNext();) {
                listData.add(k.next());
            }
            // The list is replaced only when this address found boxes. A later local address with
            // hits overwrites earlier results, while one with none leaves the previous list in
            // place.
            if (listData.size() != 0) {
                this.window.ipList.setListData(listData);
            }
        }
        setControlsEnabled(true);
        this.window.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
    }

    /**
     * Disconnect from the AzBox if a connection is open
     */
    void disconnect() {
        // Does nothing when no connection is open. Otherwise it unlocks the controls before
        // closing the connection.
        if (this.connection.isConnected()) {
            setControlsEnabled(true);
            this.connection.disconnect();
            appendLog("\nZenvoLix! is disconnected from your AZBOX");
        }
    }

    public void actionPerformed(final ActionEvent ae) {
        // Events come only from the buttons wired in registerListeners, so the source is cast to
        // JButton and its name selects the job.
        final JButton btn = (JButton) ae.getSource();
        final String action = btn.getName();
        Thread runner = null;
        // background task so the GUI does not freeze: 0 = upgrade, 1 = scan
        if ("update".equals(action)) {
            runner = new UpgradeThread(this, 0);
            runner.start();
        }
        if ("search".equals(action)) {
            runner = new UpgradeThread(this, 1);
            runner.start();
        }
    }

    /* Mouse Listener */
    public void mouseClicked(final MouseEvent me) {
        final JList list = (JList) me.getSource();
        // Does nothing when the list has no selection.
        if (list.getSelectedIndex() != -1) {
            final String item = (String) list.getSelectedValue();
            final Pattern pattern = Pattern.compile("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
            final Matcher matcher = pattern.matcher(item);
            final String[] ip_split = item.split("\\.");
            // The entry must split into exactly four dot-separated parts and contain a dotted-quad
            // pattern before any field is changed.
            if (ip_split.length != 4) {
                return;
            }
            if (matcher.find()) {
/* string to integer */

                int Field_One = Integer.valueOf(ip_split[0]);
                if (Field_One >= 0 && Field_One <= 254) {
                    this.window.ipField1.setText(String.valueOf(Field_One));
                } else {
                    fillAddressFields();
                    return;
                }
                int Field_Two = Integer.valueOf(ip_split[1]);
                if (Field_Two >= 0 && Field_Two <= 254) {
                    this.window.ipField2.setText(String.valueOf(Field_Two));
                } else {
                    fillAddressFields();
                    return;
                }
                int Field_Three = Integer.valueOf(ip_split[2]);
                if (Field_Three >= 0 && Field_Three <= 254) {
                    this.window.ipField3.setText(String.valueOf(Field_Three));
                } else {
                    fillAddressFields();
                    return;
                }
                int Field_Four = Integer.valueOf(ip_split[3]);
                if (Field_Four >= 0 && Field_Four <= 254) {
                    this.window.ipField4.setText(String.valueOf(Field_Four));
                } else {
                    fillAddressFields();
                    return;
                }
            }
        }
    }

    /**
     * The remaining mouse events are ignored, since only clicks on the IP list are handled.
     */
    public void mouseEntered(final MouseEvent me) {
    }

    public void mouseExited(final MouseEvent me) {
    }

    public void mousePressed(final MouseEvent me) {
    }

    public void mouseReleased(final MouseEvent me) {
    }
}
