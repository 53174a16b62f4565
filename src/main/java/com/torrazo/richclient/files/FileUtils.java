package com.torrazo.richclient.files;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.util.AndroidException;
import android.util.Xml;

import com.prirara.java.elemnts.StringHelper;
import com.torrazo.core.CoreApplication;
import com.torrazo.support.DateText;
import com.torrazo.support.Logger;
import com.torrazo.support.MiscUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.FormatterClosedException;

public class FileUtils {

	public static char					ENCODING_UNKNOWN	= '0';
	public static char					ENCODING_UTF16LE	= '1';
	public static char					ENCODING_UTF16BE	= '2';
	public static char					ENCODING_UTF8		= '3';

	public static byte[]				UTF16LE_BOM_BYTES	= { (byte)0xff, (byte)0xfe };
	public static byte[]				UTF16BE_BOM_BYTES	= { (byte)0xfe, (byte)0xff };
	public static byte[]				UTF8_BOM_BYTES		= { (byte)0xef, (byte)0xbb, (byte)0xbf };

	public static int					UTF16LE_BOM_LENGTH	= UTF16LE_BOM_BYTES.length;
	public static int					UTF8_BOM_LENGTH		= UTF8_BOM_BYTES.length;

	/**
	 * Gets file length
	 * 
	 * @param filePath
	 *            - full path
	 */
	public static long getFileLength(String filePath) {
		long retVal = 0;
		File file = new File(filePath);
		if (file.exists()) {
			retVal = file.length();
		}
		return retVal;
	}

