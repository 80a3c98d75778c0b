/*
 * Verifies a license text file and returns the value stored under a requested key. load reads the
 * file line by line, copies key=value lines from the [Licence Limits] section into annotated
 * fields of an inner holder or into its extended map, joins the rows under [Spazio] into a control
 * key, and checks that key against a chained checksum of every other line. consistency then
 * requires the requested key, an unexpired date and, when Mac entries exist, a matching local
 * hardware address. verifyLicense runs load before consistency, and every failure leaves as a
 * LicenseException or a subclass.
 */
package com.evvador.gbi.license;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LicenseManager {
	private static Log logger = LogFactory.getLog( LicenseManager.class );
	private static LicenseManager SINGLETON = null;
	private static String LICENSE_LIMIT_SECTION_KEY = "[Licence Limits]";
	private static String SPAZIO_SECTION_KEY = "[Spazio]";

	private LicenseManager() {
	}

	/**
	 * Creation is locked on the class so that concurrent first callers share one instance; the
	 * instance holds no state between calls.
	 */
	public static LicenseManager getInstance() {
		synchronized (LicenseManager.class) {
			if (SINGLETON == null) {
				SINGLETON = new LicenseManager();
			}
		}
		return SINGLETON;
	}

	/**
	 * The key is looked up only among unannotated keys, so names such as "Product" or "Expiration"
	 * are never found and raise LicenseKeyException.
	 */
	public String verifyLicense(File licenseFile, String licenseKey)
			throws LicenseException {
		LicenseObject licObj = load(licenseFile);
		String licenseValue = consistency(licObj, licenseKey);
		return licenseValue;
	}

	private LicenseObject load(File licenseFile) throws LicenseException {
		LicenseObject licObj = new LicenseObject();

		BufferedReader licenseBr = null;
		try {
			licenseBr = new BufferedReader(new FileReader(licenseFile));
			List<int[]> asImprintList = new ArrayList<int[]>();

			// Lines before any section header are neither parsed nor joined into the control key,
			// but they are still imprinted.
			String currentSectionName = "[]";
			String line = null;
			int controlKeyCounter = 0;
			StringBuffer controlKeyBuff = new StringBuffer();
			Field[] fieldsArray = LicenseObject.class.getDeclaredFields();
			while ((line = licenseBr.readLine()) != null) {

				if (line.equals(LICENSE_LIMIT_SECTION_KEY)) {
					currentSectionName = LICENSE_LIMIT_SECTION_KEY;
				}

				// The [Spazio] header switches the section before the imprint step runs, so that
				// header is not imprinted, while the [Licence Limits] header is.
				if (line.equals(SPAZIO_SECTION_KEY)) {
					currentSectionName = SPAZIO_SECTION_KEY;
				}

				if (LICENSE_LIMIT_SECTION_KEY.equals(currentSectionName)) {
					// blocco -- key=value
					String[] arrayLine = line.split("=");
					// Only exactly one '=' qualifies: "Key=" splits to one element and "a=b=c" to
					// three, so both lines are dropped from the maps but still imprinted.
					if (arrayLine.length == 2) {
						String key = arrayLine[0].trim();
						String value = arrayLine[1].trim();
						boolean found = false;
						// The first annotated field whose key matches takes the value and stays
						// out of the extended map; fields without the annotation are skipped.
						for (Field field : fieldsArray) {

							field.setAccessible(true);
							LicenseKeyField licenseKeyField = field
									.getAnnotation(LicenseKeyField.class);

							if (licenseKeyField != null
									&& licenseKeyField.key().equals(key)) {
								field.set(licObj, value);
								found = true;
								break;
							}
						}
						if (!found) {
							// A repeated key overwrites the earlier value, and the same holds for
							// repeated annotated keys.
							licObj.getExtendedInfoMap().put(key, value);
						}
					}
					// fine blocco -- key=value
				}

				if (SPAZIO_SECTION_KEY.equals(currentSectionName)
						&& !line.equals(SPAZIO_SECTION_KEY)) {
					// Rows are appended with no separator, so the control key is one continuous
					// string.
					controlKeyBuff.append(line);
					controlKeyCounter++;
				}

				// imprint of every line outside [Spazio]: length and XOR of its chars
				if (!SPAZIO_SECTION_KEY.equals(currentSectionName)) {
					// Each imprint is the line length and the XOR of its chars; "ab" gives {2,
					// 0x61 ^ 0x62 = 0x03}.
					int[] array = new int[2];
					array[0] = line.length();
					int iValue = 0;
					for (int i = 0; i < line.length(); i++) {
						char c = line.charAt(i);
						iValue ^= c;
					}
					array[1] = iValue;
					asImprintList.add(array);
				}
			}// fine while

			// controllo spazio ConntrolKey
			licObj.setControlKey(controlKeyBuff.toString());
			if (controlKeyCounter < 2) {
				throw new LicenseInvalidException(
						"Number of controlKey's rows lower than expected. Expected: 2, found: '"
								+ controlKeyCounter
								+ "'. License is not valid.");
			}

			// Empty rows leave the string shorter than two chars, and substring then throws an
			// unchecked StringIndexOutOfBoundsException that no catch clause below converts.
			String twochar = licObj.getControlKey().substring(0, 2);
			if (!twochar.equals("01")) {
				throw new LicenseInvalidException(
						"The controlKey starts with wrong characters. Expected: '01', found: '"
								+ twochar + "'. License is not valid.");
			}

			// Check aux array
			int[] asGuid = new int[16];
			int j = 0;
			String controlKey = licObj.getControlKey();
			// Chars 2 to 33 are read as 16 hex pairs (i=0 takes chars 2-3, i=15 takes 32-33); a
			// non-hex pair throws NumberFormatException, which is caught below as an
			// IllegalArgumentException.
			for (int i = 0; i < 16; i++) {
				j = i * 2 + 2;
				String subKey = controlKey.substring(j, j + 2);
				asGuid[i] = Integer.valueOf(subKey, 16);
			}

			int s0 = 0;
			int s1 = 0;
			int s2 = 0;
			for (int i = 0; i < asImprintList.size(); i++) {
				// & binds tighter than ^, so only the imprint is masked; every operand stays
				// within 0 to 255, and s0 carries the previous s2, so changing any line alters
				// every later pair.
				s1 = 0xff & asImprintList.get(i)[0] ^ asGuid[(i * 2 + 7) % 16] ^ s0;
				s2 = 0xff & asImprintList.get(i)[1]
						^ asGuid[(i * 2 + 8) % 16] ^ s1;
				s0 = s2;
				String szTmp1 = Integer.toHexString(s1);
				szTmp1 = szTmp1.toUpperCase();
				// Pads to two uppercase hex digits, so 0x3 becomes "03" and each line yields
				// exactly four chars.
				if (szTmp1.length() < 2) {
					szTmp1 = "0" + szTmp1;
				}

				String szTmp2 = Integer.toHexString(s2);
				szTmp2 = szTmp2.toUpperCase();
				if (szTmp2.length() < 2) {
					szTmp2 = "0" + szTmp2;
				}

				String szTmp = szTmp1 + szTmp2;

				// Line i is compared with chars 34+4i to 38+4i, so n imprinted lines need a key of
				// at least 34+4n chars; anything past that is never checked.
				int beginIndex = 32 + 2 + i * 4;
				int endIndex = beginIndex + 4;

				if (beginIndex > controlKey.length()
						|| endIndex > controlKey.length()) {
					throw new LicenseCorruptedException(
							"The license is corrupted. License is not valid.");
				}
				String keyToCmp = controlKey.substring(beginIndex, endIndex);
				if (szTmp.compareTo(keyToCmp) != 0) {
					throw new LicenseCorruptedException(
							"The license is corrupted. License is not valid.");
				}
			}
			// fine check aux array
		} catch (FileNotFoundException e) {
			// LicenseInvalidException and LicenseCorruptedException pass through unchanged; only
			// these library exceptions are wrapped as a plain LicenseException.
			throw new LicenseException(e.getMessage(), e);
		} catch (IllegalArgumentException e) {
			throw new LicenseException(e.getMessage(), e);
		} catch (IllegalAccessException e) {
			throw new LicenseException(e.getMessage(), e);
		} catch (SecurityException e) {
			throw new LicenseException(e.getMessage(), e);
		} catch (IOException e) {
			throw new LicenseException(e.getMessage(), e);
		} finally{
			if( licenseBr!=null ){
				try {
					licenseBr.close();
				} catch ( IOException e ) {
				}
			}
		}
		return licObj;
	}

	private String consistency(LicenseObject licObj, String licenseKey)
			throws LicenseException {
		String licenseValue = null;
		try {
			Map<String, String> extInfoMap = licObj.getExtendedInfoMap();
			// Stored values come from trimmed split parts and are never null, so a null here only
			// means the key is absent, which the next check rejects.
			licenseValue = extInfoMap.get(licenseKey);
			if (!extInfoMap.containsKey(licenseKey)) {
				throw new LicenseKeyException("The license key '" + licenseKey
						+ "' not found. License is not valid.");
			}
			long now=System.currentTimeMillis();
			// The date parses to the start of that day in the default time zone, so the license
			// lapses as the day begins; an unparseable date gives -1 and is always expired.
			if (now > licObj.getExpirationAsLong()) {
				throw new LicenseExpiredException("The license is expired '" + licObj.getExpiration()
						+ "'. License is not valid.");
			}

			List<String> licenseMacAddressList = new ArrayList<String>();
			Iterator<Map.Entry<String, String>> it = extInfoMap.entrySet()
					.iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				String key = entry.getKey();
				String value = entry.getValue();
				// The "Mac" prefix test is case sensitive, and an empty value is ignored instead
				// of blocking the check.
				if (key.startsWith("Mac") && !value.isEmpty()) {
					licenseMacAddressList.add(value.toUpperCase().trim());
				}
			}
			// verify Mac Address
			if (!licenseMacAddressList.isEmpty()) {
				Enumeration<NetworkInterface> networkInterfaceEnum = NetworkInterface
						.getNetworkInterfaces();
				boolean isContained = false;
				while (networkInterfaceEnum.hasMoreElements()) {
					NetworkInterface ni = networkInterfaceEnum.nextElement();
					byte[] mac = ni.getHardwareAddress();
					if (mac != null && mac.length > 0) {
						StringBuilder sb = new StringBuilder();
						for (int i = 0; i < mac.length; i++) {
							// Each byte prints as two uppercase hex digits joined by '-', such as
							// "00-1A-2B-3C-4D-5E", so license entries in colon form never match.
							sb.append(String.format("%02X%s", mac[i],
									(i < mac.length - 1) ? "-" : ""));
						}
						String currentMacAddress = sb.toString().toUpperCase().trim();
						if( logger.isDebugEnabled() ){
							logger.debug("Current Mac Address: '"+currentMacAddress+"'");
						}

						if (licenseMacAddressList.contains(currentMacAddress)) {
							isContained = true;
							break;
						}
					}
				}

				// Checking stops at the first interface whose address is listed; interfaces
				// without a hardware address are skipped.
				if (!isContained) {
					throw new LicenseMacAddessException(
							"The Mac Address/es of this machine are not present in license. License Mac Address list: "
									+ licenseMacAddressList.toString()
									+ ". License is not valid.");
				}
			}
		} catch (SocketException e) {
			throw new LicenseException(e.getMessage(), e);
		}
		return licenseValue;
	}

	/**
	 * Manual entry point that verifies one fixed file for one fixed key and prints the value or
	 * the stack trace.
	 */
	public static void main(String[] args) {
		System.out.println("START.....");
		File file = new File(
				"C:\\Users\\sample.user\\Desktop\\licenses\\sample_license.lic");
		try {
			String val = LicenseManager.getInstance().verifyLicense(file,
					"SAPFastrackCore");
			System.out.println("Value: '" + val + "'");
		} catch (LicenseException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			System.out.println("STOP.....");
		}

	}

	/**
	 * Inner holder filled by load through reflection: each annotated String field receives the
	 * value whose key matches its annotation, and unannotated keys go to extendedInfoMap.
	 */
	private class LicenseObject {
		private final DateFormat expirationFormat = new SimpleDateFormat(
				"yyyy-MM-dd");
		@LicenseKeyField(key = "Product")
		private String product = null;

		@LicenseKeyField(key = "SerialNumber")
		private String serialNumber = null;

		@LicenseKeyField(key = "Customer")
		private String customer = null;

		@LicenseKeyField(key = "Expiration")
		private String expiration = null;

		@LicenseKeyField(key = "Primis_Code")
		private String primisCode = null;

		private Map<String, String> extendedInfoMap = new HashMap<String, String>();

		private String controlKey = null;

		public String getProduct() {
			return product;
		}

		public void setProduct(String product) {
			this.product = product;
		}

		public String getSerialNumber() {
			return serialNumber;
		}

		public void setSerialNumber(String serialNumber) {
			this.serialNumber = serialNumber;
		}

		public String getCustomer() {
			return customer;
		}

		public void setCustomer(String customer) {
			this.customer = customer;
		}

		public String getExpiration() {
			return expiration;
		}

		public long getExpirationAsLong() {
			// Stays at -1 when the date does not match yyyy-MM-dd, which consistency treats as
			// expired.
			long val=-1;
			try {
				val = expirationFormat.parse(this.expiration).getTime();
			} catch (ParseException e) { }
			return val;
		}

		public void setExpiration(String expiration) {
			this.expiration = expiration;
		}

		public String getPrimisCode() {
			return primisCode;
		}

		public void setPrimisCode(String primisCode) {
			this.primisCode = primisCode;
		}

		public String getControlKey() {
			return controlKey;
		}

		public void setControlKey(String controlKey) {
			this.controlKey = controlKey;
		}

		public Map<String, String> getExtendedInfoMap() {
			return extendedInfoMap;
		}

		@Override
		public String toString() {
			return "LicenseObject [product=" + product + ", serialNumber="
					+ serialNumber + ", customer=" + customer + ", expiration="
					+ expiration + ", primisCode=" + primisCode
					+ ", extendedInfoMap=" + extendedInfoMap + ", controlKey="
					+ controlKey + "]";
		}

	}
}
