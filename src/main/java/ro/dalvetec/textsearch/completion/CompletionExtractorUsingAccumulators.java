package ro.dalvetec.textsearch.completion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.AlreadyClosedException;
import org.apache.lucene.util.BytesRef;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to extract all possible completions for a given document.
 */
public class CompletionExtractorUsingAccumulators extends CompletionExtractor {

    private static final Logger logger = LoggerFactory.getLogger(CompletionExtractorUsingAccumulators.class);

    private String searchFieldName;
    private int overallAccumulatorsRangeStart;
    private int overallAccumulatorsRangeEnd;

    /**
     * Completion accumulator.
     * <p>
     *     A completion of this length starting at this offset.
     * </p>
     */
    private static final class Accumulator {

        private final int startOffset;
        private final int completionLength;
        private final String[] buffer;
        private final int endOffset;
        private Accumulator(int startOffset, int completionLength) {
            this.startOffset = startOffset;
            this.endOffset = startOffset + completionLength;
            this.completionLength = completionLength;
            this.buffer = new String[completionLength];
        }

        private final void set(int positionInDocument, String token) {
            buffer[positionInDocument - startOffset] = token;
            filled++;
        }

        private int filled = 0;
        private final boolean isFilled() {
            return filled == completionLength;
        }

        @Override
        public String toString() {
            return startOffset + "-" + endOffset;
        }
    }

    public CompletionExtractorUsingAccumulators(IndexSearcher searcher, int maximumCompletionSize) {
        super(searcher, maximumCompletionSize);
    }

    public CompletionExtractorUsingAccumulators(String searchFieldName, IndexSearcher searcher, int maximumCompletionSize) {
        super(searcher, maximumCompletionSize);
        this.searchFieldName = searchFieldName;
    }

    /**
     * Returns the completions that start at certain document positions.
     * 
     * @param docId - the documentID
     * @param endsOfSpans - the end span positions
     * @return the completions found in the document.
     * @throws IOException 
     */
    @Override
    protected List<Completion> getCompletionsFromDocumentInternal(int docId, List<Integer> endsOfSpans) throws IOException {
        try {
            String documentUri = getURI(docId);
            List<Completion> completions = new ArrayList<Completion>(endsOfSpans.size());
            Terms termVector = searcher.getIndexReader().getTermVector(docId, searchFieldName);
            List<Accumulator> accumulators = initializeAccumulators(endsOfSpans, termVector);
            List<List<Accumulator>> orderedAccumulatorsLists = getAccumulatorsListsWithoutOverlapping(accumulators);
            // Instantiate the completions
            for (Iterator<List<Accumulator>> listsIt = orderedAccumulatorsLists.iterator(); listsIt.hasNext();) {
                List<Accumulator> list = listsIt.next();
                for (Iterator<Accumulator> it = list.iterator(); it.hasNext();) {
                    Accumulator accumulator = it.next();
                    // The completion shares the accumulator's buffer, so it receives the tokens
                    // written later by populateCompletions.
                    completions.add(new RawCompletion(documentUri, accumulator.buffer));
                }
            }
            // Filling happens after the completions are created; the lists are consumed as
            // accumulators fill.
            populateCompletions(termVector, orderedAccumulatorsLists);
            return completions;
        } catch (AlreadyClosedException ex) {
            // A closed index reader is reported as an IOException to match the method's contract.
            throw new IOException(ex.getMessage(), ex);
        }
    }

    /**
     * Compute the list of Accumulator objects.
     * @param endsOfSpans
     * @param termVector
     * @return the accumulators.
     * @throws IOException
     */
    private List<Accumulator> initializeAccumulators(List<Integer> endsOfSpans, Terms termVector)
            throws IOException {
        List<Accumulator> accumulators = new ArrayList<Accumulator>();
        int docSize = ContentReconstructor.getDocSize(termVector);
        // Reset per document so the range covers only this document's windows.
        overallAccumulatorsRangeStart = Integer.MAX_VALUE;
        overallAccumulatorsRangeEnd = Integer.MIN_VALUE;
        for (Iterator<Integer> it2 = endsOfSpans.iterator(); it2.hasNext();) {
            int accumulatorStart = it2.next();
            int accumulatorEnd = getCompletionEndIndex(docSize, accumulatorStart);
            // The range is widened even for windows of size zero.
            updateOverallAccumulatorsRange(accumulatorStart, accumulatorEnd);
            int accumulatorSize = accumulatorEnd - accumulatorStart;
            // we need a strict > in order to exclude the case accumulatorSize = 0
            if (accumulatorSize > 0) {
                Accumulator accumulator = new Accumulator(accumulatorStart, accumulatorSize);
                accumulators.add(accumulator);
            }
        }
        // order the accumulators by start offset and completion length
        accumulators.sort((o1, o2) -> {
            if (o1.startOffset != o2.startOffset) {
                return Integer.compare(o1.startOffset, o2.startOffset);
            } else {
                return Integer.compare(o1.completionLength, o2.completionLength);
            }
        });
        return accumulators;
    }

    /**
     * Update the global range of accumulators.
     * @param accumulatorStart
     * @param accumulatorEnd
     */
    private void updateOverallAccumulatorsRange(int accumulatorStart, int accumulatorEnd) {
        if (accumulatorStart < overallAccumulatorsRangeStart){
            overallAccumulatorsRangeStart = accumulatorStart;
        }
        if (accumulatorEnd > overallAccumulatorsRangeEnd){
            overallAccumulatorsRangeEnd = accumulatorEnd;
        }
    }

