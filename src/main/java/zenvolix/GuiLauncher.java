/*
 * Builds and shows the main window on the Swing event thread, then attaches an UpgradeController
 * to it.
 */
package zenvolix;

import zenvolix.gui.MainFrame;
import zenvolix.gui.UpgradeController;

final class GuiLauncher implements Runnable {
    public final void run() {
      MainFrame window = new MainFrame();
      window.setVisible(true);
      new UpgradeController(window);

    }
  }
