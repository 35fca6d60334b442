package ro.dalvetec.textsearch;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.analysis.en.EnglishAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.facet.FacetField;
import org.apache.lucene.facet.FacetsCollector;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MultiCollector;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.search.TotalHitCountCollector;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeVisitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.textsearch.collectors.SelectedResourcesCollector;
import ro.dalvetec.textsearch.completion.CompletionOptions;
import ro.dalvetec.textsearch.completion.PhraseCompletionEngine;
import ro.dalvetec.textsearch.completion.ScoredCompletion;
import ro.dalvetec.textsearch.highlighter.HighlighterAndEncoder;
import ro.dalvetec.textsearch.props.ResourcePropertiesProvider;
import ro.dalvetec.textsearch.xml.XMLOptions;

/**
 * Indexes HTML pages into a Lucene index and searches them.
 */
public abstract class IndexerEngine {

  private static final Logger logger = LoggerFactory.getLogger(IndexerEngine.class.getName());

  /**
   * The folder of the Lucene index, inside the index base directory.
   */
  public static final String INDEX_DIR = "index";

  /**
   * What happened to a page during indexing.
   */
  public enum IndexingResult {
    INDEXED,
    UNCHANGED,
    FAILED
  }

  /**
   * The completion fields: whitespace tokens, lower-cased, with term vectors and positions.
   */
  private static final FieldType COMPLETION_FIELD_TYPE = new FieldType(TextField.TYPE_NOT_STORED);
  static {
    // Term vectors with positions are stored for the completion fields only.
    COMPLETION_FIELD_TYPE.setStoreTermVectors(true);
    COMPLETION_FIELD_TYPE.setStoreTermVectorPositions(true);
    // Frozen because every document shares this type; its setters throw after this.
    COMPLETION_FIELD_TYPE.freeze();
  }

  /**
   * From "text/html; charset=UTF-8" it captures "UTF-8"; case-insensitive, and stops at a quote,
   * ";" or whitespace.
   */
  private static final Pattern CHARSET = Pattern.compile("charset=\"?([^;\"\\s]+)", Pattern.CASE_INSENSITIVE);

  protected ReentrantReadWriteLock rwl;

  /**
   * Analyzes the searched text fields and the search text; keeps the stop words.
   */
  protected Analyzer searchingAnalyzer = new StandardAnalyzer(CharArraySet.EMPTY_SET);

  protected IndexingOptions indexingOptions;

  /**
   * Tag names and CSS classes of the elements left out of the indexed text.
   */
  protected List<String> tagsAndClassesToIgnore = Collections.emptyList();

  /**
   * When set, it also collects the hits of a search.
   */
  protected FacetsCollector facetsCollector;

  private final File indexDirFile;
  private final XMLOptions xmlOptions;
  private final Analyzer indexingAnalyzer;
  private Directory directory;
  private IndexSearcher searcher;

  /**
   * Guards the directory and the searcher; not the engine itself, which the subclasses lock.
   */
  private final Object searcherLock = new Object();

  public IndexerEngine(File indexDirFile) {
    this(indexDirFile, new XMLOptions(), new IndexingOptions());
  }

  public IndexerEngine(File indexDirFile, XMLOptions xmlOptions, IndexingOptions indexingOptions) {
    this(indexDirFile, xmlOptions, indexingOptions, new ReentrantReadWriteLock());
  }

  public IndexerEngine(File indexDirFile, XMLOptions xmlOptions, IndexingOptions indexingOptions, ReentrantReadWriteLock lock) {
    this.indexDirFile = indexDirFile;
    this.xmlOptions = new XMLOptions(xmlOptions);
    this.indexingOptions = indexingOptions;
    this.rwl = lock;
    // Splits only on whitespace, so the \003 block markers of getCompletionText stay as tokens of
    // their own.
    Analyzer completionAnalyzer = new Analyzer() {
      @Override
      protected TokenStreamComponents createComponents(String fieldName) {
        Tokenizer tokenizer = new WhitespaceTokenizer();
        return new TokenStreamComponents(tokenizer, new LowerCaseFilter(tokenizer));
      }
    };
    // Every other field uses the searching analyzer, so indexed and searched text are analyzed
    // alike.
    this.indexingAnalyzer = new PerFieldAnalyzerWrapper(searchingAnalyzer, Map.of(
        "__lc_title_completion_terms__", completionAnalyzer,
        "__lc_completion_terms__", completionAnalyzer));
  }

