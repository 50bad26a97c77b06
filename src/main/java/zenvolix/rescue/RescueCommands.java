/*
 * Drives a remote box over a telnet session by sending shell commands. The commands detect USB and
 * rescue-mode mounts, back up and restore data folders, unpack and loop-mount a firmware image,
 * repartition and format disks, write kernel images to flash, rewrite fstab and reboot. connect
 * must succeed first, because the command methods use the shared TelnetSession without a null
 * check. State is split between Java (the session and the quoted device string) and remote shell
 * variables: JAZDEV and JAZDEV2 name the target disk or USB mount, JAZDBG switches tracing, and
 * JAZINS labels the current step in /tmp/zenvolix.log. Most methods return an int code: -1 after a
 * TelnetException (with a dialog and a log line), 0 on success, and method-specific codes for
 * detected states.
 */
package zenvolix.rescue;

import java.util.StringTokenizer;

import javax.swing.JOptionPane;

import zenvolix.Start;
import zenvolix.connection.TelnetException;
import zenvolix.connection.TelnetSession;
import zenvolix.console.StdoutRedirector;

public final class RescueCommands
{
	/**
	 * Single session shared by all command methods. It is null until connect is called, and again
	 * after a failed connect.
	 */
	private TelnetSession connection = null;
	
	/**
	 * Kept in shell-quoted form, with the quotes inside the string, because setCorrectMountPoint
	 * compares it against the literal "\"/dev/hdb\"". detectRescueMode and setSupportDevice
	 * overwrite it; other methods use the shell's JAZDEV instead.
	 */
	private String device = "\"/dev/hda\"";
	
	
	
	/**
	 * Opens and logs in a new TelnetSession and logs the login reply. Returns 0 on success and -1
	 * on TelnetException, after showing a dialog. Any previous session is dropped without being
	 * disconnected.
	 */
	public final int connect(String host, String login, String pass)
	{
		int connected = -1;
		try
		{
			// Cleared first so that if the constructor throws, the field stays null rather than
			// holding the previous session, and isConnected then reports false.
			this.connection = null;
			this.connection = new TelnetSession(host, login, pass);
			log(this.connection.login());			
			connected = 0;
		}
		catch(TelnetException exception)
		{
			// Closes a session whose constructor succeeded but whose login failed. If the
			// constructor itself threw, the field is null and disconnect does nothing.
			this.disconnect();
			String message = exception.getMessage();
			// Long socket timeout messages are replaced by a short text for the dialog only; the
			// log below still gets the full message.
			if(message.contains("Connection timed out"))
				message = "Connection timed out...";
			JOptionPane.showMessageDialog(null, message, "Connection Error",JOptionPane.ERROR_MESSAGE);
			log(exception.getMessage());
			exception.printStackTrace();
			connected = -1;
		}
		return connected;
	}

	/**
	 * Returns 0 when there was nothing to close or the close succeeded, and -1 with an error
	 * dialog when the session's disconnect throws. The field is not cleared, so isConnected then
	 * depends on the client's own state.
	 */
	public final int disconnect()
	{
		int disconnected = -1;
		try 
		{
			if(this.connection != null)
			{
				this.connection.disconnect();
				log("Disconnect");
			}
			disconnected = 0;
		}
		catch (TelnetException exception) 
		{
			JOptionPane.showMessageDialog(null, exception.getMessage(), "Disconnexion Error", JOptionPane.ERROR_MESSAGE);
			log(exception.getMessage());
			exception.printStackTrace();
			disconnected = -1;
		}
		return disconnected;
	}

	/**
	 * True only when a session exists and its client reports an open connection. The null check
	 * keeps this usable before connect.
	 */
	public final boolean isConnected()
	{
		if(this.connection != null)
			if(this.connection.client.isConnected())
				return true;
		return false;
	}
	
	/**
	 * Prints to standard output, then flushes StdoutRedirector so the message is pushed through
	 * straight away instead of waiting for later output.
	 */
	private static void log(String message)
	{
		System.out.println(message);
		StdoutRedirector.flush();
	}
	
