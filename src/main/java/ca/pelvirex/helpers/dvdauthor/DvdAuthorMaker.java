/*
 * Builds a dvdauthor XML description from one menu video and a list of title videos. setMenu
 * checks and stores the menu file; addTitle checks each title exists, measures its length through
 * mplayer (VideoLength) and stores chapter marks every five minutes. toXML needs setMenu to have
 * succeeded first, then writes one menu button per title that jumps to it and one title entry per
 * video that returns to the menu afterwards. main follows that order using command-line paths and
 * prints the XML.
 */
package ca.pelvirex.helpers.dvdauthor;

import ca.pelvirex.helpers.mplayer.VideoLength;
import ca.pelvirex.java.log.LogManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class DvdAuthorMaker {
  private static Logger log = LogManager.declareLogger();
  private String menuVideo;

  /**
   * Parallel lists: entry i of chapters holds the chapter string for the video at entry i of
   * titles.
   */
  private List<String> titles = new ArrayList<String>();
  private List<String> chapters = new ArrayList<String>();

  public void setMenu(String menuVideo) throws FileNotFoundException {
    File menuFile = new File(menuVideo);
    if (!menuFile.exists()) {
      throw new FileNotFoundException("Could not find menu file: "
          + menuFile.getAbsolutePath());
    }
    this.menuVideo = menuVideo;
  }

  public void addTitle(String outVideo) throws IOException, InterruptedException {
    File vidFile = new File(outVideo);
    if (!vidFile.exists()) {
      throw new FileNotFoundException("Could not find title video: "
          + vidFile.getAbsolutePath());
    }
    // Runs mplayer to read the duration in seconds; a failure here throws before anything is
    // stored.
    double len = (new VideoLength(vidFile)).getLength();
    // one chapter point every five minutes, as hh:mm:00
    String chapters = "";
    // Worked example: a 700-second video gives positions 0, 300 and 600, so
    // "00:00:00,00:05:00,00:10:00"; a zero length leaves the string empty.
    double pos = 0;
    while (pos < len) {
      int hrs = (int) (pos / 60 / 60);
      // Minutes within the current hour: pos 3900 gives hrs 1 and mins 5, printed as "01:05:00".
      int mins = (int) ((pos - hrs * 60 * 60) / 60);
      String hrsStr = "" + hrs;
      if (hrs < 10) {
        hrsStr = "0" + hrsStr;
      }
      String minsStr = "" + mins;
      if (mins < 10) {
        minsStr = "0" + minsStr;
      }
      // Only the first position is 0, so every later mark is preceded by a comma.
      chapters += (pos > 0 ? "," : "") + hrsStr + ":" + minsStr + ":00";
      pos += 300;
    }

    // Both lists are appended together, only after the length succeeded, so indexes stay aligned.
    this.chapters.add(chapters);
    titles.add(outVideo);
  }

  public String toXML() throws IOException {
    // menuVideo stays null until setMenu has accepted an existing file.
    if (menuVideo == null) {
      throw new IOException("Menu video has not been added.  Add menu with addMenu(String)");
    }

    String xmlStr = "<dvdauthor>\n" + "<vmgm/>\n" + "<titleset>\n" + "	<menus>\n"
        + "		<video/>\n" + "		<pgc entry=\"root\">\n"
        + "			<vob file=\"" + menuVideo + "\" />\n";

    for (int i = 0; i < titles.size(); i++) {
      // Buttons are numbered from 1 in the order titles were added, so button i jumps to title i.
      xmlStr += "			<button>jump title " + (i + 1) + ";</button>\n";
    }
    xmlStr += "		</pgc>\n"
        + "	</menus>\n"
        + "	<titles>\n"
        + "		<video/>\n";

    for (int i = 0; i < titles.size(); i++) {
      // Each title carries its chapter marks, and its post command returns playback to the menu
      // once it ends.
      xmlStr += "		<pgc>\n" + "			<vob file=\"" + titles.get(i)
          +
          "\" chapters=\"" + chapters.get(i) + "\"/>\n"
          + "			<post>call menu;</post>\n" + "		</pgc>\n";
    }

    xmlStr += "	</titles>\n"
        + "</titleset>\n";

    return xmlStr + "</dvdauthor>";
  }

  public static void main(String args[]) {
    // Needs a menu plus at least one title; exits -1 on bad usage and -2 on any later exception.
    if (args.length < 2) {
      System.err.println("Usage: " + DvdAuthorMaker.class.getName()
          + " menu.mpeg title1.mpeg title2.mpeg...");
      System.exit(-1);
    }
    try {
      DvdAuthorMaker maker = new DvdAuthorMaker();
      maker.setMenu(args[0]);
      for (int i = 1; i < args.length; i++) {
        maker.addTitle(args[i]);
      }
      System.out.println(maker.toXML());
      System.exit(0);
    }
    catch (Exception e) {
      e.printStackTrace(System.err);
      System.exit(-2);
    }
  }
}
