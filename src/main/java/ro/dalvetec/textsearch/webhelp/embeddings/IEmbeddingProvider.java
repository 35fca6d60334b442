package ro.dalvetec.textsearch.webhelp.embeddings;

import java.util.List;

/**
 * Computes the embeddings used by the semantic search; handed in by the caller.
 */
public interface IEmbeddingProvider {

  boolean isSemanticSearchEnabled();

  /**
   * One embedding; its vector may be null, as IEmbedding allows.
   */
  IEmbedding createEmbeddings(String text);

  /**
   * @return One embedding for each text, in the same order.
   */
  List<? extends IEmbedding> createEmbeddings(List<String> texts);
}
