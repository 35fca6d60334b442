package ro.dalvetec.textsearch.completion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queries.spans.SpanNearQuery;
import org.apache.lucene.queries.spans.SpanQuery;
import org.apache.lucene.queries.spans.SpanTermQuery;
import org.apache.lucene.search.IndexSearcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.textsearch.completion.trie.SimilarityTrie;

public class PhraseCompletionEngine {

    private static final Logger logger = LoggerFactory.getLogger(PhraseCompletionEngine.class);

    protected IndexSearcher   searcher;
    protected Analyzer searchingAnalyzer;
    private String searchFieldName;

    public PhraseCompletionEngine(String searchFieldName, IndexSearcher searcher, Analyzer searchingAnalyzer) {
        this.searchFieldName = searchFieldName;
        this.searcher = searcher;
        this.searchingAnalyzer = searchingAnalyzer;
    }

    /**
     * Returns a list of tokens with a maximum length.
     * The prefix may be longer than the returned tokens.
     * @param prefix - the prefix that will be tokenized
     * @param completionOptions 
     * 
     * @return the last tokens of the prefix.
     * @throws IOException 
     */
    public static List<String> getPrefixTokens(String prefix, Analyzer analyzer,
            CompletionOptions completionOptions) throws IOException {
        LinkedList<String> result = new LinkedList<>();
        if (prefix != null){
            List<String> tokens = CompletionEngineUtil.tokenizeString(prefix, analyzer);
            int count = 0;
            // Walks the tokens backwards so the last getMaximumPrefixSize tokens are kept, in
            // original order; e.g. max 3 on "a b c d e" gives [c, d, e].
            for (int i = tokens.size() -1 ; i >= 0; i--) {
                String tk = tokens.get(i);
                result.addFirst(tk);
                count++;
                if (count >= completionOptions.getMaximumPrefixSize()){
                    break;
                }
            }
        }
        return result;
    }

    public List<ScoredCompletion> getCompletions(String prefix,
            CompletionOptions completionOptions) throws IOException {

        List<Completion> completions = new ArrayList<Completion>();
        List<String> prefixTokens = getPrefixTokens(prefix, searchingAnalyzer, completionOptions);
        // Tries the longest prefix first, dropping its leading token until some completion is
        // found or the prefix gets shorter than the minimum.
        while (prefixTokens.size() >= completionOptions.getMinimumPrefixSize()) {
            logger.debug("Prefix {} - size in words: {}", prefixTokens, prefixTokens.size());
            // Initialize the completion extractor.
            CompletionExtractor completionExtractor = getCompletionExtractor(completionOptions, prefixTokens.size());
            List<Completion> partialCompletions = getCompletions(prefixTokens, completionExtractor, completionOptions);
            completions.addAll(partialCompletions);
            if (!completions.isEmpty()) {
                break;
            } else {
                CompletionDumper.dumpCompletions(logger, " Got partial results: ", partialCompletions);
                // Dropping the oldest token widens the search to a shorter, more recent phrase.
                prefixTokens.remove(0);
            }
        }
        List<ScoredCompletion> scoredCompletions;
        if (completionOptions.isUseTrie()) {
            // Apply the trie
            scoredCompletions = applyTrie(completions, completionOptions);
        } else {
            // Without the trie, completions keep discovery order and are cut to the maximum count.
            scoredCompletions = getDummyScoredCompletions(completions, completionOptions.getMaximumNumberOfCompletions());
        }
        CompletionDumper.dumpCompletions(logger, "Scored completions", scoredCompletions);
        return scoredCompletions;
    }

