package ro.dalvetec.textsearch.webhelp;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * A connection to a page of the site map, whose time of last modification is the site map's one.
 */
public class SiteMapURLConnection extends URLConnection {

  private final URLConnection connection;

  /**
   * The site map's time of last modification, null when it gives none.
   */
  private final Long lastModified;

  public SiteMapURLConnection(URL url, Long lastModified) throws IOException {
    super(url);
    // Opens but does not connect the inner connection; connect and getInputStream use it.
    this.connection = url.openConnection();
    this.lastModified = lastModified;
  }

  @Override
  public void connect() throws IOException {
    connection.connect();
    // Set only once the inner connect has succeeded.
    connected = true;
  }

  @Override
  public long getLastModified() {
    // A site-map time overrides the server's; 0 when neither gives one.
    return lastModified != null ? lastModified : connection.getLastModified();
  }

  @Override
  public String getContentType() {
    return connection.getContentType();
  }

  @Override
  public InputStream getInputStream() throws IOException {
    return connection.getInputStream();
  }

  /**
   * Closes the underlying connection.
   */
  public void disconnect() {
    // Only HTTP connections can be closed here; others are left as they are.
    if (connection instanceof HttpURLConnection) {
      ((HttpURLConnection) connection).disconnect();
    }
  }
}
