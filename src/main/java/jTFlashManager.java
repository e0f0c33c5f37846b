import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * This is the main class from which jTFlashManager is launched.
 */

class jTFlashManager extends JFrame
{

	// =========================
	// Member Declarations
	// =========================
	private static jTFlashManager frame;
	private static ResourceBundle resources = ResourceBundle
			.getBundle("resources.jTFlashManager");
	private JMenu managemenu, filemenu;
	private PrintWriter out;
	private JPanel panel0, panel1, panel2;
	private JMenuItem about, find, auto, delete;
	JDialog aboutBox = null;
	private Image jt;
	private ImageIcon startIcon, stopIcon, onIcon, offIcon;
	private String aboutTx;
	private ActionListener theListener;
	private PlayButton startButton, stopButton;
	private JLabel onOrOff, pluginName;
	private String path, backupPath, flashPlugin, flashBackupPlugin,
			fileSeparator, dataPath, currentManagedPath;
	private File theFile, backup;
	private Font aboutFont = new Font("Arial", Font.BOLD, 10),
			displayFont = new Font("Tahoma", Font.BOLD, 12);
	private Properties dataProperties;
	private Vector manageVector;
	private boolean dataFileExists = readDataFile();

	// =========================
	// Constructor
	// =========================
	private jTFlashManager()
	{

		// ----- Get and Set Icon and Title -----
		jt = Toolkit.getDefaultToolkit().getImage(getResource("jtIcon"));
		setIconImage(jt);
		setTitle(resources.getString("Title"));

		// ----- Now Build UI -----
		buildGUI();

		// ----- Set The Default Plugin -----
		setToDefaultPlugin();

		// ----- Now Hookup Events -----
		hookupEvents();
	}

