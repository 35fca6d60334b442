/*
 * Carries the outcome of one search, with the matching pages best first plus their total. The hits
 * list and the total are filled directly by code in this package. The query tokens and the facet
 * counts are set through setters.
 */
package ro.dalvetec.textsearch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The result of a search.
 */
public class SearchResult {

  /**
   * A page that matches the search.
   */
  public static class Hit {
    private final String uri;
    private final String title;
    private final String shortDescription;
    private final float score;

    /**
     * Package-private, so callers outside this package only read hits.
     */
    Hit(String uri, String title, String shortDescription, float score) {
      this.uri = uri;
      this.title = title;
      this.shortDescription = shortDescription;
      this.score = score;
    }

    public String getUri() {
      return uri;
    }

    public String getTitle() {
      return title;
    }

    public String getShortDescription() {
      return shortDescription;
    }

    public float getScore() {
      return score;
    }
  }

  /**
   * The hits, best first.
   */
  final List<Hit> hits = new ArrayList<>();

  /**
   * The number of all the matching pages.
   */
  int totalHits;

  /**
   * Defaults to empty, so the getters return null only when a setter was given null.
   */
  private List<String> cleanSearchQueryTokens = Collections.emptyList();

  /**
   * The number of matching pages for each facet, by dim/path.
   */
  private Map<String, Integer> facetsToMatchingDocuments = Collections.emptyMap();

  public List<Hit> getHits() {
    // A read-only view: callers cannot change it, but they see any later removals made in this
    // package, such as stale pages.
    return Collections.unmodifiableList(hits);
  }

  public int getTotalHits() {
    // Counts all matching pages, kept apart from the list; code that removes hits lowers it by the
    // same number.
    return totalHits;
  }

  public List<String> getCleanSearchQueryTokens() {
    return cleanSearchQueryTokens;
  }

  public void setCleanSearchQueryTokens(List<String> cleanSearchQueryTokens) {
    this.cleanSearchQueryTokens = cleanSearchQueryTokens;
  }

  public Map<String, Integer> getFacetsToMatchingDocuments() {
    return facetsToMatchingDocuments;
  }

  public void setFacetsToMatchingDocuments(Map<String, Integer> facetsToMatchingDocuments) {
    this.facetsToMatchingDocuments = facetsToMatchingDocuments;
  }
}
