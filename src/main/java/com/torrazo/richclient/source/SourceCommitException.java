package com.torrazo.richclient.source;

/** The application's sources could not be made consistent with the local data, so it cannot start. */
public class SourceCommitException extends Exception {

	public SourceCommitException(String message, Throwable cause) {
		super(message, cause);
	}
}