  /**
   * Indexes the pages whose time of last modification differs from the indexed one.
   *
   * @param urls The pages.
   * @param props Gives the properties indexed with each page.
   * @param errorHandler Told of each page that could not be indexed.
   * @return The number of pages for each result.
   * @throws IOException When the index cannot be written.
   */
  public Map<IndexingResult, Integer> index(Iterator<URL> urls, ResourcePropertiesProvider props, ErrorHandler errorHandler) throws IOException {
    // Every result starts at 0, so the map always holds all three keys.
    Map<IndexingResult, Integer> counts = new EnumMap<>(IndexingResult.class);
    for (IndexingResult result : IndexingResult.values()) {
      counts.put(result, 0);
    }
    // Held for the whole run, page fetches included; getCompletions waits on the read lock until
    // it ends.
    rwl.writeLock().lock();
    try (IndexWriter writer = new IndexWriter(getDirectory(), new IndexWriterConfig(indexingAnalyzer))) {
      // Taken before anything is written, so it reads the last commit; null on the first run, so
      // every page is parsed.
      IndexSearcher indexSearcher = getSearcher();
      List<Document> docs = new ArrayList<>();
      while (urls.hasNext()) {
        URL url = urls.next();
        IndexingResult result = IndexingResult.INDEXED;
        URLConnection connection = null;
        try {
          connection = openConnection(url);
          // URLConnection returns 0 when the time is unknown; such a page, once indexed with 0,
          // compares as unchanged.
          long lastModified = connection.getLastModified();
          // An unindexed page gives -1, which never equals a connection's last-modified value, so
          // it is always parsed.
          if (indexSearcher != null && getIndexedLastModified(indexSearcher, url) == lastModified) {
            result = IndexingResult.UNCHANGED;
          } else {
            docs.add(parse(url, connection, lastModified, props));
          }
        } catch (IOException | RuntimeException e) {
          errorHandler.handleError(url, e);
          result = IndexingResult.FAILED;
        } finally {
          // Null when openConnection threw.
          if (connection != null) {
            closeConnection(connection);
          }
        }
        counts.merge(result, 1, Integer::sum);
      }
      // Documents are written only after every page is fetched, so postProcessDocuments sees the
      // whole batch.
      Document[] newDocs = docs.toArray(new Document[0]);
      if (newDocs.length > 0) {
        postProcessDocuments(newDocs);
      }
      for (Document doc : newDocs) {
        // Replaces any document with the same __uri__, keeping one document per page.
        writer.updateDocument(new Term("__uri__", doc.get("__uri__")), addFacetsToDocumentAndTaxonomy(doc));
      }
      writer.commit();
      // Dropped after the commit, so the next getSearcher opens a reader that sees it.
      closeSearcher();
    } finally {
      rwl.writeLock().unlock();
    }
    return counts;
  }

  /**
   * @return The time of last modification stored for the page, or -1 when it is not indexed.
   */
  private static long getIndexedLastModified(IndexSearcher indexSearcher, URL url) throws IOException {
    // __uri__ is indexed unanalyzed, so the external form must match exactly.
    TopDocs topDocs = indexSearcher.search(new TermQuery(new Term("__uri__", url.toExternalForm())), 1);
    return topDocs.scoreDocs.length == 0 ? -1
        : indexSearcher.doc(topDocs.scoreDocs[0].doc).getField("__lastmod__").numericValue().longValue();
  }

  private Document parse(URL url, URLConnection connection, long lastModified, ResourcePropertiesProvider props) throws IOException {
    String contentType = connection.getContentType();
    // A null or charset-less content type falls back to the charset of the XML options.
    Matcher charset = CHARSET.matcher(contentType == null ? "" : contentType);
    org.jsoup.nodes.Document html;
    try (InputStream in = connection.getInputStream()) {
      html = Jsoup.parse(in, charset.find() ? charset.group(1) : xmlOptions.getCharset(), url.toExternalForm());
    }
    // Removed before any text is taken, so ignored elements are left out of every field.
    for (String ignored : tagsAndClassesToIgnore) {
      html.getElementsByTag(ignored).remove();
      html.getElementsByClass(ignored).remove();
    }
    String title = html.title();
    String keywords = html.select("meta[name=keywords]").attr("content");

    Document doc = new Document();
    // Not tokenized: the exact key for lookups, updates and deletes.
    doc.add(new StringField("__uri__", url.toExternalForm(), Field.Store.YES));
    // Stored only, not searchable; read back by getIndexedLastModified.
    doc.add(new StoredField("__lastmod__", lastModified));
    doc.add(new TextField("title", title, Field.Store.YES));
    doc.add(new TextField("shortdesc", html.select("meta[name=description]").attr("content"), Field.Store.YES));
    doc.add(new TextField("keywords", keywords, Field.Store.YES));
    // Not stored, so results show only the stored title and short description.
    doc.add(new TextField("text", html.body().text(), Field.Store.NO));
    // "Install, Linux, " gives the terms "install" and "linux"; blank pieces are skipped.
    for (String keyword : keywords.split(",")) {
      if (!keyword.isBlank()) {
        doc.add(new StringField("__lc_keywords__", keyword.trim().toLowerCase(), Field.Store.NO));
      }
    }
    doc.add(new Field("__lc_title_completion_terms__", title, COMPLETION_FIELD_TYPE));
    doc.add(new Field("__lc_completion_terms__", getCompletionText(html.body()), COMPLETION_FIELD_TYPE));
    // Properties are indexed unanalyzed, so a search for them must match the value exactly.
    for (Map.Entry<String, String> property : props.getProperties(url).entrySet()) {
      doc.add(new StringField(property.getKey(), property.getValue(), Field.Store.YES));
    }
    // Facets are added only when a taxonomy directory is set.
    if (indexingOptions.getTaxonomyDirectoryFile() != null) {
      for (Element meta : html.select("meta[name^=facet-]")) {
        // name="facet-os" content="linux" gives dim "os" and path ["linux"]; "/" in the content
        // adds levels.
        doc.add(new FacetField(meta.attr("name").substring("facet-".length()), meta.attr("content").split("/")));
      }
    }
    return doc;
  }