	/**
	 * Toggles the session's echo flag. It must be called after a successful connect, since the
	 * session is used unchecked.
	 */
	public final void setVerbose(boolean echo)
	{
		this.connection.echo = echo;
	}

////////////////////Common Unix
	public final int detectRescueMode()
	{
	   	try 
    	{
	    	this.connection.sendCommand("JAZINS=\"Official_Detect_USB_RescueMode\"");
	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Entering: \" $JAZINS >> /tmp/zenvolix.log; fi");	    	
	    	String data = this.connection.sendCommand("mount");
	    	if(data.contains("/dev/sda1 on /mnt/root"))
	    	{
	    		// Both the Java field and the shell's JAZDEV are updated so that Java-side checks
	    		// and later shell commands agree on the target disk.
	    		device="\"/dev/sdb\"";
	    		this.connection.sendCommand("JAZDEV=\"/dev/sdb\"");	    			
	    	}
	    	else if(data.contains("/dev/sdb1 on /mnt/root"))
	    	{
	    		device="\"/dev/sda\"";
	    		this.connection.sendCommand("JAZDEV=\"/dev/sda\"");    		
	    	}
	    	else
	    	{
	    		// This early return skips the Leaving trace line and leaves JAZDEV and JAZDEV2
	    		// unchanged from earlier calls.
	    		return -2;
	    	}
	    	// JAZDEV2 is set to /dev/sda whichever branch ran. It feeds the device names that
	    	// setCorrectMountPoint writes into fstab.
	    	this.connection.sendCommand("JAZDEV2=\"/dev/sda\"");
	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Leaving: \" $JAZINS >> /tmp/zenvolix.log; fi");	    	
		}
    	catch (TelnetException exception)
    	{
			JOptionPane.showMessageDialog(null, "Detect USB RescueMode : "
					+ exception.getMessage(), "Send/Received Command Error", JOptionPane.ERROR_MESSAGE);
			log(exception.getMessage());
			exception.printStackTrace();
			return -1;
		}
    	return 0;
	}
	
	/**
	 * Reads the available space on /mnt/root from df and reduces it to a code. 5 means enough room
	 * and 6 means too little. -2 means the mount point was not found or the unit suffix is not
	 * recognised, and -1 means a telnet failure.
	 */
	public final int checkUsbCapacity()
	{
		String data =null;
		try 
    	{
	    	this.connection.sendCommand("JAZINS=\"Official_Detect_USB_RescueMode\"");
	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Entering: \" $JAZINS >> /tmp/zenvolix.log; fi");	    	
	    	// Only this reply is kept for parsing. The trace commands around it have their output
	    	// discarded.
	    	data = this.connection.sendCommand("df /mnt/root");	    	
	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Leaving: \" $JAZINS >> /tmp/zenvolix.log; fi");	    	
	    }
	    catch (TelnetException exception)
	    {
			JOptionPane.showMessageDialog(null, "Test Capacity USB : "
					+ exception.getMessage(), "Send/Received Command Error", JOptionPane.ERROR_MESSAGE);
			log(exception.getMessage());
			exception.printStackTrace();
			return -1;
		}
	    if(data.contains("can't find mount point."))
	    	return -2;
	    // Skip two lines of the df output, then take the fourth column of the next line
	    StringTokenizer st1 = new StringTokenizer(data, "\n");
	    // The reply must have at least three lines and the third must have at least four
	    // space-separated fields, otherwise StringTokenizer throws NoSuchElementException, which
	    // this method does not catch.
	    st1.nextToken();
	    st1.nextToken();
	    StringTokenizer st2 = new StringTokenizer(st1.nextToken(), " ");
	    st2.nextToken();
	    st2.nextToken();
	    st2.nextToken();
	    String capacity = st2.nextToken();
	    // Any G, T or P suffix counts as enough space without parsing the number. These checks run
	    // before the M test, so "1.5G" returns 5 at once.
	    if(capacity.contains("G"))
	    	return 5;
	    if(capacity.contains("T"))
	    	return 5;
	    if(capacity.contains("P"))
	    	return 5;
	    if(capacity.contains("M"))
	    {
	    	// Parses the part before the M and truncates it. For "149.9M" that gives 149, below
	    	// 150, so the result is 6; "150M" gives 150 and returns 5. A non-numeric prefix throws
	    	// NumberFormatException out of this method.
	    	float c = Float.valueOf(capacity.substring(0, capacity.indexOf("M")));
	    	int intCapacity = (int)c;
	    	if(intCapacity < 150)
	    		return 6;
	    	else
	    		return 5;
	    }
	    // Sizes in kilobytes are always treated as too small. A bare number with no suffix falls
	    // through to -2.
	    if(capacity.contains("k"))
	    	return 6;
	    return -2;
	}
	
	/**
	 * Looks for a USB partition mounted under /DATA/usb1 or /DATA/usb2 and stores that mount
	 * directory, not a device, in JAZDEV for backup and restore. Returns -2 when neither is
	 * mounted. Unlike detectRescueMode, it leaves the Java device field alone.
	 */
	public final int checkUsb()
	{
		try 
    	{
	    	this.connection.sendCommand("JAZINS=\"Official_Detect_USB\"");
	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Entering: \" $JAZINS >> /tmp/zenvolix.log; fi");	    	
	    	String data = this.connection.sendCommand("mount");
	    	if(data.contains("/dev/sda1 on /DATA/usb1/sda1"))
	    	{
	    		this.connection.sendCommand("JAZDEV=\"/DATA/usb1/sda1\"");	    	
	    	}
	    	else if(data.contains("/dev/sdb1 on /DATA/usb2/sdb1"))
	    	{
	    		this.connection.sendCommand("JAZDEV=\"/DATA/usb2/sdb1\"");    		
	    	}
	    	else
	    	{
	    		return -2;
	    	}
	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Leaving: \" $JAZINS >> /tmp/zenvolix.log; fi");	    	
		}
    	catch (TelnetException exception)
    	{
			JOptionPane.showMessageDialog(null, "Set Support : "
					+ exception.getMessage(), "Send/Received Command Error", JOptionPane.ERROR_MESSAGE);
			log(exception.getMessage());
			exception.printStackTrace();
			return -1;
		}
    	return 0;
	}
	
	/**
	 * Archives /DISK2 and /PLUGINS into jazbackup.tgz in the JAZDEV directory set by checkUsb,
	 * after mountDataFolders has mounted them. Returns 3 if an archive already exists, so an
	 * existing one is never overwritten. Otherwise it returns 1 or 2 depending on whether the file
	 * is present afterwards, and -1 on telnet failure.
	 */
	public final int backup()
	{
		try 
    	{
	    	this.connection.sendCommand("JAZINS=\"Official_Backup_Data\"");
	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Entering: \" $JAZINS >> /tmp/zenvolix.log; fi");
	    	this.connection.sendCommand("vfd_display -td210 'Backuping on USB...'");
	    	this.connection.sendCommand("cd $JAZDEV");
	    	String data = this.connection.sendCommand("ls -1");
	    	if(data.contains("jazbackup.tgz"))
	    	{
		    	this.connection.sendCommand("vfd_display -td210 'Already Backup file on USB...'");
	    		return 3;
	    	}
	    	
			// Changes to / before running tar, then back to JAZDEV only to list it. The final cd /
			// leaves the shell outside the USB mount.
			this.connection.sendCommand("cd /");
	    	this.connection.sendCommand("tar -cvzf $JAZDEV/jazbackup.tgz /DISK2 /PLUGINS");
	    	this.connection.sendCommand("cd $JAZDEV");
	    	data = this.connection.sendCommand("ls -1");
	    	this.connection.sendCommand("cd /");
	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Leaving: \" $JAZINS >> /tmp/zenvolix.log; fi");
	    	// Success is judged only by the file name appearing in ls output, not by tar's exit
	    	// status. A partial archive still returns 1.
	    	if(data.contains("jazbackup.tgz"))
	    	{
		    	this.connection.sendCommand("vfd_display -td210 'Backup OK...'");
	    		return 1;
	    	}
		    this.connection.sendCommand("vfd_display -td210 'Backup KO...'");
	    	return 2;
	    }
	    catch (TelnetException exception)
	    {
			JOptionPane.showMessageDialog(null, "Set Support : "
					+ exception.getMessage(), "Send/Received Command Error", JOptionPane.ERROR_MESSAGE);
			log(exception.getMessage());
			exception.printStackTrace();
			return -1;
		}
    }
	
	/**
	 * Extracts jazbackup.tgz from the JAZDEV directory with / as the working directory, so the
	 * archived paths are recreated under /. Returns 2 when no archive is listed there and 0 once
	 * the extraction command has been sent.
	 */
	public final int restore()
	{
		try 
    	{
	    	this.connection.sendCommand("JAZINS=\"Official_Restore_Data\"");
	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Entering: \" $JAZINS >> /tmp/zenvolix.log; fi");
	    	this.connection.sendCommand("cd $JAZDEV");
	    	String data = this.connection.sendCommand("ls -1");
	    	if(!data.contains("jazbackup.tgz"))
	    	{
	    	    this.connection.sendCommand("vfd_display -td210 'No Backup file on USB...'");
	    	    this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Leaving: \" $JAZINS >> /tmp/zenvolix.log; fi");
		    	return 2;
	    	}
	    	
	    	this.connection.sendCommand("vfd_display -td210 'Restoring Backup...'");
		    this.connection.sendCommand("cd /");
		    this.connection.sendCommand("tar -xvzf $JAZDEV/jazbackup.tgz");
		    this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Leaving: \" $JAZINS >> /tmp/zenvolix.log; fi");
	    }
	    catch (TelnetException exception)
	    {
			JOptionPane.showMessageDialog(null, "Set Support : "
					+ exception.getMessage(), "Send/Received Command Error", JOptionPane.ERROR_MESSAGE);
			log(exception.getMessage());
			exception.printStackTrace();
			return -1;
		}
    	return 0;
	}
	
   	/**
   	 * Creates /DISK2 and /PLUGINS and mounts /dev/hda2 and /dev/hda3 on them as ext3. These are
   	 * the folders backup archives. mkdir or mount errors are not checked, so the method returns 0
   	 * even when the folders already exist or are already mounted.
   	 */
   	public final int mountDataFolders()
   	{
	   	try 
    	{
	    	this.connection.sendCommand("JAZINS=\"Mount Plugin And Disk2\"");
	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Entering: \" $JAZINS >> /tmp/zenvolix.log; fi");	    	
	    	this.connection.sendCommand("mkdir /DISK2");
	    	this.connection.sendCommand("mkdir /PLUGINS");
	    	this.connection.sendCommand("mount -t ext3 /dev/hda2 /PLUGINS");
	    	this.connection.sendCommand("mount -t ext3 /dev/hda3 /DISK2");			
	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Leaving: \" $JAZINS >> /tmp/zenvolix.log; fi");	    	
		}
	    catch (TelnetException exception)
	    {
			JOptionPane.showMessageDialog(null, "Mount Plugin And Disk2 : "
					+ exception.getMessage(), "Send/Received Command Error", JOptionPane.ERROR_MESSAGE);
			log(exception.getMessage());
			exception.printStackTrace();
			return -1;
		}
    	return 0;
	}

    /**
     * Classifies the CPU by exact substring match on /proc/cpuinfo. One known frequency line gives
     * 40, another gives 41, anything else gives 42. The run of spaces before the colon must match
     * the kernel's output exactly.
     */
    public final int getCpuMode()
    {
        String data;
        try
        {
            this.connection.sendCommand("JAZINS=\"Official_Detect_Overclocking\"");
            this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Entering: \" $JAZINS >> /tmp/zenvolix.log; fi");
            data = this.connection.sendCommand("cat /proc/cpuinfo");
            this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Leaving: \" $JAZINS >> /tmp/zenvolix.log; fi");
        }
        catch (TelnetException exception)
        {
            JOptionPane.showMessageDialog(null, "Detect Overclocking : "
                    + exception.getMessage(), "Send/Received Command Error", JOptionPane.ERROR_MESSAGE);
            log(exception.getMessage());
            exception.printStackTrace();
            return -1;
        }
        if(data.contains("CPU frequency           : 300375000 Hz"))
            return 40;
        if(data.contains("CPU frequency           : 347625000 Hz"))
            return 41;
        return 42;
    }

   	/**
   	 * Writes a fixed value to the x.pll3 key in the environment stored on /dev/mtdblock1 using
   	 * setxenv. Its exit status is not checked, so 0 only means the command was sent.
   	 */
   	public final int disableOverclock()
   	{
	   	try
    	{
	    	this.connection.sendCommand("JAZINS=\"Official_Disable_Overclocking\"");
	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Entering: \" $JAZINS >> /tmp/zenvolix.log; fi");	    	
	    	this.connection.sendCommand("setxenv -f /dev/mtdblock1 -b -k x.pll3 -v 0x01020057");
	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Leaving: \" $JAZINS >> /tmp/zenvolix.log; fi");	    	
		}
	    catch (TelnetException exception)
	    {
			JOptionPane.showMessageDialog(null, "Disable Overclocking : "
					+ exception.getMessage(), "Send/Received Command Error", JOptionPane.ERROR_MESSAGE);
			log(exception.getMessage());
			exception.printStackTrace();
			return -1;
		}
    	return 0;
	}
	
   	/**
   	 * Sets JAZDBG in the remote shell, which turns on or off the trace lines that most other
   	 * methods append to /tmp/zenvolix.log.
   	 */
   	public final int initShell(boolean activate)
	{
	   	try 
    	{
	    	this.connection.sendCommand("JAZINS=\"Common_DebugLinux_Mode\"");
	    	// Uses > rather than >>, so the log is truncated on this step, but only if tracing was
	    	// already on before this call. On a first activation the test sees an unset JAZDBG,
	    	// fails, and nothing is written until the Leaving line.
	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Entering: \" $JAZINS > /tmp/zenvolix.log; fi");	    	
	    	if(activate)
		    	this.connection.sendCommand("JAZDBG=1");
	    	else
		    	this.connection.sendCommand("JAZDBG=0");
	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Leaving: \" $JAZINS >> /tmp/zenvolix.log; fi");	    	
		}
    	catch (TelnetException exception)
    	{
			JOptionPane.showMessageDialog(null, "Debug Unix : "
					+ exception.getMessage(), "Send/Received Command Error", JOptionPane.ERROR_MESSAGE);
			log(exception.getMessage());
			exception.printStackTrace();
			return -1;
		}
    	return 0;
	}
	
   	/**
   	 * Sends cat on the trace log but does not keep or return its output. The result only tells
   	 * whether the command could be sent.
   	 */
   	public final int readLog()
   	{
	   	try 
    	{
	    	this.connection.sendCommand("cat /tmp/zenvolix.log");
		}
    	catch (TelnetException exception)
    	{
			JOptionPane.showMessageDialog(null, "Log Unix In Log Java : "
					+ exception.getMessage(), "Send/Received Command Error", JOptionPane.ERROR_MESSAGE);
			log(exception.getMessage());
			exception.printStackTrace();
			return -1;
		}
    	return 0;
	}

   	/**
   	 * Runs sync on the remote side so writes reach the disks before later steps such as reboot or
   	 * unplugging.
   	 */
   	public final int sync()
   	{
	   	try 
    	{
	    	this.connection.sendCommand("JAZINS=\"Common_Sync\"");
	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Entering: \" $JAZINS >> /tmp/zenvolix.log; fi");
	    	this.connection.sendCommand("sync");
	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Leaving: \" $JAZINS >> /tmp/zenvolix.log; fi");
		}
    	catch (TelnetException exception)
    	{
			JOptionPane.showMessageDialog(null, "Sync : "
					+ exception.getMessage(), "Send/Received Command Error", JOptionPane.ERROR_MESSAGE);
			log(exception.getMessage());
			exception.printStackTrace();
			return -1;
		}
    	return 0;
	}
	
	/**
	 * Shows a message on the box's front display through vfd_display.
	 */
	public final int promptPowerOff(String message)
	{
	   	try 
    	{
	    	this.connection.sendCommand("JAZINS=\"Send VFD Message\"");
	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Entering: \" $JAZINS >> /tmp/zenvolix.log; fi");	    	
	    	// Single quotes in the message are escaped for the remote shell
	    	this.connection.sendCommand("vfd_display -td210 '" + String.valueOf(message).replace("'", "'\\''") + "'");
	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Leaving: \" $JAZINS >> /tmp/zenvolix.log; fi");	    	
		}
    	catch (TelnetException exception)
    	{
			JOptionPane.showMessageDialog(null, "Create Cramfs : "
					+ exception.getMessage(), "Send/Received Command Error", JOptionPane.ERROR_MESSAGE);
			log(exception.getMessage());
			exception.printStackTrace();
			return -1;
		}
    	return 0;
	}
	
	/**
	 * Captures uname -r through a temporary file and classifies it: 11 if it contains sigma, 12 if
	 * it contains the_ripper, 10 otherwise. The sigma test runs first, so a release string
	 * containing both gives 11.
	 */
	public final int getKernelType() 
	{
    	String data = null;
    	try 
    	{
	    	this.connection.sendCommand("JAZINS=\"Common_Check_Kernel\"");
	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Entering: \" $JAZINS >> /tmp/zenvolix.log; fi");	    	
    		this.connection.sendCommand("uname -r > /tmp/un.txt");
	    	// $? here is the status of the uname redirect just before it, so a failure is traced
	    	// as Error 1 when tracing is on.
	    	this.connection.sendCommand("if [ \"$?\" -ne 0 ] && [ \"$JAZDBG\" -eq 1 ] ; then echo \"Error 1 in\" $JAZINS >> /tmp/zenvolix.log; fi");	    	
			data = this.connection.sendCommand("cat /tmp/un.txt");
	    	this.connection.sendCommand("rm -rf /tmp/un.txt");
	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Leaving: \" $JAZINS >> /tmp/zenvolix.log; fi");	    	
    	}
    	catch (TelnetException exception)
    	{
			JOptionPane.showMessageDialog(null, "Check Kernel : "
					+ exception.getMessage(), "Send/Received Command Error", JOptionPane.ERROR_MESSAGE);
			log(exception.getMessage());
			exception.printStackTrace();
			return -1;
		}
    	
    	if(data != null)
    	{
    		if(data.contains("sigma"))
    			return 11;
    		if(data.contains("the_ripper"))
    			return 12;
    		else
    			return 10;
    	}
		return 10;
	} 
	
   	/**
   	 * Has the remote shell write 0 or 1 to a temporary file depending on whether /mnt/root exists,
   	 * then maps the reply. Any 0 in the output gives 20, otherwise any 1 gives 21, and anything
   	 * else gives 22.
   	 */
   	public final int getBoxMode() 
	{
		String data = null;
		try
		{
			this.connection.sendCommand("JAZINS=\"Common_Check_Rescue_Mode\"");
	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Entering: \" $JAZINS >> /tmp/zenvolix.log; fi");	    	
    		this.connection.sendCommand("if [ ! -d '/mnt/root' ]; then echo '0'>/tmp/e2test; else echo '1'>/tmp/e2test; fi");
			data = this.connection.sendCommand("cat /tmp/e2test");
	    	this.connection.sendCommand("rm -rf /tmp/e2test");
	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Leaving: \" $JAZINS >> /tmp/zenvolix.log; fi");	    	
		} 
		catch (TelnetException exception)
		{
			JOptionPane.showMessageDialog(null, "Check Rescue Mode : "
					+ exception.getMessage(), "Send/Received Command Error", JOptionPane.ERROR_MESSAGE);
			log(exception.getMessage());
			exception.printStackTrace();
			return -1;
		}
		
		if(data != null)
    	{
    		if(data.contains("0"))
    			return 20;
    		if(data.contains("1"))
    			return 21;
    		else
    			return 22;
    	}
		return 22;
	}

	/**
	 * Needs patch.bin in /mnt/root and returns 4 if ls does not list it. Otherwise it copies
	 * everything after the first 56 bytes of patch.bin to patch.cra in the same folder, which
	 * mountCramfs later loop-mounts. A 1000-byte patch.bin gives a 944-byte patch.cra.
	 */
	public final int unpackFirmware() 
	{
		try 
		{
	    	this.connection.sendCommand("JAZINS=\"Common_Create_Cramfs\"");
	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Entering: \" $JAZINS >> /tmp/zenvolix.log; fi");	    	
	    	this.connection.sendCommand("vfd_display -td210 'Preparing...'");
    		String data = this.connection.sendCommand("ls -1 /mnt/root");
    		if(!data.contains("patch.bin"))
    		{
    	    	this.connection.sendCommand("vfd_display -td210 'Patch.bin not found on USB...'");
		    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Leaving: \" $JAZINS >> /tmp/zenvolix.log; fi");	    	
    	    	return 4;
    		}
    		this.connection.sendCommand("dd if=/mnt/root/patch.bin bs=56 skip=1 of=/mnt/root/patch.cra");
    		this.connection.sendCommand("if [ \"$?\" -ne 0 ] && [ \"$JAZDBG\" -eq 1 ] ; then echo \"Error 1 in\" $JAZINS >> /tmp/zenvolix.log; fi");	    	
	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Leaving: \" $JAZINS >> /tmp/zenvolix.log; fi");	    	
			return 0;
			
		} 
		catch (TelnetException exception)
		{
			JOptionPane.showMessageDialog(null, "Create Cramfs : "
					+ exception.getMessage(), "Send/Received Command Error", JOptionPane.ERROR_MESSAGE);
			log(exception.getMessage());
			exception.printStackTrace();
			return -1;
		}
	}

   	/**
   	 * Extracts a version field from the header of patch.bin and classifies it: 31 or 32 when one
   	 * of two known marker strings appears, 30 otherwise. It returns -1 on telnet failure.
   	 */
   	public final int analyseFirmware() 
	{
    	String data = null;
		try 
		{
	    	this.connection.sendCommand("JAZINS=\"Common_Retrieve_Cramfs_Version\"");
	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Entering: \" $JAZINS >> /tmp/zenvolix.log; fi");	    	
    		// The first dd keeps bytes 0 to 23 of patch.bin. The second dd, with bs=8 skip=1,
    		// drops the first 8 of those, so fwver holds the 16 bytes at offsets 8 to 23.
    		this.connection.sendCommand("dd if=/mnt/root/patch.bin bs=1 count=24 of=/mnt/root/test2");
    		this.connection.sendCommand("if [ \"$?\" -ne 0 ] && [ \"$JAZDBG\" -eq 1 ] ; then echo \"Error 1 in\" $JAZINS >> /tmp/zenvolix.log; fi");	    	
    		this.connection.sendCommand("dd if=/mnt/root/test2 bs=8 skip=1 of=/mnt/root/fwver");
    		this.connection.sendCommand("if [ \"$?\" -ne 0 ] && [ \"$JAZDBG\" -eq 1 ] ; then echo \"Error 2 in\" $JAZINS >> /tmp/zenvolix.log; fi");	    	
    		this.connection.sendCommand("rm -rf /mnt/root/test2");
			data = this.connection.sendCommand("cat /mnt/root/fwver");
	    	this.connection.sendCommand("rm -rf /mnt/root/fwver");
	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Leaving: \" $JAZINS >> /tmp/zenvolix.log; fi");	    	
		} 
		catch (TelnetException exception)
		{
			JOptionPane.showMessageDialog(null, "Retrieve Cramfs Version : "
					+ exception.getMessage(), "Send/Received Command Error", JOptionPane.ERROR_MESSAGE);
			log(exception.getMessage());
			exception.printStackTrace();
			return -1;
		}
		
		if(data != null)
    	{
    		if(data.contains("AZBox"))
    			return 31;
    		if(data.contains("E2 by TheRipper"))
    			return 32;
    		else
    			return 30;
    	}
		return 30;
	}

    /**
     * Creates /Patch and loop-mounts /mnt/root/patch.cra there as cramfs. It must follow
     * unpackFirmware, and copyE2Files and the kernel copy methods then read from /Patch. Errors
     * only reach the trace log; the method still returns 0.
     */
    public final int mountCramfs() 
    {
    	try 
    	{
	    	this.connection.sendCommand("JAZINS=\"Common_Mounting_Cramfs\"");
	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Entering: \" $JAZINS >> /tmp/zenvolix.log; fi");	    	
	    	this.connection.sendCommand("vfd_display -td210 'MOUNT Cramfs'");
	    	this.connection.sendCommand("mkdir /Patch");
	    	this.connection.sendCommand("if [ \"$?\" -ne 0 ] && [ \"$JAZDBG\" -eq 1 ] ; then echo \"Error 1 in\" $JAZINS >> /tmp/zenvolix.log; fi");	    	
	    	this.connection.sendCommand("mount -t cramfs /mnt/root/patch.cra /Patch -o loop");
	    	this.connection.sendCommand("if [ \"$?\" -ne 0 ] && [ \"$JAZDBG\" -eq 1 ] ; then echo \"Error 2 in\" $JAZINS >> /tmp/zenvolix.log; fi");	    	
			this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Leaving: \" $JAZINS >> /tmp/zenvolix.log; fi");	    	
			return 0;
		}
    	catch (TelnetException exception)
    	{
			JOptionPane.showMessageDialog(null, "Mounting Cramfs : "
					+ exception.getMessage(), "Send/Received Command Error", JOptionPane.ERROR_MESSAGE);
			log(exception.getMessage());
			exception.printStackTrace();
			return -1;
		}
    }

    /**
     * Undoes mountCramfs by unmounting /Patch and deleting patch.cra. The cd / comes first because
     * copyE2Files leaves the shell inside /Patch, and a mount that is still the shell's working
     * directory cannot be unmounted.
     */
    public final int cleanUpCramfs()
    {
    	try 
    	{
	    	this.connection.sendCommand("JAZINS=\"Common_Clean_Up_Cramfs\"");
	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Entering: \" $JAZINS >> /tmp/zenvolix.log; fi");	    	
			this.connection.sendCommand("cd /");
	    	this.connection.sendCommand("umount /Patch");
	    	this.connection.sendCommand("if [ \"$?\" -ne 0 ] && [ \"$JAZDBG\" -eq 1 ] ; then echo \"Error 1 in\" $JAZINS >> /tmp/zenvolix.log; fi");	    	
	    	this.connection.sendCommand("rm -rf /mnt/root/patch.cra");
	    	this.connection.sendCommand("if [ \"$?\" -ne 0 ] && [ \"$JAZDBG\" -eq 1 ] ; then echo \"Error 2 in\" $JAZINS >> /tmp/zenvolix.log; fi");	    	
			this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Leaving: \" $JAZINS >> /tmp/zenvolix.log; fi");	    	
		}
    	catch (TelnetException exception)
    	{
			JOptionPane.showMessageDialog(null, "Clean Up Cramfs : "
					+ exception.getMessage(), "Send/Received Command Error", JOptionPane.ERROR_MESSAGE);
			log(exception.getMessage());
			exception.printStackTrace();
			return -1;
		}
    	return 0;
	}

	/**
	 * Skips the reboot only when the reboot property is exactly "false". A missing value or any
	 * other text lets the reboot go ahead.
	 */
	public final int reboot()
	{
		String reboot = Start.config.getProperty("reboot");
		try 
		{
			if(reboot != null &&  "false".equals(reboot))
			{
		    	this.connection.sendCommand("vfd_display -td210 'NO Rebooting actived...'");
				System.out.println("!!!! Rebootting not actived !!!!");
			}
			else
			{
		    	this.connection.sendCommand("JAZINS=\"Common_Reboot\"");
		    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Entering: \" $JAZINS >> /tmp/zenvolix.log; fi");	    	
		    	this.connection.sendCommand("vfd_display -td210 'Rebooting...'");
		    	// Builds a small script on the remote box that syncs twice, waits five seconds and
		    	// forces a reboot. Running it with & lets this telnet command return before the
		    	// box goes down.
		    	this.connection.sendCommand("echo '#!/bin/sh' > /tmp/Zenvolix.sh");
		    	this.connection.sendCommand("echo '#Zenvolix' >> /tmp/Zenvolix.sh");
				this.connection.sendCommand("echo 'sync' >> /tmp/Zenvolix.sh");
				this.connection.sendCommand("echo 'sync' >> /tmp/Zenvolix.sh");
		    	this.connection.sendCommand("echo 'sleep 5' >> /tmp/Zenvolix.sh");
		    	this.connection.sendCommand("echo '/sbin/reboot -f' >> /tmp/Zenvolix.sh");
	 			// This display line comes after reboot -f in the script, so it only runs if the
	 			// forced reboot returns.
	 			this.connection.sendCommand("echo 'vfd_display -td210 REBOOT' >> /tmp/Zenvolix.sh");
		    	this.connection.sendCommand("chmod 755 /tmp/Zenvolix.sh");
		    	this.connection.sendCommand("/tmp/Zenvolix.sh &");
			}
		}
		catch (TelnetException exception) 
		{
			JOptionPane.showMessageDialog(null, "Reboot Box : "
					+ exception.getMessage(), "Send/Received Command Error", JOptionPane.ERROR_MESSAGE);
			log(exception.getMessage());
			exception.printStackTrace();
			return -1;
		}
    	return 0;
	}
	
