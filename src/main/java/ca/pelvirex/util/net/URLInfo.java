/*
 * Splits a URL string of any scheme into parts by parsing it with java.net.URL under an http
 * scheme while keeping the original scheme text separately.
 */
package ca.pelvirex.util.net;

import java.net.MalformedURLException;
import java.net.URL;

public class URLInfo
{
  private String protocol = "";
  private URL url = null;

  public URLInfo(String urlStr)
       throws MalformedURLException
  {
    url = new URL("http" + urlStr.substring(urlStr.indexOf(":")));
    protocol = urlStr.substring(0, urlStr.indexOf(":"));
  }

  public String getHost()
  {
    return url.getHost();
  }

  public int getPort()
  {
    return url.getPort();
  }

  public String getAuthority()
  {
    return url.getAuthority();
  }

  public String getPath()
  {
    return url.getPath();
  }

  public String getQuery()
  {
    return url.getQuery();
  }  

  public String getRef()
  {
    return url.getRef();
  }

  public String getProtocol()
  {
    return protocol;
  }

  /**
   * Splits the user info at its first colon: "bob:pw" gives user "bob" and password "pw", while
   * "bob" alone gives user "bob" and password null.
   */
  public String getUser()
  {
      String userInfo = url.getUserInfo();
      if (userInfo == null || userInfo == "")
          return null;

      int pos = userInfo.indexOf(":");
      if (pos != -1)
          return userInfo.substring(0, pos);

      return userInfo;
  }

  public String getPassword()
  {
      String userInfo = url.getUserInfo();
      if (userInfo == null || userInfo == "")
          return null;

      int pos = userInfo.indexOf(":");
      if (pos != -1)
          return userInfo.substring(pos + 1);

      return null;
  }
}
