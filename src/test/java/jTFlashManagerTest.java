/*
 * Tests jTFlashManager end to end by starting it through main() with user.dir set to a temporary
 * folder, then clicking its real buttons and menu items and answering the dialogs that come up.
 * Each step is posted to the Swing event thread by run(), which hands back a latch; await() blocks
 * the test thread until that step ends. A step that opens a modal dialog does not end until
 * answer() or choose() has found that dialog and closed it, so those calls must come before
 * await(). Results are read back from the saved properties file, the shown plugin label and icon,
 * and files on disk.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts jTFlashManager through its own main() in a fresh working folder, and
 * drives its real menus, buttons and dialogs as a user does.
 */
public class jTFlashManagerTest
{

	// =========================
	// Member Declarations
	// =========================
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * The program's own bundle, so titles, icon paths, search paths and release lines are compared
	 * against the same values it uses.
	 */
	private ResourceBundle resources = ResourceBundle
			.getBundle("resources.jTFlashManager");
	/**
	 * dataFile is where the program keeps its saved plugins under user.dir; one and two are plugin
	 * files inside the temporary folder.
	 */
	private File dataFile, one, two;
	/**
	 * Set by start() to the program's showing window; the helpers search it for buttons, menus and
	 * labels.
	 */
	private JFrame frame;
	/**
	 * Files and folders that make() created outside the temporary folder, each folder listed
	 * before anything inside it.
	 */
	private List<File> made = new ArrayList<File>();

	@Before
	public void setUp()
	{
		// Must be set before start(), since the program creates its data folder under user.dir, as
		// the first test checks.
		System.setProperty("user.dir", folder.getRoot().getPath());
		dataFile = new File(folder.getRoot(), "data/pluginData.properties");
		one = new File(folder.getRoot(), "one.so");
		two = new File(folder.getRoot(), "two.so");
	}

	@After
	public void tearDown()
	{
		// Disposing every frame also closes windows left by earlier start() calls in the same
		// test.
		for (Frame f : Frame.getFrames())
			f.dispose();
		// Walks backwards so each file is deleted before its folders, because File.delete() fails
		// on a folder that is not empty.
		for (int i = made.size() - 1; i >= 0; i--)
			made.get(i).delete();
	}

	// =========================
	// The jobs
	// =========================
	@Test
	public void startMakesDataThenShowsFirstSavedPlugin() throws Exception
	{
		assertTrue(start().contains("your first time"));
		assertTrue(new File(folder.getRoot(), "data").isDirectory());
		assertEquals(resources.getString("Title"), frame.getTitle());
		assertNotNull(frame.getIconImage());
		assertEquals("[Auto-Detect, Find Plugin, About]", texts(menu("File")));
		assertFalse(menu("Manage").isVisible());
		assertNotNull(find(frame, "on"));
		assertNotNull(find(frame, "off"));
		// With nothing saved, the name label is empty and no on or off icon is set, so the key
		// comes back null.
		assertEquals(" null", shown());
		// Closed so that the second start() picks up the new window and not this one.
		frame.dispose();

		saveTwo();
		assertNull(start());
		assertEquals("One onIcon", shown());
		assertTrue(menu("Manage").isVisible());
		assertEquals("[Auto-Detect, Find Plugin, About, Delete]", texts(menu("File")));
	}

	@Test
	public void autoDetectNamesNewPluginsOnce() throws Exception
	{
		// Only the entries that start with "/" are kept, and files are made at the first two so
		// that Auto-Detect has exactly two new plugins to find.
		List<String> linux = new ArrayList<String>();
		for (String path : resources.getString("commonPaths").split("\\|"))
			if (path.startsWith("/")) linux.add(path);
		String first = make(linux.get(0)), second = make(linux.get(1));
		saveTwo();
		start();

		CountDownLatch done = click(find(frame, "Auto-Detect"));
		// The typed name is cut to its first 12 characters plus "...", and the empty answer to the
		// second prompt is saved as "Plugin 2".
		assertEquals("[Enter name for : " + first + "]", answer("A long plugin name",
				"OK"));
		answer("", "OK");
		await(done);
		// Newly found plugins go in front of the ones already saved, in the same order in every
		// key.
		assertEquals(first + "|" + second + "|" + one + "|" + two + "|", saved("path"));
		assertEquals(first + ".jTFMBackup|" + second + ".jTFMBackup|" + one
				+ ".jTFMBackup|" + two + ".jTFMBackup|", saved("backupPath"));
		assertEquals("A long plugi...|Plugin 2|One|Two|", saved("plugins"));
		assertEquals("A long plugi... onIcon", shown());
		assertEquals("[A long plugi..., Plugin 2, One, Two]", texts(menu("Manage")));

		// Running Auto-Detect again finds only saved paths, so it shows just the message and the
		// data file must stay the same byte for byte.
		String before = new String(Files.readAllBytes(dataFile.toPath()));
		done = click(find(frame, "Auto-Detect"));
		assertTrue(answer(null, "OK").startsWith("[I didn't load any new plugins."));
		await(done);
		assertEquals(before, new String(Files.readAllBytes(dataFile.toPath())));
	}