    /**
     * Returns a list with accumulator lists. Each accumulator list contains only Accumulator objects that do not overlap.
     * @param accumulators
     * @return the accumulator lists.
     */
    private List <List<Accumulator>> getAccumulatorsListsWithoutOverlapping(List<Accumulator> accumulators) {
        List<List<Accumulator>> result = new ArrayList<List<Accumulator>>();
        if (accumulators != null){
            for (Iterator<Accumulator> it = accumulators.iterator(); it.hasNext();) {
                Accumulator accumulator = it.next();
                // try to insert it in an existing packet
                boolean addedInExistingList = false;
                for (Iterator<List<Accumulator>> it2 = result.iterator(); it2.hasNext();) {
                    List<Accumulator> list = it2.next();
                    // A window joins the first list whose last window ends strictly before it
                    // starts, so windows in one list never overlap and one position maps to at
                    // most one window per list.
                    if (accumulator.startOffset > list.get(list.size()-1).endOffset){
                        list.add(accumulator);
                        addedInExistingList = true;
                        break;
                    }
                }
                if (!addedInExistingList){
                    List<Accumulator> newList = new ArrayList<Accumulator>();
                    newList.add(accumulator);
                    result.add(newList);
                }
            }
        }
        return result;
    }

    /**
     * This method will populate the Accumulator buffer with terms, based on their positions in the document.
     * @param termVector
     * @param orderedAccumulatorLists
     * @throws IOException
     */
    private void populateCompletions(
            Terms termVector,
            List<List<Accumulator>> orderedAccumulatorLists) throws IOException {
        PostingsEnum postingsEnum = null;
        BytesRef bytesRef;
        // For every term...
        TermsEnum iterator = termVector.iterator();
        // Term vectors are walked term by term, not in position order, so each term is scattered
        // to every window covering its positions.
        while ((bytesRef = iterator.next()) != null) {
            String termString = bytesRef.utf8ToString();
            logger.debug("Current term {}", termString);
            // We compute the postings
            postingsEnum = iterator.postings(postingsEnum, PostingsEnum.ALL);
            populateCompletionsByTerm(postingsEnum, termString, orderedAccumulatorLists);
            // Stops reading terms once every window has been filled.
            if (orderedAccumulatorLists.isEmpty()) {
                // We managed to fill all the completions.
                break;
            }
        }
    }

    /**
     * This method will populate with the <code>termString </code> value all the accumulators covering the given term position.
     * @param postingsEnum
     * @param termString
     * @param orderedAccumulatorLists
     * @throws IOException
     */
    private void populateCompletionsByTerm(PostingsEnum postingsEnum, String termString,
            List<List<Accumulator>> orderedAccumulatorLists) throws IOException {
        // A term vector holds a single document, so one nextDoc positions the postings on it.
        postingsEnum.nextDoc();
        int fr = postingsEnum.freq();
        for (int j = 0; j < fr; j++) {
            int p = postingsEnum.nextPosition();
            // Positions outside every window are skipped before searching the lists.
            if (isInOverallAccumulatorsRange(p)) {
                for (Iterator<List<Accumulator>> it2 = orderedAccumulatorLists.iterator(); it2.hasNext();) {
                    List<Accumulator> accumulators = it2.next();
                    fillAllAccumulatorsCoveringPosition(termString, p, accumulators);
                    if(accumulators.isEmpty()){
                        // We were able to fill it.
                        it2.remove();
                    }
                }
                // Are we finished yet?
                if (orderedAccumulatorLists.isEmpty()){
                    break;
                }
            }
        }
    }

    /**
     * True if the given offset is inside the ranges covered by the accumulators.
     * @param offset
     * @return whether the offset is covered.
     */
    private boolean isInOverallAccumulatorsRange(int offset) {
        return offset >= overallAccumulatorsRangeStart && offset < overallAccumulatorsRangeEnd;
    }

    private void fillAllAccumulatorsCoveringPosition(
            String termString,
            int p,
            List<Accumulator> accumulators) {
        int firstAccumulator = getFirstAccumulator(p, accumulators);
        if (firstAccumulator != -1){
            Accumulator accumulator = accumulators.get(firstAccumulator);
            // The found window starts at or before p but may end before it, hence the bounds
            // check.
            if (p >= accumulator.startOffset && p < accumulator.endOffset){
                accumulator.set(p, termString);
            }
            if(accumulator.isFilled()){
                 // A filled window is removed, keeping the list sorted for the binary search.
                 accumulators.remove(accumulator);
            }
        }
    }

    /**
     * Binary search for the last accumulator that starts at or before the given offset.
     *
     * @param offset
     * @param accumulators
     * @return the index of that accumulator, or -1 if there is none.
     */
    private int getFirstAccumulator(int offset, List<Accumulator> accumulators) {
        int size = accumulators.size();
        int st = 0;
        int dr = size - 1;
        while (st <= dr) {
            int mid = (st + dr) / 2;
            Accumulator accumulator = accumulators.get(mid);
            if (accumulator.startOffset <= offset) {
                st = mid + 1;
            } else {
                dr = mid - 1;
            }
        }
        int idx;
        if (dr >= 0) {
            idx = dr;
        } else {
            idx = -1;
        }
        return idx;
    }
}
