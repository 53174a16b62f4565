/*
 * Collects small static helpers used across the client: exception printing, assertion hooks,
 * collection and array formatting, byte-array copying and comparison, comma-separated integer
 * conversion, and thread-role tagging. The thread helpers mark a thread by giving it a fixed name
 * and later test that exact name. isGuiThread, isWorkThread and isTimerThread are therefore true
 * only on threads that called the matching setter or were given that name. Logger uses the first
 * two to decide whether to print a thread id.
 */
package com.torrazo.support;

import com.prirara.java.elemnts.NameValueList;
import com.prirara.java.elemnts.StringHelper;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

public class MiscUtils
{
    public static void printException(Exception ex, PrintStream outStream)
    {
    	try {
			// Writes only the exception's toString, in the platform default charset, with no stack
			// trace. An IOException is printed to standard error, and the stream is flushed either
			// way.
			outStream.write(ex.toString().getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
        outStream.flush();
    }
    
    public static void  checkCondition(String group, boolean condition) {
    	// intentionally does nothing
    }
    
    public static void  assertTrue(boolean condition) {
    	// intentionally does nothing
    }
    
    
   
    public static String collectionToString(Collection collection)
    {
    	// A null collection gives "null". Map-like input is wrapped in braces and other input in
    	// brackets, and an ArrayList always gets brackets. For example, a list of 1, null and 3
    	// gives "[1, null, 3]".
    	StringBuilder collString = new StringBuilder();
        if (collection != null)
        {
            ArrayList list = new ArrayList(collection);
            boolean isMap = false;
            if (collection instanceof BitSet || 
                collection instanceof Hashtable || 
                collection instanceof Map || 
                collection instanceof NameValueList ||
                                                        (list.size() > 0 && list.get(0) instanceof Map.Entry))
            {
                isMap = true;
            }

            for (int i = 0; i < list.size(); i++)
            {
                if (list.get(i) == null)
                {
                	collString.append("null");
                }
                else if (!isMap)
                {
                	collString.append(list.get(i));
                }
                else
                {
                	// NameValueList entries are written as name=value, reading the name and the
                	// first value at index i.
                	if (collection instanceof NameValueList) {
                    	collString.append(((NameValueList)collection).getName(i));
                	}
                	collString.append("=");
                	
                    if (collection instanceof NameValueList) {
                        	collString.append(((NameValueList)collection).getValueAt(i, 0));
                    }
                    isMap = true;
                }
                if (i < list.size() - 1)
                	collString.append(", ");

            }

            if (isMap == true && collection instanceof ArrayList)
                isMap = false;
            if (isMap == true)
            {
            	collString.insert(0, "{");
            	collString.append("}");
            }
            else
            {
            	collString.insert(0, "[");
            	collString.append("]");
            }

        }
        else
        {
        	collString.insert(0, "null");
        }
        return collString.toString();
    }
    
    /**
     * Each byte is sign-extended, so byte -1 becomes short -1, not 255; null input gives null.
     */
    public static short[] toShortArray(byte[] byteArray) {
    	short[] shortArr = null;
    	if (byteArray != null) {
    		shortArr = new short[byteArray.length];
    		for (int i = 0; i < byteArray.length; i++) {
    			shortArr[i] = byteArray[i];
    		}
    		
    	}
    	return shortArr;
    }
    
    /**
     * Copies array to new one
     */
    public static byte[] copyBytes(byte[] bytes) {
    	// Copies element by element; null input gives null, and an empty array gives a new empty
    	// array.
    	byte[] newBytes = null;
    	if (bytes != null) {
	    	newBytes = new byte[bytes.length];
	    	for (int i = 0; i < bytes.length; i++) {
	    		newBytes[i] = bytes[i];
	    	}
    	}
    	return newBytes;
    }
    
    public static boolean bytesStartWith(byte[] bytes, byte[] pattern, int length) {
    	boolean result = false;
    	// Compares the first length bytes. If either array is shorter than length the result is
    	// false, and a length of 0 gives true.
    	if (bytes.length >= length && pattern.length >= length) {
    		for (int i = 0 ; i < length; i++) {
	    		if (bytes[i] != pattern[i]) {
	    			return result;
	    		}
	    	}
    		result = true;
    	}
    	return result;
    }

    public static int unsignedShiftRight(int value, int numBits) {
    	return value >=0 ? value >> numBits : (value >> numBits) + (2<<~numBits);
    }
    
    /**
	 * indicate if MG HTTP format (by its prefix)
	 */
    public static boolean isUrl(String src, String task) {

		return (StringHelper.startsWithIgnoreCase(src, "http") || src.startsWith("?"));
	}

	public static long currentTimeOffset() {

		return System.currentTimeMillis() - 621355968L;
	}
	/**
	 * Helper fucntion to convert an array of integers to string representation
	 * 
	 * @param intArr
	 *            - int array
	 * @return String representation of the array.
	 */
	public static String intArrayToString(int[] intArr) {
		// Appends each number with a trailing comma and then trims the last one, so {1, 2, 3}
		// gives "1,2,3" and an empty array gives an empty string.
		int size = intArr.length;
		String result = "";
		for (int pos = 0; pos < size; ++pos) {
			result = result + Integer.toString(intArr[pos]) + ",";
		}
		return StringHelper.trimTrailing(result, new Character[]{','});
	}

	/**
	 * Helper function to parse comma separated string into an array of ints.
	 */
	public static int[] parseIntArray(String intString) {
		int[] intArr = null;
		if (!StringHelper.isNullOrEmpty(intString)) {
			// The -1 limit keeps empty items, including trailing ones, so "1,,2" yields three
			// items. The empty item makes parseInt throw NumberFormatException, because assertTrue
			// does nothing. Null or empty input returns null.
			String[] items = intString.split("[,]", -1);
			intArr = new int[items.length];
			for (int pos = 0; pos < items.length; ++pos) {
				assertTrue(!StringHelper.isNullOrEmpty(items[pos]));
				intArr[pos] = (int) Integer.parseInt(items[pos]);
			}
		}
		return intArr;
	}
	
	/**
	 * Tags the current thread by name; isGuiThread later tests for this exact name.
	 */
	public static void setGuiThreadName() {
		Thread.currentThread().setName("MG_GUI_THREAD");
	}

	/**
	 * Returns true if current thread is GUI thread
	 */
	public static boolean isGuiThread() {
		return (Thread.currentThread().getName()!=null && 
				Thread.currentThread().getName().equals("MG_GUI_THREAD"));
	}
	
	public static void setWorkThreadName() {
		Thread.currentThread().setName("MG_WORK_THREAD");
	}

	/**
	 * Returns true if current thread is Work thread
	 */
	public static boolean isWorkThread() {
		return (Thread.currentThread().getName()!=null && 
				Thread.currentThread().getName().equals("MG_WORK_THREAD"));
	}

	public static void setTimerThreadName() {
		Thread.currentThread().setName("MG_TIMER_THREAD");
	}
	
	/**
	 * Returns true if current thread is Timer thread
	 */
	public static boolean isTimerThread() {
		return (Thread.currentThread().getName()!=null && 
				Thread.currentThread().getName().equals("MG_TIMER_THREAD"));
	}   
	
}
