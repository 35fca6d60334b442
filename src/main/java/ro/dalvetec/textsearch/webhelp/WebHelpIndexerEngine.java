package ro.dalvetec.textsearch.webhelp;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.KnnFloatVectorField;
import org.apache.lucene.facet.FacetField;
import org.apache.lucene.facet.FacetResult;
import org.apache.lucene.facet.FacetsCollector;
import org.apache.lucene.facet.FacetsConfig;
import org.apache.lucene.facet.LabelAndValue;
import org.apache.lucene.facet.taxonomy.FastTaxonomyFacetCounts;
import org.apache.lucene.facet.taxonomy.TaxonomyReader;
import org.apache.lucene.facet.taxonomy.directory.DirectoryTaxonomyReader;
import org.apache.lucene.facet.taxonomy.directory.DirectoryTaxonomyWriter;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.VectorSimilarityFunction;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.textsearch.ErrorHandler;
import ro.dalvetec.textsearch.FacetsConfigurationFileNotFoundException;
import ro.dalvetec.textsearch.FieldConstants;
import ro.dalvetec.textsearch.IndexerEngine;
import ro.dalvetec.textsearch.IndexingOptions;
import ro.dalvetec.textsearch.SearchOptions;
import ro.dalvetec.textsearch.SearchResult;
import ro.dalvetec.textsearch.TaxonomyIndexNotFoundException;
import ro.dalvetec.textsearch.completion.CompletionEngineUtil;
import ro.dalvetec.textsearch.completion.CompletionOptions;
import ro.dalvetec.textsearch.completion.ScoredCompletion;
import ro.dalvetec.textsearch.highlighter.HighlighterAndEncoder;
import ro.dalvetec.textsearch.highlighter.WebHelpHighlighterAndEncoder;
import ro.dalvetec.textsearch.props.ResourcePropertiesProvider;
import ro.dalvetec.textsearch.webhelp.embeddings.IEmbedding;
import ro.dalvetec.textsearch.webhelp.embeddings.IEmbeddingProvider;
import ro.dalvetec.textsearch.webhelp.faceting.FacetsConfigUtils;
import ro.dalvetec.textsearch.xml.XMLOptions;

/**
 * Webhelp IndexerEngine.
 * 
 */
public class WebHelpIndexerEngine extends IndexerEngine {
  /**
   * Logger.
   */
  private static final Logger logger = LoggerFactory.getLogger(IndexerEngine.class.getName());

  /**
   * Site Map sources
   */
  private Map<URL, Long> siteMapResources;
  
  private static final String TAXONOMY_DEFAULT_DIR = "taxonomy";
   
  /**
   * Field initializer that every constructor overwrites; the two public constructors take the
   * taxonomy directory from the indexing options instead of the index directory.
   */
  private File taxonomyDirFile = new File(INDEX_DIR, TAXONOMY_DEFAULT_DIR);

  private IEmbeddingProvider embeddingProvider;
  /**
   * Creates a new instance of the engine, with default values for parsing options.
   * @param indexDirFile Index directory path.
   * @param siteMapResources Site Map resources obtained by parsing SiteMap.xml
   * @param tagsAndClassesToIgnore List of css tags and classes that should not be indexed
   */
  protected WebHelpIndexerEngine(File indexDirFile, Map<URL, Long> siteMapResources, List<String> tagsAndClassesToIgnore) {
    // This constructor leaves the embedding provider null, so semantic search and embedding
    // post-processing are skipped for instances built through it.
    super(indexDirFile);
    this.siteMapResources = siteMapResources;
    this.tagsAndClassesToIgnore = tagsAndClassesToIgnore;
    this.taxonomyDirFile = new File(indexDirFile, TAXONOMY_DEFAULT_DIR);
  }

  
  /**
   * Construct an engine object with custom XML and index options.
   * 
   * @param indexDirFile The index base directory.
   * @param xmlOptions The XML options that are used during parsing.
   * The API will create a copy of the given parameter.
   * @param indexingOptions The indexing options that are used when re-indexing. 
   * @param siteMapResources Site Map resources obtained by parsing SiteMap.xml
   * @param tagsAndClassesToIgnore List of css tags and classes that should not be indexed
   * @param embeddingProvider Provider used to compute the embeddings for semantic search.
   */
  public WebHelpIndexerEngine(File indexDirFile, XMLOptions xmlOptions, 
      IndexingOptions indexingOptions, Map<URL, Long> siteMapResources, List<String> tagsAndClassesToIgnore,
      IEmbeddingProvider embeddingProvider) {
    
    super(indexDirFile, xmlOptions, indexingOptions);
    this.siteMapResources = siteMapResources;
    this.tagsAndClassesToIgnore = tagsAndClassesToIgnore;
    this.embeddingProvider = embeddingProvider;
    // May be null; search and facet building check for null before using the taxonomy directory.
    this.taxonomyDirFile = indexingOptions.getTaxonomyDirectoryFile();
  }
  
