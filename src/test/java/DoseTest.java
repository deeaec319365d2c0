/*
 * Drives the Dose MIDlet through MicroEmulator's headless runner and checks its screens by polling
 * the current Displayable. Each test starts the app through start, alone or by way of the helpers
 * that chain splash dismissal, command presses and waits, so that it reaches the list, an entry
 * form or an alert before asserting. Commands are found by their label, which comes from
 * DoseStrings.properties. The expected entry titles come from DoseTitles.properties, one per line.
 * Every wait polls every 20 ms and fails the test once its time limit passes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** Starts Dose in MicroEmulator, as the host does, and drives its screens. */
public class DoseTest
{
	/**
	 * Command labels and alert texts under keys such as menu.next, loaded before each test.
	 */
	private Properties strings = new Properties();
	/**
	 * Entry titles in list order; the full list must hold exactly this many items.
	 */
	private java.util.List<String> titles;

	@Before
	public void loadData() throws Exception
	{
		strings.load(getClass().getResourceAsStream("/DoseStrings.properties"));
		titles = lines("/DoseTitles.properties");
	}

	/**
	 * Reads a classpath resource into its lines without line endings, decoding with the platform's
	 * default charset.
	 */
	private java.util.List<String> lines(String resource) throws Exception
	{
		java.util.List<String> lines = new ArrayList<String>();
		BufferedReader r = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream(resource)));
		String line;
		while ((line = r.readLine()) != null)
			lines.add(line);
		r.close();
		return lines;
	}

	private static void start()
	{
		// Runs the MIDlet class Dose with the system class loader, taking its application
		// properties from Dose.jad in the working directory.
		Headless.main(new String[] { "--appclassloader", "system", "Dose", "--propertiesjad", "Dose.jad" });
	}

	private static DisplayAccess display()
	{
		// Fetched anew on each call, so it follows whichever MIDlet is current.
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	private static Displayable current()
	{
		return display().getCurrent();
	}

	/**
	 * The condition is checked before the deadline, so one that is already true passes at once
	 * even with millis of zero; with 5000, a condition still false after five seconds fails the
	 * test with what in the message.
	 */
	private static void waitFor(String what, long millis, Callable<Boolean> done) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (!done.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** starts the app and waits for its splash screen */
	private static void startOnSplash() throws Exception
	{
		start();
		waitFor("the splash screen", 5000, () -> current() instanceof SplashScreen);
	}

	/** starts the app and dismisses the splash screen with a key */
	private List startToList() throws Exception
	{
		startOnSplash();
		// Waiting for the full count rather than any List makes sure all titles are loaded before
		// callers read items.
		display().keyPressed(-5);
		waitFor("the full list", 5000,
			() -> current() instanceof List && ((List)current()).size() == titles.size());
		return (List)current();
	}

	/**
	 * Returns null when the current screen has no command with that label, which tests use to
	 * check that a command is absent.
	 */
	private Command command(String key)
	{
		for (Object ui : display().getCurrentUI().getCommandsUI()) {
			Command c = ((CommandUI)ui).getCommand();
			if (c.getLabel().equals(strings.getProperty(key)))
				return c;
		}
		return null;
	}

	private void press(String key)
	{
		Command c = command(key);
		// Fails at once, naming the key and screen, when the command is not offered.
		assertNotNull(key + " on " + current(), c);
		display().commandAction(c, current());
	}

	/** opens the alert of a list command */
	private Alert showAlert(String key) throws Exception
	{
		startToList();
		press(key);
		waitFor(key, 5000, () -> current() instanceof Alert);
		return (Alert)current();
	}

	/**
	 * The title is the one-based number, a dot, a space and the title, e.g. index 2 gives "3. "
	 * followed by the third title.
	 */
	private Form waitForEntry(final int index) throws Exception
	{
		waitFor("entry " + index, 5000, () -> current() instanceof Form
			&& current().getTitle().equals((index + 1) + ". " + titles.get(index)));
		return (Form)current();
	}

	/** chooses an entry in the list and opens it with Select */
	private Form select(List list, int index) throws Exception
	{
		// The selection moves first because Select acts on the selected item.
		list.setSelectedIndex(index, true);
		press("menu.select");
		return waitForEntry(index);
	}

	@Test
	public void keyDismissesSplashOnceReady() throws Exception
	{
		startOnSplash();
		long pressed = System.currentTimeMillis();
		display().keyPressed(-5);
		waitFor("the list", 5000, () -> current() instanceof List);
		// The list must appear within 2000 ms of the key, the least time
		// splashDismissesItselfAfterDelay expects the splash to stay on its own.
		assertTrue("dismissed by the key, before the splash's delay",
			System.currentTimeMillis() - pressed < 2000);
		assertEquals(strings.getProperty("list.choose"), current().getTitle());
	}

	@Test
	public void splashDismissesItselfAfterDelay() throws Exception
	{
		start();
		long started = System.currentTimeMillis();
		waitFor("the list", 8000, () -> current() instanceof List);
		// Measured from after start returns, so it bounds the self-dismissal delay from below.
		assertTrue(System.currentTimeMillis() - started >= 2000);
	}

	@Test
	public void listHoldsNumberedTitles() throws Exception
	{
		List list = startToList();
		for (int i = 0; i < titles.size(); i++)
			assertEquals((i + 1) + ". " + titles.get(i), list.getString(i));
	}

	@Test
	public void selectShowsChosenEntry() throws Exception
	{
		List list = startToList();
		Form entry = select(list, 0);
		// Item 1 of the entry form holds its text, which must contain a real line break rather
		// than the two-character escape.
		String text = ((StringItem)entry.get(1)).getText();
		assertTrue("line break in " + text, text.indexOf('\n') > 0);
		assertFalse(text.contains("\\n"));

		// Opens entry 2 through the list's implicit select command instead of the Select menu
		// command.
		display().setCurrent(list);
		waitFor("the list", 5000, () -> current() == list);
		list.setSelectedIndex(2, true);
		display().commandAction(List.SELECT_COMMAND, list);
		entry = waitForEntry(2);
		// The text must equal the first line of the resource named "/2".
		assertEquals(lines("/2").get(0), ((StringItem)entry.get(1)).getText());
	}

	@Test
	public void nextAndPreviousMoveThroughEntries() throws Exception
	{
		select(startToList(), 0);
		// The first entry offers no Previous; each later one does, the last offers no Next, and
		// Previous then goes back one.
		assertNull(command("menu.prev"));
		for (int i = 1; i < titles.size(); i++) {
			press("menu.next");
			waitForEntry(i);
			assertNotNull(command("menu.prev"));
		}
		assertNull(command("menu.next"));
		press("menu.prev");
		waitForEntry(titles.size() - 2);
		assertNotNull(command("menu.next"));
	}

	@Test
	public void randomShowsAnEntry() throws Exception
	{
		startToList();
		press("menu.random");
		waitFor("an entry", 5000, () -> current() instanceof Form);
		String title = current().getTitle();
		// Titles read "n. title", so the number before the first dot, less one, is the index, e.g.
		// "3. ..." gives 2; waitForEntry then checks the rest of the title.
		int index = Integer.parseInt(title.substring(0, title.indexOf('.'))) - 1;
		waitForEntry(index);
	}

	@Test
	public void menuGoesBackToList() throws Exception
	{
		List list = startToList();
		select(list, 0);
		press("menu.menu");
		waitFor("the list", 5000, () -> current() == list);
	}

	@Test
	public void helpShowsAlertUntilDismissed() throws Exception
	{
		Alert help = showAlert("menu.help");
		assertEquals(strings.getProperty("help.title"), help.getTitle());
		assertEquals(strings.getProperty("help.text"), help.getString());
		// Alert.FOREVER keeps the alert until the user dismisses it.
		assertEquals(Alert.FOREVER, help.getTimeout());
	}

	@Test
	public void aboutShowsTitleVersionAndLocale() throws Exception
	{
		Alert about = showAlert("menu.about");
		assertEquals(strings.getProperty("about.title"), about.getTitle());

		Properties jad = new Properties();
		// The same JAD that start hands to the emulator; Properties accepts its "name: value"
		// lines.
		FileReader f = new FileReader("Dose.jad");
		jad.load(f);
		f.close();
		String text = about.getString();
		// The text is the app title, then a version line from the JAD, then a locale line, joined
		// by line breaks.
		assertTrue(text, text.startsWith(strings.getProperty("title") + "\n"));
		assertTrue(text, text.contains("\nversion " + jad.getProperty("MIDlet-Version")));
		assertTrue(text, text.endsWith("\nlocale " + System.getProperty("microedition.locale")));
	}

	@Test
	public void exitEndsMidlet() throws Exception
	{
		startToList();
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Dose);
		press("menu.exit");
		waitFor("the MIDlet to end", 5000, () -> !(MIDletBridge.getCurrentMIDlet() instanceof Dose));
	}

	@Test
	public void resumeShowsScreenOfPause() throws Exception
	{
		List list = startToList();
		Form entry = select(list, 1);
		// After a pause, another screen is made current, so resuming must bring back the very
		// entry form shown at pause.
		MIDletBridge.getMIDletAccess().pauseApp();
		display().setCurrent(list);
		waitFor("the list", 5000, () -> current() == list);
		MIDletBridge.getMIDletAccess().startApp();
		waitFor("the entry again", 5000, () -> current() == entry);
	}
}
