/*
 * Exercises the web-help search engine against a freshly indexed copy of the example site. Before
 * each test a new TestSite is built in a temporary folder and indexed, so every search runs on a
 * complete index. Each test then searches through helpers that build SearchOptions and reduce hits
 * to page file names. The tests cover keyword ranking, wildcards and parse errors, semantic search
 * with a toy embedding provider, label scope, facet narrowing and counting, resource filtering,
 * highlighting, deleted pages and the clause-limit retry.
 */
package ro.dalvetec.textsearch.webhelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.IndexSearcher;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ro.dalvetec.textsearch.SearchOptions;
import ro.dalvetec.textsearch.SearchResult;

public class SearchTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private TestSite site;

  @Before
  public void indexSite() throws Exception {
    site = new TestSite(tmp, null);
    site.index();
  }

  private List<String> pages(SearchResult result) {
    // Reduces each hit to the last segment of its URI, so assertions compare page names in ranking
    // order whatever the temporary folder is.
    return result.getHits().stream().map(hit -> new File(hit.getUri()).getName()).collect(Collectors.toList());
  }

  private SearchResult search(String text, String facets) throws Exception {
    SearchOptions options = new SearchOptions();
    // An empty string selects no facets; facets are dimension/path values joined by semicolons, as
    // in the facet test.
    options.setFacets(facets);
    return site.engine.search(text, options);
  }

  @Test
  public void findsPagesByKeywordsBestFirst() throws Exception {
    SearchResult result = search("install server", "");
    assertEquals(List.of("install.html", "configure.html", "client.html"), pages(result));
    assertEquals(3, result.getTotalHits());
    assertEquals("Install the server", result.getHits().get(0).getTitle());
    // A trailing wildcard matches only install.html, while a dangling AND must raise the query
    // parser's ParseException rather than return an empty result.
    assertEquals(List.of("install.html"), pages(search("inst*", "")));
    assertThrows(ParseException.class, () -> search("install AND", ""));
  }

  @Test
  public void findsNearPagesSemantically() throws Exception {
    // Without an embedding provider, a word that appears on no page finds nothing; the site is
    // then rebuilt in new folders with CONCEPTS and reindexed.
    assertEquals(0, search("deployment", "").getTotalHits());
    site = new TestSite(tmp, TestSite.CONCEPTS);
    site.index();
    assertEquals("install.html", pages(search("deployment", "")).get(0));
  }

  @Test
  public void findsPagesInLabel() throws Exception {
    SearchOptions options = new SearchOptions();
    options.setSearchScope(SearchOptions.SearchScope.IN_LABEL);
    assertEquals(List.of("install.html"), pages(site.engine.search("quickstart", options)));
  }

  @Test
  public void narrowsByFacetsAndCountsEachDimensionWithoutItsSelection() throws Exception {
    // Two values in the same dimension widen the match to 3 pages, whereas values in different
    // dimensions narrow it to their intersection.
    assertEquals(3, search("the", "os/linux;os/windows").getTotalHits());
    SearchResult result = search("the", "os/windows;product/server");
    assertEquals(List.of("configure.html"), pages(result));
    // The os counts still include linux values although only windows is selected, and
    // product/client is counted although server is selected, because each dimension is counted
    // without its own selection.
    assertEquals(Map.of("os/linux", 2, "os/linux/debian", 1, "os/linux/ubuntu", 1, "os/windows", 1,
        "product/server", 1, "product/client", 1), result.getFacetsToMatchingDocuments());
  }

  @Test
  public void keepsOnlySelectedResources() throws Exception {
    SearchOptions options = new SearchOptions();
    // The resource is the decoded external form of the page URL, so it must match how the engine
    // stores page URIs; other pages also contain server, but only client.html is kept.
    options.setSelectedResources(List.of(URLDecoder.decode(site.url("client.html").toExternalForm(), StandardCharsets.UTF_8)));
    SearchResult result = site.engine.search("server", options);
    assertEquals(List.of("client.html"), pages(result));
    assertEquals(1, result.getTotalHits());
  }

  @Test
  public void highlightsEscapedTitlesAndDescriptions() throws Exception {
    SearchOptions options = new SearchOptions();
    options.setHighlighting(true);
    SearchResult result = site.engine.search("Server settings", options);
    // Query tokens come back lower-cased.
    assertEquals(List.of("server", "settings"), result.getCleanSearchQueryTokens());
    SearchResult.Hit hit = result.getHits().get(0);
    assertEquals("Configure the <span class=\"highlight\">server</span>", hit.getTitle());
    // The ampersand is escaped to &amp; while the highlight spans stay as raw markup.
    assertEquals("Change the <span class=\"highlight\">server</span> <span class=\"highlight\">settings</span> on Windows &amp; Linux.",
        hit.getShortDescription());
    // The wildcard query in?tal* highlights the whole matched word Install.
    assertEquals("<span class=\"highlight\">Install</span> the server", site.engine.search("in?tal*", options).getHits().get(0).getTitle());
  }

  @Test
  public void dropsDeletedPagesFromResultAndIndex() throws Exception {
    // The page file is removed after indexing, so the search must both omit it and delete its
    // document, leaving two in the index.
    assertTrue(new File(site.dir, "configure.html").delete());
    SearchResult result = search("server", "");
    assertEquals(List.of("install.html", "client.html"), pages(result));
    assertEquals(2, result.getTotalHits());
    try (DirectoryReader reader = site.openIndex()) {
      assertEquals(2, reader.numDocs());
    }
  }

  @Test
  public void retriesWithoutWildcardScoringOnTooManyClauses() throws Exception {
    int maxClauseCount = IndexSearcher.getMaxClauseCount();
    // With a limit of 8 clauses, the expansion of s* exceeds it, yet all 3 pages must still come
    // back. The limit is static and shared, so it is restored in finally.
    IndexSearcher.setMaxClauseCount(8);
    try {
      assertEquals(3, search("s*", "").getTotalHits());
    } finally {
      IndexSearcher.setMaxClauseCount(maxClauseCount);
    }
  }
}