  /**
   * Construct an engine object with custom XML and index options and a
   * user-specified lock.
   * 
   * @param indexDirFile The index base directory.
   * @param xmlOptions The XML options that are used during parsing.
   * The API will create a copy of the given parameter.
   * @param indexingOptions The indexing options that are used when re-indexing. 
   * @param siteMapResources Site Map resources obtained by parsing SiteMap.xml
   * @param tagsAndClassesToIgnore List of css tags and classes that should not be indexed
   * @param embeddingProvider Provider used to compute the embeddings for semantic search.
   * @param lock A custom lock to use when creating the real engine.
   */
  public WebHelpIndexerEngine(File indexDirFile, XMLOptions xmlOptions,
      IndexingOptions indexingOptions, Map<URL, Long> siteMapResources, 
      List<String> tagsAndClassesToIgnore, IEmbeddingProvider embeddingProvider, ReentrantReadWriteLock lock) {
    
    super(indexDirFile, xmlOptions, indexingOptions, lock);
    this.siteMapResources = siteMapResources;
    this.tagsAndClassesToIgnore = tagsAndClassesToIgnore;
    this.embeddingProvider = embeddingProvider;
    this.taxonomyDirFile = indexingOptions.getTaxonomyDirectoryFile();
  }

  public synchronized Map<IndexingResult, Integer> index(ResourcePropertiesProvider props, ErrorHandler errorHandler) throws IOException {
    // Indexes only the URLs that are keys of the site map; a null map makes this throw.
    return index(siteMapResources.keySet().iterator(), props, errorHandler);
  }
  
  public void filterFacets() {
    try {
      // Missing taxonomy or facet configuration files are only logged, so indexing can go on
      // without faceting.
      FacetsConfigUtils.filterFacets(this.taxonomyDirFile);
    } catch (TaxonomyIndexNotFoundException e) {
      logger.error("Taxonomy index was not found :", e);
    } catch (FacetsConfigurationFileNotFoundException e) {
      logger.error("JSON Facets Configuration was not found :",  e);
    }
  }

  @Override
  public SearchResult search(String text, SearchOptions searchOptions) throws ParseException, IOException {
    SearchResult result = null;

    Query searchQuery = null;
    // The read lock is taken before the try block, so the finally block only unlocks a lock this
    // call holds.
    rwl.readLock().lock();
    WebHelpQueryBuilder qb = new WebHelpQueryBuilder(text, searchingAnalyzer, searchOptions, true, embeddingProvider);
    try {
      searchQuery = qb.build();
      Query facetedQuery = qb.addFacets(searchQuery);
      // Replaces the shared collector field on every search, so concurrent readers can overwrite
      // each other's collector.
      facetsCollector = new FacetsCollector();
      result = search(facetedQuery, qb.getTermMatchingPattern(), searchOptions);
    } catch (IndexSearcher.TooManyClauses ex) {
      // Retry without WildcardScoring that tends to generate a lot of boolean clauses
      qb = new WebHelpQueryBuilder(text, searchingAnalyzer, searchOptions, false, embeddingProvider);
      // The retry rebuilds with wildcard scoring off, so its query has fewer boolean clauses; a
      // second TooManyClauses escapes to the caller. The shared facets collector is not recreated
      // here.
      searchQuery = qb.build();
      Query facetedQuery = qb.addFacets(searchQuery);
      result = search(facetedQuery, qb.getTermMatchingPattern(), searchOptions);
    } finally {
      rwl.readLock().unlock();
    }

    // Runs after the lock is released, so stale-document cleanup happens outside the read lock.
    cleanupStaleDocuments(result);

    if (searchOptions.isHighlighting()) {
      addHighlightTokens(text, result);
    }
    
    // searchQuery stays null only when build itself failed, so facet counts are computed only for
    // a query that was built. The unfaceted query is passed so each dimension can drop its own
    // selections.
    if(taxonomyDirFile != null && searchQuery!=null) {
        // Obtain for each selected facet, the number of the matching documents.
        result.setFacetsToMatchingDocuments(obtainMatchingDocumentsFacetsCount(text, searchQuery, searchOptions));
    }
    
    return result;
  }
  
