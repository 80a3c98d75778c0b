/*
 * Stand-in for the MFT server's client library (see README, "Stand-ins"): maps CCSID numbers to
 * Java charset names and back.
 */
package com.evvador.spazio.jms;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

public class CCSID {

	private static final Map<Integer, String> NAMES = new LinkedHashMap<Integer, String>();

	static {
		NAMES.put(1208, "UTF-8");
		NAMES.put(1200, "UTF-16");
		NAMES.put(367, "US-ASCII");
		NAMES.put(819, "ISO-8859-1");
		NAMES.put(923, "ISO-8859-15");
		NAMES.put(1252, "windows-1252");
		NAMES.put(5348, "windows-1252");
	}

	/**
	 * The charset name for a CCSID: the table above, else the IBM code page Cp + number when Java
	 * knows it (37, 273, 280, 500, 850, 1047, 1140 to 1149 ...).
	 */
	public static String getCodepage(int ccsid) throws UnsupportedEncodingException {
		String name = NAMES.containsKey(ccsid) ? NAMES.get(ccsid) : String.format("Cp%03d", ccsid);
		try {
			if (ccsid > 0 && Charset.isSupported(name)) {
				return name;
			}
		} catch (IllegalArgumentException e) {
			// an illegal charset name: unsupported as well
		}
		throw new UnsupportedEncodingException("CCSID " + ccsid + " has no Java charset");
	}

	/**
	 * The CCSID of a charset, 1208 for UTF-8; -1 when no number is known for it.
	 */
	static int of(Charset charset) {
		for (Map.Entry<Integer, String> entry : NAMES.entrySet()) {
			if (Charset.forName(entry.getValue()).equals(charset)) {
				return entry.getKey();
			}
		}
		String name = charset.name().replaceAll("^(IBM|x-IBM|Cp)0*", "");
		return name.matches("\\d+") ? Integer.parseInt(name) : -1;
	}
}
