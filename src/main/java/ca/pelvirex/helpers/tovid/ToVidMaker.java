/*
 * Prints, without running anything, a shell script that turns every video in the working directory
 * into a DVD and burns it. Flags select PAL and skip the menu preview; videos are collected by
 * extension and sorted by name. The script runs makemenu with one label per video, one tovid
 * encode per video, a makexml join, makedvd and a size report, then waits for the user before
 * growisofs. Steps are joined with && so a failing step stops the rest.
 */
package ca.pelvirex.helpers.tovid;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ToVidMaker {
  /**
   * Extensions are matched against upper-cased names, so case does not matter.
   */
  private final static String[] VID_EXTS = new String[] {".MPEG", ".MPG", ".AVI", ".WMV", ".OGV",
      ".MP4" };

  public static void main(String[] args) {

    // NTSC unless --pal appears anywhere; unknown arguments are ignored, and messages start with #
    // so they stay shell comments in the printed script.
    String std = "ntsc";
    boolean quiet = false;
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals("--help") || args[i].equals("-h")) {
        System.out.println(ToVidMaker.class.getName() + " [--pal] [--help,-h] [--quiet]");
        System.out.println("Creates tovid encoding script");
        System.out.println("--pal: encode as pal (ntsc default)");
        System.out.println("--quiet: don't preview menu");
        System.exit(0);
      }
      if (args[i].equals("--pal")) {
        std = "pal";
        System.out.println("# encoding as pal");
      }
      if (args[i].equals("--quiet")) {
        quiet = true;
        System.out.println("# not asking for input");
      }
    }
    // The absolute form of "." ends in "/.", so its parent is the working directory itself.
    File root = new File(".").getAbsoluteFile().getParentFile();

    File files[] = root.listFiles();

    // A TreeMap keyed by file name keeps videos in name order, which fixes both menu button order
    // and encode order.
    Map<String, File> mpegs = new TreeMap<String, File>();
    File curr;
    for (int i = 0; i < files.length; i++) {
      curr = files[i];
      String currNameUp = curr.getName().toUpperCase();
      for (int j = 0; j < VID_EXTS.length; j++) {
        // Names are upper-cased first, so "Clip.mpg" becomes "CLIP.MPG" and matches ".MPG".
        if (currNameUp.endsWith(VID_EXTS[j])) {
          mpegs.put(curr.getName(), curr);
        }
      }
    }
    if (mpegs.isEmpty()) {
      String exts = "";
      for (String ext : VID_EXTS) {
        exts += ext + " ";
      }
      System.out.println("No videos found.  Expected extensions of: " + exts);
      System.exit(-1);
    }

    File outDir = new File(root, "out");
    // The printed script uses relative "out/..." paths, so it must be run from this same
    // directory.
    outDir.mkdirs();

    // The menu background is read from menu.jpg in the directory where the script runs.
    String menucmd = "makemenu -overwrite -"
        + std + " -dvd -align northwest "
        + (quiet ? "-noask " : "") + "-background \"menu.jpg\" "
        + "-textcolor \"rgb(255,255,255)\" -highlightcolor \"rgb(255,255,0)\" "
        + "-selectcolor \"rgb(255,0,0)\" -font \"Default\" ";

    List<String> shortNames = new ArrayList<String>();

    // The short name drops the extension and keeps only the text after the last remaining dot:
    // "01.Intro.mpg" becomes "01.Intro", then "Intro".
    for (File vid : mpegs.values()) {
      String shortName = vid.getName();
      int pos = shortName.lastIndexOf(".");
      shortName = shortName.substring(0, pos);

      pos = shortName.lastIndexOf(".");
      if (pos > -1) {
        shortName = shortName.substring(pos + 1, shortName.length());
      }

      shortNames.add(shortName);
      menucmd += "\"" + quoted(shortName) + "\" ";
    }

    System.out.println(menucmd + " -out \"out/menu\" && \\");

    int count = 0;
    String joinCmd = "makexml -dvd -overwrite -menu \"out/menu.mpg\" ";
    for (File vid : mpegs.values()) {
      // This loop walks the same sorted values as the label loop, so count picks the matching
      // short name.
      String shortName = shortNames.get(count++);
      // Encoded files use underscores in place of spaces, while the menu labels keep the spaces.
      shortName = shortName.replace(" ", "_");
      String cmd = "tovid -overwrite -" + std + " -noask -dvd -full -in \"" + quoted(vid.getName())
          + "\" -out \"out/" + quoted(shortName) + "\"";
      System.out.println(cmd + "&& \\");
      joinCmd += "\"out/" + quoted(shortName) + ".mpg\" ";
    }

    System.out.println(joinCmd + " -out \"out/dvd\" && \\");
    // The removal is printed only if out/dvd already exists when this program runs.
    if (new File(outDir, "dvd").exists()) {
      System.out.println("rm -rf out/dvd/ && \\");
    }
    System.out.println("makedvd out/dvd.xml && \\");
    System.out.println("du -h out/dvd && \\");
    System.out
        .println("echo All done.  Insert blank and hit enter to burn, or ^c to abort...; read TEST");
    System.out.println("growisofs -dvd-video -dvd-compat -Z /dev/dvd out/dvd/");
  }

  /**
   * Escapes the characters the shell still reads inside double quotes ($, `, \ and "), so a name
   * is printed as plain text.
   */
  private static String quoted(String name) {
    // Prefixes each such character with a backslash: a"b becomes a\"b, and $HOME becomes \$HOME.
    return name.replaceAll("([$`\\\\\"])", "\\\\$1");
  }
}
