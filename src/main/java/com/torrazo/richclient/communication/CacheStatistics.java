package com.torrazo.richclient.communication;

import com.torrazo.support.MiscUtils;

/**
 * Statistics of the server requests.
 * This class uses synchronised blocks in order to guard the counters while queries / updates are made
 * to them.
 */
public class CacheStatistics {

  /** time of creation */
  private final long startTime;

  /** total requests */
  private long requestCount;
  private long totalTime;

  private long uploadBytes;
  private long downloadBytes;
  private long hitCount;
  private long missCount;
  private long compressedUploadBytes;
  private long compressedDownloadBytes;

  public CacheStatistics() {
    startTime = MiscUtils.currentTimeOffset();
  }

  /** gets the time elapsed since creation */
  public final long getElapsedTime() {
    return (MiscUtils.currentTimeOffset() - startTime);
  }

  /** Records a server request together with upload/download data sizes. */
  public final void recordRequest(long time, long upload, long download) {
    // The count and the totals change together under one lock, so a reader never sees a request
    // without its time and sizes.
    synchronized (this) {
      requestCount++;
      totalTime += time;
      uploadBytes += upload;
      downloadBytes += download;
    }
  }

  /** Number of requests to the server. */
  public final long getRequestCount() {
    synchronized (this) {
      return requestCount;
    }
  }

  /** Total time spent with server requests. */
  public final long getTotalTime() {
    synchronized (this) {
      return totalTime;
    }
  }

  public final long getHitCount() {
    synchronized (this) {
      return hitCount;
    }
  }

  public final long getMissCount() {
    synchronized (this) {
      return missCount;
    }
  }

  private long getUploadKb() {
    return uploadBytes / 1024;
  }

  public final long getCompressedUploadKb() {
    return compressedUploadBytes / 1024;
  }

  public final long getCompressedDownloadKb() {
    return compressedDownloadBytes / 1024;
  }

  private long getDownloadKb() {
    return downloadBytes / 1024;
  }

  /**
   * The figures are in whole kilobytes. For example, 10 KB sent as 4 KB compressed gives 60.0.
   * Below 1 KB the result is 0.0.
   */
  public final double getUploadSavingPercent() {
    return getUploadKb() > 0
        ? Math.round((double) ((getUploadKb() - getCompressedUploadKb()) * 100) / getUploadKb()) : 0.0;
  }

  public final double getDownloadSavingPercent() {
    return getDownloadKb() > 0
        ? Math.round((double) ((getDownloadKb() - getCompressedDownloadKb()) * 100) / getDownloadKb()) : 0.0;
  }

}
