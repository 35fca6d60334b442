/*
 * Builds a Lucene query that ranks documents by how close their stored vectors are to an embedding
 * of the search text. It adds one nearest-neighbour clause per embedding field, each weighted by
 * that field's boost. If the provider is missing or disabled, or yields no embedding or vector,
 * the query has no clauses.
 */
package ro.dalvetec.textsearch;

import java.util.Map;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.KnnFloatVectorQuery;
import org.apache.lucene.search.Query;

import ro.dalvetec.textsearch.scoring.FieldBoostProvider;
import ro.dalvetec.textsearch.webhelp.embeddings.IEmbedding;
import ro.dalvetec.textsearch.webhelp.embeddings.IEmbeddingProvider;

public class SemanticSearchQueryBuilder {

    /**
     * Each nearest-neighbour clause returns at most this many documents for its field.
     */
    private static final int TOP_DOCS_NUMBER = 20;
    private IEmbeddingProvider embeddingsProvider;
    private String searchText;

    public SemanticSearchQueryBuilder(String searchText, IEmbeddingProvider embeddingsProvider) {
        this.searchText = searchText;
        this.embeddingsProvider = embeddingsProvider;
    }

    public Query build() {
        BooleanQuery.Builder queryBuilder = new BooleanQuery.Builder();
        if (embeddingsProvider != null && embeddingsProvider.isSemanticSearchEnabled()) {
            IEmbedding searchQueryEmbeddings = embeddingsProvider.createEmbeddings(searchText);
            if (searchQueryEmbeddings != null) {
                float[] searchTextEmbedding = searchQueryEmbeddings.getVector();
                if (searchTextEmbedding != null) {
                    Map<String, Float> boosts = FieldBoostProvider.getEmbeddingFieldsScoring();
                    FieldConstants.EMBEDDING_FIELDS.forEach(field -> {
                        KnnFloatVectorQuery query = new KnnFloatVectorQuery(field, searchTextEmbedding, TOP_DOCS_NUMBER);
                        // SHOULD lets a document match through any one field, and it scores from
                        // every clause it matches.
                        queryBuilder.add(new BoostQuery(query, boosts.get(field)), BooleanClause.Occur.SHOULD);
                    });
                }
            }
        }
        return queryBuilder.build();
    }
}
