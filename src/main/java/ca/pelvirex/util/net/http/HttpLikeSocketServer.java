/*
 * Socket server that builds each connection handler from a configured class and gives it a session
 * shared by every connection from the same client address. createHandler instantiates the handler,
 * and onConnect then looks up, replaces or creates the session and attaches it.
 */
package ca.pelvirex.util.net.http;

import ca.pelvirex.java.config.entry.ClassConfigurationEntry;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.util.net.SocketHandler;
import ca.pelvirex.util.net.SocketServer;

import java.net.InetAddress;
import java.util.Map;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class HttpLikeSocketServer extends SocketServer {

  private static Logger log = Logger.getLogger(HttpLikeSocketServer.class);

  public static final ClassConfigurationEntry CFG_HANDLER_CLASS =
      new ClassConfigurationEntry("handlerClass", HttpLikeSocketHandler.class, "class to handle connections");

  private Class<?> handlerClass;

  private final Map<InetAddress, HttpLikeSession> sessions = new HashMap<InetAddress, HttpLikeSession>();

  public HttpLikeSocketServer() {
    try {
      // The configured class must extend HttpLikeSocketHandler, because onConnect casts every
      // handler to it.
      handlerClass = CFG_HANDLER_CLASS.getClassValue();
    } catch (ClassNotFoundException e) {
      throw new RuntimeException("Class not found", e);
    }
  }

  protected void onConnect(SocketHandler handler) {
    // the handler gets its socket only after onConnect, so the accepted one is used
    InetAddress addr = sock.getInetAddress();
    HttpLikeSession session = sessions.get(addr);
    if (session != null) {
      // Expired sessions are dropped only here, when their address connects again, and a fresh one
      // takes their place.
      if (session.expired()) {
        // session has expired, get rid of it
        session = null;
        sessions.remove(addr);
      }
    }

    if (session == null) {
      session = new HttpLikeSession(addr);
      sessions.put(addr, session);
    }
    ((HttpLikeSocketHandler) handler).setSession(session);
  }

  public SocketHandler createHandler() throws InstantiationException {
    return (SocketHandler) ReflectionCache.getCache(handlerClass).construct();
  }
}