	@Test
	public void findPluginSavesChosenFileOnce() throws Exception
	{
		assertTrue(one.createNewFile());
		start();
		CountDownLatch done = click(find(frame, "Find Plugin"));
		choose(one);
		answer("Chosen", "OK");
		await(done);
		assertEquals(one + "|", saved("path"));
		assertEquals("Chosen onIcon", shown());

		// Choosing a file that is already saved skips the name prompt and goes straight to the
		// message.
		done = click(find(frame, "Find Plugin"));
		choose(one);
		assertTrue(answer(null, "OK").startsWith("[I didn't load any new plugins."));
		await(done);
		assertEquals(one + "|", saved("path"));

		assertTrue(two.createNewFile());
		done = click(find(frame, "Find Plugin"));
		choose(two);
		// Cancel at the name prompt leaves two.so unsaved, and the same message still follows.
		answer(null, "Cancel");
		assertTrue(answer(null, "OK").startsWith("[I didn't load any new plugins."));
		await(done);
		assertEquals(one + "|", saved("path"));
		assertEquals("Chosen|", saved("plugins"));
	}

	@Test
	public void manageShowsChosenPluginAndItsState() throws Exception
	{
		saveTwo();
		start();
		await(click(find(frame, "Two")));
		assertEquals("Two offIcon", shown());

		// The state is read from which file exists when a plugin is shown, so restoring two.so
		// makes Two show as on.
		assertTrue(new File(two + ".jTFMBackup").renameTo(two));
		await(click(find(frame, "Two")));
		assertEquals("Two onIcon", shown());
	}

	@Test
	public void stopAndStartRenameThePlugin() throws Exception
	{
		saveTwo();
		start();
		// off renames one.so to its .jTFMBackup name and on renames it back.
		await(click(find(frame, "off")));
		assertFalse(one.exists());
		assertTrue(new File(one + ".jTFMBackup").exists());
		assertEquals("One offIcon", shown());

		await(click(find(frame, "on")));
		assertTrue(one.exists());
		assertFalse(new File(one + ".jTFMBackup").exists());
		assertEquals("One onIcon", shown());
	}

	@Test
	public void deleteAfterYesTurnsOnAndDropsPlugin() throws Exception
	{
		saveTwo();
		start();
		// One is turned off first, so that deleting it has to turn it back on.
		await(click(find(frame, "off")));
		CountDownLatch done = click(find(frame, "Delete"));
		// Answering No leaves both the saved lists and the files as they were.
		assertEquals("[Do you really want to remove the current plugin \"One\" "
				+ "from jTFlashManager?]", answer(null, "No"));
		await(done);
		assertEquals("One|Two|", saved("plugins"));
		assertFalse(one.exists());

		done = click(find(frame, "Delete"));
		answer(null, "Yes");
		await(done);
		assertTrue(one.exists());
		assertFalse(new File(one + ".jTFMBackup").exists());
		assertEquals(two + "|", saved("path"));
		assertEquals("Two|", saved("plugins"));
		assertEquals("Two offIcon", shown());

		// Deleting the last plugin also turns Two back on, removes the data file, and hides Manage
		// and Delete.
		done = click(find(frame, "Delete"));
		answer(null, "Yes");
		await(done);
		assertTrue(two.exists());
		assertFalse(dataFile.exists());
		assertFalse(menu("Manage").isVisible());
		assertEquals("[Auto-Detect, Find Plugin, About]", texts(menu("File")));
	}

	@Test
	public void aboutShowsReleaseLinesUntilOk() throws Exception
	{
		start();
		await(click(find(frame, "About")));
		assertEquals("About " + resources.getString("releaseName"), dialog().getTitle());
		assertEquals("[" + resources.getString("releaseName") + " "
				+ resources.getString("releaseVersion") + ", "
				+ resources.getString("releaseCompany") + ", "
				+ resources.getString("releaseCopyright") + ", "
				+ resources.getString("releaseBy") + ", "
				+ resources.getString("releaseContact") + "]", answer(null, "OK"));
	}

	// =========================
	// Helpers
	// =========================
	// Starts the program through main(), answers the first-time message if
	// one comes and returns its lines
	// ==================================================================
	private String start() throws Exception
	{
		// Checked before main() runs, because main() creates the data folder.
		boolean first = !dataFile.getParentFile().exists();
		CountDownLatch done = run(() -> jTFlashManager.main(new String[0]));
		// The first-time dialog is modal and holds up the main() step, so it must be answered
		// before await().
		String message = first ? answer(null, "OK") : null;
		await(done);
		// Frames disposed by earlier calls are not showing, so only the new program window is
		// kept.
		for (Frame f : Frame.getFrames())
			if (f instanceof jTFlashManager && f.isShowing()) frame = (JFrame) f;
		return message;
	}

