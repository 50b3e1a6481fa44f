package com.obtera.sandi.index.util;

/**
 * Exception raised by the indexer.
 */
public class IndexerException extends Exception {

  private static final long serialVersionUID = 228725858117433328L;

  /**
   * String form of the cause given at construction, or null if none was given.
   */
  private String details;

  public IndexerException(String message) {
    super(message);
  }

  /**
   * IndexerException imitation of a 'chained' exception: only the cause's string form is kept.
   * 
   * @param message
   * @param cause
   */
  public IndexerException(String message, Throwable cause) {
    // The cause is not chained, so getCause() returns null and its stack trace is lost.
    super(message);
    // A null cause throws NullPointerException here, so callers must pass one.
    this.details = cause.toString();
  }

  public String getDetails() {
    return details;
  }
}
