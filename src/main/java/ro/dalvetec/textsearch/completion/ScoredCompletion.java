/*
 * A completion that carries a float score. Its equality and hash depend only on the token array,
 * so two completions with the same tokens but different scores are equal.
 */
package ro.dalvetec.textsearch.completion;

import java.util.Arrays;

/**
 * A completion with its score; two are equal when their tokens are.
 */
public class ScoredCompletion extends Completion {

    private final float score;

    public ScoredCompletion(float score, String[] tokens) {
        super(tokens);
        this.score = score;
    }

    public float getScore() {
        return score;
    }

    /**
     * hashCode follows the tokens, so changing them while the object sits in a hash set or map
     * leaves it under its old hash.
     */
    public void setTokens(String[] tokens) {
        this.tokens = tokens;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ScoredCompletion && Arrays.equals(tokens, ((ScoredCompletion) obj).tokens);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(tokens);
    }

    @Override
    public String toString() {
        return super.toString() + " " + score;
    }
}
