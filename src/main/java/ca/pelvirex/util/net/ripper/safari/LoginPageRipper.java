/*
 * Signs in to the site. The inherited HTTP fetch gets the site root as its url. It is given a POST
 * request line for /JVXSL.asp and a form body carrying the configured user and password,
 * URL-encoded as UTF-8.
 */
package ca.pelvirex.util.net.ripper.safari;

import ca.pelvirex.java.config.entry.StringConfigurationEntry;
import ca.pelvirex.util.net.ripper.HTTPPageRipper;
import ca.pelvirex.util.net.ripper.Ripper;
import ca.pelvirex.util.net.ripper.RipperException;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class LoginPageRipper extends HTTPPageRipper{

	public LoginPageRipper(final Ripper owner) throws RipperException{
		// BookPageRipper.class goes to the superclass here, just as BookPageRipper's own
		// constructor does.
		super(owner, null, BookPageRipper.class);
		final String urlStr = "http://safari.informit.com/";
		try{
			url = new URL(urlStr);
		}catch(MalformedURLException e){
			throw new RipperException("Error creating URL from: " + urlStr);
		}
	}
	
	private static final StringConfigurationEntry CFG_USER =
		new StringConfigurationEntry("user", "someone@mail.example", "Safari account e-mail");

	private static final StringConfigurationEntry CFG_PASSWORD =
		new StringConfigurationEntry("password", "PASSWORD_PLACEHOLDER", "Safari account password");

	/**
	 * Built once at class initialization, so user and password are read from configuration only
	 * then. The src value keeps its &amp; escapes, while the credential fields are joined with
	 * plain &.
	 */
	private static final String PARAMS =
		"catid=&s=1&o=1&b=1&t=1&f=1&c=1&u=1&r=&l=1&g=&src=?x=1&amp;" +
		"mode=MyBookshelf&amp;sortKey=title&amp;sortOrder=asc&amp;" +
		"view=&amp;xmlid=&amp;open=false&amp;g=&amp;catid=&amp;s=1&amp;b=1&amp;f=1&amp;t=1&amp;c=1&amp;u=1&amp;r=&amp;" +
		"o=1" + 
		"&" +
		"usr=" + URLEncoder.encode(CFG_USER.getStringValue(), StandardCharsets.UTF_8) +
		"&password=" + URLEncoder.encode(CFG_PASSWORD.getStringValue(), StandardCharsets.UTF_8) +
		"&savepwd=1";
	
	protected String getRequestBody(){
		return PARAMS;
	}

	protected String getRequestHeader(){
		// Only the request line; its path differs from the root url set in the constructor.
		return "POST /JVXSL.asp HTTP/1.1";
	}
	

}
