/*
 * Socket handler that carries the session the server attached for its client address; subclasses
 * supply handleSocketImpl.
 */
package ca.pelvirex.util.net.http;

import ca.pelvirex.util.net.ThreadedSocketHandler;

public class HttpLikeSocketHandler extends ThreadedSocketHandler {

  private HttpLikeSession session = null;

  void setSession(HttpLikeSession session) {
    this.session = session;
  }

  protected HttpLikeSession getSession() {
    return session;
  }

  protected void handleSocketImpl() {
    throw new RuntimeException("not implemented");
  }
}
