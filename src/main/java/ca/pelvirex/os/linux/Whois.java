/*
 * Runs the whois command for a domain through Command and pulls named fields out of its text
 * output by reflection. A static table maps each output format to, per field name, a line prefix
 * and a date pattern. parseCaptured picks the format from the first output line. parseFields then
 * finds lines starting with each prefix and sets the public field of the same name, parsing Date
 * fields with the stored pattern. Only expiry is defined.
 */
package ca.pelvirex.os.linux;

import ca.pelvirex.os.Command;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Whois extends Command {
	public enum Format {
		DOT_COM,
		DOT_CA
	}
	/**
	 * Inner map keys must equal public field names of this class, since setField resolves them
	 * with getField. Element 0 is the line prefix; element 1 is a SimpleDateFormat pattern.
	 */
	public static Map<Format, Map<String, String[]>> identifiersByFormatAndField = new HashMap<Format, Map<String, String[]>>();
	static {
		Map<String, String[]> idByField = new HashMap<String, String[]>();
		idByField.put("expiry", new String[]{"Expiration Date:", "dd-MMM-yyy HH:mm:ss zzz"});
		identifiersByFormatAndField.put(Format.DOT_COM, idByField);
		
		idByField = new HashMap<String, String[]>();
		idByField.put("expiry", new String[]{"Renewal-Date:", "yyyy/MM/dd"});
		identifiersByFormatAndField.put(Format.DOT_CA, idByField);
	}
	public Date expiry;
	
	public Whois(String domain){
		super("whois", domain);
		exec();
	}
	
	/**
	 * Output whose first line begins with "Status" is read as DOT_CA; any other output, including
	 * an empty string, uses DOT_COM.
	 */
	protected void parseCaptured(String captured){
		String[] split = captured.split("\n");
		Format format;
		if(split[0].startsWith("Status")){
			format = Format.DOT_CA;
		}else{
			format = Format.DOT_COM;
		}
		Map<String, String[]> identifiersByField = identifiersByFormatAndField.get(format);
		parseFields(identifiersByField, split);
	}
	
	/**
	 * Lines are trimmed before matching, and every matching line sets the field, so a prefix that
	 * appears more than once leaves the last value.
	 */
	private void parseFields(Map<String, String[]> identifiersByField, String[] captured){
		Iterator<String> fieldIter = identifiersByField.keySet().iterator();
		while(fieldIter.hasNext()){
			String fieldName = fieldIter.next();
			String[] identifier = identifiersByField.get(fieldName);
			for(int i=0; i<captured.length; i++){
				String line = captured[i].trim();
				if(line.startsWith(identifier[0])){
					setField(fieldName, identifier, line.substring(identifier[0].length()).trim());
				}
			}
		}
	}
	/**
	 * Non-Date fields receive the raw string. Any failure, such as an unknown field or an
	 * unparseable date, becomes a RuntimeException whose message lists identifier elements after
	 * the first, joined by commas.
	 */
	private void setField(String fieldName, String[] identifier, String value){
		Object obj = value;
		try{
			Field field = this.getClass().getField(fieldName);
			if(field.getType().equals(Date.class)){
				obj = new SimpleDateFormat(identifier[1]).parse(value);
			}
			field.set(this, obj);
		}catch(Exception e){
			String params = "";
			if(identifier.length > 1){
				for(int i=1; i<identifier.length; i++){
					params += identifier[i];
					if(i+1 < identifier.length){
						params += ",";
					}
				}
			}
			throw new RuntimeException("Error setting field: " + fieldName + " to: " + value + " with params: " + params);
		}
	}
	
}
