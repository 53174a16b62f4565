package com.torrazo.richclient.offline.schema.repository;

/** Gives the content of a source the repository refers to. */
public interface BytesProvider {

	byte[] getBytes(String key);
}
