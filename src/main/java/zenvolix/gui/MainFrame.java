/*
 * Builds the program's single fixed-size, non-resizable window from absolutely positioned panels:
 * a header image, login fields, device choices, option check boxes, a search list, and an
 * information area with a progress bar. Each component comes from a lazy getter that creates it on
 * the first call, caches it in its field and returns the cached one after that. The constructor
 * picks the font size and creates the three component lists before building the content pane,
 * because the getters read both. The buttons, check boxes and radio buttons are collected into
 * those lists as they are created. The frame also handles its own check-box events to keep backup
 * and restore from both being selected.
 */
package zenvolix.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

/**
 * Fields without an access modifier can be reached from other classes in the same package.
 */
public final class MainFrame extends JFrame implements ActionListener
{
	
	private JPanel mainPanel = null;
	private JPanel headerPanel = null;
	private JPanel loginPanel = null;
	OctetField ipField1 = null;
	OctetField ipField2 = null;
	OctetField ipField3 = null;
	OctetField ipField4 = null;
	private JLabel ipLabel = null;
	private JLabel passwordLabel = null;
	JTextField passwordField = null;
	private JPanel searchPanel = null;
	JList ipList = null;
	private JButton searchButton = null;
	private JButton updateButton = null;
	private JPanel devicePanel = null;
	private JRadioButton domRadio = null;
	private JRadioButton usbRadio = null;
	private JRadioButton hddRadio = null;
	private JPanel optionsPanel = null;
	JCheckBox formatExtendedCheck = null;
	JCheckBox backupCheck = null;
	JCheckBox restoreCheck = null;
	private JPanel infoPanel = null;
	JTextArea infoArea = null;
	JProgressBar progressBar = null;
	
	/**
	 * These are raw lists, so elements come back as Object and need a cast. Their order follows
	 * getter call order: buttonList holds update then search, checkBoxList holds extended format,
	 * backup, restore, and radioList holds DOM, USB, HDD.
	 */
	ArrayList buttonList = null;
	ArrayList checkBoxList = null;
	ArrayList radioList = null;
	
	/**
	 * Twelve unless the constructor lowers it for the operating system. It is read once, when each
	 * component is created.
	 */
	private int fontSize = 12;
	
	/**
	 * The order of steps matters. fontSize must be final before getMainPanel runs, because every
	 * getter bakes it into a new Font. The lists must exist first, because the getters add to them
	 * and would throw NullPointerException on null.
	 */
	public MainFrame()
	{
		// Smaller fonts on Linux and macOS
		if(System.getProperty("os.name").toLowerCase().contains("linux"))
		{
			fontSize = 10;
		}
		else if(System.getProperty("os.name").toLowerCase().contains("mac"))
		{
			fontSize = 9;
		}
		buttonList = new ArrayList();
		checkBoxList = new ArrayList();
		radioList = new ArrayList();
		
		// Centres the 540x500 window, since 270 and 250 are half its width and height. On a
		// 1920x1080 screen, x = 960 - 270 = 690 and y = 540 - 250 = 290.
		this.setBounds(Toolkit.getDefaultToolkit().getScreenSize().width / 2 - 270, Toolkit.getDefaultToolkit().getScreenSize().height / 2 - 250, 540, 500);
		this.setTitle("ZenvoLix! By Alex & Sam V1.0");
		// The icon is loaded from the classpath, so the image must be packaged under this path.
		this.setIconImage(new ImageIcon(this.getClass().getResource("/zenvolix/images/icon.gif")).getImage());
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		this.setResizable(false);
		this.setContentPane(getMainPanel());
		// On close, this listener shuts the console redirectors before the frame exits.
		addWindowListener(new WindowCloseListener(this));
	}
	
	/**
	 * With a null layout, no layout manager sizes the children. Every panel must carry its own
	 * bounds, and these bounds tile the 540x500 window.
	 */
	private JPanel getMainPanel() 
	{
		if (mainPanel == null) 
		{
			mainPanel = new JPanel();
			mainPanel.setLayout(null);
			mainPanel.add(getHeaderPanel(), null);
			mainPanel.add(getLoginPanel(), null);
			mainPanel.add(getSearchPanel(), null);
			mainPanel.add(getDevicePanel(), null);
			mainPanel.add(getOptionsPanel(), null);
			mainPanel.add(getInfoPanel(), null);
		}
		return mainPanel;
	}
	
