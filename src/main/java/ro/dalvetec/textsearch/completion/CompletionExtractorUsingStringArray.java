/*
 * Builds completions for one document by rebuilding its token array once and copying, after each
 * span end, a window of tokens up to the end given by the inherited getCompletionEndIndex. The
 * reconstructor is created in the constructor and reused for every document.
 */
package ro.dalvetec.textsearch.completion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.search.IndexSearcher;

/**
 * Extracts the completions from the whole reconstructed document.
 */
public class CompletionExtractorUsingStringArray extends CompletionExtractor {

    private final ContentReconstructor contentReconstructor;

    public CompletionExtractorUsingStringArray(String searchFieldName, IndexSearcher searcher, int maximumCompletionSize) {
        super(searcher, maximumCompletionSize);
        this.contentReconstructor = new ContentReconstructor(searchFieldName, searcher);
    }

    @Override
    protected List<Completion> getCompletionsFromDocumentInternal(int docId, List<Integer> endsOfSpans) throws IOException {
        List<Completion> completions = new ArrayList<>(endsOfSpans.size());
        // On a null array no completion is added, and the empty list is returned.
        String[] docTokens = contentReconstructor.reconstructDocument(docId);
        if (docTokens != null) {
            String documentUri = getURI(docId);
            // There is one completion per span end, in list order. Each copy starts at the span
            // end, the token just after the matched phrase, so a span ending at 3 copies from
            // index 3.
            for (Integer endOfSpan : endsOfSpans) {
                int endCompletionIndex = getCompletionEndIndex(docTokens.length, endOfSpan);
                // An empty window gives an empty completion, which the truncation drops.
                completions.add(new RawCompletion(documentUri, Arrays.copyOfRange(docTokens, endOfSpan, endCompletionIndex)));
            }
        }
        return completions;
    }
}
