/*
 * Runs one job for UpgradeController on its own thread: action 0 connects to the box and carries
 * out the upgrade sequence, action 1 runs the controller's network scan, and other values do
 * nothing. All device work goes through controller.connection, and progress is reported through
 * appendLog and the window's progress bar, so the thread shares the controller's window and
 * connection with the GUI. Every device step returns an int status code that picks the next step,
 * with -1 marking a failed probe or an aborted upgrade. While the sequence works the controls are
 * disabled and close requests are ignored; several exit paths set the window back to exit on
 * close.
 */
package zenvolix.gui;

import javax.swing.WindowConstants;

import zenvolix.Start;
import zenvolix.console.StderrRedirector;
import zenvolix.console.StdoutRedirector;

public final class UpgradeThread extends Thread {
  private UpgradeController controller;
  /**
   * Fixed at construction; run tests it with two separate ifs, which cannot both match.
   */
  private int action;

  public UpgradeThread(UpgradeController controller_, int action_) {
    this.controller = controller_;
    this.action = action_;
  }

  @Override
  public final void run() {
    if (this.action == 0) {//Upgrade
      prepareUpdate();
    }
    if (this.action == 1) {//Scan
      this.controller.scanNetwork();
    }
  }

  private void prepareUpdate() {
		int ret = 0;
		// From here the window ignores close requests so it cannot be shut mid-session; several of
		// the paths that end the sequence set EXIT_ON_CLOSE again.
		this.controller.window.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		this.controller.setControlsEnabled(false);
		this.controller.logArea.setText("");
		// Logs in as root with the password typed in the window; the result picks the setup branch
		// or the failure branch, but whether the session goes on is decided by isConnected below.
		ret = this.controller.connection.connect(this.controller.getIpAddress(), "root", this.controller.window.passwordField.getText());
		if (this.controller.isSuccess(ret)) {
			this.controller.appendLog("\nZenvoLix! is connected to your AZbox IP: " + this.controller.getIpAddress());
			// Only the exact value "true" turns verbose output on; a missing key, as when the
			// config file was absent, or a value such as "TRUE" leaves it off.
			String verbose = Start.config.getProperty("verbose");
			if (verbose == null) {
				this.controller.connection.setVerbose(false);
			} else if ("true".equals(verbose)) {
				this.controller.connection.setVerbose(true);
			} else {
				this.controller.connection.setVerbose(false);
			}
		} else {
			this.controller.setControlsEnabled(true);
			this.controller.window.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
			this.controller.appendLog("\nZenvoLix! IS NOT connected to your AZbox IP:" + this.controller.getIpAddress());
			this.controller.appendLog("\nEnd");
		}
		// Tested on the connection itself rather than on ret, so after a failed connect the flow
		// drops to the disconnect call at the end.
		if (this.controller.connection.isConnected()) {
			this.controller.window.progressBar.setValue(0);
			String dbgUnix = Start.config.getProperty("debugUnix");
			// debugUnix follows the same rule as verbose: only "true" passes true to initShell.
			if ((dbgUnix != null) && ("true".equals(dbgUnix))) {
				ret = this.controller.connection.initShell(true);
			} else {
				ret = this.controller.connection.initShell(false);
			}
			if (this.controller.isSuccess(ret)) {
				// ret and kern both hold the kernel code; a code other than 11 or 12 only adds a
				// warning, and the isSuccess check below decides whether to go on.
				int kern = ret = this.detectKernel();
				switch (kern) {
				case 11:
				case 12:
					break;
				default:
					this.controller.appendLog("\nSystem on your AZbox is unknow...");

				}
				this.controller.window.progressBar.setValue(5);
				if (this.controller.isSuccess(ret)) {
					// Mode 20 (logged as Normal) runs the optional backup or restore, 21 (Rescue)
					// runs the upgrade, and any other mode goes straight to the message asking for
					// rescue mode.
					int mode = ret = this.getAzBoxMode();
					this.controller.window.progressBar.setValue(10);
					
					switch (mode) {
					case 20:
						// cpu keeps the CPU code for the reboot decision after sync, since ret is
						// overwritten by every later step.
						int cpu = ret = this.getCpuMode();
						// 41 means overclocked: disable it and reboot at the end
						if (ret == 41) {
							this.controller.window.progressBar.setValue(15);
		  				        // Any result but -1 is logged as success; ret now holds this
		  				        // result instead of the CPU code for the check below.
		  				        ret = this.controller.connection.disableOverclock();
		  				        if (ret != -1) 
		  				        	this.controller.appendLog("\nOverclocking Disabled");
							}
						this.controller.window.progressBar.setValue(20);
		  			    if (this.controller.isSuccess(ret)) {
		  				    ret = this.controller.connection.checkUsb();
		  				    this.controller.window.progressBar.setValue(30);
		  				    // -2 from checkUsb means no stick, so backup and restore are skipped;
		  				    // sync still runs after this branch.
		  				    if (ret == -2) {
		  					    this.controller.appendLog("\nUSB Memory Stick isn't detected.\nNo backup !");
		  					    this.controller.window.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		  				    } else {
		  					    // Backup wins when both boxes are ticked: restore is only tried
		  					    // when backup is not selected.
		  					    if (this.controller.window.backupCheck.isSelected()) {
		  						    this.controller.appendLog("\nBackuping yours data... Please wait, this operation can take time! ");
		  						    this.controller.window.progressBar.setValue(50);
		  						    // ret is still the checkUsb result here, so this tests the
		  						    // stick check, not a backup.
		  						    if (this.controller.isSuccess(ret)) {
		  							    ret = this.controller.connection.backup();
		  							    // Codes 1 and 3 log success or an existing backup;
		  							    // anything else is logged as a problem, yet the flow still
		  							    // goes on to sync.
		  							    if (ret == 1) {
		  								    this.controller.appendLog("\nBackup is Ok. ");
		  							    } else if (ret == 3) {
		  								    this.controller.appendLog("\nBackup file is already on USB... ");
		  							    } else {
		  								    this.controller.appendLog("\nBackuping Problem... ");
		  							    }
		  							    this.controller.window.progressBar.setValue(80);
		  						    } else {
		  							    this.controller.window.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		  							    return;
		  						    }
		  					    } else if 
		  					    (this.controller.window.restoreCheck.isSelected()) {
		  						    this.controller.appendLog("\nRestoring yours data... Please wait, this operation can take time!");
		  						    this.controller.window.progressBar.setValue(50);
		  						    // Again tests the checkUsb result; restore's own return value
		  						    // is not kept, and 2 only logs that there is nothing to
		  						    // restore.
		  						    if (this.controller.isSuccess(ret)) {
		  							    this.controller.connection.restore();
		  							} else if (ret == 2) {
		  							    this.controller.appendLog("\nNo Backup file to restore...");
		  							} else {
		  							    this.controller.window.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		  							    return;
		  							}
		  						    this.controller.window.progressBar.setValue(80);
		  					    }
		  					 }
		  					// Sync runs whether a backup, a restore or neither took place.
		  					ret = this.controller.connection.sync();
		  					if (this.controller.isSuccess(ret)) {
		  						// Only an overclocked box (cpu 41) is rebooted, and this path
		  						// returns before the rescue-mode message; when reboot fails, both
		  						// the problem line and "Rebooting..." are logged.
		  						if (cpu == 41) {
		  							ret = this.controller.connection.reboot();
		  							if (!this.controller.isSuccess(ret)) {
		  								this.controller.appendLog("\nProblem with AZbox reboot...");
		  							}
		  							this.controller.appendLog("\nRebooting...");
		   							this.controller.window.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		  							this.controller.setControlsEnabled(true);
		  							this.controller.window.progressBar.setValue(100);
		  							return;
		  						}  
		  					} else {
		  						return;
		  					}
		  				} else {
		  					this.controller.window.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		  					return;
		  				}
		  				// Reached for a box that is not overclocked after sync; the code after the
		  				// switch then asks for rescue mode, sets progress to 100 and disconnects.
		  				break;
		 	    	case 21:
		  				// A selected mode of -1 skips the upgrade, and the window is re-enabled
		  				// without touching the box.
		  				int selectedMode = this.controller.getSelectedMode();
		  				if (selectedMode != -1) {
		  					this.controller.appendLog("\nLet's go! Starting the update...");
		  					// Only -1 from runUpgrade takes this branch, which disconnects and
		  					// flushes both log redirectors; other results, including failure codes
		  					// that runUpgrade passes back, end at the re-enable lines below.
		  					if (this.runUpgrade(selectedMode) == -1) {
		  						this.controller.disconnect();
		  						StderrRedirector.flush();
		  						StdoutRedirector.flush();
		  						this.controller.window.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		  						return;
		  					} 
		  				}
		  				this.controller.window.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		  				this.controller.setControlsEnabled(true);
		  				return;
		  			default:
		  				break;
					}
					this.controller.appendLog("\nYou MUST put Your AZbox in Rescue mode for upgrade to E2...");
					this.controller.window.progressBar.setValue(100);
					this.controller.disconnect();
					this.controller.window.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
				} else {
					this.controller.window.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
				} 
			} else {
				this.controller.window.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
			} 
		} else {
			// Reached when the connect attempt failed.
			this.controller.disconnect();
		} 
  }

