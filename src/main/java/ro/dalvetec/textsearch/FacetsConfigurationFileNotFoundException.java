package ro.dalvetec.textsearch;

/**
 * Thrown when the JSON facets configuration file does not exist.
 */
public class FacetsConfigurationFileNotFoundException extends Exception {

  /**
   * Fixed serial version; change it only when the serialized form changes.
   */
  private static final long serialVersionUID = 1L;

  public FacetsConfigurationFileNotFoundException(String message) {
    super(message);
  }
}
