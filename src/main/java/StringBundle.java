/*
 * Loads key=value strings from a properties resource chosen by the device locale and hands them
 * out by key. The constructor tries the full locale, then the two-letter language, then the bare
 * base name, taking the first resource it can open. load normalises the locale and caches the
 * bundle under the base name plus locale, so later loads for that name return the same bundle.
 * getString can upper-case values whose keys start with "menu.".
 */
import java.io.InputStreamReader;
import java.util.Hashtable;

public class StringBundle
{
	/* the strings themselves */
	private Hashtable strings = new Hashtable();

	/* the locale we loaded strings for */
	private String locale = "";

	private boolean uppercaseMenus = false;

	/**
	 * Keyed by bundleName, so the upper-case flag of the first load for a name sticks.
	 */
	private static Hashtable cache = new Hashtable();

	private StringBundle(String baseName, String locale,
		boolean uppercaseMenus)
	{
		this.locale = locale;
		this.uppercaseMenus = uppercaseMenus;

		LineReader reader = null;

		// FULL LOCALE
		try {
			String fullLocaleFileName = "/" + baseName + "_" + locale + ".properties";
			reader = new LineReader(new InputStreamReader(getClass().getResourceAsStream(fullLocaleFileName)));
		} catch (Throwable t) {
		}

		// LANGUAGE CODE
		if (reader == null) {
			try {
				// This changes only the local value, not the locale field set above; for example
				// "en_GB" becomes "en". A locale shorter than two characters throws here, which
				// skips to the base name.
				locale = locale.substring(0,2);
				String localeFileName = "/" + baseName + "_" +  locale + ".properties";
				reader = new LineReader(new InputStreamReader(getClass().getResourceAsStream(localeFileName)));
			} catch (Throwable t) {
			}
		}
		
		// BASENAME
		if (reader == null){
			locale = "";
			String localeFileName = "/" + baseName + ".properties";
			reader = new LineReader(new InputStreamReader(getClass().getResourceAsStream(localeFileName)));
		}

		
		String line = null;
		
		try
		{
			while ((line = reader.readLine()) != null) {
				// Blank lines and lines starting with '#' are skipped, and nothing is trimmed.
				if (line.length() == 0 || line.charAt(0) == '#')
					continue;
				
				int i = line.indexOf('=');
				
				// The split is on the first '=', so "x=y=z" stores key "x" with value "y=z".
				if (i > -1) {
					String key = line.substring(0, i);
					String val = line.substring(i + 1, line.length());
					strings.put(key, val);
				}
			}
		}
		catch (Throwable t)
		{
		}
		finally {
			try {
				reader.close();
			} catch (Throwable t) {
			}
		}
	}

	public String getString(String key)
	{
		String ret = (String)strings.get(key);

		// For example, with the flag set, "menu.exit" returns its value in capitals, while keys
		// like "help.text" are left as they are.
		if (uppercaseMenus && ret != null && key != null && key.startsWith("menu.")) {
			ret = ret.toUpperCase();
		}

		return ret;
	}

	public static StringBundle load(String baseName, boolean uppercaseMenus)
	{
		if (baseName == null)
			return null;

		String tmpLocale = System.getProperty("microedition.locale");

		if (tmpLocale == null) {
			tmpLocale = "";
		}

		// For example, "en-US" becomes "en_US" to match the resource names.
		tmpLocale = tmpLocale.replace('-', '_');

		String name = bundleName(baseName, tmpLocale);
		StringBundle bundle = (StringBundle)cache.get(name);

		if (bundle == null) {
			bundle = new StringBundle(baseName, tmpLocale, uppercaseMenus);
			cache.put(bundleName(baseName, tmpLocale), bundle);
			bundle = (StringBundle)cache.get(name);

			if (bundle == null && name.lastIndexOf('_') > -1)
				bundle = (StringBundle)cache.get(
					name.substring(0, name.lastIndexOf('_')));
			
			if (bundle == null)
				bundle = (StringBundle)cache.get(baseName);
		}

		return bundle;
	}
	
	/* returns the name of the bundle that is appropriate for the given locale */
	protected static String bundleName(String bundle, String locale)
	{
		// For example, ("DoseStrings", "") gives "DoseStrings" and ("DoseStrings", "en_US") gives
		// "DoseStrings_en_US".
		if (locale == null || locale.length() <= 0)
			return bundle;
		
		return bundle + "_" + locale;
	}
}