  @Override
  protected URLConnection openConnection(URL url) throws IOException {
    // Gives a SiteMapURLConnection the site map value stored for this URL, which is null for URLs
    // not in the map.
    return new SiteMapURLConnection(url, siteMapResources.get(url));
  }

  @Override
  protected void closeConnection(URLConnection connection) {
    // Site map connections are closed through their own disconnect; any other connection type goes
    // to the base class.
    if (connection instanceof SiteMapURLConnection) {
      ((SiteMapURLConnection)connection).disconnect();
    } else {
      super.closeConnection(connection);
    }
  }

  public List<SearchSuggestion> getSearchSuggestions(String prefix, CompletionOptions completionOptions) throws IOException {

    rwl.readLock().lock();
    try {
      IndexSearcher indexSearcher = getSearcher();
      List<SearchSuggestion> suggestions = null;
      if (indexSearcher == null) {
        suggestions = Collections.emptyList();
      } else {
        if (prefix != null) {
          // Lowercased because the title completion terms are looked up by lowercase prefix.
          prefix = prefix.toLowerCase();
        }
  
        TitleSuggestionEngine titleEngine = new TitleSuggestionEngine(
            "__lc_title_completion_terms__", 
            indexSearcher, 
            searchingAnalyzer, 
            indexingOptions.getStopWords());
        // The keyword completions below are appended to this list, so it has to be mutable.
        suggestions = titleEngine.getSuggestions(prefix, completionOptions);
        
        KeywordsSuggestionsEngine keywordsEngine = new KeywordsSuggestionsEngine(indexSearcher, searchingAnalyzer);
        suggestions.addAll(keywordsEngine.getCompletions(prefix, completionOptions));
      }
  
      // Duplicates between title and keyword suggestions are removed while keeping the first
      // occurrence and its order.
      return suggestions.stream().distinct().collect(Collectors.toList());
    } finally {
      rwl.readLock().unlock();
    }
  }
  
  @Override
  protected List<ScoredCompletion> filterCompletions(List<ScoredCompletion> completions, List<String> stopWords) {
    // When no stop words are given, the English list is used.
    final List<String> finalStopWords = stopWords != null ? stopWords : Arrays.asList(IndexerEngine.getStopWordsForLanguage("en"));

    return completions.stream()
        .map(completion -> {
          // Trailing stop words are trimmed in place before distinct, so completions that differ
          // only by trailing stop words collapse into one.
          removeStopWordsFromEnd(completion, finalStopWords);
          return completion;
        })
        .distinct()
        .filter(completion -> {
          boolean toReturn = true;
          // A completion made entirely of stop words has no tokens left and is dropped.
          if (completion.getTokens().length == 0) {
            toReturn = false;
          } else {
            for (String token : completion.getTokens()) {
              // Ignore completion if it contains a token that ends with a digit or a bracket
              if (token.matches(".*?[0-9\\(\\)\\{\\}\\[\\]]")) {
                toReturn = false;
                break;
              }
            }
          }
          return toReturn;
        }).collect(Collectors.toList());
  }
  
