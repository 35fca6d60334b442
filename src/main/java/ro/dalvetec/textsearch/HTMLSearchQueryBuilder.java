package ro.dalvetec.textsearch;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.MultiTermQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryVisitor;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.util.automaton.ByteRunAutomaton;

/**
 * Builds the keywords query of a search over the text fields of the pages.
 */
public class HTMLSearchQueryBuilder {

  /**
   * Every field here needs an entry in BOOSTS.
   */
  private static final String[] FIELDS = {"title", "shortdesc", "keywords", "text"};

  /**
   * A title match weighs four times a text match, and a keywords match three times.
   */
  private static final Map<String, Float> BOOSTS = Map.of("title", 4f, "shortdesc", 2f, "keywords", 3f, "text", 1f);

  private final Analyzer analyzer;
  private final String searchText;
  private final boolean activateWildcardScoring;
  private Query query;

  public HTMLSearchQueryBuilder(Analyzer analyzer, String searchText, SearchOptions searchOptions, boolean activateWildcardScoring) {
    this.analyzer = analyzer;
    this.searchText = searchText;
    this.activateWildcardScoring = activateWildcardScoring;
  }

  /**
   * @return The query parsed from the search text.
   * @throws ParseException When the query parser rejects the text.
   */
  public Query getQuery() throws ParseException {
    // Parsed once and cached; a ParseException leaves the query null, so the next call parses
    // again.
    if (query == null) {
      MultiFieldQueryParser parser = new MultiFieldQueryParser(FIELDS, analyzer, BOOSTS);
      // Scoring the wildcard expansions rewrites them to one boolean clause per matching term.
      parser.setMultiTermRewriteMethod(activateWildcardScoring
          ? MultiTermQuery.SCORING_BOOLEAN_REWRITE : MultiTermQuery.CONSTANT_SCORE_REWRITE);
      query = parser.parse(searchText);
    }
    return query;
  }

  /**
   * @return A regular expression that matches the analysed terms of the query.
   * @throws ParseException When the query parser rejects the text.
   */
  public String getTermMatchingPattern() throws ParseException {
    Set<String> patterns = new LinkedHashSet<>();
    getQuery().visit(new QueryVisitor() {
      @Override
      public void consumeTerms(Query q, Term... terms) {
        for (Term term : terms) {
          // Quoted so regular expression characters in a term match literally.
          patterns.add(Pattern.quote(term.text()));
        }
      }

      @Override
      public void consumeTermsMatching(Query q, String field, Supplier<ByteRunAutomaton> automaton) {
        // Wildcard and prefix queries arrive here; visitLeaf turns them into patterns.
        visitLeaf(q);
      }

      @Override
      public void visitLeaf(Query q) {
        if (q instanceof WildcardQuery) {
          // Pattern.quote wraps the text in \Q...\E; each wildcard closes the quote, inserts its
          // regex and reopens it. "inst*" gives \Qinst\E.*\Q\E, which matches "install".
          patterns.add(Pattern.quote(((WildcardQuery) q).getTerm().text())
              .replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"));
        } else if (q instanceof PrefixQuery) {
          // The prefix is matched literally, then followed by any characters.
          patterns.add(Pattern.quote(((PrefixQuery) q).getPrefix().text()) + ".*");
        }
      }
    });
    // The alternation matches any of the patterns, each kept once in the order the terms were
    // visited.
    return String.join("|", patterns);
  }
}
