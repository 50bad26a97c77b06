/*
 * Closes the stdout and stderr redirectors when the main window starts closing, unless the frame's
 * close operation is DO_NOTHING_ON_CLOSE.
 */
package zenvolix.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

import zenvolix.console.StderrRedirector;
import zenvolix.console.StdoutRedirector;

final class WindowCloseListener extends WindowAdapter 
{
	WindowCloseListener(MainFrame frame) 
	{
	}
	
	@Override
	public final void windowClosing(WindowEvent e) 
	{
		if(((JFrame)e.getComponent()).getDefaultCloseOperation() == JFrame.DO_NOTHING_ON_CLOSE)
		{
			return;
		}
		StdoutRedirector.close();
		StderrRedirector.close();
	}
}