  @Override
  protected HighlighterAndEncoder getHighlighter(SearchOptions searchOptions) {
    return new WebHelpHighlighterAndEncoder(searchingAnalyzer, searchOptions);
  }
  
  @Override
  protected void addHighlightTokens(String text, SearchResult result) throws IOException {
    // Compute the unique tokens from the search query after it is processed by 
    // the search analyzer.
    result.setCleanSearchQueryTokens(
        CompletionEngineUtil.tokenizeString(
        text, 
        searchingAnalyzer, 
        "text", 
        true, 
        Arrays.asList(getStopWordsForLanguage(indexingOptions.getLang()))));
  }
  
  @Override
  protected Document addFacetsToDocumentAndTaxonomy(Document doc) {
      // The config is loaded before the null check, so getFacetsConfig is also called when the
      // taxonomy directory is null.
      FacetsConfig facetsConfig = FacetsConfigUtils.getFacetsConfig(taxonomyDirFile);
      if (this.taxonomyDirFile != null) {
          List<IndexableField> fields = doc.getFields();
          for (IndexableField field : fields) {
            // Only the first FacetField matters: build handles every facet field of the document
            // at once, then returns.
            if (field instanceof FacetField) {
              // A taxonomy writer is opened and closed for each faceted document.
              try (Directory taxonomyDir = FSDirectory.open(taxonomyDirFile.toPath());
                  DirectoryTaxonomyWriter taxonomyWriter = new DirectoryTaxonomyWriter(taxonomyDir)) {
                //at least one facet was added to this doc.
                return facetsConfig.build(taxonomyWriter, doc);
              } catch (IOException e) {
                // On failure the loop continues, so the next FacetField retries the build; if all
                // fail, the document is returned without facets.
                logger.error("The taxonomy index couldn't be read: ", e);
              }
            }
          }
      } 
      return doc;
  }

