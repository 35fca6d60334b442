/*
 * Indexes every HTML page at the top of a site folder into a temporary index and then runs sample
 * searches, prints them, and asks for completions. The main method builds a map from each page's
 * URL to its modification time and copies the site's facets.json beside the index. It then hands
 * both to the engine together with a toy embedding provider, and indexes twice. The print helper
 * writes out each search result.
 */
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ro.dalvetec.textsearch.IndexingOptions;
import ro.dalvetec.textsearch.SearchOptions;
import ro.dalvetec.textsearch.SearchResult;
import ro.dalvetec.textsearch.completion.CompletionOptions;
import ro.dalvetec.textsearch.webhelp.WebHelpIndexerEngine;
import ro.dalvetec.textsearch.webhelp.embeddings.IEmbedding;
import ro.dalvetec.textsearch.webhelp.embeddings.IEmbeddingProvider;
import ro.dalvetec.textsearch.xml.XMLOptions;

/**
 * Uses the library as a help server would: indexes a site folder, then searches it.
 * Usage: java -cp CLASSPATH example/SearchExample.java SITE_DIR "search text"
 */
public class SearchExample {

  /**
   * The caller's stand-in for an embedding model: hashed word vectors of unit length.
   */
  static class HashedWordsEmbeddingProvider implements IEmbeddingProvider {
    public boolean isSemanticSearchEnabled() {
      return true;
    }

    public IEmbedding createEmbeddings(String text) {
      float[] vector = new float[64];
      // Lower-cases the text and splits it on runs of non-word characters, so "Click the
      // OK-button" gives click, the, ok, button.
      for (String word : text.toLowerCase().split("\\W+")) {
        if (!word.isEmpty()) {
          // floorMod keeps the bucket in 0..63 even when hashCode is negative; words sharing a
          // bucket add up.
          vector[Math.floorMod(word.hashCode(), vector.length)] += 1;
        }
      }
      double norm = 0;
      for (float value : vector) {
        norm += value * value;
      }
      for (int i = 0; i < vector.length; i++) {
        // Scales to unit length: three words in three distinct buckets each become 1/sqrt(3),
        // about 0.577. Text with no words gives the unit vector on the first axis, which avoids
        // dividing by zero.
        vector[i] = norm == 0 ? (i == 0 ? 1 : 0) : (float) (vector[i] / Math.sqrt(norm));
      }
      return () -> vector;
    }

    public List<IEmbedding> createEmbeddings(List<String> texts) {
      List<IEmbedding> embeddings = new ArrayList<>();
      texts.forEach(text -> embeddings.add(createEmbeddings(text)));
      return embeddings;
    }
  }

  /**
   * Needs two arguments, the site folder and the search text, or it fails on args.
   */
  public static void main(String[] args) throws Exception {
    File site = new File(args[0]);
    String query = args[1];

    // The site map: each page and the time it was last modified.
    Map<URL, Long> siteMap = new LinkedHashMap<>();
    // Only .html files directly in the folder are taken; subfolders are not walked.
    for (File page : site.listFiles((dir, name) -> name.endsWith(".html"))) {
      siteMap.put(page.toURI().toURL(), page.lastModified());
    }

    // A fresh index folder, with the taxonomy and the facets configuration beside it.
    File indexDir = Files.createTempDirectory("textsearch").toFile();
    // Fails if the site folder has no facets.json, or if the index folder already holds one.
    Files.copy(new File(site, "facets.json").toPath(), new File(indexDir, "facets.json").toPath());
    IndexingOptions indexingOptions = new IndexingOptions();
    indexingOptions.setTaxonomyDirectoryFile(new File(indexDir, "taxonomy"));

    WebHelpIndexerEngine engine = new WebHelpIndexerEngine(indexDir, new XMLOptions(), indexingOptions,
        siteMap, List.of("nav"), new HashedWordsEmbeddingProvider());

    URL installPage = new File(site, "install.html").toURI().toURL();
    // Indexes twice and prints the map of counts each time, so the two runs can be compared. Only
    // install.html gets the label property "quickstart", which the label search below looks for.
    for (int run = 1; run <= 2; run++) {
      System.out.println("Index run " + run + ": " + engine.index(
          url -> url.equals(installPage) ? Map.of("label", "quickstart") : Map.of(),
          (url, e) -> System.out.println("Could not index " + url + ": " + e)));
    }

    engine.filterFacets();
    // Reads back the copy in the index folder, after filterFacets has run.
    System.out.println("Facets kept: " + Files.readString(new File(indexDir, "facets.json").toPath()));

    SearchOptions options = new SearchOptions();
    options.setHighlighting(true);
    print("Search '" + query + "'", engine.search(query, options));

    // Reuses the same options, so highlighting stays on; the facet is given as dim/path.
    options.setFacets("os/linux");
    print("Search '" + query + "' in os/linux", engine.search(query, options));

    // A fresh options object, so this search has highlighting off and no facets.
    SearchOptions labelOptions = new SearchOptions();
    labelOptions.setSearchScope(SearchOptions.SearchScope.IN_LABEL);
    print("Pages labelled 'quickstart'", engine.search("quickstart", labelOptions));

    CompletionOptions completionOptions = new CompletionOptions();
    System.out.println("Search suggestions for 'install': " + engine.getSearchSuggestions("install", completionOptions));
    System.out.println("Completions of 'click the': " + engine.getCompletions("click the", completionOptions));
  }

  private static void print(String heading, SearchResult result) {
    System.out.println(heading + ": " + result.getTotalHits() + " hits");
    for (SearchResult.Hit hit : result.getHits()) {
      System.out.printf("  %.3f %s <%s>%n        %s%n", hit.getScore(), hit.getTitle(), hit.getUri(), hit.getShortDescription());
    }
    System.out.println("  clean query tokens: " + result.getCleanSearchQueryTokens());
    System.out.println("  facet counts: " + result.getFacetsToMatchingDocuments());
  }
}
