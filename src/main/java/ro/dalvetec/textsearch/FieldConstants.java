package ro.dalvetec.textsearch;

import java.util.List;

/**
 * Names of the document fields used by the semantic search.
 */
public final class FieldConstants {

  /**
   * The fields whose text is turned into embeddings.
   */
  public static final List<String> EMBEDDABLE_FIELDS = List.of("title", "shortdesc", "text");

  /**
   * The vector fields, in the same order as {@link #EMBEDDABLE_FIELDS}.
   */
  public static final List<String> EMBEDDING_FIELDS = List.of("__title_embedding__", "__shortdesc_embedding__", "__text_embedding__");

  /**
   * Holds constants only. The two lists are paired by index, so they must keep the same length.
   */
  private FieldConstants() {
  }
}
