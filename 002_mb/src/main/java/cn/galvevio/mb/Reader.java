/*
 * Streams a file of one uid per line into a UidHash taken for the given callback, then hands the
 * UidHash back and returns what that yields, cast to T.
 */
package cn.galvevio.mb;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class Reader<T> {

	public T readFile(String fileName, CallbackFct callbackFct, Object obj) {

		UidHash uh = null;
			try {
				// If the wait is interrupted, uh stays null and readFile returns null without
				// opening the file.
				uh = UidHash.takeInstance(callbackFct, obj);
			} catch (InterruptedException e2) {
			}
		if (null == uh) {
			return null;
		}
		
		File file = new File(fileName);
		BufferedReader reader = null;
		T ret = null;
		String str = null;

		try {
			reader = new BufferedReader(new FileReader(file));

			while ((str = reader.readLine()) != null) {
				// Each line must be a whole decimal long; a blank or malformed line throws
				// NumberFormatException.
				uh.putUid(Long.parseLong(str));
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e1) {
				}
			}
			// Runs in finally, so the UidHash goes back even when reading fails, and the partial
			// result is still returned.
			ret = (T) uh.returnInstance(uh);
		}
		return ret;
	}

}