//////////////////////////////Specific E2 Inside Unix
	public final int checkPartitions()
	{
    	String data = null;
		try 
		{
	    	this.connection.sendCommand("JAZINS=\"Common_Check_Partitions\"");
	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Entering: \" $JAZINS >> /tmp/zenvolix.log; fi");	    	
			data = this.connection.sendCommand("fdisk -l $JAZDEV");
	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Leaving: \" $JAZINS >> /tmp/zenvolix.log; fi");	    	
		} 
		catch (TelnetException exception)
		{
			JOptionPane.showMessageDialog(null, "E2 Create Partitions : "
					+ exception.getMessage(), "Send/Received Command Error", JOptionPane.ERROR_MESSAGE);
			log(exception.getMessage());
			exception.printStackTrace();
			return -1;
		}
		
		if(data != null)
    	{
    		if(data.contains("1               1         372") && data.contains("2             373         381") && data.contains("3             382         499"))
    			return 52;
    		if(data.contains("1               1         285") && data.contains("2             286         318") && data.contains("3             319         335"))
    			return 51;
    		else
    			return 50;
    	}
		return 50;
	}
	
	/**
	 * Points JAZDEV, JAZDEV2 and the Java device field at the given disk. The argument goes into
	 * the shell unescaped and should be in the quoted form, for example "\"/dev/hdb\"", for the
	 * equals test in setCorrectMountPoint to work.
	 */
	public final int setSupportDevice(String support)
	{
		try 
    	{
	    	this.connection.sendCommand("JAZINS=\"Specific_Set_E2_Support\"");
	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Entering: \" $JAZINS >> /tmp/zenvolix.log; fi");	    	
	    	this.connection.sendCommand("JAZDEV=" + support);
	    	this.device = support;
	    	this.connection.sendCommand("JAZDEV2=" + support);
 	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Leaving: \" $JAZINS >> /tmp/zenvolix.log; fi");	    	
		}
    	catch (TelnetException exception)
    	{
    		JOptionPane.showMessageDialog(null, "Set Support : "
            		+ exception.getMessage(), "Send/Received Command Error", JOptionPane.ERROR_MESSAGE);
            log(exception.getMessage());
            exception.printStackTrace();
			return -1;
		}
    	return 0;

	}

    /**
     * Builds an sfdisk script in megabytes for JAZDEV. Partition 1 is 183 MB Linux (83), partition
     * 2 is 4 MB Linux, and partition 3 is 58 MB swap (82). Partition 4 is an extended partition
     * (5) holding the rest, and logical partition 5 fills it as Linux. formatE2Partitions and
     * formatE2Extended rely on this numbering.
     */
    public final int createE2Partitions()
    {
    	try 
    	{
	    	this.connection.sendCommand("JAZINS=\"Specific_Create_E2_partitions\"");
	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Entering: \" $JAZINS >> /tmp/zenvolix.log; fi");	    	
    		this.connection.sendCommand("echo \",183,83\" > /tmp/hda.out");
    		this.connection.sendCommand("echo \",4,83\" >> /tmp/hda.out");
    		this.connection.sendCommand("echo \",58,82\" >> /tmp/hda.out");
    		this.connection.sendCommand("echo \",,5\" >> /tmp/hda.out");
    		this.connection.sendCommand("echo \",,83\" >> /tmp/hda.out");
    		// -f forces the write even if sfdisk objects to the layout, and -uM makes the sizes in
    		// /tmp/hda.out megabytes.
    		this.connection.sendCommand("/sbin/sfdisk -f -uM $JAZDEV < /tmp/hda.out");
    		this.connection.sendCommand("if [ \"$?\" -ne 0 ] && [ \"$JAZDBG\" -eq 1 ] ; then echo \"Error 1 in\" $JAZINS §JAZDEV >> /tmp/zenvolix.log; fi");	    	
    		this.connection.sendCommand("sync");
	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Leaving: \" $JAZINS >> /tmp/zenvolix.log; fi");	    	
		}
    	catch (TelnetException exception)
    	{
			JOptionPane.showMessageDialog(null, "E2 Create Partitions : "
					+ exception.getMessage(), "Send/Received Command Error", JOptionPane.ERROR_MESSAGE);
			log(exception.getMessage());
			exception.printStackTrace();
			return -1;
		}
    	return 0;
	}
	
    /**
     * Formats partitions 1 and 2 of JAZDEV as ext3 with 4096-byte blocks and makes partition 3
     * swap, matching createE2Partitions. Shell concatenation turns $JAZDEV'1' into, for example,
     * /dev/hdb1.
     */
    public final int formatE2Partitions()
    {
    	try 
    	{
	    	this.connection.sendCommand("JAZINS=\"Specific_Format_E2_partitions\"");
	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Entering: \" $JAZINS >> /tmp/zenvolix.log; fi");	    	
    		this.connection.sendCommand("/sbin/mkfs.ext3 $JAZDEV'1' -b 4096 -E stride=96");
    		this.connection.sendCommand("if [ \"$?\" -ne 0 ] && [ \"$JAZDBG\" -eq 1 ] ; then echo \"Error 1 in\" $JAZINS §JAZDEV'1' >> /tmp/zenvolix.log; fi");	    	
    		this.connection.sendCommand("/sbin/mkfs.ext3 $JAZDEV'2' -b 4096 -E stride=96");
    		this.connection.sendCommand("if [ \"$?\" -ne 0 ] && [ \"$JAZDBG\" -eq 1 ] ; then echo \"Error 2 in\" $JAZINS §JAZDEV'2' >> /tmp/zenvolix.log; fi");	    	
    		this.connection.sendCommand("mkswap $JAZDEV'3'");
    		this.connection.sendCommand("if [ \"$?\" -ne 0 ] && [ \"$JAZDBG\" -eq 1 ] ; then echo \"Error 3 in\" $JAZINS §JAZDEV'3' >> /tmp/zenvolix.log; fi");	    	
    		this.connection.sendCommand("sync");
	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Leaving: \" $JAZINS >> /tmp/zenvolix.log; fi");	    	
		}
    	catch (TelnetException exception)
    	{
			JOptionPane.showMessageDialog(null, "E2 Format Partitions : "
					+ exception.getMessage(), "Send/Received Command Error", JOptionPane.ERROR_MESSAGE);
			log(exception.getMessage());
			exception.printStackTrace();
			return -1;
		}
    	return 0;
	}

    /**
     * Formats logical partition 5, which createE2Partitions places inside the extended partition,
     * as ext3 with the same block options as the primary partitions.
     */
    public final int formatE2Extended()
    {
    	try 
    	{
	    	this.connection.sendCommand("JAZINS=\"Specific_Format_E2_extended\"");
	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Entering: \" $JAZINS >> /tmp/zenvolix.log; fi");	    	
    		this.connection.sendCommand("/sbin/mkfs.ext3 $JAZDEV'5' -b 4096 -E stride=96");
    		this.connection.sendCommand("if [ \"$?\" -ne 0 ] && [ \"$JAZDBG\" -eq 1 ] ; then echo \"Error 1 in\" $JAZINS §JAZDEV'5' >> /tmp/zenvolix.log; fi");	    	
    		this.connection.sendCommand("sync");
	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Leaving: \" $JAZINS >> /tmp/zenvolix.log; fi");	    	
		}
    	catch (TelnetException exception)
    	{
			JOptionPane.showMessageDialog(null, "E2 Format Extended : "
					+ exception.getMessage(), "Send/Received Command Error", JOptionPane.ERROR_MESSAGE);
			log(exception.getMessage());
			exception.printStackTrace();
			return -1;
		}
    	return 0;
	}

    /**
     * Copies the whole mounted /Patch tree into / through a tar pipe. The -p option keeps file
     * permissions. It leaves the shell's working directory at /Patch, which cleanUpCramfs moves
     * away from before unmounting.
     */
    public final int copyE2Files()
    {
    	try 
    	{
	    	this.connection.sendCommand("JAZINS=\"Specific_Copy_E2_files\"");
	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Entering: \" $JAZINS >> /tmp/zenvolix.log; fi");	    	
	    	this.connection.sendCommand("vfd_display -td210 'Copying E2...'");
			this.connection.sendCommand("cd /Patch");
    		this.connection.sendCommand("tar -cf  -  . | tar -C /  -xpf  -");
    		this.connection.sendCommand("if [ \"$?\" -ne 0 ] && [ \"$JAZDBG\" -eq 1 ] ; then echo \"Error 1 in\" $JAZINS >> /tmp/zenvolix.log; fi");	    	
	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Leaving: \" $JAZINS >> /tmp/zenvolix.log; fi");	    	
		}
    	catch (TelnetException exception)
    	{
			JOptionPane.showMessageDialog(null, "E2 Copy Files : "
					+ exception.getMessage(), "Send/Received Command Error", JOptionPane.ERROR_MESSAGE);
			log(exception.getMessage());
			exception.printStackTrace();
			return -1;
		}
    	return 0;
	}

    /**
     * Mounts partition 1 of JAZDEV on /MMP. The umount runs first so a mount left from an earlier
     * run is released; its error when nothing is mounted is ignored. setCorrectMountPoint writes
     * into /MMP/etc/fstab, so it must follow this.
     */
    public final int mountMmp()
    {
    	try 
    	{
	    	this.connection.sendCommand("JAZINS=\"Specific_Mount_MMP\"");
	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Entering: \" $JAZINS >> /tmp/zenvolix.log; fi");	    	
    		this.connection.sendCommand("umount /MMP");
	    	this.connection.sendCommand("mkdir /MMP");
	    	this.connection.sendCommand("mount $JAZDEV'1' /MMP");
    		this.connection.sendCommand("if [ \"$?\" -ne 0 ] && [ \"$JAZDBG\" -eq 1 ] ; then echo \"Error 1 in\" $JAZINS §JAZDEV'1' >> /tmp/zenvolix.log; fi");	    	
    		this.connection.sendCommand("sync");
	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Leaving: \" $JAZINS >> /tmp/zenvolix.log; fi");	    	
		}
    	catch (TelnetException exception)
    	{
			JOptionPane.showMessageDialog(null, "Specific Mount MMP : "
					+ exception.getMessage(), "Send/Received Command Error", JOptionPane.ERROR_MESSAGE);
			log(exception.getMessage());
			exception.printStackTrace();
			return -1;
		}
    	return 0;
	}

    /**
     * Writes the kernel image found in the mounted firmware at /Patch/FLASH to /dev/mtdblock4 in 1
     * KiB blocks. mountCramfs must have run first.
     */
    public final int copyNewKernel()
    {
    	try 
    	{
	    	this.connection.sendCommand("JAZINS=\"Specific_Copy_New_Kernel\"");
	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Entering: \" $JAZINS >> /tmp/zenvolix.log; fi");	    	
	    	this.connection.sendCommand("vfd_display -td210 'Copying NEW kernel...'");
    		this.connection.sendCommand("dd if=/Patch/FLASH/zbimage-linux-xrpc of=/dev/mtdblock4 bs=1024");
    		this.connection.sendCommand("if [ \"$?\" -ne 0 ] && [ \"$JAZDBG\" -eq 1 ] ; then echo \"Error 1 in\" $JAZINS §JAZDEV'1' >> /tmp/zenvolix.log; fi");	    	
    		this.connection.sendCommand("sync");
	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Leaving: \" $JAZINS >> /tmp/zenvolix.log; fi");	    	
		}
    	catch (TelnetException exception)
    	{
			JOptionPane.showMessageDialog(null, "Copy New Kernel : "
					+ exception.getMessage(), "Send/Received Command Error", JOptionPane.ERROR_MESSAGE);
			log(exception.getMessage());
			exception.printStackTrace();
			return -1;
		}
    	return 0;
	}

    /**
     * Writes loader.bin to /dev/mtdblock4 without its first 512 blocks. With bs=1024 that skips
     * 524288 bytes, so only the data after the first 512 KiB is written.
     */
    public final int copyOfficialKernel()
    {
    	try 
    	{
	    	this.connection.sendCommand("JAZINS=\"Specific_Copy_OLD_Kernel\"");
	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Entering: \" $JAZINS >> /tmp/zenvolix.log; fi");	    	
	    	this.connection.sendCommand("vfd_display -td210 'Copying OLD kernel...'");
    		this.connection.sendCommand("dd if=/Patch/FLASH/loader.bin skip=512 of=/dev/mtdblock4 bs=1024");
    		this.connection.sendCommand("if [ \"$?\" -ne 0 ] && [ \"$JAZDBG\" -eq 1 ] ; then echo \"Error 1 in\" $JAZINS >> /tmp/zenvolix.log; fi");	    	
    		this.connection.sendCommand("sync");
	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Leaving: \" $JAZINS >> /tmp/zenvolix.log; fi");	    	
		}
    	catch (TelnetException exception)
    	{
			JOptionPane.showMessageDialog(null, "Copy Old Kernel : "
					+ exception.getMessage(), "Send/Received Command Error", JOptionPane.ERROR_MESSAGE);
			log(exception.getMessage());
			exception.printStackTrace();
			return -1;
		}
    	return 0;
	}

    /**
     * Rewrites /MMP/etc/fstab from scratch. The first echo uses > and the rest append. Entries for
     * partitions 2, 3 and 5 take their device from JAZDEV2, so with JAZDEV2 set to /dev/sda the
     * /boot line starts with /dev/sda2.
     */
    public final int setCorrectMountPoint()
    {
    	try 
    	{		
	    	this.connection.sendCommand("JAZINS=\"Specific_Set_Correct_Mount_Point\"");
	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Entering: \" $JAZINS >> /tmp/zenvolix.log; fi");	    	
		    this.connection.sendCommand("echo \"rootfs               /                    auto       defaults              1 1\" > /MMP/etc/fstab");
		    this.connection.sendCommand("echo \"proc                 /proc                proc       defaults              0 0\" >> /MMP/etc/fstab");
		    this.connection.sendCommand("echo \"devpts               /dev/pts             auto       mode=0620,gid=5       0 0\" >> /MMP/etc/fstab");
		    this.connection.sendCommand("echo \"usbfs                /proc/bus/usb        usbfs      defaults              0 0\" >> /MMP/etc/fstab");
		    this.connection.sendCommand("echo \"tmpfs                /var                 tmpfs      defaults              0 0\" >> /MMP/etc/fstab");
		    this.connection.sendCommand("echo \"tmpfs                /tmp                 tmpfs      defaults              0 0\" >> /MMP/etc/fstab");
	    	this.connection.sendCommand("echo $JAZDEV2'2'\"            /boot                auto       rw                    0 0\" >> /MMP/etc/fstab");
	    	this.connection.sendCommand("echo $JAZDEV2'3'\"            swap                 swap       defaults              0 0\" >> /MMP/etc/fstab");
	    	this.connection.sendCommand("echo $JAZDEV2'5'\"            /media/cf            auto       defaults              0 0\" >> /MMP/etc/fstab");
    		// The hard disk entry depends on the Java device field: partition 5 of /dev/hdb when
    		// the target is the quoted /dev/hdb, and /dev/hdb1 otherwise, including the default
    		// /dev/hda.
    		if("\"/dev/hdb\"".equals(this.device))
    	    	this.connection.sendCommand("echo \"/dev/hdb5            /media/hdd           auto       defaults              0 0\" >> /MMP/etc/fstab");
    		else
    	    	this.connection.sendCommand("echo \"/dev/hdb1            /media/hdd           auto       defaults              0 0\" >> /MMP/etc/fstab");
	    	this.connection.sendCommand("echo \"/dev/sdb1            /media/usb           auto       defaults              0 0\" >> /MMP/etc/fstab");
		    // Lists the new fstab; its output is not examined here.
		    this.connection.sendCommand("cat /MMP/etc/fstab");
	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Leaving: \" $JAZINS >> /tmp/zenvolix.log; fi");	    	
		}
    	catch (TelnetException exception)
    	{
			JOptionPane.showMessageDialog(null, "Set Correct Mount Point : "
					+ exception.getMessage(), "Send/Received Command Error", JOptionPane.ERROR_MESSAGE);
			log(exception.getMessage());
			exception.printStackTrace();
			return -1;
		}
    	return 0;
	}
	