  private Map<String, Integer> obtainMatchingDocumentsFacetsCount(String text, Query searchQuery, SearchOptions searchOptions) throws IOException, ParseException {
      Map<String, Integer> facetsToMatchingDocuments = new HashMap<>();
      rwl.readLock().lock();
      try {
          FacetsConfig facetsConfig = FacetsConfigUtils.getFacetsConfig(this.taxonomyDirFile);

          List<String> facetsToDisplay = new ArrayList<>();
          Map<String, FacetsConfig.DimConfig> dimConfigs = facetsConfig.getDimConfigs();
          for (Map.Entry<String, FacetsConfig.DimConfig> dimConfig : dimConfigs.entrySet()) {
            facetsToDisplay.add(dimConfig.getKey());
          }// Now all facets that we want to show are on facetsToDisplay list.

          // Get the selected facets from SearchOptions
          String selectedFacets = searchOptions.getFacets();
          final List<String> selectedFacetsList;
          // An empty facets string means no selection; splitting it would give one empty entry.
          if (selectedFacets.isEmpty()) {
              selectedFacetsList = new ArrayList<>();
          } else {
              selectedFacetsList = Arrays.asList(selectedFacets.split(";"));
          }

          // Map that keeps the full selected facets (with the entire path) based on their
          // root facet object.
          Map<String, List<String>> categoryToSelectedFacets = new HashMap<>();
          for (String facet : selectedFacetsList) {
              // The root dimension is the text before the first slash; for example "color/red"
              // gives "color".
              String category = facet.split("/")[0];
              List<String> categoryFacets = categoryToSelectedFacets.get(category);
              if (categoryFacets == null) {
                  // The category is not yet in the Map, create a new list and add the facet
                  // to it.
                  categoryFacets = new ArrayList<>();
                  categoryFacets.add(facet);
                  categoryToSelectedFacets.put(category, categoryFacets);
              } else {
                  // The category is already in the Map. Add the facet to the existing list.
                  categoryFacets.add(facet);
              }
          }

          IndexSearcher searcher = getSearcher();
          WebHelpQueryBuilder queryBuilder = new WebHelpQueryBuilder(text, searchingAnalyzer, searchOptions, true, embeddingProvider);
          for (String f : facetsToDisplay) {
              // Obtain the facets to calculate by eliminating the facets that are under the
              // currently clicked one (f).
              final List<String> facetsToCalculate;
              // Each dimension works on a fresh copy, because removeAll below changes the list.
              if (selectedFacetsList.isEmpty()) {
                  facetsToCalculate = new ArrayList<>();
              } else {
                  // Copy the selected facets
                  facetsToCalculate = new ArrayList<>(selectedFacetsList);
              }

              List<String> categoryFacets = categoryToSelectedFacets.get(f);
              if (categoryFacets != null) {
                  // Dropping this dimension's own selections lets its counts show every value that
                  // is still reachable, not just the selected one. For example, with
                  // "color/red;size/L" selected, color is counted with the size/L filter only.
                  facetsToCalculate.removeAll(categoryFacets);
              }
              // In this facets collector the N number of matching documents is added after
              // a facet counter is clicked.
              FacetsCollector fc = new FacetsCollector();
              Query q = queryBuilder.addFacets(searchQuery, facetsToCalculate);
              searcher.search(q, fc);

              // Counting needs an existing taxonomy index; an empty or missing directory leaves
              // the map without facet counts.
              String[] taxonomyFiles = this.taxonomyDirFile.list();
              if (taxonomyFiles != null && taxonomyFiles.length > 0) {
                  try (Directory taxonomyDir = FSDirectory.open(this.taxonomyDirFile.toPath());
                      TaxonomyReader taxoReader = new DirectoryTaxonomyReader(taxonomyDir)) {
                      FastTaxonomyFacetCounts taxonomyFacetCounts = new FastTaxonomyFacetCounts(taxoReader, facetsConfig, fc);
                      FacetResult facetResult = taxonomyFacetCounts.getAllChildren(f);
                      if (facetResult != null) {
                          for (LabelAndValue facetLabelValue : facetResult.labelValues) {
                              // Add direct descendents of the facet.
                              // key of the map has the form: rootFacetName/p1/p2 ... for example color/red 10
                              // would mean that root facet name is color and red is the first level descendant and
                              // has 10 matching docs.
                              facetsToMatchingDocuments.put(facetResult.dim + "/" + facetLabelValue.label, facetLabelValue.value.intValue());
                              // Recursively add descendants of this facet.
                              Map<String, Integer> childsFacets = getChildFacets(taxonomyFacetCounts, facetResult, facetLabelValue);
                              facetsToMatchingDocuments.putAll(childsFacets);
                          }
                      }
                  }
              }
          }
      } finally {
          rwl.readLock().unlock();
      }
      return facetsToMatchingDocuments;
  }
  
