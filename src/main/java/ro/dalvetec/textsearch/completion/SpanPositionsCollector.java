/*
 * Gathers, while a span query is searched, the end positions of every span in each matching
 * document, keyed by index-wide id in collection order. Lucene calls doSetNextReader per segment,
 * then setScorer, then collect for each hit. The segment's docBase turns a segment-local doc into
 * the index-wide id. Callers read the ids and the per-document lists once the search is done.
 */
package ro.dalvetec.textsearch.completion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.queries.spans.SpanScorer;
import org.apache.lucene.queries.spans.Spans;
import org.apache.lucene.search.Scorable;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.SimpleCollector;

/**
 * Collects, for each document matching a span query, the end positions of its spans.
 */
public class SpanPositionsCollector extends SimpleCollector {

    /**
     * The end positions of the spans, ascending, by index-wide document id.
     */
    private final Map<Integer, List<Integer>> endsOfSpans = new LinkedHashMap<>();
    /**
     * This is the offset of the current segment's first document in the whole index: doc 2 in a
     * segment starting at 100 is stored under 102.
     */
    private int docBase;
    private SpanScorer scorer;

    @Override
    protected void doSetNextReader(LeafReaderContext context) throws IOException {
        docBase = context.docBase;
    }

    @Override
    public void setScorer(Scorable scorer) throws IOException {
        // The cast needs the query to be a span query, whose scorer is a SpanScorer; any other
        // scorer throws ClassCastException here.
        this.scorer = (SpanScorer) scorer;
    }

    @Override
    public void collect(int doc) throws IOException {
        List<Integer> ends = new ArrayList<>();
        Spans spans = scorer.getSpans();
        // Each span of the current document is visited in turn, and only its end is kept, the
        // position after its last token.
        while (spans.nextStartPosition() != Spans.NO_MORE_POSITIONS) {
            ends.add(spans.endPosition());
        }
        endsOfSpans.put(docBase + doc, ends);
    }

    /**
     * The spans are read from the scorer.
     */
    @Override
    public ScoreMode scoreMode() {
        return ScoreMode.COMPLETE;
    }

    public Collection<Integer> getCollectedDocumentIds() {
        return endsOfSpans.keySet();
    }

    /**
     * Returns null for an id that was not collected.
     */
    public List<Integer> getEndsOfSpans(Integer docId) {
        return endsOfSpans.get(docId);
    }
}
