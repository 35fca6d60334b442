/*
 * Rebuilds a document's token sequence from the term vector stored for one field, placing each
 * term at every position it occupies. The static getDocSize is also used by the accumulator-based
 * completion extractor to bound completion ranges. reconstructDocument returns null when the
 * document has no term vector for the field.
 */
package ro.dalvetec.textsearch.completion;

import java.io.IOException;

import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.util.BytesRef;

/**
 * Used to retrieve a document's vector representation and reconstruct the document.
 */
public class ContentReconstructor {

    private IndexSearcher searcher;
    private String searchFieldName;

    public ContentReconstructor(String searchFieldName, IndexSearcher searcher) {
        super();
        this.searcher = searcher;
        this.searchFieldName = searchFieldName;
    }

    public String[] reconstructDocument(int docId) throws IOException {
        String[] docTokens = null;
        Terms termVector = searcher.getIndexReader().getTermVector(docId, searchFieldName);
        if (termVector != null) {
            int docSize = getDocSize(termVector);
            docTokens = reconstructDocument(termVector, docSize);
        }
        return docTokens;
    }

    // The highest term position in the term vector plus one, so that position gaps fit.
    protected static int getDocSize(Terms termVector) throws IOException {
        int count = 0;
        // One PostingsEnum is passed back in and reused for every term rather than allocated per
        // term.
        PostingsEnum postingsEnum = null;
        TermsEnum iterator = termVector.iterator();
        while (iterator.next() != null) {
            // We have the document vector
            postingsEnum = iterator.postings(postingsEnum, PostingsEnum.ALL);
            // A term vector acts as an index of a single document, so nextDoc must move onto it
            // before freq and nextPosition can be read.
            postingsEnum.nextDoc();
            for (int j = postingsEnum.freq(); j > 0; j--) {
                // Example: positions 0, 1 and 4 give a size of 5, leaving slots 2 and 3 for the
                // gaps.
                count = Math.max(count, postingsEnum.nextPosition() + 1);
            }
        }
        return count;
    }

    private String[] reconstructDocument(Terms termVector, int docSize) throws IOException {
        // Sized by getDocSize, so every position in the vector is a valid index, and positions
        // that no term covers stay null.
        String[] reconstructedContent = new String[docSize];
        PostingsEnum postingsEnum = null;
        BytesRef bytesRef;
        TermsEnum iterator = termVector.iterator();
        while ((bytesRef = iterator.next()) != null) {
            // We have the document vector
            String termString = bytesRef.utf8ToString();
            // PostingsEnum.ALL requests positions, which the field's term vector must store for
            // nextPosition to give real offsets.
            postingsEnum = iterator.postings(postingsEnum, PostingsEnum.ALL);
            reconstructDocumentFromTerm(reconstructedContent, postingsEnum, termString);
        }
        return reconstructedContent;
    }

    private void reconstructDocumentFromTerm(String[] docContent, PostingsEnum postingsEnum, String termString)
            throws IOException {
        postingsEnum.nextDoc();
        int fr = postingsEnum.freq();
        for (int j = 0; j < fr; j++) {
            // If a term occurs at several positions, it is written into every one of those slots.
            int p = postingsEnum.nextPosition();
            // Each term is written at each of its positions.
            docContent[p] = termString;
        }
    }
}
