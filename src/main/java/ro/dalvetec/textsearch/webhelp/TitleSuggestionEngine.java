package ro.dalvetec.textsearch.webhelp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.IndexSearcher;

import ro.dalvetec.textsearch.IndexerEngine;
import ro.dalvetec.textsearch.completion.CompletionOptions;
import ro.dalvetec.textsearch.completion.PhraseCompletionEngine;
import ro.dalvetec.textsearch.completion.ScoredCompletion;

/**
 * Suggests searches that complete the typed text with the words that follow it in the page titles.
 */
public class TitleSuggestionEngine extends PhraseCompletionEngine {

  private final List<String> stopWords;

  /**
   * @param stopWords The stop words trimmed from the end of a suggestion, null for the English ones.
   */
  public TitleSuggestionEngine(String searchFieldName, IndexSearcher searcher, Analyzer searchingAnalyzer, List<String> stopWords) {
    super(searchFieldName, searcher, searchingAnalyzer);
    // Built from IndexerEngine's English list when none is given.
    this.stopWords = stopWords != null ? stopWords : Arrays.asList(IndexerEngine.getStopWordsForLanguage("en"));
  }

  /**
   * @return A mutable list of suggestions: the prefix followed by a title completion.
   */
  public List<SearchSuggestion> getSuggestions(String prefix, CompletionOptions completionOptions) throws IOException {
    List<SearchSuggestion> suggestions = new ArrayList<>();
    for (ScoredCompletion completion : getCompletions(prefix, completionOptions)) {
      String[] tokens = completion.getTokens();
      int length = tokens.length;
      // Trims trailing stop words only, so "desktop client to" becomes "desktop client"; contains
      // is case-sensitive.
      while (length > 0 && stopWords.contains(tokens[length - 1])) {
        length--;
      }
      // A completion made only of stop words gives no suggestion.
      if (length > 0) {
        // The prefix is kept as given and joined to the completion with single spaces.
        suggestions.add(new SearchSuggestion(prefix + " " + String.join(" ", Arrays.copyOf(tokens, length))));
      }
    }
    return suggestions;
  }
}
