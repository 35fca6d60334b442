package ro.dalvetec.textsearch.completion;

/**
 * A completion as found in a document; it keeps the array it is given.
 */
public class RawCompletion extends Completion {

    /**
     * The URI of the document, null when not known.
     */
    final String uri;

    /**
     * A completion of no known document; toString then ends in "from null".
     */
    public RawCompletion(String[] tokens) {
        this(null, tokens);
    }

    public RawCompletion(String uri, String[] tokens) {
        super(tokens);
        this.uri = uri;
    }

    @Override
    public String toString() {
        return super.toString() + " from " + uri;
    }
}
