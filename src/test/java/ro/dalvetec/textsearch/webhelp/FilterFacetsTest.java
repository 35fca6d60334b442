/*
 * Checks that filtering the facets file keeps only the dimensions present in the taxonomy index,
 * and that a missing taxonomy or facets file is handled without an exception.
 */
package ro.dalvetec.textsearch.webhelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ro.dalvetec.textsearch.IndexerEngine.IndexingResult;
import ro.dalvetec.textsearch.SearchOptions;

public class FilterFacetsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void keepsOnlyTheDimensionsOfTheTaxonomy() throws Exception {
    TestSite site = new TestSite(tmp, null);
    File facetsFile = new File(site.indexDir, "facets.json");
    // No taxonomy index yet: logged, the file stays.
    site.engine.filterFacets();
    // Before indexing, the file keeps its original spacing, which shows it was not rewritten.
    assertEquals("[\"os\", \"product\", \"version\"]", Files.readString(facetsFile.toPath()).trim());

    site.index();
    site.engine.filterFacets();
    // After indexing, "version" is gone and the file is rewritten as compact JSON with no trailing
    // newline, so it is compared untrimmed.
    assertEquals("[\"os\",\"product\"]", Files.readString(facetsFile.toPath()));
  }

  @Test
  public void indexesHierarchicalRepeatedFacetsWithoutFacetsFile() throws Exception {
    TestSite site = new TestSite(tmp, null);
    assertTrue(new File(site.indexDir, "facets.json").delete());
    // Indexing still succeeds for all three pages without the file, since each dimension falls
    // back to the default hierarchical, multi-valued configuration.
    assertEquals(3, (int) site.index().get(IndexingResult.INDEXED));
    // No facets file: logged, nothing thrown; no dimension is counted.
    site.engine.filterFacets();
    // An empty facets map means no dimension is reported for the search.
    assertEquals(Map.of(), site.engine.search("server", new SearchOptions()).getFacetsToMatchingDocuments());
  }
}