  // Rescue mode upgrade; -1 means the upgrade was aborted.
  private int runUpgrade(int mode) {
    // Each step's code is returned unchanged as soon as isSuccess rejects it; prepareUpdate treats
    // only -1 as an abort, so other failure codes end there like a normal finish.
    int ret = this.controller.prepareDisk(0);
    if (!this.controller.isSuccess(ret))
      return ret;
    this.controller.appendLog("\nCheck Capacity USB...");
    ret = this.controller.connection.checkUsbCapacity();
    if (!this.controller.isSuccess(ret))
      return ret;
    // These checks come after the isSuccess test, so -2 and 6 only act here if isSuccess accepts
    // them; the same holds for 4 below.
    if (ret == -2) {
      this.controller.appendLog("\nUSB Memory Stick isn't detected.");
      return -1;
    }
    if (ret == 6) {
      this.controller.appendLog("\nYou MUST have at least 150MB free on your USB stick.");
      return -1;
    }
    this.controller.window.progressBar.setValue(15);
    this.controller.appendLog("\nUnpacking firmware, please wait!");
    ret = this.controller.connection.unpackFirmware();
    if (!this.controller.isSuccess(ret))
      return ret;
    if (ret == 4) {
      this.controller.appendLog("\nPlease check your USB stick with patch.bin!");
      this.controller.appendLog("\nZenvoLix! stopped, please fix the problem and retry");
      return -1;
    }
    this.controller.window.progressBar.setValue(20);
    this.controller.appendLog("\nAnalyse firmware...");
    // firmware and partition pick the path: 32 with partition 50 or 51 either creates the E2
    // partitions (mode 0) or calls upgradeE2; 32 with 52 calls upgradeE2; 31 with 50 or 52 in mode
    // 0 rebuilds the original partitions; 31 with 51 copies the kernel and reboots; any other pair
    // returns 0.
    int firmware = this.controller.connection.analyseFirmware();
    if (!this.controller.isSuccess(firmware))
      return firmware;
    this.controller.appendLog("\nAnalyse Partiton...");
    this.controller.window.progressBar.setValue(25);
    int partition = this.getDomPartition();
    if (!this.controller.isSuccess(partition))
      return partition;
    this.controller.window.progressBar.setValue(30);
    if (firmware == 32 && (partition == 51 || partition == 50)) {
      // Mode 0 stops after partitioning and waits for a power cycle, returning 0 before upgradeE2
      // is reached.
      if (mode == 0) {
        this.controller.appendLog("\nCreate E2 partitions...");
        ret = this.controller.connection.createE2Partitions();
        if (!this.controller.isSuccess(ret))
          return ret;
        this.controller.appendLog("\nYour MUST Power OFF/ON Your AZbox.");
        ret = this.controller.connection.promptPowerOff("Power OFF now!");
        if (!this.controller.isSuccess(ret))
          return ret;
        ret = this.controller.connection.sync();
        if (!this.controller.isSuccess(ret))
          return ret;
        this.controller.window.progressBar.setValue(100);
        this.controller.disconnect();
        return 0;
      }
      // firmware now holds upgradeE2's result, and the tests below compare against that value, not
      // the analysed one.
      firmware = this.controller.upgradeE2(mode);
      if (!this.controller.isSuccess(firmware))
        return firmware;
    }
    // Partition 52 never matches the block above, so upgradeE2 runs at most once per call.
    if (firmware == 32 && partition == 52) {
      firmware = this.controller.upgradeE2(mode);
      if (!this.controller.isSuccess(firmware))
        return firmware;
    }
    // Needs mode 0: with firmware 31 and partition 50 or 52 in another mode, neither branch
    // matches and the final else returns 0.
    if (firmware == 31 && (partition == 52 || partition == 50) && mode == 0) {
      this.controller.window.progressBar.setValue(40);
      this.controller.appendLog("\nCreate Original partitions...");
      ret = this.controller.connection.createOriginalPartitions();
      if (!this.controller.isSuccess(ret))
        return ret;
      this.controller.window.progressBar.setValue(50);
      this.controller.appendLog("\nFormat Original partitions...");
      ret = this.controller.connection.formatOriginalPartitions();
      if (!this.controller.isSuccess(ret))
        return ret;
      this.controller.window.progressBar.setValue(60);
      if (this.controller.window.restoreCheck.isSelected()) {
        // The support device points at "/mnt/root" only for mounting and restoring, then is set
        // back to "/dev/hda" before the firmware is mounted.
        ret = this.controller.connection.setSupportDevice("\"/mnt/root\"");
        if (!this.controller.isSuccess(ret))
          return ret;
        this.controller.appendLog("\nMount Plugin and DATA2 folder....");
        ret = this.controller.connection.mountDataFolders();
        if (!this.controller.isSuccess(ret))
          return ret;
        this.controller.appendLog("\nRestoring yours data... Please wait, this operation can take time!");
        this.controller.window.progressBar.setValue(70);
        if (this.controller.isSuccess(ret)) {
          ret = this.controller.connection.restore();
        }
        // 2 only logs that no backup exists and carries on; -1 aborts; any other code carries on.
        if (ret == 2) {
          this.controller.appendLog("\nNo Backup file to restore...");
        } else if (ret == -1) {
          this.controller.window.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
          return ret;
        }
        ret = this.controller.connection.setSupportDevice("\"/dev/hda\"");
        if (!this.controller.isSuccess(ret))
          return ret;
      }
      this.controller.window.progressBar.setValue(80);
      this.controller.appendLog("\nMounting firmware, please wait!");
      ret = this.controller.connection.mountCramfs();
      if (!this.controller.isSuccess(ret))
        return ret;
      this.controller.window.progressBar.setValue(85);
      this.controller.appendLog("\nCopy Official Kernel (Hot!)... Please wait, this operation takes time!");
      ret = this.controller.connection.copyOfficialKernel();
      if (!this.controller.isSuccess(ret))
        return ret;
      this.controller.window.progressBar.setValue(90);
      this.controller.appendLog("\nClean Up Cramfs...");
      ret = this.controller.connection.cleanUpCramfs();
      if (!this.controller.isSuccess(ret))
        return ret;
      ret = this.controller.connection.sync();
      if (!this.controller.isSuccess(ret))
        return ret;
      this.controller.window.progressBar.setValue(95);
      this.controller.appendLog("\nYour MUST Power OFF/ON Your AZbox.");
      // This path ends with a power cycle rather than a reboot, unlike the partition 51 path
      // below.
      ret = this.controller.connection.promptPowerOff("Power OFF now!");
      if (!this.controller.isSuccess(ret))
        return ret;
      this.controller.window.progressBar.setValue(100);
      this.controller.disconnect();
      return 0;
    } else if (firmware == 31 && partition == 51) {
      this.controller.window.progressBar.setValue(40);
      this.controller.appendLog("\nMounting firmware, please wait!");
      ret = this.controller.connection.mountCramfs();
      if (!this.controller.isSuccess(ret))
        return ret;
      this.controller.window.progressBar.setValue(50);
      this.controller.appendLog("\nCopy Official Kernel (Hot!)... Please wait, this operation takes time!");
      ret = this.controller.connection.copyOfficialKernel();
      if (!this.controller.isSuccess(ret))
        return ret;
      this.controller.window.progressBar.setValue(70);
      this.controller.appendLog("\nClean Up Cramfs...");
      ret = this.controller.connection.cleanUpCramfs();
      if (!this.controller.isSuccess(ret))
        return ret;
      ret = this.controller.connection.sync();
      if (!this.controller.isSuccess(ret))
        return ret;
      this.controller.window.progressBar.setValue(90);
      this.controller.appendLog("\nRebooting...");
      ret = this.controller.connection.reboot();
      if (!this.controller.isSuccess(ret))
        return ret;
      this.controller.window.progressBar.setValue(100);
      this.controller.appendLog("\nUse Standard AZbox Upgrade...");
      this.controller.appendLog("\nWelcome to the real world...");
      this.controller.disconnect();
      return 0;
    } else {
      // Also reached after a successful upgradeE2 call, since that path has no return of its own;
      // prepareUpdate then re-enables the window as after a finished upgrade.
      return 0;
    }
  }

