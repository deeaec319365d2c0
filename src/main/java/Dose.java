/*
 * Runs an app that shows one or two splash screens, then a list of numbered entry titles, and
 * shows the text of whichever entry is chosen. On the first startApp it chains the splash screens
 * and builds the UI on a background thread in initUi. initUi then starts run(), which reads titles
 * into entryList and counts them in entryCount. It sets ready, which SplashScreen polls before
 * moving on. commandAction routes each command to showEntry, help, about or exit. showEntry reads
 * the resource named by the entry's index and uses currentIndex and entryCount to decide which of
 * next and previous to offer.
 */
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public final class Dose extends MIDlet
	implements CommandListener, Runnable
{
	/**
	 * Set once in initUi. Every later menu label and help or about text is looked up through it.
	 */
	private static StringBundle strings;
	
	/* our display */
	private Display display;

	/* the screen to restore when the app is resumed */
	private Displayable resumeScreen;

	/* true once the splash screens have been set up */
	private boolean started = false;

	/* the menu item commands */
	private Command selectCommand, randomCommand, helpCommand, aboutCommand, exitMenuCommand;
	/**
	 * exitKeyCommand has the same label as exitMenuCommand but is a SCREEN command, and
	 * commandAction treats the two the same way.
	 */
	private Command exitKeyCommand, menuCommand, nextCommand, prevCommand;

	/**
	 * Item i holds the title of entry i, and showEntry reads it back as the form title, so the
	 * list order must match the resource names "/0", "/1" and so on.
	 */
	private List entryList = new List("", Choice.IMPLICIT);
	/**
	 * Item 0 is the icon and item 1 is the entry text, which showEntry replaces in place.
	 */
	private Form entryForm;
	/**
	 * Bumped once per title line by run(); it bounds the random pick and the next command.
	 */
	private int entryCount = 0;

	/* only needed once */
	private static final Random random = new Random();

	private Image icon;

	/**
	 * Stays -1 until the first entry is shown; next and previous step from it by one.
	 */
	private int currentIndex = -1;

	/**
	 * Polled by SplashScreen from another thread before it switches screens.
	 */
	public boolean ready = false;

	/* get the string bundle, and create the display before anything else */
	private void initUi()
	{
		// menus are upper-cased when key -14 is named "Send" or "Enter"
		boolean uppercaseMenus = false;

		try
		{
			// This canvas is built only to ask for the name of key code -14. Anything it throws
			// leaves the menus in normal case.
			SplashScreen testsplash = new SplashScreen(null, null, null, null, -1, -1, null);

			uppercaseMenus =
				"Send".equals(testsplash.getKeyName(-14))
				|| "Enter".equals(testsplash.getKeyName(-14));
		}
		catch (Throwable e)
		{
		}

		// The upper-case flag must be known here because the bundle fixes it when it is built.
		strings = StringBundle.load("DoseStrings", uppercaseMenus);

		display = Display.getDisplay(this);

		try
		{
			// If the image is absent, icon stays null and the form shows only text.
			icon = Image.createImage("/icon.png");
		}
		catch (Exception e)
		{
		}

		entryList.setTitle(strings.getString("list.choose"));
		entryList.setCommandListener(this);

		entryForm = new Form("");
		entryForm.setCommandListener(this);
		entryForm.append(new ImageItem(null, icon, ImageItem.LAYOUT_LEFT, null));
		// This empty item at index 1 gives showEntry's set(1, ...) something to replace.
		entryForm.append(new StringItem(null, null));

		// Lower priority numbers are favoured for placement, so select and random come before
		// next, previous and menu, and both exits sit last at 99.
		selectCommand = new Command(strings.getString("menu.select"), Command.SCREEN, 1);
		randomCommand = new Command(strings.getString("menu.random"), Command.SCREEN, 2);
		helpCommand = new Command(strings.getString("menu.help"), Command.HELP, 1);
		aboutCommand = new Command(strings.getString("menu.about"), Command.HELP, 30);
		exitMenuCommand = new Command(strings.getString("menu.exit"), Command.EXIT, 99);
		exitKeyCommand = new Command(strings.getString("menu.exit"), Command.SCREEN, 99);
		nextCommand = new Command(strings.getString("menu.next"), Command.SCREEN, 3);
		prevCommand = new Command(strings.getString("menu.prev"), Command.SCREEN, 4);
		menuCommand = new Command(strings.getString("menu.menu"), Command.SCREEN, 5);

		entryList.addCommand(selectCommand);
		entryList.addCommand(randomCommand);
		entryList.addCommand(helpCommand);
		entryList.addCommand(aboutCommand);
		entryList.addCommand(exitMenuCommand);

		// showEntry later adds or removes next and previous for each entry; adding a command that
		// is already present does nothing.
		entryForm.addCommand(menuCommand);
		entryForm.addCommand(nextCommand);
		entryForm.addCommand(prevCommand);
		entryForm.addCommand(exitKeyCommand);

		/* load the titles in a background thread */
		Thread t = new Thread(this);
		// Priority 3 is below the normal priority of 5, so reading titles gives way to the UI
		// thread.
		t.setPriority(3);
		t.start();

		// This is set once the title thread has started, so a splash screen can hand over to a
		// list that is still filling.
		ready = true;
	}

	public void startApp()
	{
		// startApp runs again after every pause, and only this first call builds the splash
		// screens.
		if (!started) {
			started = true;

			Image splash1Image = null;
			Image splash2Image = null;

			try
			{
				splash1Image = Image.createImage(
					Display.getDisplay(this).isColor() ? "/splash_color.png" : "/splash_bw.png");
			}
			catch (Exception e)
			{
			}

			try
			{
				splash2Image = Image.createImage(
					"/splash2.png");
			}
			catch (Exception e)
			{
			}

			// App properties hold hex colours, for example "ff9900" gives 0xFF9900, and the
			// fallback applies when a property is absent.
			int splash1ColorIntBg = Integer.parseInt(getAppProperty("Splash1-BG-Color") != null
				? getAppProperty("Splash1-BG-Color")
				: "ff9900", 16);

			int splash1BwIntBg = Integer.parseInt(getAppProperty("Splash1-BG-BW") != null
				? getAppProperty("Splash1-BG-BW")
				: "0", 16);

			int splash2IntBg = Integer.parseInt(getAppProperty("Splash2-BG") != null
				? getAppProperty("Splash2-BG")
				: "ffffff", 16);

			SplashScreen splash1;

			// Without splash2.png the chain is splash1 then the list; with it, splash1 then
			// splash2 then the list, each shown for 2500 ms.
			if (splash2Image == null)
			{
				splash1 = new SplashScreen(Display.getDisplay(this),
					entryList, splash1Image, null, 2500,
					(Display.getDisplay(this).isColor() ? splash1ColorIntBg : splash1BwIntBg), this);
			}
			else
			{
				SplashScreen splash2 = new SplashScreen(Display.getDisplay(this),
					entryList, splash2Image, null, 2500,
					splash2IntBg, this);

				splash1 = new SplashScreen(Display.getDisplay(this),
					splash2, splash1Image, null, 2500,
					(Display.getDisplay(this).isColor() ? splash1ColorIntBg : splash1BwIntBg), this);
			}

			/* show the splash screen while the UI is built in the background */
			Display.getDisplay(this).setCurrent(splash1);

			// initUi runs off the startup call so the splash screen can paint while the UI is
			// built.
			Thread t = new Thread()
			{
				public void run()
				{
					initUi();
				}
			};

			t.start();
		}
		else {
			if (resumeScreen != null) {
				Display.getDisplay(this).setCurrent(resumeScreen);
			}
			else {
				Display.getDisplay(this).setCurrent(entryList);
			}
			// Clearing it makes a later resume with no saved screen fall back to the list.
			resumeScreen = null;
		}
	}

	public void pauseApp() {
		resumeScreen = display.getCurrent();
	}

	public void destroyApp(boolean cond) {
	}

	public void commandAction(Command c, Displayable d)
	{
		// Selecting an item in the implicit list fires List.SELECT_COMMAND, so that gesture and
		// the menu command both open the highlighted entry.
		if ((c == List.SELECT_COMMAND && d == entryList)
			|| (c == selectCommand))
		{
			showEntry(entryList.getSelectedIndex());
		}
		else if (c == randomCommand)
		{
			// For example, with 12 entries a draw of -29 gives abs 29 and 29 % 12 = 5, which opens
			// the sixth entry.
			showEntry(Math.abs(random.nextInt()) % entryCount);
		}
		else if (c == helpCommand)
		{
			showHelp();
		}
		else if (c == exitMenuCommand || c == exitKeyCommand)
		{
			this.destroyApp(false);
			this.notifyDestroyed();
		}
		else if (c == aboutCommand)
		{
			showAbout();
		}
		else if (c == menuCommand)
		{
			/* go back to the menu */
			display.setCurrent(entryList);
		}
		else if (c == nextCommand)
		{
			// Next and previous are offered only while in range, because showEntry updates the
			// form's commands after each entry.
			showEntry(currentIndex + 1);
		}
		else if (c == prevCommand)
		{
			showEntry(currentIndex - 1);
		}
	}

	private void showEntry(int index)
	{
		// This is stored before reading, so next and previous step from the requested index even
		// if the read fails.
		currentIndex = index;

		LineReader reader = null;

		try
		{
			reader = new LineReader(
				new InputStreamReader(getClass().getResourceAsStream("/" + index)));

			String line = reader.readLine();
			// An empty resource gives the title "Error" and a message in place of the text; only
			// the first line of the resource is used.
			String title = line == null ? "Error" : entryList.getString(index);
			String fulltext = line == null
				? "Unable to find entry " + index
				: line;

			// A two-character backslash-n in the resource becomes a real line break.
			fulltext = replaceText(fulltext, "\\n", "\n");

			entryForm.setTitle(title);
			entryForm.set(1, new StringItem(null, fulltext));

			/* update the menu items */
			if (index < (entryCount - 1))
				entryForm.addCommand(nextCommand);
			else
				entryForm.removeCommand(nextCommand);

			if (index > 0)
				entryForm.addCommand(prevCommand);
			else
				entryForm.removeCommand(prevCommand);

			/* switch to entry display */
			display.setCurrent(entryForm);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				// reader can still be null here, and the resulting exception is swallowed.
				reader.close();
			}
			catch (Exception e)
			{
			}

			reader = null;
		}
	}

	private void showHelp()
	{
		Alert a = new Alert(strings.getString("help.title"));

		// With FOREVER the user dismisses the alert, and the display then returns to the screen
		// that was current before it.
		a.setTimeout(Alert.FOREVER);
		a.setString(strings.getString("help.text"));

		display.setCurrent(a);
	}

	private void showAbout()
	{
		Alert a = new Alert(strings.getString("about.title"));

		a.setTimeout(Alert.FOREVER);

		StringBuffer s = new StringBuffer(100);
		s.append(strings.getString("title"));
		s.append("\nCopyright Sample Mobile Ltd. 2002");
		s.append("\nwww.samplemobile.example");
		s.append("\ninfo@samplemobile.example");
		s.append("\nversion ").append(getAppProperty("MIDlet-Version"));
		s.append("\nlocale ").append(System.getProperty("microedition.locale"));

		a.setString(s.toString());

		display.setCurrent(a);
	}

	/* loads the entry titles into the list */
	public void run()
	{
		LineReader titles = null;

		try
		{
			titles = new LineReader(
					new InputStreamReader(getClass().getResourceAsStream("/DoseTitles.properties")));

			String title;

			while ((title = titles.readLine()) != null)
			{
				++entryCount;

				// entryCount is bumped before the append, so the third title is labelled "3." but
				// sits at index 2 and opens resource "/2".
				entryList.append(entryCount + ". " + title, null);
			}

		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				titles.close();
			}
			catch (Exception e)
			{
			}

			titles = null;
		}

	}

	// replaces every occurrence of search in source
	public static String replaceText(String source, String search, String replace)
	{
		// Any null argument returns source unchanged.
		if (source == null || search == null || replace == null)
			return source;

		if (source.indexOf(search) == -1)
			return source;

		StringBuffer answer = new StringBuffer(source.length());
		int a;

		// For example, "a\nb" with the two-character search backslash-n finds it at 1, appends "a"
		// and a newline, leaves "b", and ends as two lines.
		while ((a = source.indexOf(search)) != -1)
		{
			answer.append(source.substring(0, a));
			answer.append(replace);

			source = source.substring(a + search.length());
		}

		answer.append(source);

		return answer.toString();
	}
}