	private JPanel getHeaderPanel()
	{
		if (headerPanel == null)
		{
	    	ImagePanel imagePanel = new ImagePanel("/zenvolix/images/zenvolix.jpg");
	    	headerPanel = new JPanel();
	    	headerPanel.setLayout(null);
	    	// Occupies y 0 to 89, the strip directly above the login panel.
	    	headerPanel.setBounds(new Rectangle(0, 0, 534, 89));
	    	headerPanel.add(imagePanel, null);
	    }
	    return headerPanel;
	}
	
	private JPanel getLoginPanel()
	{
		if (loginPanel == null)
		{
			passwordLabel = new JLabel();
	        passwordLabel.setBounds(new Rectangle(264, 25, 71, 16));
	        passwordLabel.setFont(new Font("Dialog", Font.BOLD, fontSize));
	        passwordLabel.setText("Password :");
	        ipLabel = new JLabel();
	        ipLabel.setBounds(new Rectangle(6, 25, 57, 17));
	        ipLabel.setText("AZbox IP:");
	        ipLabel.setFont(new Font("Dialog", Font.BOLD, fontSize));
	    	loginPanel = new JPanel();
	    	loginPanel.setLayout(null);
	    	// Starts at y 89, right below the header. The middle row begins at 175 and the info
	    	// panel at 290, so the panels stack without overlap.
	    	loginPanel.setBounds(new Rectangle(1, 89, 532, 85));
	    	loginPanel.setBorder(BorderFactory.createTitledBorder(null, "AZBox Login :", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, fontSize), new Color(51, 51, 51)));
	    	loginPanel.add(getIPField1(), null);
	    	loginPanel.add(getIPField2(), null);
	    	loginPanel.add(getIPField3(), null);
	    	loginPanel.add(getIPField4(), null);
	    	loginPanel.add(ipLabel, null);
	    	loginPanel.add(passwordLabel, null);
	    	loginPanel.add(getPasswordField(), null);
	    	loginPanel.add(getUpdateButton(), null);
	    }
	    return loginPanel;
	}
	
	private JPanel getSearchPanel()
	{
		if (searchPanel == null)
		{
			searchPanel = new JPanel();
	    	searchPanel.setLayout(null);
	        // Right end of the middle row. Devices span x 2 to 72, options span 73 to 367, and
	        // search spans 367 to 533.
	        searchPanel.setBounds(new Rectangle(367, 175, 166, 114));
	      	searchPanel.setBorder(BorderFactory.createTitledBorder(null, "AZbox IP Find :", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, fontSize), new Color(51, 51, 51)));
	      	searchPanel.add(getSearchButton(), null);
	    	// The list sits inside a scroll pane, so the pane's bounds decide where it appears.
	    	JScrollPane listPanel = new JScrollPane(getIPList());
	    	listPanel.setBounds(new Rectangle(7, 46, 152, 61));
	    	searchPanel.add(listPanel, null);
	    }
	    return searchPanel;
	}
	
	private JPanel getDevicePanel()
	{
		if (devicePanel == null)
		{
	    	devicePanel = new JPanel();
	    	devicePanel.setLayout(null);
	        devicePanel.setBounds(new Rectangle(2, 175, 70, 114));
	        devicePanel.setName("");
	        devicePanel.setBorder(BorderFactory.createTitledBorder(null, "Devices :", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, fontSize), new Color(51, 51, 51)));
	        devicePanel.add(getDOMRadio(), null);
	        devicePanel.add(getUSBRadio(), null);
	        devicePanel.add(getHDDRadio(), null);
	    }
	    return devicePanel;
	}

	private JPanel getOptionsPanel()
	{
		if (optionsPanel == null)
		{
			optionsPanel = new JPanel();
	    	optionsPanel.setLayout(null);
	    	optionsPanel.setBounds(new Rectangle(73, 175, 294, 114));
	    	optionsPanel.setBorder(BorderFactory.createTitledBorder(null, "Advanced Options :", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, fontSize), new Color(51, 51, 51)));
	        optionsPanel.add(getFormatExtendedCheck(), null);
	        optionsPanel.add(getbackupCheck(), null);
	        optionsPanel.add(getRestoreCheck(), null);
	    }
	    return optionsPanel;
	}
	
	private JPanel getInfoPanel()
	{
		if (infoPanel == null)
		{
	    	infoPanel = new JPanel();
	    	infoPanel.setLayout(null);
	    	infoPanel.setBounds(new Rectangle(3, 290, 530, 171));
	    	infoPanel.setBorder(BorderFactory.createTitledBorder(null, "Informations :", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, fontSize), new Color(51, 51, 51)));
	    	// Long output can scroll instead of being cut off by the fixed panel height.
	    	JScrollPane infoAreaPanel = new JScrollPane(getInfoArea());
	    	infoAreaPanel.setBounds(new Rectangle(8, 18, 513, 115));
	    	infoAreaPanel.setAutoscrolls(true);
	    	infoPanel.add(infoAreaPanel, null);
	    	infoPanel.add(getProgressBar(), null);
	    }
	    return infoPanel;
	}
	
	/**
	 * The four octet fields sit in a row at x 66, 115, 163 and 210. Each one is 46 wide, which
	 * leaves room for the password label at 264.
	 */
	private OctetField getIPField1()
	{
		if (ipField1 == null) 
		{
			ipField1 = new OctetField();
			ipField1.setBounds(new Rectangle(66, 21, 46, 26));
			ipField1.setName("ip1");
	    }
	    return ipField1;
	}
	private OctetField getIPField2()
	{
		if (ipField2 == null) 
		{
			ipField2 = new OctetField();
			ipField2.setBounds(new Rectangle(115, 21, 46, 26));
			ipField2.setName("ip2");
	    }
	    return ipField2;
	}
	private OctetField getIPField3()
	{
		if (ipField3 == null) 
		{
			ipField3 = new OctetField();
			ipField3.setBounds(new Rectangle(163, 21, 46, 26));
			ipField3.setName("ip3");
	    }
	    return ipField3;
	}
	private OctetField getIPField4()
	{
		if (ipField4 == null) 
		{
			ipField4 = new OctetField();
			ipField4.setBounds(new Rectangle(210, 21, 46, 26));
			ipField4.setName("ip4");
	    }
	    return ipField4;
	}
	private JTextField getPasswordField() 
	{
		if (passwordField == null) 
		{
			passwordField = new JTextField();
			passwordField.setName("pwd");
			passwordField.setBounds(new Rectangle(339, 21, 187, 26));
	    }
	    return passwordField;
	}
	/**
	 * Package-private, unlike the other getters, so code elsewhere in the package can reach the
	 * list. Only one entry can be selected at a time.
	 */
	JList getIPList() 
	{
		if (ipList == null) 
		{
			ipList = new JList();
			ipList.setBounds(new Rectangle(7, 46, 152, 61));
			ipList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	    }
	    return ipList;
	}
	private JButton getSearchButton() 
	{
		if (searchButton == null) 
		{
			searchButton = new JButton();
			searchButton.setBounds(new Rectangle(8, 17, 150, 26));
			searchButton.setName("search");
			searchButton.setText("Search...");
			searchButton.setFont(new Font("Dialog", Font.BOLD, fontSize));
			// Registered in buttonList so the buttons can be handled together as a group.
			buttonList.add(searchButton);
	    }
	    return searchButton;
	}
	private JButton getUpdateButton() 
	{
		if (updateButton == null) 
		{
			updateButton = new JButton();
			updateButton.setText("Update");
			updateButton.setName("update");
			updateButton.setFont(new Font("Dialog", Font.BOLD, fontSize));
			// Spans almost the full login panel width, below the IP and password row.
			updateButton.setBounds(new Rectangle(6, 50, 519, 27));
			buttonList.add(updateButton);
	    }
	    return updateButton;
	}
	private JRadioButton getDOMRadio()
	{
		if (domRadio == null)
		{
			domRadio = new JRadioButton();
	        domRadio.setBounds(new Rectangle(6, 24, 55, 25));
	        domRadio.setText("DOM");
	        domRadio.setName("DOM");
	        domRadio.setFont(new Font("Dialog", Font.BOLD, fontSize));
	        // Collected in radioList like the other two device radios.
	        radioList.add(domRadio);
	    }
	    return domRadio;
	}
	private JRadioButton getUSBRadio()
	{
		if (usbRadio == null)
		{
			usbRadio = new JRadioButton();
	        usbRadio.setBounds(new Rectangle(6, 44, 55, 25));
	        usbRadio.setText("USB");
	        usbRadio.setName("USB");
	        usbRadio.setFont(new Font("Dialog", Font.BOLD, fontSize));
	        radioList.add(usbRadio);
	    }
	    return usbRadio;
	}
	private JRadioButton getHDDRadio()
	{
		if (hddRadio == null)
		{
			hddRadio = new JRadioButton();
	        hddRadio.setBounds(new Rectangle(6, 64, 55, 25));
	        hddRadio.setText("HDD");
	        hddRadio.setName("HDD");
	        hddRadio.setFont(new Font("Dialog", Font.BOLD, fontSize));
	        radioList.add(hddRadio);
	    }
	    return hddRadio;
	}
	private JCheckBox getFormatExtendedCheck()
	{
		if (formatExtendedCheck == null)
		{
			formatExtendedCheck = new JCheckBox();
			formatExtendedCheck.setBounds(new Rectangle(7, 25, 250, 20));
			// actionPerformed compares these component names as literal strings. For backup and
			// restore, a renamed check box would no longer be kept exclusive.
			formatExtendedCheck.setName("extendedformat");
			formatExtendedCheck.setText("Format Extended Partition");
			formatExtendedCheck.setFont(new Font("Dialog", Font.BOLD, fontSize));
			checkBoxList.add(formatExtendedCheck);
	    }
	    return formatExtendedCheck;
	}
	private JCheckBox getbackupCheck()
	{
		if (backupCheck == null)
		{
			backupCheck = new JCheckBox();
			backupCheck.setBounds(new Rectangle(7, 48, 250, 20));
			backupCheck.setName("backupdata");
			backupCheck.setText("Backup Informations Official Firmware");
			backupCheck.setFont(new Font("Dialog", Font.BOLD, fontSize));
			// Only backup and restore register this frame as listener, so every event reaching
			// actionPerformed comes from a JCheckBox and its cast holds.
			backupCheck.addActionListener(this);
			checkBoxList.add(backupCheck);
	    }
	    return backupCheck;
	}
	private JCheckBox getRestoreCheck()
	{
		if (restoreCheck == null)
		{
			restoreCheck = new JCheckBox();
			restoreCheck.setBounds(new Rectangle(7, 70, 250, 20));
			restoreCheck.setName("restoredata");
			restoreCheck.setText("Restore Informations Official Firmware");
			restoreCheck.setFont(new Font("Dialog", Font.BOLD, fontSize));
			restoreCheck.addActionListener(this);
			checkBoxList.add(restoreCheck);
	    }
	    return restoreCheck;
	}
	private JTextArea getInfoArea()
	{
		if (infoArea == null)
		{
			infoArea = new JTextArea();
			infoArea.setBounds(new Rectangle(8, 18, 513, 115));
			// Output only: the user cannot edit it, and lines wrap at word boundaries rather than
			// mid-word.
			infoArea.setEditable(false);
			infoArea.setLineWrap(true);
			infoArea.setAutoscrolls(true);
			infoArea.setWrapStyleWord(true);
	    }
	    return infoArea;
	}
	private JProgressBar getProgressBar()
	{
		if (progressBar == null)
		{
			// The range is 0 to 100, with the value painted as text, so callers should pass a
			// percentage.
			progressBar = new JProgressBar(0, 100);
			progressBar.setStringPainted(true);
			progressBar.setBounds(new Rectangle(8, 138, 513, 25));
	    }
	    return progressBar;
	}
	
	// Backup and restore exclude each other
	public final void actionPerformed(ActionEvent e)
	{
		JCheckBox chk = (JCheckBox)e.getSource();
		
		if(chk.isSelected() && chk.getName().equals("backupdata"))
		{
			restoreCheck.setSelected(false);
		}
		
		if(chk.isSelected() && chk.getName().equals("restoredata"))
		{
			backupCheck.setSelected(false);
		}
	}
}
