/*
 * Tests phrase completions and search suggestions against an indexed test site and a small
 * in-memory index. They cover title and keyword suggestions, completions with and without the trie
 * or accumulators, a field with position gaps, and how the trie merges shared first tokens.
 */
package ro.dalvetec.textsearch.webhelp;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.StopAnalyzer;
import org.apache.lucene.analysis.en.EnglishAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.apache.lucene.store.Directory;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ro.dalvetec.textsearch.completion.Completion;
import ro.dalvetec.textsearch.completion.CompletionOptions;
import ro.dalvetec.textsearch.completion.PhraseCompletionEngine;
import ro.dalvetec.textsearch.completion.RawCompletion;
import ro.dalvetec.textsearch.completion.ScoredCompletion;
import ro.dalvetec.textsearch.completion.trie.SimilarityTrie;

public class CompletionsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private TestSite site;

  @Before
  public void indexSite() throws Exception {
    site = new TestSite(tmp, null);
    // Runs before every test, in a new temporary folder from the rule, so tests share no index
    // state.
    site.index();
  }

  /**
   * Joins each completion's tokens with spaces so results compare as plain strings, keeping the
   * engine's order.
   */
  private List<String> completions(String prefix, CompletionOptions options) throws Exception {
    return site.engine.getCompletions(prefix, options).stream()
        .map(completion -> String.join(" ", completion.getTokens())).collect(Collectors.toList());
  }

  @Test
  public void suggestsTitlesAndKeywords() throws Exception {
    CompletionOptions options = new CompletionOptions();
    // The expected list holds a title completion of the prefix followed by the keyword
    // "installation guide", and its order is part of the check.
    assertEquals(List.of(new SearchSuggestion("install the server"), new SearchSuggestion("installation guide")),
        site.engine.getSearchSuggestions("Install", options));
    // "desktop client to" loses its trailing stop word.
    assertEquals(List.of(new SearchSuggestion("desktop client")), site.engine.getSearchSuggestions("desktop", options));
    // A null prefix gives an empty list rather than an exception.
    assertEquals(List.of(), site.engine.getSearchSuggestions(null, options));
    assertEquals(List.of(), site.engine.getSearchSuggestions("unknown", options));
  }

  @Test
  public void completesPhrasesUpToPunctuationAndBlockEnds() throws Exception {
    CompletionOptions options = new CompletionOptions();
    // Without the trie the raw completions are compared, so each phrase after "click the" appears
    // whole.
    options.setUseTrie(false);
    // "port 8080 field and" ends with a digit token and is dropped; "start the" loses its stop word.
    Set<String> expected = Set.of("install button to start", "finish button.", "save button.", "connect button.", "help");
    // The results are compared as sets, so their order is not checked here.
    assertEquals(expected, Set.copyOf(completions("click the", options)));
    // No page holds "unknown click the": its leading word is dropped.
    assertEquals(expected, Set.copyOf(completions("unknown click the", options)));
    // The path that reads the whole document must give the same set.
    options.setUseAccumulators(false);
    assertEquals(expected, Set.copyOf(completions("click the", options)));
    // The raw completions are cut to the maximum number, in page order, then filtered.
    options.setMaximumNumberOfCompletions(3);
    // Three raw completions are kept and one of them is filtered out, leaving two.
    assertEquals(List.of("connect button.", "help"), completions("click the", options));
  }

  @Test
  public void completesAFieldWithPositionGaps() throws Exception {
    // Stop word removal leaves position 1 ("the") empty, so the last token sits at 3 of 3 terms.
    FieldType withPositions = new FieldType(TextField.TYPE_NOT_STORED);
    // The term vectors store positions, and the field text is not stored.
    withPositions.setStoreTermVectors(true);
    withPositions.setStoreTermVectorPositions(true);
    // The stop analyzer drops "the" but keeps its position slot, giving "click" 0, "save" 2 and
    // "button" 3.
    Analyzer analyzer = new StopAnalyzer(EnglishAnalyzer.ENGLISH_STOP_WORDS_SET);
    Document doc = new Document();
    doc.add(new Field("text", "click the save button", withPositions));
    try (Directory dir = new ByteBuffersDirectory()) {
      try (IndexWriter writer = new IndexWriter(dir, new IndexWriterConfig(analyzer))) {
        writer.addDocument(doc);
      }
      try (DirectoryReader reader = DirectoryReader.open(dir)) {
        PhraseCompletionEngine engine = new PhraseCompletionEngine("text", new IndexSearcher(reader), analyzer);
        CompletionOptions options = new CompletionOptions();
        options.setUseTrie(false);
        // Both extraction paths run on the same index and must give the same single completion.
        for (boolean useAccumulators : new boolean[] {true, false}) {
          options.setUseAccumulators(useAccumulators);
          // The completion after "save" is "button" alone, the term at the last position, 3.
          assertEquals(List.of("button"), engine.getCompletions("save", options).stream()
              .map(completion -> String.join(" ", completion.getTokens())).collect(Collectors.toList()));
        }
      }
    }
  }

  @Test
  public void mergesSharedFirstWordsWithTheTrie() throws Exception {
    CompletionOptions options = new CompletionOptions();
    // The trie is on by default, so the merged completions are cut to three.
    options.setMaximumNumberOfCompletions(3);
    List<ScoredCompletion> completions = site.engine.getCompletions("the", options);
    assertEquals(3, completions.size());
    assertEquals("server", String.join(" ", completions.get(0).getTokens()));
    // A score of 4 means four raw completions after "the" begin with "server" and part or end
    // right after it.
    assertEquals(4f, completions.get(0).getScore(), 0f);
  }

  @Test
  public void trieStopsWhereCompletionsPart() {
    // "start the" ends where "start the setup" goes on, so the walk from "start" stops at "the"
    // with count 2.
    List<Completion> raw = List.of(new RawCompletion(new String[] {"stop"}),
        new RawCompletion(new String[] {"start", "the", "setup"}), new RawCompletion(new String[] {"start", "the"}));
    // ScoredCompletion equality ignores the score, so this checks the tokens and their order; that
    // order follows the scores 2 then 1.
    assertEquals(List.of(new ScoredCompletion(2, new String[] {"start", "the"}), new ScoredCompletion(1, new String[] {"stop"})),
        new SimilarityTrie(raw, new CompletionOptions()).computeBestCompletions());
  }
}
