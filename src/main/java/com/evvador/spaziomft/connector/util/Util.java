/*
 * Static and instance helpers for hex encoding, char-array joining, file-name cleanup, writing
 * strings to files, timestamps, space padding, numeric checks, and converting a string to a target
 * type by reflection. Static state is limited to the logger and a fixed map from primitive type
 * names to wrapper classes. convert uses that map through obtainClassFromPrimitiveType. The
 * instance methods read no fields.
 */
package com.evvador.spaziomft.connector.util;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Util
{	
	
	private static Log logger = LogFactory.getLog(Util.class);
	
	public static final String TIMESTAMP_FORMAT = "yyyyMMddHHmmssSSS";
	
    //----- Private Data Members	
	private static Map<String, Class<?>> builtInTypesMap = new HashMap<String, Class<?>>();

	static{
		// Keys are the simple names of the primitive classes, such as "int" for int.class, because
		// obtainClassFromPrimitiveType looks them up with getSimpleName.
		builtInTypesMap.put("int", Integer.class);
		builtInTypesMap.put("long", Long.class);
		builtInTypesMap.put("double", Double.class);
		builtInTypesMap.put("float", Float.class);
		builtInTypesMap.put("boolean", Boolean.class);
		builtInTypesMap.put("char", Character.class);
		builtInTypesMap.put("byte", Byte.class);
		builtInTypesMap.put("short", Short.class);
	}
    
    /**
     * Hex.encodeHex already yields lowercase, so only the false branch changes the case: {0x0A,
     * (byte)0xFF} gives "0aff" or "0AFF".
     */
    public static String encodeHex(byte[] byteArray, boolean toLowerCase){

        char[] charArray = Hex.encodeHex(byteArray);
        String value = new String(charArray);
        if(toLowerCase)
        	value = value.toLowerCase();
        else
        	value = value.toUpperCase();
        
        return value;
    }
    
    /**
     * Concatenates two char arrays.
     *
     * @param first
     * @param second
     * @return
     */
    public char[] concatChars(char[]first, char[] second){

		// The result is sized to the sum of both lengths and filled in order, so {'a','b'} and
		// {'c'} give {'a','b','c'}; a null array throws NullPointerException.
		char[] cdata = new char[first.length+second.length];
		int curr = 0;
		for (int j = 0; j < first.length; j++) {
			cdata[curr] = first[j];
			curr++;
		}
		for (int j = 0; j < second.length; j++) {
			cdata[curr] = second[j];
			curr++;
		}
		return cdata;
	}


    /**
     * Used to append a string to char array.
     *
     * @param first
     * @param second
     * @return
     */
    public char[] concatChars(char[] first, String second){

		// Same as the array overload, but the characters come from the string: {'a'} plus "bc"
		// gives {'a','b','c'}.
		char[] cdata = new char[first.length+second.length()];
		int curr = 0;
		for (int j = 0; j < first.length; j++) {
			cdata[curr] = first[j];
			curr++;
		}
		for (int j = 0; j < second.length(); j++) {
			cdata[curr] = second.charAt(j);
			curr++;
		}
		return cdata;
	}


    /**
     * Replaces not allowed characters on the filename with underscore characters.
     *
     * @param s
     * @return
     */
    public String convertStringtoFileName(String s)
    {
        // Only these six characters are replaced; "a:b?c" becomes "a_b_c", while '/', '\\' and '"'
        // are kept.
        String str = new String(s);
        str = str.replace(':', '_');
        str = str.replace('*', '_');
        str = str.replace('?', '_');
        str = str.replace('<', '_');
        str = str.replace('>', '_');
        str = str.replace('|', '_');
        return str;
    }
    
    public void backupMessage(String message, String fileName) throws Exception
    {        
        String SIGNATURE = "backupXQMessage(it.gsharp.expq.api.message.Message message,String fileName)";               
        // FileWriter creates or overwrites the file and encodes with the platform default charset.
        FileWriter fstream = new FileWriter(fileName);
        BufferedWriter out = new BufferedWriter(fstream);        
        out.write(message);
        out.flush();
        out.close();
    }
    
    public void backupMessageBytes(String message, String fileName) throws Exception
    {        
        String SIGNATURE = "backupXQMessage(it.gsharp.expq.api.message.Message message,String fileName)";               
        // Opening and closing a FileWriter creates the file or truncates it to empty before the
        // bytes are written; getBytes uses the platform default charset.
        new FileWriter(fileName).close();
        FileOutputStream out = new FileOutputStream(fileName);       
        out.write(message.getBytes());
        out.flush();
        out.close();
    }
    
    public String getTimeStamp()
    {        
    	String SIGNATURE = "getTimeStamp";
    	String formattedTimeStamp = null;

    	try {                    
    		// Produces 17 digits in local time (year, month, day, hour, minute, second,
    		// millisecond). Any exception is swallowed, leaving null as the result.
    		SimpleDateFormat sdf =  new SimpleDateFormat(TIMESTAMP_FORMAT);
    		Date date = new Date();
    		formattedTimeStamp = sdf.format(date);
    	} catch (Exception e) {            
    	}
    	return formattedTimeStamp;
    }
    
    public String getFilledString(String s, int length)
    {
    	if(s==null){
    		return null;
    	}
    	StringBuffer blanks = new StringBuffer();
    	// Appends spaces until the string reaches length: ("ab", 4) gives "ab  ", and a string
    	// already at least that long comes back unchanged.
    	for(int i = s.length(); i<length;i++){
    		blanks.append(" ");
    	}
    	String str = s + blanks.toString();
    	
    	return str;
    }
    
    public static boolean isNumeric(String s)
    {
    	// Requires at least one trailing digit after an optional sign, digits and one dot: "-1.5"
    	// and ".5" match, while "1.", "1e3" and "" do not.
    	return s.matches("[-+]?\\d*\\.?\\d+");
    }

    
	/**
	 * Method to pad strings in Cobol Style
	 * 
	 * @param s
	 * @param n
	 * @return
	 */
	public static String padRight(String s, int n) 
	{
		// The width is a minimum, so ("ab", 5) gives "ab   " and longer strings are not cut; a
		// null s is formatted as "null".
		return String.format("%1$-" + n + "s", s);
	}

	/**
	 * Method to pad strings in Cobol Style
	 * 
	 * @param s
	 * @param n
	 * @return
	 */
	public static String padLeft(String s, int n) 
	{
		// Right-aligns within at least n characters: ("ab", 5) gives "   ab".
		return String.format("%1$" + n + "s", s);
	}
	
	public static boolean isNullable(byte[] array, byte nullableValue)
	{
		// True when every byte equals nullableValue, by comparing with an array filled with that
		// byte; an empty array always returns true.
		byte[] nullableArray = new byte[array.length];
		Arrays.fill(nullableArray, nullableValue);
		return Arrays.equals(array, nullableArray);
	}
	
	/**
	 * Parses src with the first public method of type whose name starts with parse, not
	 * parseUnsigned, and takes one String; int is first mapped to Integer. A String type returns src
	 * unchanged, a Character type its first char, and parse failures are rethrown wrapped in
	 * Exception.
	 */
	public static Object convert(String src, Class<?> type) throws Exception
	{
		
		//Remove eventual string from parsing method search
		if (type.getSimpleName().equals("String"))
		{
			return src;
		}
		
		// Maps int.class to Integer and so on, so the static parse methods of the wrapper class
		// are searched.
		type=obtainClassFromPrimitiveType(type);//Convert primitive types to corresponding wrappers
		if (logger.isDebugEnabled())
		{
			logger.debug("Found primitive type: "+ type.getName());
		}
		
		// getMethods returns the methods in no fixed order. The filter keeps only one-argument
		// parse methods whose parameter accepts a String (String, CharSequence or Object), which
		// excludes, for example, parseInt(String, int).
		Method[] methods = type.getMethods();
		Method parsingMethod = null;
		boolean converted = false;
		
		for (Method method : methods)
		{
			Class<?>[] parameterTypesArray = method.getParameterTypes();
			String name = method.getName();
			
			if (name.startsWith("parse") && !name.startsWith("parseUnsigned") && parameterTypesArray.length == 1 && parameterTypesArray[0].isAssignableFrom(String.class))
			{
				parsingMethod = method;
				break;
			}		
			
		}
		
		// Character has no parse method, so it is the one type allowed to continue without one.
		if (parsingMethod == null && !type.isAssignableFrom(Character.class))
		{
          throw new Exception("Parse method not found for type:" + type);       		
		}
		
		if (logger.isDebugEnabled() && parsingMethod != null)
		{
			logger.debug("Found parsing method: "+ parsingMethod.getName());
		}
		
		Object res = null;
		if (converted == false)
		{
			if (type.isAssignableFrom(Character.class))
			{
			   // An empty src throws StringIndexOutOfBoundsException here, unwrapped.
			   res = new Character(src.charAt(0));
			   converted = true;
			}
			else
			{
				try{
					// The receiver is null because parse methods are static. For Integer and "42",
					// parseInt returns 42, boxed as an Integer.
					res = parsingMethod.invoke(null, src);
					converted = true;
				}
				catch (Exception e)
				{
					throw new Exception("Unable convert value '"+ src + "' to String using " + parsingMethod.getName(), e);
				}
			}
		}
		
		
		if (converted == false)
		{
			throw new Exception("Unable to convert '" + src + "' in " + type.getSimpleName());
		}		
		
		return res;
	}
	
	public static Class<?>  obtainClassFromPrimitiveType(Class<?> type)
	{
		// Types that are not primitive, such as String or a wrapper, are missing from the map and
		// come back unchanged.
		Class<?> primitiveClass = builtInTypesMap.get(type.getSimpleName());
		return primitiveClass != null ? primitiveClass : type;
		
	}
	

}
