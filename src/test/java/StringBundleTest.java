/*
 * Checks StringBundle's locale fallback and menu upper-casing on the "Sample" bundle, setting
 * microedition.locale per case and restoring or clearing it after each test.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class StringBundleTest
{
	private final String locale = System.getProperty("microedition.locale");

	@After
	public void restoreLocale()
	{
		if (locale == null)
			System.clearProperty("microedition.locale");
		else
			System.setProperty("microedition.locale", locale);
	}

	private static String load(String locale, boolean uppercaseMenus, String key)
	{
		System.setProperty("microedition.locale", locale);
		return StringBundle.load("Sample", uppercaseMenus).getString(key);
	}

	@Test
	public void prefersWholeLocaleThenLanguageThenBase()
	{
		// de-CH finds its own string, de-AT falls back to the de string and fr-FR to the base.
		assertEquals("Go de CH", load("de-CH", false, "menu.go"));
		assertEquals("Go de", load("de-AT", false, "menu.go"));
		assertEquals("Go base", load("fr-FR", false, "menu.go"));
		assertEquals("Go base", load("", false, "menu.go"));
	}

	@Test
	public void upperCasesOnlyMenusWhenAsked()
	{
		// menu.go is upper-cased while title is not; the underscore form also resolves to the de
		// strings.
		assertEquals("GO DE", load("de_DE", true, "menu.go"));
		assertEquals("Title de", load("de_DE", true, "title"));
	}
}
