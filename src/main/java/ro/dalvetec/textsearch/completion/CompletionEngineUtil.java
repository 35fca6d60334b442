package ro.dalvetec.textsearch.completion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

/**
 * Tokenizes texts for the completion engines.
 */
public final class CompletionEngineUtil {

    private CompletionEngineUtil() {
    }

    /**
     * @return The tokens of the text, in order.
     */
    public static List<String> tokenizeString(String text, Analyzer analyzer) throws IOException {
        // The "text" field's analysis, duplicates kept and no stop words left out.
        return tokenizeString(text, analyzer, "text", false, null);
    }

    /**
     * @param text The text.
     * @param analyzer The analyzer.
     * @param field The field whose analysis is used.
     * @param unique Whether each token is kept only once.
     * @param stopWords The tokens to leave out, may be null.
     * @return The tokens of the text, in order.
     */
    public static List<String> tokenizeString(String text, Analyzer analyzer, String field, boolean unique,
            List<String> stopWords) throws IOException {
        // A LinkedHashSet drops repeats but keeps each token at its first position.
        Collection<String> tokens = unique ? new LinkedHashSet<>() : new ArrayList<>();
        try (TokenStream tokenStream = analyzer.tokenStream(field, text)) {
            CharTermAttribute term = tokenStream.addAttribute(CharTermAttribute.class);
            // The TokenStream contract requires reset before the first incrementToken and end
            // after the last.
            tokenStream.reset();
            while (tokenStream.incrementToken()) {
                String token = term.toString();
                // Stop words are compared with the analyzed token, so they must be given in
                // analyzed form, lower-case for example.
                if (stopWords == null || !stopWords.contains(token)) {
                    tokens.add(token);
                }
            }
            tokenStream.end();
        }
        // Always a new list, whichever collection was used.
        return new ArrayList<>(tokens);
    }
}
