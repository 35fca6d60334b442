package ro.dalvetec.textsearch;

import java.io.File;
import java.util.List;

/**
 * Options used when indexing.
 */
public class IndexingOptions {

  /**
   * The taxonomy index directory of the facets, null when the pages are indexed without facets.
   */
  private File taxonomyDirectoryFile;

  /**
   * The stop words, null for the English ones.
   */
  private List<String> stopWords;

  /**
   * "en" by default.
   */
  private String lang = "en";

  /**
   * Null disables facets: parse then adds no facet fields.
   */
  public File getTaxonomyDirectoryFile() {
    return taxonomyDirectoryFile;
  }

  public void setTaxonomyDirectoryFile(File taxonomyDirectoryFile) {
    this.taxonomyDirectoryFile = taxonomyDirectoryFile;
  }

  /**
   * Null means the English stop words.
   */
  public List<String> getStopWords() {
    return stopWords;
  }

  public String getLang() {
    return lang;
  }
}