  /**
   * Recursively compute descendants of the selected taxonomy facet.
   * 
   * @param taxonomyFacetCounts Taxonomy facet couter.
   * @param parentFacetResult The facet result of the parent facet.
   * @param parentFacetLabelValue The label and value of the facet whose descendants are retrieved.
   * @return Map with descedants for the given facet.
   * @throws IOException 
   */
  private static Map<String, Integer> getChildFacets(
      FastTaxonomyFacetCounts taxonomyFacetCounts, 
      FacetResult parentFacetResult,
      LabelAndValue parentFacetLabelValue) throws IOException {
    // Compute the array with the current path.
    List<String> parentPathsList = new ArrayList<>(parentFacetResult.path.length + 1);
    // The child path is the parent's path plus the parent label; for example path [] and label
    // "red" give ["red"].
    Collections.addAll(parentPathsList, parentFacetResult.path);
    parentPathsList.add(parentFacetLabelValue.label);
    
    String [] parentPathsArray = parentPathsList.toArray(new String [0]);
    
    Map<String,Integer> facetsToMatchingDocuments = new HashMap<>();
    FacetResult childFacet = taxonomyFacetCounts.getAllChildren(parentFacetResult.dim, parentPathsArray);
    if (childFacet != null) {
        for (LabelAndValue childLabelValue : childFacet.labelValues) {
            // Add direct descendents of the facet.
          // key of the map has the form: rootFacetName/p1/p2 ... for example color/red 10
          // would mean that root facet name is color and red is the first level descendant and
          // has 10 matching docs.
          String key = String.join("/", parentPathsArray);
          // For example dim "color", path ["red"] and child "dark" give the key "color/red/dark".
          facetsToMatchingDocuments.put(parentFacetResult.dim +"/" + key + "/" + childLabelValue.label, childLabelValue.value.intValue());
          
          // Recursively add descendants of this facet.
          Map<String, Integer> childsFacets = getChildFacets(taxonomyFacetCounts, childFacet, childLabelValue);
          facetsToMatchingDocuments.putAll(childsFacets);
        }
    }
    return facetsToMatchingDocuments;
  }
  
  
  /**
   * @param completions Completions to filter.
   * @param stopWords A list of stop words.
   */
  private void removeStopWordsFromEnd(ScoredCompletion completions, List<String> stopWords) {
    int finalLength = completions.getTokens().length;
    // Scans from the end and stops at the first non-stop word, so only a trailing run is removed;
    // for example [the, end, of] becomes [the, end].
    for (int i = completions.getTokens().length - 1; i >= 0; i--) {
      if (stopWords.contains(completions.getTokens()[i])) {
        finalLength = i;
      } else {
        break;
      }
    }
    
    completions.setTokens(Arrays.copyOf(completions.getTokens(), finalLength));
  }

  /**
   * @param siteMapResources the siteMapResources to set
   */
  public void setSiteMapResources(Map<URL, Long> siteMapResources) {
    this.siteMapResources = siteMapResources;
  }
  
  /**
   * Post process documents after adding all text information: add embeddings, etc.
   * @param docs Lucene documents
   */
  @Override
  protected void postProcessDocuments(Document[] docs) {
    // Embeddings are computed only when a provider is set and semantic search is on; otherwise the
    // documents stay unchanged.
    if (this.embeddingProvider != null && this.embeddingProvider.isSemanticSearchEnabled()) {
      List<String> contentList = new ArrayList<>();
      List<String> embeddableFields = FieldConstants.EMBEDDABLE_FIELDS;
      
      for (Document doc: docs) {
        // One string is added per embeddable field for every document, in document order, so the
        // embedding indexes below line up with documents and fields.
        int size = embeddableFields.size();
        for (int i = 0; i < size; i++) {
          String val = doc.get(embeddableFields.get(i));
          if (val != null && !val.isBlank()) {
            contentList.add(val);
          } else {
            // A placeholder keeps the one-entry-per-field alignment for missing or blank values.
            contentList.add("<empty>");
          }
        }
      }
      
      List<? extends IEmbedding> embeddings = this.embeddingProvider.createEmbeddings(contentList);
      if (embeddings != null && !embeddings.isEmpty()) {
        int i = 0;
        
        for (Document doc : docs) {
          
          // The index i walks EMBEDDING_FIELDS per document, so that list must have the same size
          // and order as EMBEDDABLE_FIELDS, and the provider must return one embedding per input,
          // or get(i) goes out of step or out of bounds.
          for (String fieldName : FieldConstants.EMBEDDING_FIELDS) {
            float [] embedding = embeddings.get(i).getVector();
            if (embedding == null) {
              logger.error("Null embedding for the field:\n {}\nString index {}", fieldName, i);
              if (logger.isDebugEnabled()) {
                // Potentially big logging, in debug mode only
                logger.debug("Null embedding for content:\n{}", contentList.get(i));
              }
            } else {
              // Uses DOT_PRODUCT similarity, which in Lucene requires unit-length vectors.
              doc.add(new KnnFloatVectorField(fieldName, embedding, VectorSimilarityFunction.DOT_PRODUCT));
            }
            // Incremented even for a null embedding, so later fields stay aligned.
            i++;
          }
        }
      } else {
        logger.error("The embeddings could not be computed!");
      }
    }
  }
}
