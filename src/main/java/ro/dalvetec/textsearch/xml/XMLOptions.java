package ro.dalvetec.textsearch.xml;

/**
 * The options used when parsing the pages.
 */
public class XMLOptions {

  /**
   * The charset of a page whose connection names none.
   */
  private String charset = "UTF-8";

  public XMLOptions() {
  }

  /**
   * Copy constructor.
   * @param other The options to copy.
   */
  public XMLOptions(XMLOptions other) {
    // Copies every field, so a new field must be added here too.
    this.charset = other.charset;
  }

  public String getCharset() {
    return charset;
  }
}
