package ro.dalvetec.textsearch;

/**
 * Thrown when the taxonomy index of the facets cannot be opened.
 */
public class TaxonomyIndexNotFoundException extends Exception {

  private static final long serialVersionUID = 1L;

  public TaxonomyIndexNotFoundException(String message, Throwable cause) {
    super(message, cause);
  }
}
