/*
 * Lists keyword terms that begin with the typed prefix. It seeks the merged terms of the keywords
 * field to the first term not below the normalized prefix, then reads forward in sorted byte
 * order. The walk stops at the first term without the prefix, at the end of the terms, or at the
 * maximum number of completions.
 */
package ro.dalvetec.textsearch.webhelp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.MultiTerms;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.StringHelper;

import ro.dalvetec.textsearch.completion.CompletionOptions;

/**
 * Suggests the page keywords that start with the typed text.
 */
public class KeywordsSuggestionsEngine {

  private static final String KEYWORDS_FIELD = "__lc_keywords__";

  private final IndexSearcher searcher;
  private final Analyzer analyzer;

  public KeywordsSuggestionsEngine(IndexSearcher searcher, Analyzer analyzer) {
    this.searcher = searcher;
    this.analyzer = analyzer;
  }

  /**
   * @return The keywords that start with the prefix, at most the maximum number of completions.
   */
  public List<SearchSuggestion> getCompletions(String prefix, CompletionOptions completionOptions) throws IOException {
    List<SearchSuggestion> suggestions = new ArrayList<>();
    // This is null when no segment has the field; the list then stays empty, as it does for a null
    // prefix.
    Terms terms = MultiTerms.getTerms(searcher.getIndexReader(), KEYWORDS_FIELD);
    if (prefix != null && terms != null) {
      // normalize applies the analyzer's normalization without tokenizing, so the prefix is in the
      // same form as the indexed keywords.
      BytesRef prefixBytes = analyzer.normalize(KEYWORDS_FIELD, prefix);
      TermsEnum termsEnum = terms.iterator();
      // seekCeil lands on the prefix itself or the next larger term; END means every term sorts
      // below the prefix.
      if (termsEnum.seekCeil(prefixBytes) != TermsEnum.SeekStatus.END) {
        BytesRef term = termsEnum.term();
        // Terms with the prefix are contiguous in sorted order, so the first term without it ends
        // the walk; next() returns null after the last term.
        while (term != null && StringHelper.startsWith(term, prefixBytes)
            && suggestions.size() < completionOptions.getMaximumNumberOfCompletions()) {
          suggestions.add(new SearchSuggestion(term.utf8ToString()));
          term = termsEnum.next();
        }
      }
    }
    return suggestions;
  }
}