	/**
	 * gets file timestamp
	 * 
	 * @param filePath
	 *            - full path
	 */
	public static String getFileTimestamp(String filePath) {
		String retVal = null;
		try {
			File file = new File(filePath);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CoreApplication.getInstance().getBaseContext());
			retVal = prefs.getString(filePath, null);
			if (retVal == null) { // If the file timestamp was not previously stored in preferences, the file's last modified time is used
				retVal = DateText.formatDate(new Date(file.lastModified()), "dd/MM/yyyy HH:mm:ss");
			}
		} catch (RuntimeException e) {
			Logger.getInstance().error(e);
		}
		return retVal;
	}

	/**
	 * sets file timestamp
	 * 
	 * @param filePath
	 *            - full path
	 * @param timestamp
	 *            - the timestamp text
	 */
	public static void setFileTimestamp(String filePath, String timestamp) {
		try {
			boolean result;
			File file = new File(filePath);
			Date changingData = DateText.parseDate(timestamp);
			result = file.setLastModified(changingData.getTime());
			if (!result) {// setLastModified failed, so the timestamp is kept in shared preferences
				SharedPreferences.Editor filePathTimestampPair = PreferenceManager.getDefaultSharedPreferences(CoreApplication.getInstance().getBaseContext()).edit();
				filePathTimestampPair.putString(filePath, timestamp);
				filePathTimestampPair.commit();
			}
		} catch (RuntimeException e) {
			Logger.getInstance().error(e);
		}
	}

	public static File createFile(String filePath) {
		File file = null;
		try {
			file = new File(filePath);
			if (!file.exists()) {
				String filePathParent = file.getParent();
				if(filePathParent != null)
					new File(filePathParent).mkdirs();
				new File(filePathParent + "/.nomedia").createNewFile();
				FileOutputStream out = new FileOutputStream(file);
				out.close();
				file = new File(filePath);
			}
		} catch (RuntimeException e) {
			Logger.getInstance().error(e);
		} catch (IOException e) {
			Logger.getInstance().errorWithTrace("Could not create file : " + file);
			e.printStackTrace();
		}
		return file;
	}

	/**
	 * copy the file from src to dst
	 * 
	 * @param scrFile
	 *            source file
	 * @param DestFile
	 *            destination file
	 * @param override
	 *            set to true if you want to override the existing file
	 */
	public static void copyFile(String scrFile, String DestFile, boolean override) {
		copyFile(scrFile, DestFile, override, true);
	}

	private static void copyFile(String scrFile, String DestFile, boolean override, boolean retryOnDenied) {
		FileInputStream in = null;
		FileOutputStream out = null;
		File srcFileObj = new File(scrFile);
		File destFileObj = new File(DestFile);
		byte[] buf = new byte[4096];
		int len;
		if (!srcFileObj.exists()) {
			return;
		}
		if (destFileObj.exists()) {
			if (override) {
				destFileObj.delete();
			} else {
				return;
			}
		}
		try {
			in = new FileInputStream(srcFileObj);
			out = new FileOutputStream(destFileObj);
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} catch (FileNotFoundException e) {
			String errorMsg = e.getMessage().toLowerCase();
			if (retryOnDenied && errorMsg.contains("permission denied") && CoreApplication.getInstance().requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				copyFile(scrFile, DestFile, override, false);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * copies file from src to dst. if the destination file does not exist and
	 * applyToOffline is set, it will create it and then copies.
	 * 
	 * @param scrFilePath
	 *            source file
	 * @param dstFilePath
	 *            destination file
	 * @param overwriteExisting
	 *            set to true if you want to override the existing file
	 * @param applyToOffline
	 *            set to true to create a missing destination file
	 * @return false if a runtime error occurred
	 */
	public static boolean copyFileCreating(String scrFilePath, String dstFilePath, boolean overwriteExisting, boolean applyToOffline) {
		boolean success = true;

		try {
			boolean overwrite = overwriteExisting;
			File destFileObj = new File(dstFilePath);

			if (destFileObj.isFile()) { // If destination file exists
				if (!overwrite) { // Can't overwrite
					return success;
				}
			} else {
				if (applyToOffline) {
					createFile(dstFilePath);
					overwrite = true;
				}
			}

			FileUtils.copyFile(scrFilePath, dstFilePath, overwrite);
		} catch (RuntimeException e) {
			success = false;
			Logger.getInstance().error(e);
		}
		return success;
	}

	/**
	 * checks if the file or directory exists
	 * 
	 * @param filePath
	 *            the path to the file
	 * @return true if the file or directory exists.
	 */
	public static boolean exists(String filePath) {
		if (new File(filePath).isFile() || new File(filePath).isDirectory())
			return true;
		else
			return false;

	}

	/**
	 * reads bytes from the file
	 * 
	 * @param fileName
	 *            the file path
	 * @param baseDir
	 *            base directory; nothing is read if it climbs above its root
	 * @return bytes of the file
	 */
	public static byte[] readFileBytes(String fileName, String baseDir) {
		byte[] result = null;

		try {
			// reject a base directory holding ".." that escapes its root
			if (escapesBaseDir(baseDir)) {
				return result;
			}

			File file = new File(fileName);
			FileInputStream inputStream = new FileInputStream(file);
			try {
				result = new byte[(int)file.length()];
				inputStream.read(result, 0, result.length);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			Logger.getInstance().logDev(e.getMessage());
			return null;
		}

		return result;
	}

	/**
	 * determines if a path holds some ".." which might escape from the parent
	 * directory
	 * 
	 * @param path
	 *            the path to be tested
	 * @return true if the result contains parent path
	 */
	private static boolean escapesBaseDir(String path) {
		boolean result = false;
		char cFileSeparatorChar = File.separatorChar;
		int iFolders = 0;

		for (int i = 0; i < path.length(); i++) {
			char c = path.charAt(i);
			if (c == '.') {
				if (i != 0 && path.charAt(i - 1) != cFileSeparatorChar) {
					continue;
				}
				if (path.length() > i + 1 && path.charAt(i + 1) == cFileSeparatorChar) {
					i++;
				} else if (path.length() > i + 2 && path.charAt(i + 1) == '.' && path.charAt(i + 2) == cFileSeparatorChar) {
					i += 2;
					iFolders--;
				} else {
					continue;
				}
				// skip repeated separators
				while (path.length() > i + 1 && path.charAt(i + 1) == cFileSeparatorChar) {
					i++;
				}
			} else if (c == cFileSeparatorChar) {
				iFolders++;
				// skip repeated separators
				while (path.length() > i + 1 && path.charAt(i + 1) == cFileSeparatorChar) {
					i++;
				}
			}
		}

		if (iFolders < 0) {
			result = true;
		}

		return result;
	}

	/**
	 * writes bytes into the file
	 * 
	 * @param fileName
	 *            the name of the file
	 * @param bytesToWrite
	 *            the bytes to write
	 * @return true if succeed
	 */
	public static boolean writeFileBytes(String fileName, byte[] bytesToWrite) {
		return (writeFileBytesOptions(new File(fileName), bytesToWrite, false, false));
	}

	/**
	 * writes the bytes to the file
	 * 
	 * @param file
	 *            the name of the file
	 * @param bytesToWrite
	 *            the bytes to write
	 * @param append
	 *            should append to the file
	 * @param tryAsWell
	 *            should try until succeed
	 * @return true if succeed
	 */
	public static boolean writeFileBytesOptions(File file, byte[] bytesToWrite, boolean append, boolean tryAsWell) {

		boolean retVal = false;
		FileOutputStream fos = null;

		try {
			if (tryAsWell) {
				boolean valid = false;
				while (valid == false)
					try {
						fos = new FileOutputStream(file, append);
						valid = true;
					} catch (Exception ex) {
						try {
							Thread.sleep(1000); // wait a second before retrying
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
			} else {
				fos = new FileOutputStream(file, append);
			}

			fos.write(bytesToWrite, 0, bytesToWrite.length);
			fos.close();
			retVal = true;
		} catch (RuntimeException e) {
			Logger.getInstance().error(e);
		} catch (FileNotFoundException e) {
			Logger.getInstance().errorWithTrace("Could not write to file : " + file);
			e.printStackTrace();
		} catch (IOException e) {
			Logger.getInstance().errorWithTrace("Could not write to file : " + file);
			e.printStackTrace();
		}

		return retVal;
	}

	/**
	 * deletes the file
	 * 
	 * @param fileName
	 *            the path to the file
	 * @return true if succeed
	 */
	public static boolean deleteFile(String fileName) {
		boolean retVal = false;

		try {
			File fileToDelete = new File(fileName);
			if (fileToDelete.isFile()) {
				fileToDelete.delete();
				retVal = true;
			}
		} catch (RuntimeException e) {
			Logger.getInstance().error(e);
		}

		return retVal;
	}

	/**
	 * renames the file
	 * 
	 * @param oldFileName
	 *            the old file name
	 * @param newFileName
	 *            the new name
	 * @return true if succeed
	 */
	public static boolean renameFile(String oldFileName, String newFileName) {
		boolean retVal = false;

		if (!oldFileName.equals(newFileName)) {
			try {
				File newFile = new File(newFileName);
				File oldFile = new File(oldFileName);
				if (!oldFile.exists())
					return retVal;

				File backupFile = null;
				if (newFile.isFile()) {
					backupFile = File.createTempFile("ren", null, newFile.getAbsoluteFile().getParentFile());
					if (!newFile.renameTo(backupFile)) {
						backupFile.delete();
						return retVal;
					}
				}

				if (!oldFile.renameTo(newFile)) {
					if (backupFile != null)
						backupFile.renameTo(newFile);
					return retVal;
				}
				if (backupFile != null)
					backupFile.delete();
			} catch (RuntimeException e) {
				Logger.getInstance().error(e);
				return retVal;
			} catch (IOException e) {
				e.printStackTrace();
				return retVal;
			}
		}

		retVal = true;

		return retVal;
	}

	/**
	 * reads the text from the file
	 * 
	 * @param filePath
	 *            the name of the file
	 * @return the text content of the file
	 */
	public static String readTextFile(String filePath) {
		return (readTextFileWithEncoding(filePath, null));
	}

	/**
	 * reads the text from the file
	 * 
	 * @param filePath
	 *            the name of the file
	 * @param desiredNewPathEncoding
	 *            not used; the text is always decoded as UTF-8
	 * @return the text content of the file
	 */
	public static String readTextFileWithEncoding(String filePath, Xml.Encoding desiredNewPathEncoding) {
		String result;

		try {
			byte[] tempFileBytes = readFileBytes(filePath, "");
			result = new String(tempFileBytes, 0, tempFileBytes.length, Xml.Encoding.UTF_8.toString());
		} catch (RuntimeException e1) {
			Logger.getInstance().error(e1);
			result = null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			result = null;
		}

		return (result);
	}

	/**
	 * checks if the object is directory.
	 * 
	 * @param FullPath
	 * @return true if is directory
	 */
	public static boolean isDirectory2(String FullPath) {
		return new File(FullPath).isDirectory();
	}

	public static char detectEncoding(String fileName) {
		char encoding = ENCODING_UNKNOWN;

		byte[] TopOfFile = new byte[3];
		FileInputStream inputStream = null;

		try {
			inputStream = new FileInputStream(fileName);
			try {
				inputStream.read(TopOfFile, 0, TopOfFile.length);
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			// read a bit into the file so we can check to see what the encoding
			// type is based on the UTF BOM bytes
			if (MiscUtils.bytesStartWith(TopOfFile, UTF8_BOM_BYTES, UTF8_BOM_LENGTH)) {
				return ENCODING_UTF8;
			} else if (MiscUtils.bytesStartWith(TopOfFile, UTF16LE_BOM_BYTES, UTF16LE_BOM_LENGTH)) {
				return ENCODING_UTF16LE;
			} else if (MiscUtils.bytesStartWith(TopOfFile, UTF16BE_BOM_BYTES, UTF16LE_BOM_LENGTH)) {
				return ENCODING_UTF16BE;
			}
		} catch (RuntimeException e) {
			Logger.getInstance().error(e);
			try {
				throw new AndroidException(e.getMessage());
			} catch (AndroidException e1) {
				e1.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return encoding;
	}

	/**
	 * lists the files of the folder specified by path whose names end with
	 * one of the given extensions.
	 * 
	 * @param path
	 * @param extensionList
	 *            extensions separated by '|', "*.*" matches all files
	 * @param recursive
	 *            also list the files of all subfolders
	 * @return the distinct file paths
	 */
	public static ArrayList<String> listFiles(String path, String extensionList, boolean recursive) {
		ArrayList<String> files = new ArrayList<String>();
		ArrayList<String> folderList = new ArrayList<String>();
		String[] extension = extensionList.split("[|]",-1);

		if (new File(path).isDirectory()) {
			folderList.add(path);

			if (recursive) {
				collectSubdirectories(path, folderList);
			}

			for (String currfolder : folderList) {
				File f = new File(currfolder);
				File[] contents = f.listFiles();
				if (contents == null) {
					continue;
				}

				Boolean isAllExtension = false;
				for (String currExtension : extension) {
					if ("*.*".equals(currExtension.trim())) {
						isAllExtension = true;
					}
				}

				if (isAllExtension) {
					for (File file : contents) {
						if (file.isFile()) {
							files.add(file.getPath());
						}
					}
				} else {
					for (int i = 0; i < extension.length; i++) {
						for (File file : contents) {
							if (file.isFile() && file.getName().endsWith(extension[i].trim())) {
								files.add(file.getPath());
							}
						}
					}
				}
			}

			files = removeDuplicates(files);
		}
		return files;
	}

	/**
	 * for the entered folder (String path), create a list of all the folders
	 * first generation children, (children of children will not be added to the
	 * return list).
	 * 
	 * @param path
	 * @return the paths of the direct subfolders
	 */
	public static ArrayList listSubdirectories(String path) {
		File f = new File(path);
		File[] contents = f.listFiles();
		ArrayList<String> folderList = new ArrayList<String>();
		if (contents == null) {
			return folderList;
		}

		for (File file : contents) {
			if (file.isDirectory()) {
				folderList.add(file.getPath());
			}
		}

		return folderList;
	}

	/**
	 * for the entred folder all of its children and their children will be
	 * added to the given list.(folders only).
	 * 
	 * @param path
	 * @param folderList
	 */
	public static void collectSubdirectories(String path, ArrayList<String> folderList) {
		ArrayList<String> subfolderList = null;

		subfolderList = listSubdirectories(path);

		if (subfolderList != null) {
			for (String currFolder : subfolderList) {
				folderList.add(currFolder);
			}

			for (String currFolder : subfolderList) {
				collectSubdirectories(currFolder, folderList);
			}
		}
	}

	/**
	 * Removes duplicate entries from specified list.
	 * 
	 * @param files
	 * @return list with distinct elements
	 */
	public static ArrayList<String> removeDuplicates(ArrayList<String> files) {
		ArrayList<String> outputList = new ArrayList<String>();
		if (files.isEmpty()) {
			return outputList;
		}
		outputList.add(files.get(0));
		boolean found;

		for (int i = 1; i < files.size(); i++) {
			found = false;
			for (int j = 0; j < outputList.size(); j++) {
				if (files.get(i).compareTo(outputList.get(j)) == 0) {
					found = true;
					break;

				}
			}

			if (!found) {
				outputList.add(files.get(i));
			}
		}

		return outputList;
	}

	/**
	 * Compares timestamps of two files to see if they are identical.
	 * 
	 * @param fullDateString
	 * @param tempDateString
	 * @return true if both timestamps denote the same date
	 */
	public static boolean isSameTimestamp(String fullDateString, String tempDateString) {
		boolean same = false;

		try {
			Date fullDate = DateText.parseDate(fullDateString);
			Date tempDate = DateText.parseDate(tempDateString);
			if (fullDate.equals(tempDate)) {
				same = true;
			}
		} catch (FormatterClosedException fce) {
			Logger.getInstance().error(fce);
		}

		return same;
	}

	/**
	 * Splits absolute path to directory path and file name. The parts are
	 * computed but not returned.
	 * 
	 * @param absoluteFilePath
	 * @param dir
	 *            not used
	 * @param fileName
	 *            not used
	 */
	public static void splitFilePath(String absoluteFilePath, String dir, String fileName) {
		if (!StringHelper.isNullOrEmpty(absoluteFilePath)) {
			if (FileUtils.isDirectory2(absoluteFilePath)) {
				// Is a directory
				return;
			} else {
				// Is a file
				int lastPathDelimiter = absoluteFilePath.lastIndexOf('\\');
				if (lastPathDelimiter != -1) {
					// contains a directory delimiter

					// get a sub string - leading directory path (before file
					// name) without '\'
					absoluteFilePath.substring(0, lastPathDelimiter);
					// get a sub string - file name
					absoluteFilePath.substring(lastPathDelimiter + 1, absoluteFilePath.length());

				}
			}
		}
	}

	/**
	 * Reads text from the resource, decoded as UTF-8
	 * 
	 * @param resourceToReadFrom
	 *            the resource
	 * @param activityToReadFrom
	 *            the context the resource belongs to
	 * @param desiredEncoding
	 *            not used
	 * @return the text content of the resource
	 */
	public static String readRawResourceText(int resourceToReadFrom, Context activityToReadFrom, Xml.Encoding desiredEncoding) {
		final InputStream inputStream = activityToReadFrom.getResources().openRawResource(resourceToReadFrom);
		final BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
		byte[] result = new byte[2048];

		int bytesRead = 0;
		int totalBytesRead = 0;

		try {
			while (true) {
				bytesRead = bufferedInputStream.read(result, totalBytesRead, (result.length - totalBytesRead));
				if (bytesRead <= 0) {
					bufferedInputStream.close();
					break;
				}
				totalBytesRead = totalBytesRead + bytesRead;
				if (totalBytesRead == result.length) {
					int eofBufferCheckRead = bufferedInputStream.read();
					if (eofBufferCheckRead == -1) {
						bufferedInputStream.close();
						break;
					} else {
						byte[] resultClone = new byte[result.length * 2];
						for (int i = 0; i < result.length; i++) {
							resultClone[i] = result[i];
						}
						resultClone[totalBytesRead] = (byte)eofBufferCheckRead;
						result = resultClone;
						totalBytesRead++;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		String decodedStringUtf8 = null;
		try {
			decodedStringUtf8 = new String(result, 0, totalBytesRead, Xml.Encoding.UTF_8.toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return decodedStringUtf8;

	}

	/**
	 * Recursively creates parent directories if necessary
	 * @param filePath the file which parent directory/ies will be created
	 */
	public static void createParentDirectories(String filePath){
		File file = new File(filePath);
		File parentDirectory = file.getParentFile();
		if(parentDirectory!=null && !parentDirectory.exists()){
			parentDirectory.mkdirs();
		}
	}

	/**
	 * Copies asset (from the assets folder) into a file
	 * @param assetPath relative path to the asset
	 * @param destinationFilePath path to the where the asset will be copied
	 * @throws IOException
	 */
	public static void copyAssetToFile(String assetPath, String destinationFilePath) throws IOException{
		InputStream in = null;
		FileOutputStream out = null;

		createParentDirectories(destinationFilePath);

		AssetManager assetManager = CoreApplication.getInstance().getBaseContext().getAssets();
		byte[] buf = new byte[4096];
		int len;
		try {
			in = assetManager.open(assetPath);
			out = new FileOutputStream(destinationFilePath);
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		finally{
			if(out!=null){
				out.close();
			}
			if(in!=null){
				in.close();
			}
		}
	}

	/**
	 * Tries to open an asset (from the assets folder)
	 * @param assetPath relative path to the asset
	 * @return true if the asset was opened, false if it could not be opened
	 */
	public static boolean assetExists(String assetPath){
		AssetManager assetManager = CoreApplication.getInstance().getBaseContext().getAssets();
		InputStream in = null;
		try {
			in = assetManager.open(assetPath);
		} catch (IOException e) {
			return false;
		}
		finally{
			if(in!=null){
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}
}
