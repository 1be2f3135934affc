/*
 * Reports whether a file or directory exists at the given path.
 */
package com.zaldaren.io.file;

import java.io.File;

public class FileUtil {

	public static boolean exists(String path){
		return new File(path).exists();
	}
}