  // The probes below log what they found and return the raw code, or -1.
  private int detectKernel() {
    // Returns -1 without logging when not connected; unknown codes are logged as Unknown but
    // returned as they are.
    if (!this.controller.connection.isConnected())
      return -1;
    int kernel = this.controller.connection.getKernelType();
    if (kernel == -1)
      return -1;
    String name;
    switch (kernel) {
    case 11:
      name = "Official";
      break;
    case 12:
      name = "Enigma2";
      break;
    default:
      name = "Unknown";
      break;
    }
    this.controller.appendLog("\nYour AZbox Kernel is " + name);
    return kernel;
  }

  private int getAzBoxMode() {
    if (!this.controller.connection.isConnected())
      return -1;
    int mode = this.controller.connection.getBoxMode();
    if (mode == -1)
      return -1;
    String name;
    switch (mode) {
    case 20:
      name = "Normal";
      break;
    case 21:
      name = "Rescue";
      break;
    default:
      name = "Unknown";
      break;
    }
    this.controller.appendLog("\nYour AZbox is in " + name + " mode");
    return mode;
  }

  private int getCpuMode() {
    if (!this.controller.connection.isConnected())
      return -1;
    // Only 40 and 41 get names here, and prepareUpdate acts on 41 alone.
    int cpu = this.controller.connection.getCpuMode();
    if (cpu == -1)
      return -1;
    String name;
    switch (cpu) {
    case 40:
      name = "Normal";
      break;
    case 41:
      name = "Overclock";
      break;
    default:
      name = "Unknown";
      break;
    }
    this.controller.appendLog("\nYour AZbox CPU mode is " + name);
    return cpu;
  }

  private int getDomPartition() {
    if (!this.controller.connection.isConnected())
      return -1;
    // 50 is logged here as Unknown, yet runUpgrade still acts on it together with 51 or 52.
    int partition = this.controller.connection.checkPartitions();
    if (partition == -1)
      return -1;
    String name;
    switch (partition) {
    case 51:
      name = "Official";
      break;
    case 52:
      name = "Enigma2";
      break;
    default:
      name = "Unknown";
      break;
    }
    this.controller.appendLog("\nYour DOM Partition is " + name);
    return partition;
  }
}