    /**
     * Creates an CompletionExtractor based on the given CompletionOptions and the prefixSize.
     * @param completionOptions
     * @param prefixSize
     * @return the completion extractor.
     */
    private CompletionExtractor getCompletionExtractor(CompletionOptions completionOptions, int prefixSize) {
        int maximumCompletionSize = completionOptions.getMaximumCompletionSize();
        // This yields a size of completion of completionExtractorSize * prefixSize, up to an absolute maximumCompletionSize;
        // completionExtractorSize is a magic constant.
        final int completionExtractorSize = 2;
        // E.g. a 3-token prefix gives completions of up to 6 tokens, limited by the maximum
        // completion size.
        int size = prefixSize * completionExtractorSize;
        if (size > maximumCompletionSize){
            size = maximumCompletionSize;
        }
        logger.debug("Using completion size: {}", size);
        CompletionExtractor completionExtractor;
        if (completionOptions.isUseAccumulators()) {
            completionExtractor = new CompletionExtractorUsingAccumulators(searchFieldName , searcher, size);
        } else {
            completionExtractor = new CompletionExtractorUsingStringArray(searchFieldName, searcher, size);
        }
        return completionExtractor;
    }

    /**
     *  Wraps "completions" in "ScoredCompletion" objects, with 0 as their score.
     *  @param completions
     *  @param maximumNumberOfCompletions 
     */
    private List<ScoredCompletion> getDummyScoredCompletions(List<Completion> completions,
            int maximumNumberOfCompletions) {
        int size = Math.min(completions.size(), maximumNumberOfCompletions);
        List<ScoredCompletion> scoredCompletions = new ArrayList<ScoredCompletion>(size);
        for (int i = 0; i < size; i++) {
            scoredCompletions.add(new ScoredCompletion(0, completions.get(i).getTokens()));
        }
        return scoredCompletions;
    }

    private List<Completion> getCompletions(List<String> prefixTokens,
            CompletionExtractor completionExtractor, CompletionOptions completionOptions) throws IOException {
        List<Completion> completions = new ArrayList<Completion>();
        if (prefixTokens != null) {
            SpanQuery query = getSpanNearQuery(prefixTokens, completionOptions);
            if (query != null) {
                logger.debug("Query {}", query);
                SpanPositionsCollector collector = new SpanPositionsCollector();
                // The collector records, per document, the position where each prefix match ends;
                // completions start there.
                searcher.search(query, collector);

                Collection<Integer> docIds = collector.getCollectedDocumentIds();
                logger.debug("Found {} documents.", docIds.size());
                for (Iterator<Integer> it = docIds.iterator(); it.hasNext();) {
                    Integer docId = it.next();
                    List<Completion> completionsFromDocument = completionExtractor.getCompletionsFromDocument(
                            docId, collector.getEndsOfSpans(docId));
                    completions.addAll(completionsFromDocument);
                }
            }
        }

        return completions;
    }

    public List<ScoredCompletion> applyTrie(List<Completion> completions, CompletionOptions completionOptions) {
        final SimilarityTrie trie = new SimilarityTrie(completions, completionOptions);
        return trie.computeBestCompletions();
    }

    /**
     * Returns a "SpanNearQuery" if there are several prefix tokens,
     * or a "SpanTermQuery" if there is only one prefix token,
     * as long as the minimum prefix size allows it.
     * 
     * Otherwise, returns null.
     * @param prefixTokens - the tokens that must appear in the resulting documents
     * @param completionOptions 
     */
    private SpanQuery getSpanNearQuery(List<String> prefixTokens, CompletionOptions completionOptions) {
        SpanQuery result = null;
        int size = prefixTokens.size();
         // A prefix shorter than the minimum yields no query and so no completions.
         if (size >= completionOptions.getMinimumPrefixSize()){
            List<SpanQuery> sqs = new ArrayList<SpanQuery>();
            for (int i = 0; i < size; i++) {
                sqs.add(new SpanTermQuery(new Term(searchFieldName, prefixTokens.get(i))));
            }
            if (sqs.size() == 1){
                // No need for a SpanNearQuery
                result = sqs.get(0);
            } else {
                // The tokens must be adjacent and in order
                result = new SpanNearQuery(sqs.toArray(new SpanQuery[sqs.size()]), 0, true);
            }
        }
        return result;
    }
}
