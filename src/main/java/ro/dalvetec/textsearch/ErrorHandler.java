package ro.dalvetec.textsearch;

import java.net.URL;

/**
 * Told of each page that could not be indexed.
 */
public interface ErrorHandler {

  /**
   * @param url The page that could not be indexed.
   * @param exception Why it could not be indexed.
   */
  void handleError(URL url, Exception exception);
}
