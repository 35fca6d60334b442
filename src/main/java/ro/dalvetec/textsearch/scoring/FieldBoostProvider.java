package ro.dalvetec.textsearch.scoring;

import java.util.Map;

import ro.dalvetec.textsearch.FieldConstants;

/**
 * The boosts of the semantic search fields.
 */
public final class FieldBoostProvider {

  /**
   * Map.of fails at class load on a duplicate key; EMBEDDING_FIELDS must hold at least three
   * distinct names.
   */
  private static final Map<String, Float> EMBEDDING_FIELDS_SCORING = Map.of(
      FieldConstants.EMBEDDING_FIELDS.get(0), 2f,
      FieldConstants.EMBEDDING_FIELDS.get(1), 1.5f,
      FieldConstants.EMBEDDING_FIELDS.get(2), 1f);

  private FieldBoostProvider() {
  }

  /**
   * @return The boost of every embedding field.
   */
  public static Map<String, Float> getEmbeddingFieldsScoring() {
    // The shared map is immutable, so callers cannot change the boosts.
    return EMBEDDING_FIELDS_SCORING;
  }
}
