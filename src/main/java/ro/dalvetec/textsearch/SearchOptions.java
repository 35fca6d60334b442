package ro.dalvetec.textsearch;

import java.util.Collections;
import java.util.List;

/**
 * The options of a search.
 */
public class SearchOptions {

  /**
   * Where the search text is looked for.
   */
  public enum SearchScope {
    /**
     * The pages' text, keywords and semantics.
     */
    EVERYWHERE,
    /**
     * The pages whose label property equals the search text.
     */
    IN_LABEL
  }

  /**
   * By default the search looks everywhere.
   */
  private SearchScope searchScope = SearchScope.EVERYWHERE;

  /**
   * The selected facets, ";"-separated, each of the form dim/path.
   */
  private String facets = "";

  /**
   * Off by default.
   */
  private boolean highlighting;

  /**
   * The decoded URIs of the pages to search in; empty for all pages.
   */
  private List<String> selectedResources = Collections.emptyList();

  public SearchScope getSearchScope() {
    return searchScope;
  }

  public void setSearchScope(SearchScope searchScope) {
    this.searchScope = searchScope;
  }

  public String getFacets() {
    return facets;
  }

  /**
   * "os/linux" selects dim "os" with path "linux"; several are joined by ";".
   */
  public void setFacets(String facets) {
    this.facets = facets;
  }

  public boolean isHighlighting() {
    return highlighting;
  }

  public void setHighlighting(boolean highlighting) {
    this.highlighting = highlighting;
  }

  /**
   * Empty means every page is searched.
   */
  public List<String> getSelectedResources() {
    return selectedResources;
  }

  /**
   * Kept as given, so later changes to the caller's list show here.
   */
  public void setSelectedResources(List<String> selectedResources) {
    this.selectedResources = selectedResources;
  }
}
