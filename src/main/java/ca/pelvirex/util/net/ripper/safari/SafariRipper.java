package ca.pelvirex.util.net.ripper.safari;

import ca.pelvirex.java.config.entry.StringConfigurationEntry;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.util.net.ripper.Ripper;

import java.util.HashMap;
import java.util.Map;

/**
 * Rips a Safari book into a single HTML file named after its title.
 */
public class SafariRipper extends Ripper{

	/**
	 * ISBN used as the key into titlesByISBN. Its title names the output file.
	 */
	public static final String Andrew_Rollings_and_Ernest_Adams_on_Game_Design = "1-592-73001-9";
	public static final String TITLE_Andrew_Rollings_and_Ernest_Adams_on_Game_Design  = "Andrew Rollings and Ernest Adams on Game Design";

	
	private static final StringConfigurationEntry CFG_COOKIE = new StringConfigurationEntry("cookie",
		" AlteonP=ALTEON_PLACEHOLDER; JV=Key=KEY_PLACEHOLDER&SavePwd=&Logout=1; Site=UICode=&Portal=informit&GUID=GUID_PLACEHOLDER",
		"Session cookie sent with every request");

	/**
	 * Read once at class load; later configuration changes are not seen.
	 */
	public static final String COOKIE = CFG_COOKIE.getStringValue();

    static {
    	//register the main class
    	SafariRipper.mainClass = SafariRipper.class;
    }
 
    /**
     * Maps ISBN to title. An ISBN missing here gives a null title, and the file is then named
     * "null.html".
     */
    static final private Map titlesByISBN;
    static{
    	titlesByISBN = new HashMap();
    	titlesByISBN.put(Andrew_Rollings_and_Ernest_Adams_on_Game_Design, TITLE_Andrew_Rollings_and_Ernest_Adams_on_Game_Design);
    }
	
	/**
	 * The response map is ignored, so the configured cookie is never replaced by one from a
	 * response.
	 */
	protected void extractCookies(final Map map){
		//use a fixed session cookie instead of one captured from a response
		this.headersByName.put("Cookie", COOKIE);
	}
	
	protected void run(final ArgumentContext ctx) throws Throwable{
		final String isbn = SafariRipper.Andrew_Rollings_and_Ernest_Adams_on_Game_Design;
		// the session cookie goes with every request, the login's too
		this.headersByName.put("Cookie", COOKIE);
		// Added before the book ripper, so the login page is fetched first.
		addPageRipper(new LoginPageRipper(this));
		addPageRipper(new BookPageRipper(this, isbn));
		// Writes, for example, "Andrew Rollings and Ernest Adams on Game Design.html".
		addProcessor(new SafariBookCompiler(titlesByISBN.get(isbn) + ".html"));
		super.run(ctx);
	}

}
