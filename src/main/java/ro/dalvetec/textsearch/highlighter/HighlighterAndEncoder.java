package ro.dalvetec.textsearch.highlighter;

import java.io.IOException;

/**
 * Encodes a text for HTML and marks the words that match the search.
 */
public interface HighlighterAndEncoder {

  /**
   * @param text The text, may be null.
   * @param termMatchingPattern A regular expression matching the analysed terms to mark.
   * @return The encoded text with the matching words marked, or null for a null text.
   * @throws IOException When the text cannot be analysed.
   */
  String highlight(String text, String termMatchingPattern) throws IOException;
}
