package ro.dalvetec.textsearch.webhelp.embeddings;

/**
 * The embedding of a text.
 */
public interface IEmbedding {

  /**
   * @return The unit-length vector of the text, or null.
   */
  float[] getVector();
}
