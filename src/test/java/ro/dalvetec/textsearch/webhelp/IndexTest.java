/*
 * Indexes a test site and checks the stored, keyword, completion and vector fields of one page. It
 * then checks how re-indexing counts pages as indexed, unchanged or failed as the site map's
 * modification times change. The helper counts builds the expected map of the three results.
 */
package ro.dalvetec.textsearch.webhelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.util.BytesRef;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ro.dalvetec.textsearch.FieldConstants;
import ro.dalvetec.textsearch.IndexerEngine.IndexingResult;
import ro.dalvetec.textsearch.SearchOptions;

public class IndexTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static Map<IndexingResult, Integer> counts(int indexed, int unchanged, int failed) {
    // All three results are listed, zeros included, and map equality compares every entry.
    return Map.of(IndexingResult.INDEXED, indexed, IndexingResult.UNCHANGED, unchanged, IndexingResult.FAILED, failed);
  }

  @Test
  public void indexesEachPageWithItsFields() throws Exception {
    TestSite site = new TestSite(tmp, TestSite.CONCEPTS);
    assertEquals(counts(3, 0, 0), site.index());

    try (DirectoryReader reader = site.openIndex()) {
      IndexSearcher searcher = new IndexSearcher(reader);
      // The page is found by its external URL in the URI field, taking the first hit.
      int docId = searcher.search(new TermQuery(new Term("__uri__", site.url("install.html").toExternalForm())), 1).scoreDocs[0].doc;
      Document doc = searcher.doc(docId);
      assertEquals("Install the server", doc.get("title"));
      assertEquals("How to install the server on Linux.", doc.get("shortdesc"));
      assertEquals("quickstart", doc.get("label"));
      // The keyword is indexed as one whole term, spaces included, so a term query on the full
      // phrase finds it.
      assertEquals(1, searcher.count(new TermQuery(new Term("__lc_keywords__", "installation guide"))));
      // The completion terms keep punctuation and mark the block ends.
      TermsEnum terms = reader.getTermVector(docId, "__lc_completion_terms__").iterator();
      assertTrue(terms.seekExact(new BytesRef("package.")));
      // The block-end marker is checked as a term of its own.
      assertTrue(terms.seekExact(new BytesRef("\003")));
      for (String field : FieldConstants.EMBEDDING_FIELDS) {
        // Each embedding field must have vectors in the first segment.
        assertNotNull(field, reader.leaves().get(0).reader().getFloatVectorValues(field));
      }
    }
  }

  @Test
  public void reindexesOnlyChangedPagesAndReportsFailures() throws Exception {
    TestSite site = new TestSite(tmp, null);
    site.index();
    // The text of the ignored navigation class is not indexed.
    assertEquals(0, site.engine.search("home", new SearchOptions()).getTotalHits());
    // A second run with nothing changed reports every page unchanged.
    assertEquals(counts(0, 3, 0), site.index());

    URL missing = site.url("missing.html");
    // Raising a page's site-map time makes it indexed again; the listed page that cannot be
    // fetched counts as failed, and its URL is reported.
    site.siteMap.put(site.url("install.html"), 2000L);
    site.siteMap.put(missing, 2000L);
    // The counts are one re-indexed, two unchanged and one failed.
    assertEquals(counts(1, 2, 1), site.index());
    assertEquals(List.of(missing), site.errors);

    // Replacing the site-map resources with one newer entry re-indexes only that page, and the
    // counts hold no unchanged or failed pages.
    site.engine.setSiteMapResources(Map.of(site.url("client.html"), 3000L));
    assertEquals(counts(1, 0, 0), site.index());
    try (DirectoryReader reader = site.openIndex()) {
      // Changed pages replace their documents.
      assertEquals(3, reader.numDocs());
    }
  }
}
