package ro.dalvetec.textsearch.collectors;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.FilterCollector;
import org.apache.lucene.search.FilterLeafCollector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.LeafCollector;
import org.apache.lucene.search.TotalHitCountCollector;

/**
 * This {@link Collector} is used to collect only the hits for some specific resources.
 */
public class SelectedResourcesCollector extends FilterCollector {

    /**
     * The collector which will collect just some selected hits (from resources).
     */
    private TotalHitCountCollector hitsCollector;

    /**
     * The index searcher.
     */
    private IndexSearcher searcher;

    /**
     * The list with resource URIs which should be selected. All hits from other resources shall be discarded.
     */
    private HashSet<String> selectedResources = new HashSet<>();

    /**
     * Constructor.
     * 
     * @param in        The collector that actually collects all hits.
     * @param hitsCollector The collector which will collect just some selected hits.
     * @param searcher  The index searcher.
     * @param selectedResources List with resource URIs which should be selected. All hits from other resources
     *                          shall be discarded.
     */
    public SelectedResourcesCollector(
            Collector in,
            TotalHitCountCollector hitsCollector,
            IndexSearcher searcher,
            List<String> selectedResources) {
        super(in);
        this.hitsCollector = hitsCollector;
        this.searcher = searcher;
        // The list is copied into a set, so duplicates collapse and later changes to the caller's
        // list have no effect.
        this.selectedResources.addAll(selectedResources);
    }

    @Override
    public LeafCollector getLeafCollector(LeafReaderContext context) throws IOException {
        // Wraps each leaf collector so hits outside the selected resources never reach the
        // delegate or the hit counter.
        return new FilterLeafCollector(super.getLeafCollector(context)) {

            @Override
            public void collect(int doc) throws IOException {
                // An empty selection means every hit is kept.
                if (!selectedResources.isEmpty()) {
                    // Need to select just some resources; the searcher expects an index-wide document id
                    String uri = searcher.doc(context.docBase + doc).get("__uri__");
                    // Hits whose document has no stored URI are dropped when a selection is
                    // active.
                    if (uri != null) {
                        String decodedURI = URLDecoder.decode(uri, StandardCharsets.UTF_8.toString());

                        if (selectedResources.contains(decodedURI)) {
                            in.collect(doc);
                            if (hitsCollector != null) {
                                // A new leaf collector is fetched for every hit so the counter
                                // sees the same segment-relative doc id as the delegate.
                                hitsCollector.getLeafCollector(context).collect(doc);
                            }
                        }
                    }
                } else {
                    // All resources are selected, delegate to the actual collector
                    in.collect(doc);
                    if (hitsCollector != null) {
                        hitsCollector.getLeafCollector(context).collect(doc);
                    }
                }
            }
        };
    }
}
