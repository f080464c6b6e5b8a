/*
 * Produces source text by running named templates from one XSL file per class. callTemplate wraps
 * that file in a small stylesheet that includes it and calls a single named template. It also
 * passes the generator itself as the "generator" parameter, so the templates can call its public
 * methods such as addParam. The constructor first runs "getParams" this way. addInnerClass builds
 * a child generator whose outer is this one. generateTo runs "doClass", and postProcess replaces
 * each <call-template>name</call-template> in the output with that template's output from every
 * inner generator, in the order they were added.
 */
package ca.pelvirex.util.code;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.xml.sax.SAXParseException;

public class ClassGenerator {
	/**
	 * Null for a top-level generator. Otherwise its params are set on each transform before this
	 * generator's own params.
	 */
	private ClassGenerator outer;
	//TODO: Possibly include certain params down the chain for files, but not be admin driven
	private static Logger log = Logger.getLogger(ClassGenerator.class);
	private File xslFile;
	/**
	 * Filled only by addInnerClass. postProcess concatenates their output in this order.
	 */
	private List innerClasses = new ArrayList();
	private Map params;
	private Map descriptions;
	private Class forClass;
	private URL xslURL;
	private String code;
	private TransformerFactory tFactory = TransformerFactory.newInstance();

	public ClassGenerator(
		Class forClass,
		File xslFile,
		ClassGenerator outer
	) throws IOException, MalformedURLException, TransformerConfigurationException, ParseException {
		// The outer generator's params are set on each transform before this generator's own, so equal keys
		// here override them.
		this(forClass, xslFile);
		// This is set after this(...) returns, so the "getParams" run in the other constructor
		// sees no outer, and the outer params are not applied to it.
		this.outer=outer;
	}
	
	/**
	 * All fields are set before the "getParams" run, because the template may call back into
	 * addParam. Failures in that run are only logged.
	 */
	public ClassGenerator(Class forClass, File xslFile) throws IOException, MalformedURLException, TransformerConfigurationException, ParseException {
		this.params=new HashMap();
		this.code="";
		this.descriptions=new HashMap();
		this.forClass=forClass;
		this.xslFile=xslFile;
		if(!xslFile.exists()) throw new IOException("Could not find xsl file named: "+xslFile.getAbsolutePath());
		xslURL = xslFile.toURL();
		//does not, as of yet, need to be wrapped for template, has discrete place to be
		//executed
		callTemplateQuiet("getParams");
	}
	
	public List getInnerClasses(){
		return innerClasses;
	}
	
	public Class getForClass(){
		return forClass;
	}
	
	/**
	 * Returns "" when any Throwable is thrown.
	 */
	private String callTemplateQuiet(String name){
		String result="";
		try{
			result = callTemplate(name);
		}catch(Throwable e){
			log.warn("An Exception was caught when running quietly.  Crossing fingers and ignoring.", e);
		}
		return result;
	}
	
	private String callTemplate(String name) throws MalformedURLException, TransformerConfigurationException, ParseException {
		log.debug("Calling template named: "+name+" within "+xslFile.getAbsolutePath());
		String xsl = 
			"<?xml version=\"1.0\"?>"
			+"<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" version=\"1.0\" xmlns:java=\"http://xml.apache.org/xslt/java\" exclude-result-prefixes=\"java\">"
			+"<xsl:param name=\"generator\"/>"
			+"<xsl:include href=\""+xslURL+"\"/>"
			+"<xsl:template match=\"call-template\">"
			+"<xsl:call-template name=\""+name+"\"/>"
			+"</xsl:template>"
			+"</xsl:stylesheet>";
		log.debug("xsl: "+xsl);
		// The single call-template element is matched by the wrapper's template, which then calls
		// the named template once.
		String xml = "<root><call-template name=\""+name+"\"/></root>";
		log.debug("xml: "+xml);
		Transformer transformer = null;
		try{
			transformer = tFactory.newTransformer(new StreamSource(new StringReader(xsl)));
		}catch(TransformerConfigurationException orig){
			// Walks the cause chain. It logs the first TransformerException that has a location,
			// or the position of a SAXParseException, and stops at the first cause that is not a
			// TransformerException. The original exception is always rethrown.
			for(
				Throwable e = orig;
				e != null;
				e = e.getCause()
			){
				if(e instanceof TransformerException){
					if(((TransformerException)e).getLocationAsString() != null){
						log.error(e.getClass().getName()+" occured at: "+((TransformerException)e).getLocationAsString());
						break;
					}
				} else {
					if(e instanceof SAXParseException){
						log.error(e.getClass().getName()+" occured at Line:"+((SAXParseException)e).getLineNumber()+" Col: "+((SAXParseException)e).getColumnNumber());
					}
					break;
				}
			}
			
			throw orig;
		}
		log.debug("boo");
		// Each value is cast to String, so params must hold only Strings.
		if(outer != null){
			Iterator i = outer.getParams().keySet().iterator();
			while(i.hasNext()){
				String key = (String)i.next();
				String value = (String)outer.getParams().get(key);
				System.out.println("Added template parameter: "+key+":"+value);
				transformer.setParameter(key, value);
			}
		}
		Iterator i = params.keySet().iterator();
		while(i.hasNext()){
			String key = (String)i.next();
			String value = (String)params.get(key);
			System.out.println("Added template parameter: "+key+":"+value);
			transformer.setParameter(key, value);
		}
		// Set last, so a param named "generator" is always replaced by this object.
		transformer.setParameter("generator", this);
		StringWriter result = new StringWriter();
		try{
			transformer.transform(new StreamSource(new StringReader(xml)), new StreamResult(result));
		}catch(TransformerException e){
			// Output written before the error is kept and returned.
			log.warn("A TransformerException was caught.  Crossing fingers and ignoring.", e);
		}
		String codeStr = result.toString();
		// Blank output skips postProcess.
		if(codeStr.trim().length() > 0){
			codeStr = postProcess(codeStr);
		}
		return codeStr;
	}
	
