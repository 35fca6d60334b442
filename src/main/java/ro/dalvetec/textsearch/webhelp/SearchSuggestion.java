/*
 * Wraps a suggested search text; equality, hash and string form all come from the text alone, so
 * lists of suggestions compare by their texts.
 */
package ro.dalvetec.textsearch.webhelp;

/**
 * A suggested search text.
 */
public class SearchSuggestion {

  private final String text;

  public SearchSuggestion(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  @Override
  public boolean equals(Object obj) {
    // Only the exact text counts, case and spacing included.
    return obj instanceof SearchSuggestion && text.equals(((SearchSuggestion) obj).text);
  }

  @Override
  public int hashCode() {
    return text.hashCode();
  }

  @Override
  public String toString() {
    return text;
  }
}
