/*
 * Finds a video's duration in seconds by running mplayer in identify mode without playing
 * anything, then scanning the captured output for the first line beginning with ID_LENGTH=. main
 * prints the length for the file path given as the first argument.
 */
package ca.pelvirex.helpers.mplayer;

import ca.pelvirex.java.run.SimpleRunner;
import ca.pelvirex.java.util.TextUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;

public class VideoLength {
  private final File vidFile;
  private static final String ID_LENGTH="ID_LENGTH=";
 

  public VideoLength(File vidFile) {
    this.vidFile = vidFile;
  }

  public static void main(String[] args) {
    try {
      double len = (new VideoLength(new File(args[0]))).getLength();
      System.out.println(len);
      System.exit(0);
    }
    catch (Exception e) {
      e.printStackTrace();
      System.exit(-1);
    }
  }


  /**
   * 
   * @return length of video in seconds
   * @throws IOException
   * @throws InterruptedException
   */
  public double getLength() throws IOException, InterruptedException {    
    // -endpos 0 with null audio and video outputs makes mplayer report stream details without
    // playing the file.
    String[] cmd =  {
        "mplayer",
        "-endpos",
        "0",
        "-ao",
        "null",
        "-vo",
        "null",
        "-identify",
        vidFile.getAbsolutePath()
    };
    SimpleRunner runner = new SimpleRunner(cmd);
    // Output must be captured before running so it can be searched afterwards.
    runner.captureOutput();
    runner.execAssert();
    String outStr = runner.getCapturedOutput();
    BufferedReader in = new BufferedReader(new StringReader(outStr));
    String line = in.readLine();
    // -1 marks that no length line has been seen yet.
    double len = -1;
    while(line != null) {
      // The first matching line wins: "ID_LENGTH=125.40" yields 125.4; a non-numeric value throws
      // NumberFormatException.
      if(line.startsWith(ID_LENGTH)) {
        len = Double.parseDouble(line.substring(ID_LENGTH.length()));
        break;
      }
      line = in.readLine();
    }
    // Reports the command and the whole output so the missing field can be diagnosed.
    if(len == -1) {
      throw new IOException("No "+ID_LENGTH+" found in mplayer output from:"+TextUtil.arrayToString(cmd)+"\n"+outStr);      
    }
    return len;
  }
}