  /**
   * @return The text of the body, with a \003 token at the start and the end of each block.
   */
  private static String getCompletionText(Element body) {
    StringBuilder text = new StringBuilder();
    // head calls tail on elements, so each block gets a marker at its start as well as its end.
    new NodeVisitor() {
      @Override
      public void head(Node node, int depth) {
        if (node instanceof TextNode) {
          // Text nodes are appended without separators; only blocks add spaces.
          text.append(((TextNode) node).text());
        } else {
          tail(node, depth);
        }
      }

      @Override
      public void tail(Node node, int depth) {
        if (node instanceof Element && ((Element) node).isBlock()) {
          // "<p>a</p><p>b</p>" gives " \003 a \003  \003 b \003 " inside the body's own markers,
          // instead of "ab".
          text.append(" \003 ");
        }
      }
    }.traverse(body);
    return text.toString();
  }

  /**
   * @return A searcher on the current index, or null when there is no index.
   * @throws IOException When the index cannot be read.
   */
  protected IndexSearcher getSearcher() throws IOException {
    synchronized (searcherLock) {
      // Opened lazily and cached; stays null until the first commit creates an index.
      if (searcher == null && DirectoryReader.indexExists(getDirectory())) {
        searcher = new IndexSearcher(DirectoryReader.open(getDirectory()));
      }
      return searcher;
    }
  }

  /**
   * Closes the searcher, so that the next one sees the changes; called under the write lock.
   */
  private void closeSearcher() throws IOException {
    synchronized (searcherLock) {
      if (searcher != null) {
        searcher.getIndexReader().close();
        searcher = null;
      }
    }
  }

  private Directory getDirectory() throws IOException {
    synchronized (searcherLock) {
      if (directory == null) {
        // The Lucene index lives in its own folder inside the index base directory.
        directory = FSDirectory.open(new File(indexDirFile, INDEX_DIR).toPath());
      }
      return directory;
    }
  }

  /**
   * Runs a query through the selected resources of the options.
   *
   * @param query The query.
   * @param termMatchingPattern Matches the terms to highlight.
   * @param searchOptions The search options.
   * @return The hits and their total.
   * @throws IOException When the index cannot be read.
   */
  protected SearchResult search(Query query, String termMatchingPattern, SearchOptions searchOptions) throws IOException {
    SearchResult result = new SearchResult();
    IndexSearcher indexSearcher = getSearcher();
    if (indexSearcher != null) {
      // numHits equals maxDoc so every match fits; max(1, ...) because numHits must be positive
      // and an empty index has maxDoc 0. The threshold Integer.MAX_VALUE makes the counts exact.
      TopScoreDocCollector topDocsCollector = TopScoreDocCollector.create(Math.max(1, indexSearcher.getIndexReader().maxDoc()), Integer.MAX_VALUE);
      TotalHitCountCollector totalHitsCollector = new TotalHitCountCollector();
      // With a facets collector set, both collectors see the same hits.
      Collector collector = facetsCollector == null ? topDocsCollector : MultiCollector.wrap(topDocsCollector, facetsCollector);
      indexSearcher.search(query, new SelectedResourcesCollector(collector, totalHitsCollector, indexSearcher, searchOptions.getSelectedResources()));

      HighlighterAndEncoder highlighter = searchOptions.isHighlighting() ? getHighlighter(searchOptions) : null;
      for (ScoreDoc scoreDoc : topDocsCollector.topDocs().scoreDocs) {
        Document doc = indexSearcher.doc(scoreDoc.doc);
        String title = doc.get("title");
        String shortDescription = doc.get("shortdesc");
        if (highlighter != null) {
          title = highlighter.highlight(title, termMatchingPattern);
          shortDescription = highlighter.highlight(shortDescription, termMatchingPattern);
        }
        result.hits.add(new SearchResult.Hit(doc.get("__uri__"), title, shortDescription, scoreDoc.score));
      }
      // The total comes from its own counter, not from the top documents.
      result.totalHits = totalHitsCollector.getTotalHits();
    }
    return result;
  }

