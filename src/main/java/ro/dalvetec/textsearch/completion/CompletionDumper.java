/*
 * Writes lists of completions to a logger at debug level.
 */
package ro.dalvetec.textsearch.completion;

import java.util.List;

import org.slf4j.Logger;

/**
 * Logs completions, in debug mode.
 */
public final class CompletionDumper {

    private CompletionDumper() {
    }

    public static void dumpCompletions(Logger logger, String message, List<? extends Completion> completions) {
        // Checks first, so the lists are not formatted when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("{} {}", message, completions);
        }
    }
}