	// =========================
	// Main
	// =========================
	public static void main(String[] args)
	{
		frame = new jTFlashManager();

		// ----- Listen for Close -----
		WindowAdapter closer = new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				System.exit(0);
			}
		};
		frame.addWindowListener(closer);
		frame.setVisible(true);
		frame.setResizable(false);
		frame.pack();
	}// end main

	// =========================
	// setIsRunning()
	// =========================
	// Shows whether the currently managed plugin is enabled or disabled
	// ==============================================================================
	public void setIsRunning()
	{
		if (theFile.exists())
			onOrOff.setIcon(onIcon);
		else if (backup.exists()) onOrOff.setIcon(offIcon);
		else onOrOff.setIcon(null);
		pack();
	}

	// =========================
	// setPluginData()
	// =========================
	// Pass in path to 'real' plugin, path to backup plugin, and
	// a name for the plugin.
	// =============================================================================
	public void setPluginData(String path, String backupPath, String name)
	{
		this.path = path;
		this.backupPath = backupPath;
		if ((this.path != null) && (this.backupPath != null))
		{
			filemenu.add(delete);
		}
		else
		{
			managemenu.setVisible(true);
			this.path = "";
			this.backupPath = "";
			filemenu.remove(delete);
			onOrOff.setIcon(null);
		}
		currentManagedPath = this.path;
		theFile = new File(this.path);
		backup = new File(this.backupPath);
		pluginName.setText(name);
		pack();
	}

	// =========================
	// getFrame()
	// =========================
	// Returns this JFrame
	// ===================
	public JFrame getFrame()
	{
		return frame;
	}

	// =========================
	// getPluginData()
	// =========================
	// Returns data in pluginData.properties based on an index and a key
	// =================================================================
	public String getPluginData(int index, String key)
	{
		String property = dataProperties.getProperty(key);

		StringTokenizer tokenizer = new StringTokenizer(property, "|");
		for (int k = 0; k <= index; k++)
		{
			property = tokenizer.nextToken();
		}

		return property;
	}

	// =========================
	// togglePlugin()
	// =========================
	// Toggles the currently managed plugin on and off based on user input
	// ===================================================================
	public void togglePlugin(String action)
	{
		if (action.equals("on"))
		{
			if (backup.exists()) if (theFile.exists())
				backup.delete();
			else
				backup.renameTo(theFile);
		}
		if (action.equals("off"))
		{
			if (theFile.exists())
			{
				if (backup.exists()) backup.delete();
				theFile.renameTo(backup);
			}
		}
	}

	/**
	 * This method writes a properties file including whatever plugins you
	 * choose.
	 */
	// =========================
	// doPluginNamingDialog()
	// =========================
	// Brings up a dialog in which a user chooses a name for a plugin, then
	// sends
	// that information to writeData()
	// ==============================================================================
	public void doPluginNamingDialog(String[] files)
	{
		String pluginName = new String();
		String paths = new String();
		String backupPaths = new String();
		String plugins = new String();
		String allPaths = new String();
		String allBackupPaths = new String();
		String allPlugins = new String();
		int count = 0;
		if (dataFileExists)
		{
			allPaths = dataProperties.getProperty("path");
			allBackupPaths = dataProperties.getProperty("backupPath");
			allPlugins = dataProperties.getProperty("plugins");
		}

		for (int index = 0; index < files.length; index++)
		{
			if (files[index] != null) // if file is not null
			{
				files[index] = files[index].replace('\\', '/');
				// -- Only open dialog to get plugin name if the same path isn't
				// already entered--
				if (allPaths.indexOf(files[index]) == -1
						&& allBackupPaths.lastIndexOf(files[index]) == -1)
				{
					pluginName = JOptionPane.showInputDialog("Enter name for : "
							+ files[index]);
					if (pluginName != null)
					{
						if (pluginName.length() > 12)
							pluginName = pluginName.substring(0, 12) + "...";
						pluginName = pluginName.replace('|', '~').replace('\\', '~')
								.replace('/', '~').replace(':', '~').trim();
						if (pluginName.equals(""))
							pluginName = "Plugin " + String.valueOf(index + 1);

						paths += (files[index] + "|");
						backupPaths += (files[index] + ".jTFMBackup" + "|");
						plugins += (pluginName + "|");
						paths = paths.replace('\\', '/');
						backupPaths = backupPaths.replace('\\', '/');
						count++;
					}
				}
			}// end if file is not null
		}// end for

		if (count > 0)
			writeData(paths + allPaths, backupPaths + allBackupPaths, plugins
					+ allPlugins, false);
		else
			JOptionPane.showMessageDialog(frame, "I didn't load any new plugins. "
					+ "If you know the \n" + "location of the plugin, choose "
					+ "File > Find Plugin.");

	}// end doPluginNamingDialog

	// =========================
	// writeData()
	// =========================
	// Pass in the '|'-separated plugin paths, backup paths and plugin names.
	// Saves them to the .properties file, or deletes the file when no paths
	// are left.
	// ===============================================================================
	public void writeData(String paths, String backupPaths, String plugins,
			boolean removing)
	{
		if (paths.length() == 0)
		{
			new File(dataPath).delete();
			dataFileExists = readDataFile();
			setPluginData(null, null, null);
			filemenu.remove(this.delete);
			onOrOff.setText("");
		}
		else
		{
			try
			{
				out = new PrintWriter(new FileWriter(dataPath));
			}
			catch (IOException e)
			{
				JOptionPane.showMessageDialog(frame, "Could not write to "
						+ "the data file at " + dataPath);

				throw new RuntimeException("Could not write to output.txt");
			}
			out
					.println("#pluginData.properties contains path to plugin and backup file.");
			out.println("#This is a generated file.");
			out.println("#Do not edit.");
			out.println("#If you believe you have corrupted this file, delete it.");
			out.println("path=" + paths);
			out.println("backupPath=" + backupPaths);
			out.println("plugins=" + plugins);
			out.close();
		}
	}

	// =========================
	// readDataFile()
	// =========================
	// Loads the pluginData.properties file into the dataProperties variable
	// ==============================================================================
	public boolean readDataFile()
	{

		dataPath = System.getProperty("user.dir");
		dataPath = dataPath.replace('\\', '/') + "/";
		dataPath += "data/pluginData.properties";

		dataProperties = new Properties();

		try (FileInputStream in = new FileInputStream(dataPath))
		{

			dataProperties.load(in);
			return true;

		}
		catch (FileNotFoundException e)
		{
			File dataDir = new File(System.getProperty("user.dir") + "/data");
			if (!dataDir.exists())
			{
				dataDir.mkdir();
				JOptionPane.showMessageDialog(frame, "It looks like this is your first time"
						+ " using jTFlashManager." + "\n Choosing File > Auto-Detect "
						+ "will automatically load the most common broswers.");
			}
			return false;
		}
		catch (IOException e)
		{
			JOptionPane.showMessageDialog(frame, "Could not read "
					+ "the data file at " + dataPath);

			throw new RuntimeException("Could not read " + dataPath);
		}
	}

	// =========================
	// getResource()
	// =========================
	// Loads a resource from within the jar, based on the resource bundle
	// ==========================================================================
	protected URL getResource(String key)
	{
		String name = resources.getString(key);
		if (name != null)
		{
			return this.getClass().getResource(name);
		}
		return null;
	}

	// =========================
	// buildGUI()
	// =========================
	// Method called from the constructor to build the look of the UI
	// ==============================================================
	private void buildGUI()
	{
		JMenuBar menubar = new JMenuBar();
		setJMenuBar(menubar);

		filemenu = new JMenu("File", false);
		managemenu = new JMenu("Manage", false);
		menubar.add(filemenu);
		menubar.add(managemenu);

		about = new JMenuItem("About");
		auto = new JMenuItem("Auto-Detect");
		find = new JMenuItem("Find Plugin");
		delete = new JMenuItem("Delete");

		buildManageMenu();

		filemenu.add(auto);
		filemenu.add(find);
		filemenu.add(about);

		getContentPane().setLayout(new BorderLayout());

		panel0 = new JPanel();
		panel1 = new JPanel();
		panel2 = new JPanel();
		getContentPane().add(panel0, BorderLayout.NORTH);
		getContentPane().add(panel1, BorderLayout.CENTER);
		getContentPane().add(panel2, BorderLayout.SOUTH);

		startIcon = new ImageIcon(getResource("startIcon"));
		stopIcon = new ImageIcon(getResource("stopIcon"));
		onIcon = new ImageIcon(getResource("onIcon"));
		offIcon = new ImageIcon(getResource("offIcon"));

		stopButton = new PlayButton(this, "off", stopIcon);
		startButton = new PlayButton(this, "on", startIcon);
		onOrOff = new JLabel();
		pluginName = new JLabel();
		pluginName.setText("");
		panel0.add(pluginName);
		panel1.add(startButton);
		panel1.add(stopButton);
		panel2.add(onOrOff);
	}// end buildGUI()

	private void buildManageMenu()
	{
		managemenu.removeAll();

		if (dataFileExists)
		{
			String plugins = dataProperties.getProperty("plugins");
			StringTokenizer tokenizer = new StringTokenizer(plugins, "|");

			manageVector = new Vector();
			int pluginCount = 0;
			while (tokenizer.hasMoreTokens())
			{
				String manageLabel = tokenizer.nextToken();
				manageVector.add(new JMenuItem(manageLabel));
				JMenuItem temp = (JMenuItem) manageVector.get(pluginCount);
				temp.setActionCommand(String.valueOf(pluginCount));
				temp.addActionListener(new ManageAction(this));
				managemenu.add(temp);
				pluginCount++;
			}// end while
		}
	}

	// =========================
	// hookupEvents()
	// =========================
	// Method called from the constructor to hookup all the events
	// ===========================================================
	private void hookupEvents()
	{
		auto.addActionListener(new AutoAction(this));
		about.addActionListener(new AboutAction(this, this));
		find.addActionListener(new FindPluginAction(this, this));
		delete.addActionListener(new DeleteAction(this));
	}

	// =========================
	// setToDefaultPlugin()
	// =========================
	// Sets the UI to the default plugin, if one exists
	// ================================================
	public void setToDefaultPlugin()
	{
		if (dataFileExists)
		{
			String path = getPluginData(0, "path");
			String backupPath = getPluginData(0, "backupPath");
			String name = getPluginData(0, "plugins");
			if (path.trim().length() > 0) setPluginData(path, backupPath, name);
			managemenu.setVisible(true);
			setIsRunning();
		}
		else
		{
			managemenu.setVisible(false);
			onOrOff.setIcon(null);
			pluginName.setText("");
		}
	}

	// ===================
	// INNER CLASSES
	// ===================

	static class FindDLLAction extends AbstractAction
	{
		jTFlashManager owner;
		private final jTFlashManager manager;

		protected FindDLLAction(jTFlashManager manager, jTFlashManager owner)
		{
			super("FindDLLAction");
			this.manager = manager;
			this.owner = owner;
		}

		public void actionPerformed(ActionEvent e)
		{
			JFileChooser chooser = new JFileChooser();
			int returnVal = chooser.showDialog(jTFlashManager.frame, null);
			if (returnVal == JFileChooser.APPROVE_OPTION)
				if (chooser.getSelectedFile() != null)
				{
					String[] files = new String[1];
					files[0] = chooser.getSelectedFile().getPath();
					manager.doPluginNamingDialog(files);
					manager.dataFileExists = manager.readDataFile();
					manager.buildManageMenu();
					manager.setToDefaultPlugin();
				}
		}
	}

	static class ManageAction extends AbstractAction
	{
		private final jTFlashManager manager;

		ManageAction(jTFlashManager manager)
		{
			this.manager = manager;
		}

		public void actionPerformed(ActionEvent e)
		{
			//Nice little trick here, since all our menu items
			//are numbered from 0-n. We can use the actionCommand
			//property of the menu item to store information about
			//which plugin it manages.
			int number = Integer.parseInt(e.getActionCommand());
			
			
			String managePath = manager.getPluginData(number, "path");
			manager.currentManagedPath = managePath;
			String manageBackupPath = manager.getPluginData(number, "backupPath");
			String manageName = manager.getPluginData(number, "plugins");
			manager.setPluginData(managePath, manageBackupPath, manageName);
			manager.setIsRunning();
		}
	}

	static class ManageItem extends JMenuItem
	{
		int manageNumber;
		private final jTFlashManager manager;

		ManageItem(jTFlashManager manager)
		{
			this.manager = manager;
		}

		public void setManageNumber(int i)
		{
			manageNumber = i;
		}

		public int getManageNumber()
		{
			return manageNumber;
		}
	}

	// =========================
	// PlayButton CLASS
	// =========================
	// ===================
	class PlayButtonListener implements ActionListener
	{

		// =========================
		// actionPerformed()
		// =========================
		public void actionPerformed(ActionEvent event)
		{
			String action = event.getActionCommand();
			togglePlugin(action);
			setIsRunning();
		}
	}

	static class PlayButton extends JButton
	{
		private final jTFlashManager manager;

		public PlayButton(jTFlashManager manager, String action, ImageIcon icon)
		{
			this.manager = manager;
			manager.theListener = manager.new PlayButtonListener();
			addActionListener(manager.theListener);
			setActionCommand(action);
			setIcon(icon);
			setRequestFocusEnabled(false);
			setBackground(Color.white);
			setMargin(new Insets(-2, -2, -2, -2));
		}
	}

	static class DeleteAction extends AbstractAction
	{
		private String paths;
		private String backupPaths;
		private String plugins;
		private StringTokenizer allPath;
		private StringTokenizer allBackupPath;
		private StringTokenizer allPlugin;
		private final jTFlashManager manager;

		DeleteAction(jTFlashManager manager)
		{
			this.manager = manager;
		}

		public void actionPerformed(ActionEvent e)
		{
			int returnValue = JOptionPane.showConfirmDialog(jTFlashManager.frame,
					"Do you really want to remove the current plugin \"" + manager.pluginName.getText()
							+ "\" from jTFlashManager?");
			if (returnValue == JOptionPane.YES_OPTION)
			{
				String newPaths = new String();
				String newBackupPaths = new String();
				String newPlugins = new String();
				paths = manager.dataProperties.getProperty("path");
				backupPaths = manager.dataProperties.getProperty("backupPath");
				plugins = manager.dataProperties.getProperty("plugins");
				allPath = new StringTokenizer(paths, "|");
				allBackupPath = new StringTokenizer(backupPaths, "|");
				allPlugin = new StringTokenizer(plugins, "|");
				manager.togglePlugin("on");

				while (allPath.hasMoreTokens())
				{
					String pathToken = allPath.nextToken();
					String backupPathToken = allBackupPath.nextToken();
					String pluginToken = allPlugin.nextToken();
					if (!manager.currentManagedPath.equals(pathToken))
					{
						newPaths += (pathToken + "|");
						newBackupPaths += (backupPathToken + "|");
						newPlugins += (pluginToken + "|");
					}
				}
				manager.writeData(newPaths, newBackupPaths, newPlugins, true);
				manager.dataFileExists = manager.readDataFile();
				manager.buildManageMenu();
				manager.setToDefaultPlugin();
			}
		}
	}

	// =========================
	// AutoAction INNER CLASS
	// =========================
	// Checks the common plugin paths from the resource bundle and offers
	// the ones found for naming.
	// =========================================================
	static class AutoAction extends AbstractAction
	{
		private String commonPaths;
		private String pluginsFound[];
		private StringTokenizer eachPath;
		private final jTFlashManager manager;

		AutoAction(jTFlashManager manager)
		{
			this.manager = manager;
		}

		// =========================
		// actionPerformed()
		// =========================
		public void actionPerformed(ActionEvent e)
		{
			commonPaths = resources.getString("commonPaths");
			eachPath = new StringTokenizer(commonPaths, "|");
			pluginsFound = new String[eachPath.countTokens()];

			int count = 0;
			while (eachPath.hasMoreTokens())
			{
				String possiblePath = eachPath.nextToken();
				File possibleFile = new File(possiblePath);

				if (possibleFile.exists())
				{
					pluginsFound[count] = possiblePath;
					count++;
				}
			}
			manager.doPluginNamingDialog(pluginsFound);
			manager.dataFileExists = manager.readDataFile();
			manager.buildManageMenu();
			manager.setToDefaultPlugin();
		}
	}

	static class FindPluginAction extends AbstractAction
	{
		jTFlashManager owner;
		private final jTFlashManager manager;

		protected FindPluginAction(jTFlashManager manager, jTFlashManager owner)
		{
			super("FindPluginAction");
			this.manager = manager;
			this.owner = owner;
		}

		public void actionPerformed(ActionEvent e)
		{
			JFileChooser fileChooser = new JFileChooser();
			int returnValue = fileChooser.showDialog(jTFlashManager.frame, null);
			if (returnValue == JFileChooser.APPROVE_OPTION)
				if (fileChooser.getSelectedFile() != null)
				{
					String[] files = new String[1];
					files[0] = fileChooser.getSelectedFile().getPath();
					manager.doPluginNamingDialog(files);
					manager.dataFileExists = manager.readDataFile();
					manager.buildManageMenu();
					manager.setToDefaultPlugin();
				}
		}
	}

	// =====================
	// AboutAction
	// =====================
	static class AboutAction extends AbstractAction
	{
		jTFlashManager owner;
		final jTFlashManager manager;

		protected AboutAction(jTFlashManager manager, jTFlashManager owner)
		{
			super("AboutAction");
			this.manager = manager;
			this.owner = owner;
		}

		public void actionPerformed(ActionEvent e)
		{
			if (manager.aboutBox == null)
			{
				JComponent contentPane = new JPanel();
				JPanel closePanel = new JPanel();
				contentPane.setLayout(new GridLayout(5, 1));
				manager.aboutBox = new JDialog(owner.getFrame(), "About jTFlashManager",
						false);
				manager.aboutBox.getContentPane().add(contentPane, "North");
				manager.aboutBox.getContentPane().add(closePanel, "Center");

				JComponent label1 = new JLabel(resources.getString("releaseName")
						+ " " + resources.getString("releaseVersion"));
				JComponent label2 = new JLabel(resources.getString("releaseCompany"));
				JComponent label3 = new JLabel(resources.getString("releaseCopyright"));
				JComponent label4 = new JLabel(resources.getString("releaseBy"));
				JComponent label5 = new JLabel(resources.getString("releaseContact"));
				label1.setFont(manager.aboutFont);
				label2.setFont(manager.aboutFont);
				label3.setFont(manager.aboutFont);
				label4.setFont(manager.aboutFont);
				label5.setFont(manager.aboutFont);
				contentPane.add(label1);
				contentPane.add(label2);
				contentPane.add(label3);
				contentPane.add(label4);
				contentPane.add(label5);
				final JButton okButton = new JButton("OK");
				closePanel.add(okButton);
				okButton.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent event)
					{
						manager.aboutBox.setVisible(false);
					}
				});

			}

			manager.aboutBox.pack();

			// Place the dialog just off the main window's corner
			Point thisLocation = owner.getLocationOnScreen();
			manager.aboutBox.setLocation(thisLocation.x + 10, thisLocation.y + 10);

			manager.aboutBox.show();
		}
	}
}// end main class
