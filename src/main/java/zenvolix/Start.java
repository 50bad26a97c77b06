/*
 * Starts the program: creates a log folder, gives StderrRedirector and StdoutRedirector
 * timestamped log file paths inside it, prints startup details, checks the Java version, loads the
 * shared config and then queues GuiLauncher on the Swing event thread. A failure in the folder,
 * redirection or version step shows an error dialog and ends main before any window is created; a
 * missing config file does not stop it.
 */
package zenvolix;

import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import zenvolix.console.StderrRedirector;
import zenvolix.console.StdoutRedirector;

public class Start {
    /**
     * Shared settings filled by loadConfig from ./file/zenvolix.conf; UpgradeThread reads the
     * "verbose" and "debugUnix" keys from it, and it stays empty when the file cannot be read.
     */
    public static Properties config = new Properties();

    public static void main(String[] args) {
      // The time uses dots instead of colons because colons are not allowed in Windows file names;
      // one stamp names both log files of a run.
      SimpleDateFormat fileDateFormat = new SimpleDateFormat("dd-MM-yyyy@HH.mm.ss");
      String dattaNow = fileDateFormat.format(new Date());

      try {
        // mkdir returns false rather than throwing when the folder already exists, so a repeat run
        // goes on; only a thrown exception stops startup here.
        new File("./log/").mkdir();
      } catch (Exception e) {
        JOptionPane.showMessageDialog(null,
            e.getMessage(),
            "Creat folder log",
            JOptionPane.ERROR_MESSAGE);
        return;
      }

      try {
        // Each redirect failure ends main with a dialog, so the GUI only starts after both
        // redirect calls have succeeded.
        StderrRedirector.redirect("./log/ZenvolixError" + dattaNow + ".log");
      } catch (Exception e) {
        JOptionPane.showMessageDialog(null,
            e.getMessage(),
            "File Log Err",
            JOptionPane.ERROR_MESSAGE);
        return;
      }
      try {
        StdoutRedirector.redirect("./log/ZenvolixOut" + dattaNow + ".log");
      } catch (Exception e) {
        JOptionPane.showMessageDialog(null,
            e.getMessage(),
            "File Log Out",
            JOptionPane.ERROR_MESSAGE);
        return;
      }
      System.out.println("ZenvoLix! By Alex & Sam Version : 1.0");

      System.out.println("Running OS : "+System.getProperty("os.name"));
      String javaVersion = System.getProperty("java.specification.version");
      System.out.println("Java Version : " + javaVersion);
      // A version string that fails to parse counts as too old and also stops startup.
      if (!isJava5OrHigher(javaVersion)) {
        JOptionPane.showMessageDialog(null,
            "You must install a JRE 1.5 or higher...",
            "Java Version Error",
            JOptionPane.ERROR_MESSAGE);
        return;
      }
      DateFormat sdf = new SimpleDateFormat(
          "dd/MM/yyyy @ HH:mm:ss");
      System.out.println("Start at " + sdf.format(new Date()));
      StdoutRedirector.flush();
      // The config is loaded before the GUI is queued, so Start.config is already loaded when
      // UpgradeThread reads it.
      loadConfig();
      SwingUtilities.invokeLater(new GuiLauncher());
    }

    // Accepts both "1.x" and plain "x" specification versions.
    private static boolean isJava5OrHigher(String version) {
      try {
        // Examples: "1.4" splits into 1 and 4, major 1 is replaced by 4 and fails; "1.8" gives 8
        // and passes; "11" gives 11 and passes. A null or non-numeric version throws a
        // RuntimeException, which is caught below as false.
        String[] parts = version.split("\\.");
        int major = Integer.parseInt(parts[0]);
        if (major == 1 && parts.length > 1)
          major = Integer.parseInt(parts[1]);
        return major >= 5;
      } catch (RuntimeException e) {
        return false;
      }
    }

    /**
     * Always returns 0; any read or parse error only prints a note to stderr and the program
     * carries on without the file's settings.
     */
    private static int loadConfig() {
      try {
        FileInputStream fis = new FileInputStream("./file/zenvolix.conf");
        Start.config.load(fis);
        fis.close();
      } catch (Exception e) {
        System.err.println("zenvolix.conf is missing... but i don't care...");
      }
      return 0;
  }
}
