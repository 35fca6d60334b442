/*
 * Builds a test fixture over the example site. HTML pages are copied into one temporary folder and
 * JSON files into the index folder. Each HTML page URL is recorded in an ordered site map, and a
 * WebHelpIndexerEngine is built over both folders. index() must run before any search; it labels
 * install.html as quickstart and collects URLs whose indexing fails. CONCEPTS is a two-dimensional
 * embedding provider for semantic tests.
 */
package ro.dalvetec.textsearch.webhelp;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.store.FSDirectory;
import org.junit.rules.TemporaryFolder;

import ro.dalvetec.textsearch.IndexerEngine.IndexingResult;
import ro.dalvetec.textsearch.IndexingOptions;
import ro.dalvetec.textsearch.webhelp.embeddings.IEmbedding;
import ro.dalvetec.textsearch.webhelp.embeddings.IEmbeddingProvider;
import ro.dalvetec.textsearch.xml.XMLOptions;

/**
 * A copy of the example site in a temporary folder, and the engine that its caller builds over it.
 */
class TestSite {

  /**
   * Embeds words about installing on one axis and all other words on another, so that
   * "deployment" is near the install page without sharing a word with it.
   */
  static final IEmbeddingProvider CONCEPTS = new IEmbeddingProvider() {
    @Override
    public boolean isSemanticSearchEnabled() {
      return true;
    }

    @Override
    public IEmbedding createEmbeddings(String text) {
      // Counts words into two slots: slot 0 for words starting with install or equal to
      // deployment, slot 1 for the rest. For example, "install the server" gives (1, 2), and
      // dividing by hypot, √5, gives about (0.45, 0.89).
      float[] vector = new float[2];
      for (String word : text.toLowerCase().split("\\W+")) {
        vector[word.startsWith("install") || word.equals("deployment") ? 0 : 1]++;
      }
      float norm = (float) Math.hypot(vector[0], vector[1]);
      // The returned embedding builds a new unit-length array on each call.
      return () -> new float[] {vector[0] / norm, vector[1] / norm};
    }

    @Override
    public List<IEmbedding> createEmbeddings(List<String> texts) {
      List<IEmbedding> embeddings = new ArrayList<>();
      texts.forEach(text -> embeddings.add(createEmbeddings(text)));
      return embeddings;
    }
  };

  final File dir;
  final File indexDir;
  final Map<URL, Long> siteMap = new LinkedHashMap<>();
  final List<URL> errors = new ArrayList<>();
  final WebHelpIndexerEngine engine;

  TestSite(TemporaryFolder tmp, IEmbeddingProvider embeddingProvider) throws IOException {
    dir = tmp.newFolder();
    indexDir = tmp.newFolder();
    // Sorting makes the copy order, and so the site map's insertion order, the same on every run.
    File[] files = new File("example/site").listFiles();
    Arrays.sort(files);
    for (File file : files) {
      // JSON files go to the index folder and all others to the site folder.
      File target = new File(file.getName().endsWith(".json") ? indexDir : dir, file.getName());
      Files.copy(file.toPath(), target.toPath());
      if (file.getName().endsWith(".html")) {
        // Only HTML pages enter the site map, each with the same value 1000.
        siteMap.put(url(file.getName()), 1000L);
      }
    }
    IndexingOptions indexingOptions = new IndexingOptions();
    indexingOptions.setTaxonomyDirectoryFile(new File(indexDir, "taxonomy"));
    engine = new WebHelpIndexerEngine(indexDir, new XMLOptions(), indexingOptions, siteMap,
        List.of("navigation"), embeddingProvider);
  }

  URL url(String page) throws IOException {
    return new File(dir, page).toURI().toURL();
  }

  Map<IndexingResult, Integer> index() throws IOException {
    URL labelled = url("install.html");
    // The first function supplies extra fields per page: a label of quickstart for install.html
    // only, which the IN_LABEL test relies on. The second records each URL that fails.
    return engine.index(url -> url.equals(labelled) ? Map.of("label", "quickstart") : Map.of(),
        (url, e) -> errors.add(url));
  }

  DirectoryReader openIndex() throws IOException {
    // Opens the index subfolder that the engine writes, so tests can check its document count; the
    // caller must close the reader.
    return DirectoryReader.open(FSDirectory.open(new File(indexDir, "index").toPath()));
  }
}
