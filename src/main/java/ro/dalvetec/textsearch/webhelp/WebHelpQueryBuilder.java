/*
 * Builds the Lucene query for a help search and can then narrow it by facets. When the scope is
 * in-label, the text becomes one exact term on the "label" field. Otherwise a keyword query and a
 * semantic query are combined, each weighted by a boost. addFacets wraps any query as a required
 * clause and adds facet filters: entries that share a root name are OR-ed together, and different
 * roots are AND-ed. getTermMatchingPattern returns a value only after build() has taken the hybrid
 * path.
 */
package ro.dalvetec.textsearch.webhelp;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.facet.FacetQuery;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

import ro.dalvetec.textsearch.HTMLSearchQueryBuilder;
import ro.dalvetec.textsearch.SearchOptions;
import ro.dalvetec.textsearch.SemanticSearchQueryBuilder;
import ro.dalvetec.textsearch.webhelp.embeddings.IEmbeddingProvider;

/**
 * Query builder for search query in HTML files indexes.
 * It takes into account search scope and builds the Lucene query.
 * 
 */
public class WebHelpQueryBuilder  {
  /**
   * The two weights add up to 1, so each score is blended as 0.55 of the keyword score plus 0.45
   * of the semantic score. Both clauses are SHOULD, so a document that matches either query still
   * qualifies.
   */
  private static final float KEYWORDS_QUERY_BOOST = 0.55f;
  private static final float SEMANTIC_QUERY_BOOST = 0.45f;
  private String searchText;
  private Analyzer analyzer;
  private SearchOptions searchOptions;
  private boolean activateWildcardScoring;
  private String termMatchingPattern;
  private IEmbeddingProvider embeddingsProvider;
  
  public WebHelpQueryBuilder(String searchText, Analyzer analyzer, SearchOptions searchOptions, boolean  activateWildcardScoring, IEmbeddingProvider embeddingsProvider) {
    this.searchText = searchText;
    this.analyzer = analyzer;
    this.searchOptions = searchOptions;
    this.activateWildcardScoring = activateWildcardScoring;
    this.embeddingsProvider = embeddingsProvider;
  }
  
  /**
   * @return {@link Query} build according to the given search text and searchOptions
   * @throws IndexSearcher.TooManyClauses
   * @throws ParseException 
   */
  public Query build() throws IndexSearcher.TooManyClauses, ParseException {
    Query q = null;
    
    SearchOptions.SearchScope searchScope = searchOptions.getSearchScope();
    // The raw text is used as a single term without going through the analyzer. It therefore
    // matches only a label indexed with exactly that value.
    if (searchScope == SearchOptions.SearchScope.IN_LABEL) {
      q = buildInLabelQuery(searchText);
    } else {
      // Ignore other explicit search scopes and use always the hybrid mode
      q = buildSemanticAndKeywordQuery();
    }
    
    return q;
  }
  
  /**
   * Adds facets specific to the webhelp implementation to the main Query.
   * @param query
   */
  public Query addFacets(Query query) {
    List<String> facets = getFacetsFrom(searchOptions);
    return addFacets(query, facets);
  }

  /**
   * Each facet string has the form root/p1/p2. With an empty list the result is just the given
   * query as a lone MUST clause.
   */
  public Query addFacets(Query query, List<String> facets) {
    // add facets to BooleanQuery
    BooleanQuery.Builder compoundBuilder = new BooleanQuery.Builder();
    compoundBuilder.add(query, BooleanClause.Occur.MUST);
    if(!facets.isEmpty()) {
      addFacetsToQuery(compoundBuilder, facets);
    }
    return compoundBuilder.build();
  }

  public String getTermMatchingPattern() {
    return termMatchingPattern;
  }
  
  private Query buildInLabelQuery(String text) {
    TermQuery termQuery = new TermQuery(new Term("label", text));
    return new BooleanQuery.Builder()
      .add(termQuery, BooleanClause.Occur.MUST)
      .build();
  }

  
  private Query buildSemanticAndKeywordQuery() throws ParseException {
    BooleanQuery.Builder compoundBuilder = new BooleanQuery.Builder();
    
    Query semanticQuery = new SemanticSearchQueryBuilder(searchText, this.embeddingsProvider).build();
    
    HTMLSearchQueryBuilder htmlSearchQueryBuilder = new HTMLSearchQueryBuilder(analyzer, searchText, searchOptions, activateWildcardScoring);
    // This is the only place the pattern is set. It stays null after an IN_LABEL build or if
    // build() has not run yet.
    this.termMatchingPattern = htmlSearchQueryBuilder.getTermMatchingPattern();
    Query keywordsQuery = htmlSearchQueryBuilder.getQuery();
    
    compoundBuilder.add(new BoostQuery(keywordsQuery, KEYWORDS_QUERY_BOOST), BooleanClause.Occur.SHOULD);
    compoundBuilder.add(new BoostQuery(semanticQuery, SEMANTIC_QUERY_BOOST), BooleanClause.Occur.SHOULD);
   
    
    return compoundBuilder.build();
  }
  
  private List<String> getFacetsFrom(SearchOptions searchOptions) {
    List<String> facetsList = null;
    String facets = searchOptions.getFacets();
    // getFacets() must return a non-null string. For example, "color/red;size/L" splits into two
    // entries.
    if(facets.isEmpty()) {
      facetsList = Collections.emptyList();
    } else {
      facetsList = Arrays.asList(facets.split(";"));
    }
        
    return facetsList;
  }
  
  
  /**
   * For example, ["color/red", "color/blue", "size/L"] becomes (color/red OR color/blue) AND
   * size/L. isFacetCollectionUsed marks the entries already grouped, so each root adds its group
   * only once. Every entry is compared with every other, so the work grows with the square of the
   * list size.
   */
  protected BooleanQuery.Builder addFacetsToQuery(BooleanQuery.Builder bq, List<String> facetsCollection){
    boolean[] isFacetCollectionUsed = new boolean[facetsCollection.size()];
    for(int i = 0; i < facetsCollection.size(); i++) {
      if(!isFacetCollectionUsed[i]) {
        BooleanQuery.Builder tempBq = new BooleanQuery.Builder();
        String facetName = facetsCollection.get(i).split("/")[0]; 
        for(int j = 0; j<facetsCollection.size(); j++) {
          // Group together only the facets that have the same root facet name
          if(facetsCollection.get(j).split("/")[0].equals(facetName)) {
            isFacetCollectionUsed[j] = true;
            String facet = facetsCollection.get(j);
            String[] parsedFacet = facet.split("/");
            String currentFacetName = parsedFacet[0];
            // Drops the root name to keep only the path below it. A bare "color" gives an empty
            // path, so the FacetQuery matches the whole dimension.
            String[] facetPath= Arrays.copyOfRange(parsedFacet, 1, parsedFacet.length);
            Query q = new FacetQuery(currentFacetName, facetPath);
            tempBq.add(q, BooleanClause.Occur.SHOULD);
          }
        }
        bq.add(tempBq.build(), BooleanClause.Occur.MUST);
      }
    }
    return bq;
  }
}
