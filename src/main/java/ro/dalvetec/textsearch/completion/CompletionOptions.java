package ro.dalvetec.textsearch.completion;

/**
 * The options of the phrase completions.
 */
public class CompletionOptions {

    /**
     * A prefix with fewer tokens gives no completion.
     */
    private int minimumPrefixSize = 1;

    /**
     * Only the last tokens of a longer prefix are looked for.
     */
    private int maximumPrefixSize = 4;

    /**
     * The maximum number of tokens in a completion.
     */
    private int maximumCompletionSize = 5;

    /**
     * The cap on the completions returned; without the trie, the raw completions are cut to it in
     * page order before any filtering.
     */
    private int maximumNumberOfCompletions = 10;

    /**
     * Whether completions that share their first tokens are merged.
     */
    private boolean useTrie = true;

    /**
     * Whether the completions are read with accumulators rather than from the whole document.
     */
    private boolean useAccumulators = true;

    public int getMinimumPrefixSize() {
        return minimumPrefixSize;
    }

    /**
     * No setter checks its value, so keeping the minimum prefix size at or below the maximum, and
     * the sizes positive, is left to the caller.
     */
    public void setMinimumPrefixSize(int minimumPrefixSize) {
        this.minimumPrefixSize = minimumPrefixSize;
    }

    public int getMaximumPrefixSize() {
        return maximumPrefixSize;
    }

    public void setMaximumPrefixSize(int maximumPrefixSize) {
        this.maximumPrefixSize = maximumPrefixSize;
    }

    public int getMaximumCompletionSize() {
        return maximumCompletionSize;
    }

    public void setMaximumCompletionSize(int maximumCompletionSize) {
        this.maximumCompletionSize = maximumCompletionSize;
    }

    public int getMaximumNumberOfCompletions() {
        return maximumNumberOfCompletions;
    }

    public void setMaximumNumberOfCompletions(int maximumNumberOfCompletions) {
        this.maximumNumberOfCompletions = maximumNumberOfCompletions;
    }

    public boolean isUseTrie() {
        return useTrie;
    }

    /**
     * When false, every raw completion is returned on its own, unmerged and unscored by sharing.
     */
    public void setUseTrie(boolean useTrie) {
        this.useTrie = useTrie;
    }

    public boolean isUseAccumulators() {
        return useAccumulators;
    }

    public void setUseAccumulators(boolean useAccumulators) {
        this.useAccumulators = useAccumulators;
    }
}
