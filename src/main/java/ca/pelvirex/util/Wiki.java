/*
 * Stores wiki sheets as files under one configured directory. The first static block resolves that
 * directory when the class loads: it throws ConfigurationException if the path is something other
 * than a directory, and creates the directory if it is missing. getSheet turns a sheet name into a
 * file and rejects names whose canonical path leaves the directory; createSheet and exists both go
 * through it. getSheets walks the tree and returns paths relative to the directory, sorted without
 * regard to case.
 */
package ca.pelvirex.util;

import ca.pelvirex.java.config.ConfigurationException;
import ca.pelvirex.java.config.entry.FileConfigurationEntry;
import ca.pelvirex.java.config.entry.StringConfigurationEntry;
import ca.pelvirex.java.throwable.NotBloodyLikelyException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class Wiki {
	private static final Logger log = Logger.getLogger(Wiki.class);
	
	private static final FileConfigurationEntry CFG_SHEET_DIRECTORY = new FileConfigurationEntry(
			"wikiDir",
			"etc/wiki",
			"Where to find wiki sheets."
	);
	private static File baseDir;
	
	static{
		baseDir=CFG_SHEET_DIRECTORY.getFileValue();
		if(baseDir.exists() && !baseDir.isDirectory()){
			throw new ConfigurationException("The wiki sheet storage location:"+CFG_SHEET_DIRECTORY.getStringValue()
					+" is not a directory.  Ensure a directory is specified in config entry: "
					+CFG_SHEET_DIRECTORY
			);
		} else if(!baseDir.exists()){
			log.warn("Wiki sheet directory does not exist, creating: "+baseDir.getAbsolutePath());
			baseDir.mkdirs();
		}
		log.debug("Reading wiki's from: "+baseDir.getAbsolutePath());
	}
	
	private static List<String> defaultTerms = new ArrayList<String>();
	static{
		defaultTerms.add("CVS");
	}
	private static final StringConfigurationEntry CFG_IGNORE_TERMS = new StringConfigurationEntry(
			"ignoreTerms",
			defaultTerms,
			"Terms to ignore when scanning for pages.  Must match filename."
	);
	
	/**
	 * Read once at class load; the scan below skips these names.
	 */
	private static final Collection<String> ignore = CFG_IGNORE_TERMS.getStringValues();
	
	/**
	 * Creates the base directory again if it was removed after load. A name such as "a/b" is
	 * allowed because it resolves to a file below the base directory.
	 */
	public static File getSheet(String sheet){
		if(!baseDir.exists()){
			baseDir.mkdirs();
		}
		File sheetFile = new File(baseDir, sheet);
		if(!isWithinBaseDir(sheetFile)){
			throw new IllegalArgumentException("Sheet is outside the wiki sheet directory: "+sheet);
		}
		return sheetFile;
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links, so "../x" ends up outside the base and
	 * gives false. Adding the separator stops a sibling such as "/wiki2" from matching the base
	 * "/wiki". An IOException counts as outside, so getSheet then throws.
	 */
	private static boolean isWithinBaseDir(File file){
		try{
			String base = baseDir.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.equals(base) || path.startsWith(base + File.separator);
		} catch(IOException e){
			return false;
		}
	}
	
	public static List<String> getSheets(){
		// Keys are upper-cased, so two paths that differ only by case collapse into one entry and
		// the later one found wins. For example, "b" and "A" come out as "A" then "b".
		Map<String, String> ordered = new TreeMap<String, String>();
		List<String> results = new ArrayList<String>();
		getSheets(baseDir, results);
		Iterator<String> i = results.iterator();
		while(i.hasNext()){
			String curr = i.next();
			ordered.put(curr.toUpperCase(), curr);
		}
		return new ArrayList<String>(ordered.values());
	}
	
	/**
	 * Recurses into subdirectories. It skips ignored names, dot names and names ending in "~", and
	 * a skipped directory is not descended into.
	 */
	private static void getSheets(File currDir, Collection<String> results){
		File[] files = currDir.listFiles();
		for(int i=0;i<files.length;i++){
			File currFile = files[i];
			//we don't want to return any files, just the sheets
			if(
					!ignore.contains(currFile.getName())
					&& !currFile.getName().startsWith(".")
					&& !currFile.getName().endsWith("~")
			){
				if(currFile.isDirectory()){
					getSheets(currFile, results);
				} else {
					// Removes the base path and one separator, so the base "/w" and the file
					// "/w/a/b" give "a/b".
					results.add(currFile.getAbsolutePath().substring(baseDir.getAbsolutePath().length()+1));
				}
			}
		}
	}
	
	public static void createSheet(String sheet, String body){
		try{
			// Passing false truncates any existing sheet. println adds a line separator after the
			// body.
			PrintWriter out = new PrintWriter(new FileOutputStream(Wiki.getSheet(sheet), false));
			out.println(body);
			out.close();
		} catch(FileNotFoundException e){
			throw new NotBloodyLikelyException(e);
		}
	}
	
	public static boolean exists(String sheet){
		File sheetFile = Wiki.getSheet(sheet);
		// A directory with this name gives false.
		return sheetFile.exists() && sheetFile.isFile();
	}
}