	// Saves plugins One (turned on) and Two (turned off) as writeData() does
	private void saveTwo() throws Exception
	{
		// One counts as on because its plugin file exists; Two counts as off because only its
		// backup exists.
		assertTrue(one.createNewFile());
		assertTrue(new File(two + ".jTFMBackup").createNewFile());
		dataFile.getParentFile().mkdir();
		FileWriter out = new FileWriter(dataFile);
		// Every value ends with "|", and the nth entry of each key belongs to the same plugin.
		out.write("path=" + one + "|" + two + "|\nbackupPath=" + one + ".jTFMBackup|"
				+ two + ".jTFMBackup|\nplugins=One|Two|\n");
		out.close();
	}

	// Makes a file at an outside path; tearDown() removes all it made
	private String make(String path) throws Exception
	{
		File file = new File(path);
		// Climbs from the parent and stops at the first folder that exists, adding each missing
		// folder at the front. For /a/b/c.so with only /a there, made gets /a/b and then the file.
		for (File f = file.getParentFile(); !f.exists(); f = f.getParentFile())
			made.add(0, f);
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		made.add(file);
		return path;
	}

	private String saved(String key) throws Exception
	{
		Properties data = new Properties();
		FileInputStream in = new FileInputStream(dataFile);
		data.load(in);
		in.close();
		return data.getProperty(key);
	}

	// The managed plugin's name and the key of its on/off icon
	private String shown()
	{
		List<JLabel> labels = all(frame.getContentPane(), JLabel.class);
		// Relies on the name label being the first JLabel in the content pane and the icon label
		// the second. The key is set only when the icon's description equals the URL of the icon
		// resource named in the bundle, so any other icon leaves it null.
		ImageIcon icon = (ImageIcon) labels.get(1).getIcon();
		String key = null;
		for (String k : new String[] { "onIcon", "offIcon" })
			if (icon != null && icon.getDescription().equals(
					getClass().getResource(resources.getString(k)).toString())) key = k;
		return labels.get(0).getText() + " " + key;
	}

	// Runs a step on the event thread; the latch opens when it is over
	private CountDownLatch run(Runnable step)
	{
		CountDownLatch done = new CountDownLatch(1);
		// The latch opens only when the step returns, and a step that opens a modal dialog returns
		// only after the dialog is closed.
		SwingUtilities.invokeLater(() -> {
			step.run();
			done.countDown();
		});
		return done;
	}

	private CountDownLatch click(AbstractButton button)
	{
		assertNotNull(button);
		// A delay of 0 presses the button without holding it down.
		return run(() -> button.doClick(0));
	}

	private void await(CountDownLatch done) throws Exception
	{
		// The 10 second limit makes a dialog left open fail the test rather than hang it.
		assertTrue("the step did not end", done.await(10, TimeUnit.SECONDS));
	}

	private JDialog dialog() throws Exception
	{
		// Polls up to 100 times, 100 ms apart (about 10 seconds), and returns the first showing
		// JDialog.
		for (int wait = 0; wait < 100; wait++, Thread.sleep(100))
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing()) return (JDialog) w;
		fail("no dialog shown");
		return null;
	}

	// Types input into the shown dialog when given and presses its button;
	// returns the lines the dialog showed
	private String answer(String input, String button) throws Exception
	{
		JDialog dialog = dialog();
		// The lines are read before the button is pressed, while the dialog still holds them.
		String lines = texts(dialog);
		if (input != null) all(dialog, JTextField.class).get(0).setText(input);
		await(click(find(dialog, button)));
		// Confirms that the pressed button really closed the dialog.
		assertFalse(dialog.isShowing());
		return lines;
	}

	private void choose(File file) throws Exception
	{
		// The chooser is found inside the open dialog, and it is driven on the event thread;
		// approving it closes the dialog so the program goes on.
		JFileChooser chooser = all(dialog(), JFileChooser.class).get(0);
		await(run(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		}));
	}

	// Every component of a type inside a container, menus included
	private <T> List<T> all(Container root, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		// A JMenu keeps its items in its popup, which getComponents() does not return, so
		// getMenuComponents() is used instead.
		for (Component c : root instanceof JMenu ? ((JMenu) root).getMenuComponents()
				: root.getComponents())
		{
			if (type.isInstance(c)) found.add(type.cast(c));
			// Searches depth first, so a nested menu's items come after the menu itself.
			if (c instanceof Container) found.addAll(all((Container) c, type));
		}
		return found;
	}

	// The button or menu item with that text or action command
	private AbstractButton find(Container root, String text)
	{
		for (AbstractButton b : all(root, AbstractButton.class))
			if (text.equals(b.getText()) || text.equals(b.getActionCommand())) return b;
		return null;
	}

	private JMenu menu(String text)
	{
		return (JMenu) find(frame, text);
	}

	// The texts of the labels, or of a menu's items
	private String texts(Container root)
	{
		List<String> texts = new ArrayList<String>();
		// Menu items are listed even when their text is null, but labels without text are skipped.
		if (root instanceof JMenu)
			for (AbstractButton b : all(root, AbstractButton.class))
				texts.add(b.getText());
		else
			for (JLabel l : all(root, JLabel.class))
				if (l.getText() != null) texts.add(l.getText());
		return texts.toString();
	}
}
