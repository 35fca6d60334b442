/*
 * Holds the token sequence of one completion; subclasses add the rest.
 */
package ro.dalvetec.textsearch.completion;

import java.util.Arrays;

/**
 * The tokens that may follow a prefix.
 */
public abstract class Completion {

    protected String[] tokens;

    protected Completion(String[] tokens) {
        this.tokens = tokens;
    }

    public String[] getTokens() {
        return tokens;
    }

    public boolean isEmpty() {
        // True when there is nothing to suggest after the prefix.
        return tokens.length == 0;
    }

    @Override
    public String toString() {
        return Arrays.toString(tokens);
    }
}