//////////////////////////////Specific original partitions
    public final int createOriginalPartitions()
    {
    	try 
    	{
	    	this.connection.sendCommand("JAZINS=\"Specific_Create_Original_Partitions\"");
	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Entering: \" $JAZINS >> /tmp/zenvolix.log; fi");	    	
	    	this.connection.sendCommand("echo \",140,L\" > /tmp/hda.out");
	    	this.connection.sendCommand("echo \",16,L\" >> /tmp/hda.out");
	    	this.connection.sendCommand("echo \",8,L\" >> /tmp/hda.out");
	    	this.connection.sendCommand("echo \",,L\" >> /tmp/hda.out");
			this.connection.sendCommand("/sbin/sfdisk -f -uM /dev/hda < /tmp/hda.out");
	    	this.connection.sendCommand("if [ \"$?\" -ne 0 ] && [ \"$JAZDBG\" -eq 1 ] ; then echo \"Error 0 in\" $JAZINS >> /tmp/zenvolix.log; fi");	    	
    		this.connection.sendCommand("sync");
	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Leaving: \" $JAZINS >> /tmp/zenvolix.log; fi");	    	
		}
    	catch (TelnetException exception)
    	{
			JOptionPane.showMessageDialog(null, "Create Original Partitions : "
					+ exception.getMessage(), "Send/Received Command Error", JOptionPane.ERROR_MESSAGE);
			log(exception.getMessage());
			exception.printStackTrace();
			return -1;
		}
    	return 0;
	}
	
    /**
     * Formats /dev/hda1 to /dev/hda4 as ext3, matching createOriginalPartitions. The short sleep
     * before sync gives the formatting writes time to settle. Errors are only traced, and the
     * result is 0 whenever the commands could be sent.
     */
    public final int formatOriginalPartitions()
    {
    	try 
    	{
	    	this.connection.sendCommand("JAZINS=\"Specific_Format_Original_Partitions\"");
	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Entering: \" $JAZINS >> /tmp/zenvolix.log; fi");	    	
	    	this.connection.sendCommand("/sbin/mkfs.ext3 /dev/hda1 -b 4096 -E stride=96");
    		this.connection.sendCommand("if [ \"$?\" -ne 0 ] && [ \"$JAZDBG\" -eq 1 ] ; then echo \"Error 1 in\" $JAZINS >> /tmp/zenvolix.log; fi");	    	
	    	this.connection.sendCommand("/sbin/mkfs.ext3 /dev/hda2 -b 4096 -E stride=96");
    		this.connection.sendCommand("if [ \"$?\" -ne 0 ] && [ \"$JAZDBG\" -eq 1 ] ; then echo \"Error 2 in\" $JAZINS >> /tmp/zenvolix.log; fi");	    	
	    	this.connection.sendCommand("/sbin/mkfs.ext3 /dev/hda3 -b 4096 -E stride=96");
    		this.connection.sendCommand("if [ \"$?\" -ne 0 ] && [ \"$JAZDBG\" -eq 1 ] ; then echo \"Error 3 in\" $JAZINS >> /tmp/zenvolix.log; fi");	    	
	    	this.connection.sendCommand("/sbin/mkfs.ext3 /dev/hda4 -b 4096 -E stride=96");
    		this.connection.sendCommand("if [ \"$?\" -ne 0 ] && [ \"$JAZDBG\" -eq 1 ] ; then echo \"Error 4 in\" $JAZINS >> /tmp/zenvolix.log; fi");	    	
	    	this.connection.sendCommand("sleep 2");
	    	this.connection.sendCommand("sync");
	    	this.connection.sendCommand("if [ \"$JAZDBG\" -eq 1 ] ; then echo \"Leaving: \" $JAZINS >> /tmp/zenvolix.log; fi");	    	
		}
    	catch (TelnetException exception)
    	{
			JOptionPane.showMessageDialog(null, "Create Original Partitions : "
					+ exception.getMessage(), "Send/Received Command Error", JOptionPane.ERROR_MESSAGE);
			log(exception.getMessage());
			exception.printStackTrace();
			return -1;
		}
		return 0;
	}
}
