package com.torrazo.richclient.files;

public class Trace {

	static public void write(String s) {
		// Both methods discard their text.
		writeLine(s);
	}

	static public void writeLine(String s) {
		// tracing output is disabled
	}
}
