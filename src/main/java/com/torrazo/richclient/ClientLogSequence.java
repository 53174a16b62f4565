/*
 * Manages one append-only log file per context id, named CS<id>.log in the cache directory. Each
 * write appends text and then closes and reopens the stream, so the bytes reach the file before
 * the call returns. readAndClose closes the stream, reads the whole file as UTF-8 and reopens it,
 * while delete closes it and removes the file. If the file cannot be opened, the object becomes
 * deactivated and later calls only log the failure. Static helpers collect existing CS*.log names
 * from the cache directory and label a file by its context id.
 */
package com.torrazo.richclient;

import android.util.Xml;

import com.prirara.java.elemnts.FileSeparator;
import com.torrazo.richclient.communication.CacheManager;
import com.torrazo.richclient.files.FileUtils;
import com.torrazo.support.Logger;
import com.torrazo.support.MiscUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Performs the management of client sequence logs, open stream, and delete
 * streams, read streams.
 */
public class ClientLogSequence {
	private OutputStream m_outputStream; // file stream
	private String m_strFileName; // filename path
	private Long m_context;
	private boolean m_deactivated = false;
	private final static ArrayList<String> logFiles = new ArrayList<String>();
	
	public ClientLogSequence(Long logID) {
		this.m_context = logID;
		this.m_strFileName = buildFileName();
		openStream();
	}

	public final void write(String m) {
		try {
			if (m_deactivated) {
				throw new IOException(
						"ClientLogSequence : Loging client sequence is deactivated");
			}
			if (openStream()) {
				this.m_outputStream.write(m.getBytes()); // append data
				// Closing after each append pushes the bytes to the file; openStream then reopens
				// in append mode for the next call.
				m_outputStream.close();
				m_outputStream = null;
				openStream();
			}
		} catch (IOException e) {
			Logger.getInstance().logDev(e.getMessage());
			MiscUtils.printException(e, System.err);
		}
	}

	public final String readAndClose() {
		String str = null;
		try {
			if (m_deactivated) {
				throw new IOException(
						"ClientLogSequence : Loging client sequence is deactivated");
			}
			this.m_outputStream.close(); // Release
			m_outputStream = null; // Release reference
			str = FileUtils.readTextFileWithEncoding(m_strFileName, Xml.Encoding.UTF_8);
			openStream(); // re-open for later use
		} catch (IOException e) {
			Logger.getInstance().logDev(e.getMessage());
			MiscUtils.printException(e, System.err);
		}
		return str;
	}

	public final void delete() {
		try {
			if (m_deactivated) {
				throw new IOException(
						"ClientLogSequence : Loging client sequence is deactivated");
			}
			m_outputStream.close();
			m_outputStream = null;
			FileUtils.deleteFile(this.m_strFileName);
		} catch (IOException e) {
			Logger.getInstance().error(e);
		}
	}

	public static boolean hasLogs() {
		loadLogFiles();
		return (logFiles != null && logFiles.size() > 0);
	}

	/**
	 * Iterates whatever hasLogs last loaded, so call hasLogs first or the list may be empty.
	 */
	public static Iterator iterateFiles() {
		return logFiles.iterator();
	}

	public static String describeLogFile(String fileName) {
		// The context is the text between the last separator-plus-CS and .log; for a path ending
		// in CS42.log this gives 42.
		String context = fileName.substring(fileName.lastIndexOf(FileSeparator.getSeparator() + "CS") + 3, fileName.lastIndexOf(FileSeparator.getSeparator() + "CS")
				+ 3 + fileName.lastIndexOf(".log") - (fileName.lastIndexOf(FileSeparator.getSeparator() + "CS") + 3));
		StringBuilder message = new StringBuilder();
		message.append("Client log file (Context : ");
		message.append(context).append(" ) ");
		return message.toString();
	}

	public final boolean isEmpty() {
		return m_deactivated || !FileUtils.exists(m_strFileName) || FileUtils.getFileLength(m_strFileName) == 0;
	}

	public final boolean isDeactivated() {
		return m_deactivated;
	}

	private static void loadLogFiles() {
		// The scan runs only while the list is empty, so files created after the first successful
		// scan are not added.
		if (logFiles != null && logFiles.size() == 0) {
			String path = CacheManager.getRiaCacheDirectory();
			File dir = new File(path);
			ArrayList<String> logFileNames = new ArrayList<String>();
			String[] allFiles = dir.list();
			if (allFiles != null){
				for (String name : allFiles){
					if (name.startsWith("CS") && name.endsWith(".log")) {
						logFileNames.add(name);
					}
				}
				logFiles.addAll(logFileNames);
			}
		}
	}
	
	private boolean openStream() {
		if (this.m_outputStream == null) {
			try {
				this.m_outputStream = new FileOutputStream(m_strFileName, /* append */ true );
				m_deactivated = false;
			} catch (IOException e) {
				Logger.getInstance().logDev("ClientLogSequences : " + e.getMessage());
				// From here on, write, readAndClose and delete throw and log an IOException,
				// isEmpty is true, and the file name is null.
				m_deactivated = true;
				m_outputStream = null;
				m_context = -1L;
				m_strFileName = null;
			}
		}
		return (!m_deactivated);
	}

	private String buildFileName() {
		StringBuilder sbFileName = new StringBuilder();
		// For context 7 this yields the cache directory, the separator, then CS7.log.
		sbFileName.append(CacheManager.getRiaCacheDirectory()).append(FileSeparator.getSeparator()).append("CS").append(m_context).append(".log");
		return sbFileName.toString();
	}
}
