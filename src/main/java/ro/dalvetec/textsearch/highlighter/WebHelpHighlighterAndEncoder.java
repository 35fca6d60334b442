/*
 * Runs the analyzer over the text and checks each token's analysed term against the pattern,
 * ignoring case. For each match it HTML-escapes the text before the token and wraps the original
 * text at the token's offsets in a highlight span. The text between and after marked tokens is
 * escaped unchanged, so the output is the whole text, escaped, with marks added.
 */
package ro.dalvetec.textsearch.highlighter;

import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.jsoup.nodes.Entities;

import ro.dalvetec.textsearch.SearchOptions;

/**
 * HTML-escapes a text and wraps each word whose analysed term matches the search in a highlight span.
 */
public class WebHelpHighlighterAndEncoder implements HighlighterAndEncoder {

  private final Analyzer analyzer;

  public WebHelpHighlighterAndEncoder(Analyzer analyzer, SearchOptions searchOptions) {
    this.analyzer = analyzer;
  }

  @Override
  public String highlight(String text, String termMatchingPattern) throws IOException {
    if (text == null) {
      return null;
    }
    // A label search has no pattern: nothing is marked.
    Pattern pattern = Pattern.compile(termMatchingPattern == null ? "" : termMatchingPattern, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    StringBuilder highlighted = new StringBuilder();
    int last = 0;
    // try-with-resources closes the stream after end(), completing the TokenStream order of reset,
    // incrementToken, end and close.
    try (TokenStream tokenStream = analyzer.tokenStream("text", text)) {
      CharTermAttribute term = tokenStream.addAttribute(CharTermAttribute.class);
      OffsetAttribute offset = tokenStream.addAttribute(OffsetAttribute.class);
      tokenStream.reset();
      while (tokenStream.incrementToken()) {
        // matches() needs the whole term to match, not just part of it. The term is the analysed
        // form, which may differ from the word, while the marked text is the original slice
        // between the offsets.
        if (pattern.matcher(term).matches()) {
          highlighted.append(Entities.escape(text.substring(last, offset.startOffset())))
            .append("<span class=\"highlight\">")
            .append(Entities.escape(text.substring(offset.startOffset(), offset.endOffset())))
            .append("</span>");
          // The next unmarked slice starts after this token.
          last = offset.endOffset();
        }
      }
      tokenStream.end();
    }
    // The tail after the last marked token, or the whole text when none matched, is escaped and
    // appended.
    return highlighted.append(Entities.escape(text.substring(last))).toString();
  }
}