	private static String CALL_TEMPLATE_START = "<call-template>";
	private static String CALL_TEMPLATE_END = "</call-template>";
	
	/**
	 * Replace all instances of
	 * <call-template>
	 * 		something
	 * </call-template>
	 * with contents within classes called inside
	 * 
	 * @throws ParseException
	 */
	private String postProcess(String xslStr) throws ParseException {
		log.debug("Post processing: "+xslStr);
		// With no inner classes, the markers stay in the text unchanged. For
		// "a<call-template>f</call-template>b" with inner output "X", the result is "aXb", and the
		// search resumes at index 2. A missing end tag throws ParseException at the start offset.
		if(innerClasses.size() > 0){
			int tokenPos = xslStr.indexOf(CALL_TEMPLATE_START);
			int endPos;
			while(tokenPos > -1){
				endPos = xslStr.indexOf(CALL_TEMPLATE_END, tokenPos + CALL_TEMPLATE_START.length());
				if(endPos == -1){
					throw new ParseException("Expected an end to "+CALL_TEMPLATE_START+": "+CALL_TEMPLATE_END, tokenPos);
				}
				String templateName = xslStr.substring(tokenPos + CALL_TEMPLATE_START.length(), endPos);
				log.debug("Quietly calling inner class template named "+templateName+" on inner classes.");
				String inner = callInnerTemplates(templateName);
				xslStr = xslStr.substring(0, tokenPos)+inner+xslStr.substring(endPos + CALL_TEMPLATE_END.length());
				// Resumes just after the spliced text in the rewritten string.
				tokenPos = xslStr.indexOf(CALL_TEMPLATE_START, tokenPos+inner.length());
			}
		}
		log.debug("Finished post process of: "+xslStr);
		return xslStr;
	}
	
	private String callInnerTemplates(String name){
		String result = "";
		Iterator i = innerClasses.iterator();
		while(i.hasNext()){
			// A failing inner template adds "" to the result.
			result += ((ClassGenerator)i.next()).callTemplateQuiet(name);
		}
		return result;
	}
	
	public Map getParams(){
		return params;
	}
	
	public void addParam(String name, Object value, String description){
		log.debug("Generation parameter discovered: "+name+"="+value);
		params.put(name, value);
		descriptions.put(name, description);
	}
	
	/**
	 * Returns "" for an unknown name.
	 */
	public String getDescriptionFor(String paramName){
		return descriptions.get(paramName) != null ? descriptions.get(paramName).toString() : "";
	}
	
	/**
	 * Replaces the map without touching descriptions, so getDescriptionFor can still return text
	 * for names that are no longer present.
	 */
	public void setParams(Map<String, Object> params){
		this.params = params;
	}
	
	public ClassGenerator addInnerClass(Class forClass) throws MalformedURLException, TransformerConfigurationException, IOException, ParseException{
		// Looks for the XSL named after the fully qualified class name in the same directory, e.g.
		// "com.x.Foo.xsl". If that file is missing, the constructor throws and nothing is added.
		ClassGenerator innerClass = new ClassGenerator(forClass, new File(xslFile.getParentFile(), forClass.getName()+".xsl"), this);
		innerClasses.add(innerClass);
		return innerClass;
	}
	
	public void generateTo(OutputStream stream) throws IOException, MalformedURLException, TransformerConfigurationException, ParseException {
		PrintWriter writer = new PrintWriter(new BufferedOutputStream(stream));
		writer.write(callTemplate("doClass"));
		writer.flush();
		// Closes the caller's stream after flushing the writer.
		stream.close();
	}
}
