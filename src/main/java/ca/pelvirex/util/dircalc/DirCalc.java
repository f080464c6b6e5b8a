/*
 * Recursively collects every non-directory file under a source directory and greedily fills a
 * target size with them, then prints the chosen files and the bytes left free. The argument
 * specification sets defaults, and run parses the size, checks that the directory exists, and
 * repeatedly adds the largest unchosen file that still fits until none does.
 */
package ca.pelvirex.util.dircalc;

import ca.pelvirex.java.run.Application;
import ca.pelvirex.java.spec.argument.Argument;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.java.spec.argument.FileArgument;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Goes through a directory recursively looking at all files and determining the largest amount of those files that will fit on a given size of memory (floppy/cdrom).
 *
 */
public class DirCalc extends Application {
	
	static{
		mainClass = DirCalc.class;
	}
	
	private Argument targetSizeArg;
	private FileArgument srcDirArg;

	public DirCalc() {
		super("Calculates best fit sizes.");
	}

	protected void specifyArguments(ArgumentSpecification spec) {
		targetSizeArg = spec.specArg("-t","Target size (xM,xK,x[B])");
		// Default "650M" becomes 650 * 1024 * 1024 = 681574400 bytes in sizeStrToBytes.
		targetSizeArg.setInstanceValue("650M");
		srcDirArg = (FileArgument)spec.specArg("-d","Directory from which to grab files.",File.class);
		srcDirArg.setInstanceValue("/archive/video");
	}

	protected void run(ArgumentContext ctx) throws Throwable {
		
		long targetSizeBytes = sizeStrToBytes(targetSizeArg.getValueAsString(ctx));
		log.debug("TargetSize: " + targetSizeBytes + " bytes");
		File srcDirFile = srcDirArg.getFileValue(ctx);
		if(!srcDirFile.exists()){
			throw new InvalidParameterException("Source directory param must exist on the file system.");
		}else if(!srcDirFile.isDirectory()){
			throw new InvalidParameterException("Source directory param must be a directory.");
		}
		List files = grabFiles(srcDirFile);//TODO - Filter, allow threaded in the background.
		log.debug("Scanned: " + files.size() + " files.");
		long currSize=0;
		File currLargest=null;
		List targetFiles = new ArrayList();
		// Each pass rescans every file, so runtime grows with chosen count times file count.
		// Example with target 10 and files 6, 5, 4: it picks 6, skips 5 (6 + 5 = 11 > 10), picks
		// 4, then finds nothing and stops at 10.
		while(true){
			currLargest=null;
			for(Iterator i=files.iterator();i.hasNext();){
				File currFile = (File) i.next();
				// The contains check keeps an already chosen file from being picked again.
				if(currFile.length()+currSize <= targetSizeBytes && !targetFiles.contains(currFile)){
					if(currLargest==null || currFile.length()>currLargest.length()){
						currLargest = currFile;
					}
				}
			}
			if(currLargest==null){
				break;
			}else{
				targetFiles.add(currLargest);
				currSize+=currLargest.length();
				log.debug("Found best fit: " + currLargest.getAbsolutePath() + " (" + currLargest.length() + ").  Image size: " + currSize);
			}
		}
		System.out.println("Best fit:\n");
		
		for(Iterator i=targetFiles.iterator();i.hasNext();){
			File currFile = (File) i.next();
			System.out.println("  " + currFile.getAbsolutePath() +" (" + currFile.length() + ")");
		}
		
		// Free space is never negative, since every addition kept currSize within the target.
		System.out.println("\nTotal Size: " + currSize + "/" + targetSizeBytes + " (" + (targetSizeBytes-currSize) + " free)");
		
	}

	private long sizeStrToBytes(String string) throws InvalidParameterException{
		long result = 0;
		try{
			// A bare number is taken as bytes.
			result = Long.parseLong(string);//If only a number, assume Bytes
		}catch(NumberFormatException nfe){
			string = string.toUpperCase();
			try{
				// Only the last character is treated as a suffix: "25K" gives 25 * 1024 = 25600,
				// "100B" stays 100, and "650MB" fails here because "650M" is not a number.
				result = Long.parseLong(string.substring(0,string.length()-1));
				if(string.endsWith("K")){
					result = result * 1024;
				}else if(string.endsWith("M")){
					result = result * 1024 * 1024;
				}
			}catch(NumberFormatException nfe2){
				throw new InvalidParameterException("Expected a number followed by an indicator for the size: ie. 650M,25K,etc.");
			}
		}
		return result;
	}

	private List grabFiles(File fromDir) {

		List result = new ArrayList();
		File[] files = fromDir.listFiles();
		// listFiles returns null when the entry cannot be listed, so an empty list lets the
		// recursion continue past it.
		if(files==null){//Unreadable directory
			return result;
		}
		for(int i=0;i<files.length;i++){
			File currFile = files[i];
			if(currFile.isDirectory()){
				result.addAll(grabFiles(currFile));
			}else{
				result.add(currFile);
			}
		}
		
		return result;
	}
	
	

}
