// Stand-in for the host framework's PropertiesConstants, written for this plug-in's calls.
package com.anysoft.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads values from Properties; ${name} in a template is replaced with the value of name.
 */
public class PropertiesConstants {
	private static final Pattern VAR = Pattern.compile("\\$\\{([^}]+)\\}");

	public static String getRaw(Properties p, String name, String dft) {
		String value = p.getValue(name);
		return value == null || value.isEmpty() ? dft : value;
	}

	public static String getString(Properties p, String name, String dft) {
		return getString(p, name, dft, false);
	}

	/**
	 * The value as written when noParse is set, else resolved against p.
	 */
	public static String getString(Properties p, String name, String dft, boolean noParse) {
		String value = getRaw(p, name, null);
		return value == null ? dft : noParse ? value : transform(p, value, dft);
	}

	public static int getInt(Properties p, String name, int dft) {
		try {
			return Integer.parseInt(getString(p, name, String.valueOf(dft)).trim());
		} catch (NumberFormatException ex) {
			return dft;
		}
	}

	/**
	 * The template resolved against p; dft when the template is null or resolves to nothing.
	 */
	public static String transform(Properties p, String template, String dft) {
		if (template == null) {
			return dft;
		}
		Matcher m = VAR.matcher(template);
		StringBuilder result = new StringBuilder();
		while (m.find()) {
			String value = p.getValue(m.group(1));
			m.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : value));
		}
		m.appendTail(result);
		return result.length() == 0 ? dft : result.toString();
	}

	public static boolean transform(Properties p, String template, boolean dft) {
		return Boolean.parseBoolean(transform(p, template, String.valueOf(dft)).trim());
	}
}
