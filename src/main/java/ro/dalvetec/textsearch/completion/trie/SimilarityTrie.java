/*
 * Builds a token trie from the completions, counting at each node how many completions pass
 * through it. It then walks down from each first token while the path has a single child that
 * every completion reaching the node also takes. The shared path becomes a ScoredCompletion,
 * scored by the count at the node where the walk stops. Results are sorted by score, highest
 * first, and cut to the maximum number of completions.
 */
package ro.dalvetec.textsearch.completion.trie;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ro.dalvetec.textsearch.completion.Completion;
import ro.dalvetec.textsearch.completion.CompletionOptions;
import ro.dalvetec.textsearch.completion.ScoredCompletion;

/**
 * Merges the completions that share their first tokens into the shared part, scored by how many
 * completions share it.
 */
public class SimilarityTrie {

    private static final class Node {
        private final Map<String, Node> children = new LinkedHashMap<>();
        /**
         * The number of completions whose tokens pass through this node.
         */
        private int count;
    }

    private final Node root = new Node();
    private final int maximumNumberOfCompletions;

    public SimilarityTrie(List<Completion> completions, CompletionOptions completionOptions) {
        this.maximumNumberOfCompletions = completionOptions.getMaximumNumberOfCompletions();
        // Each token of each completion adds one to the count of its node, so a three-token
        // completion adds to three nodes, and a repeated completion adds again.
        for (Completion completion : completions) {
            Node node = root;
            for (String token : completion.getTokens()) {
                node = node.children.computeIfAbsent(token, t -> new Node());
                node.count++;
            }
        }
    }

    /**
     * @return From each first token, the path down which no completion leaves, best first.
     */
    public List<ScoredCompletion> computeBestCompletions() {
        List<ScoredCompletion> best = new ArrayList<>();
        for (Map.Entry<String, Node> first : root.children.entrySet()) {
            List<String> tokens = new ArrayList<>();
            tokens.add(first.getKey());
            Node node = first.getValue();
            // The walk stops at a fork or a leaf, and also where fewer completions continue than
            // reached the node, that is, where one completion ends there. With "start the setup"
            // and "start the", "the" has count 2 but "setup" 1, so the result is "start the" with
            // score 2.
            while (node.children.size() == 1) {
                Map.Entry<String, Node> child = node.children.entrySet().iterator().next();
                if (child.getValue().count != node.count) {
                    break;
                }
                tokens.add(child.getKey());
                node = child.getValue();
            }
            best.add(new ScoredCompletion(node.count, tokens.toArray(new String[0])));
        }
        // List.sort is stable, so ties keep the order in which the first tokens were first seen.
        best.sort((c1, c2) -> Float.compare(c2.getScore(), c1.getScore()));
        // The returned list is a view of the sorted list.
        return best.subList(0, Math.min(best.size(), maximumNumberOfCompletions));
    }
}