  /**
   * Removes from the index and from the result the hits whose pages can no longer be reached.
   *
   * @param result The search result.
   * @throws IOException When the index cannot be written.
   */
  protected void cleanupStaleDocuments(SearchResult result) throws IOException {
    // Each hit is probed before the lock is taken, so the probes do not block indexing or
    // completions.
    List<SearchResult.Hit> staleHits = new ArrayList<>();
    for (SearchResult.Hit hit : result.hits) {
      URLConnection connection = null;
      try {
        connection = openConnection(new URL(hit.getUri()));
        connection.connect();
      } catch (IOException e) {
        staleHits.add(hit);
      } finally {
        // Null when the URL could not be opened.
        if (connection != null) {
          closeConnection(connection);
        }
      }
    }
    if (!staleHits.isEmpty()) {
      rwl.writeLock().lock();
      try (IndexWriter writer = new IndexWriter(getDirectory(), new IndexWriterConfig(indexingAnalyzer))) {
        for (SearchResult.Hit hit : staleHits) {
          logger.info("Removing the stale page {} from the index", hit.getUri());
          writer.deleteDocuments(new Term("__uri__", hit.getUri()));
        }
        writer.commit();
        closeSearcher();
      } finally {
        rwl.writeLock().unlock();
      }
      result.hits.removeAll(staleHits);
      // The removed hits were counted in the total, so it drops by the same number.
      result.totalHits -= staleHits.size();
    }
  }

  /**
   * @param prefix The text typed so far.
   * @param completionOptions The completion options.
   * @return The phrases that may follow the prefix in the pages.
   * @throws IOException When the index cannot be read.
   */
  public List<ScoredCompletion> getCompletions(String prefix, CompletionOptions completionOptions) throws IOException {
    // The read lock keeps indexing from committing while completions are read.
    rwl.readLock().lock();
    try {
      IndexSearcher indexSearcher = getSearcher();
      // No index yet: no completions.
      if (indexSearcher == null) {
        return Collections.emptyList();
      }
      PhraseCompletionEngine engine = new PhraseCompletionEngine("__lc_completion_terms__", indexSearcher, searchingAnalyzer);
      return filterCompletions(engine.getCompletions(prefix, completionOptions), indexingOptions.getStopWords());
    } finally {
      rwl.readLock().unlock();
    }
  }

  /**
   * @return The stop words of the language: the English ones for "en", none for other languages.
   */
  public static String[] getStopWordsForLanguage(String lang) {
    List<String> stopWords = new ArrayList<>();
    if ("en".equals(lang)) {
      // Iterating a CharArraySet yields char arrays, hence the cast.
      for (Object word : EnglishAnalyzer.ENGLISH_STOP_WORDS_SET) {
        stopWords.add(new String((char[]) word));
      }
    }
    return stopWords.toArray(new String[0]);
  }

  public abstract SearchResult search(String text, SearchOptions searchOptions) throws ParseException, IOException;

  /**
   * Used both by indexing and by the stale-page probe; overriding it changes how both reach pages.
   */
  protected URLConnection openConnection(URL url) throws IOException {
    return url.openConnection();
  }

  protected void closeConnection(URLConnection connection) {
    // Only HTTP connections have anything to release here.
    if (connection instanceof HttpURLConnection) {
      ((HttpURLConnection) connection).disconnect();
    }
  }

  protected abstract List<ScoredCompletion> filterCompletions(List<ScoredCompletion> completions, List<String> stopWords);

  protected abstract HighlighterAndEncoder getHighlighter(SearchOptions searchOptions);

  /**
   * Sets the search query tokens to highlight in the result.
   */
  protected abstract void addHighlightTokens(String text, SearchResult result) throws IOException;

  /**
   * @return The document to index, with its facets built.
   */
  protected Document addFacetsToDocumentAndTaxonomy(Document doc) {
    // By default the document is written as it is.
    return doc;
  }

  /**
   * Post process documents after adding all text information.
   */
  protected void postProcessDocuments(Document[] docs) {
  }
}
