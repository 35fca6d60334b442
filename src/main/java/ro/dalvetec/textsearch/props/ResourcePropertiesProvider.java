package ro.dalvetec.textsearch.props;

import java.net.URL;
import java.util.Map;

/**
 * Gives the properties (for example the label) that are indexed with a page.
 */
public interface ResourcePropertiesProvider {

  /**
   * @param url The page URL.
   * @return The properties of the page, by name.
   */
  Map<String, String> getProperties(URL url);
}
