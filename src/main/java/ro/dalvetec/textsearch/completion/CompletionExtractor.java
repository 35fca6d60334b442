package ro.dalvetec.textsearch.completion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.search.IndexSearcher;

/**
 * Used to extract all possible completions for a given document.
 */
public abstract class CompletionExtractor {

    public CompletionExtractor(IndexSearcher searcher, int maximumCompletionSize) {
        super();
        this.searcher = searcher;
        this.maximumCompletionSize = maximumCompletionSize;
    }

    // The maximum number of tokens in a completion.
    protected int   maximumCompletionSize;
    protected IndexSearcher searcher;
    
    /**
     * Shared result for a completion that starts with a bare stop character; it has no tokens, so
     * it is filtered out.
     */
    private static final RawCompletion EMPTY_COMPLETION = new RawCompletion(new String[] {});
    
    /**
    * List with special characters that could appear at the end of a token 
    * and at which a completion is truncated.
    */
    protected static final char[] SPECIAL_END_STOP_TOKEN_CHARS = new char[] {'.', '?', '!', ';', ':', ',', '\003' };

    /**
     * Returns the completions that start at a document position specified in the list.
     * 
     * @param docId        - the documentID
     * @param endsOfSpans  - the end span positions
     * @return the completions, truncated at special characters.
     * @throws IOException 
     */
    public List<Completion> getCompletionsFromDocument(
            int docId, 
            List<Integer> endsOfSpans) throws IOException {
        // Subclasses extract raw completions; truncation at punctuation is applied uniformly
        // afterwards.
        List<Completion> completions = getCompletionsFromDocumentInternal(docId, endsOfSpans);
        return truncateCompletionsAtSpecialChars(completions);
    }
    
    protected abstract List<Completion> getCompletionsFromDocumentInternal(
            int docId, 
            List<Integer> endsOfSpans) throws IOException;
    
    /**
     * Clamps the completion window to the document end, e.g. endIndex 8, size 4, docSize 10 gives
     * 10 rather than 12.
     */
    protected int getCompletionEndIndex(int docSize, Integer endIndex) {
        int endCompletionIndex = endIndex + maximumCompletionSize;
        if (endCompletionIndex > docSize) {
            endCompletionIndex = docSize;
        }
        return endCompletionIndex;
    }
   
    protected String getURI(int docId) throws IOException {
        return searcher.getIndexReader().document(docId).get("__uri__");
    }
    
    protected List<Completion> truncateCompletionsAtSpecialChars(List<Completion> completions) {
        List<Completion> result = new ArrayList<Completion>(completions.size());
        for (Iterator<Completion> iterator = completions.iterator(); iterator.hasNext();) {
            Completion completion = iterator.next();
            Completion truncatedCompletion = truncateTokensFromCompletionAtSpecialChars(completion);
            // Completions left with no tokens are dropped.
            if (!truncatedCompletion.isEmpty()) {
                result.add(truncatedCompletion);
            }
        }
        return result;
    }
    
    private Completion truncateTokensFromCompletionAtSpecialChars(Completion completion) {
        Completion truncatedCompletion = completion;
        String[] tokens = completion.tokens;
        for (int i = 0; i < tokens.length; i++) {
            String token = tokens[i];
            // Only the first token ending in a stop character is considered; everything after it
            // is cut.
            if (endsWithSpecialChar(token, SPECIAL_END_STOP_TOKEN_CHARS)) {
                // This token will be the last in the completion (unless we need to remove the first token)
                int positionToRemoveTokens;
                // A one-character token is the punctuation itself, so it is removed; a longer
                // token such as "end." is kept with its mark.
                if ((token.length() == 1) && (i == 0)) {
                    // We need to remove the first token
                    truncatedCompletion = EMPTY_COMPLETION;
                    break;
                } else if (token.length() == 1) {
                    // This token will not be returned
                    positionToRemoveTokens = i;
                } else {
                    // This token will be returned
                    positionToRemoveTokens = i + 1;
                }
                truncatedCompletion = keepFirstTokens(completion, positionToRemoveTokens);
                break;
            }
        }
        return truncatedCompletion;
    }
    
    /**
     * Keep the first <code>len</code> tokens.
     * 
     * @param completion The completion, found in a document.
     * @param len The number of tokens to keep.
     * @return the trimmed completion, from the same document.
     */
    private Completion keepFirstTokens(Completion completion, int len){
        String[] array = new String[len];
        System.arraycopy(completion.tokens, 0, array, 0, len);
        return new RawCompletion(((RawCompletion) completion).uri, array);
    }
    
    /**
     * Checks if a string has a special char at the end.
     * 
     * @param token The string.
     * @param specialChars The special chars.
     * 
     * @return <code>true</code> if the string has a special char at the end.
     */
    public static boolean endsWithSpecialChar(String token, char[] specialChars) {
        boolean result = false;
        // An empty token never counts as ending with a stop character.
        if (token.length() > 0) {
            char endChar = token.charAt(token.length() - 1);
            // Alphabetic characters can never be stop characters, so the list scan is skipped for
            // them.
            if (!Character.isAlphabetic(endChar)) {
                for (int i = 0; i < specialChars.length; i++) {
                    if (endChar == specialChars[i]) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }
}
