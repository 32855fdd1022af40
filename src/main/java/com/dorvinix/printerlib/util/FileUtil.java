/*
 * Reports whether a path names an existing file or directory, giving false if the check throws.
 */
package com.dorvinix.printerlib.util;

import java.io.File;

public class FileUtil {
	public static boolean FileIsExists(String FileName) {
		boolean result = false;
		try {
			File f = new File(FileName);
			if (f.exists())
				result = true;
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

}
