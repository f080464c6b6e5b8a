package ca.pelvirex.helpers.mplayer;

import ca.pelvirex.java.run.SimpleRunner;
import ca.pelvirex.java.util.TextUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Grabs JPEG frames from a video with mplayer.
 */
public class FrameCapture {
  private final File vidFile;

  public FrameCapture(File vidFile) {
    this.vidFile = vidFile;
  }

  public static void main(String[] args) {
    try {
      List<File> files = (new FrameCapture(new File(args[0]))).capture(10, 10);
      System.out.println("Captured:");
      for (File curr : files) {
        System.out.println("\t" + curr.getAbsolutePath());
      }
      System.exit(0);
    }
    catch (Exception e) {
      e.printStackTrace();
      System.exit(-1);
    }
  }

  /**
   * 
   * @param seek
   *          the second to start capturing frames after.
   * @param numFrames
   *          the number of frames to capture
   * @return frames from video.
   * @throws IOException
   * @throws InterruptedException
   */
  public List<File> capture(int seek, int numFrames) throws IOException,
      InterruptedException {
    // A private folder in the system temp directory, so only this run's frames are found there.
    File tempDir = Files.createTempDirectory("frames").toFile();
    return capture(tempDir, seek, numFrames);
  }

  public List<File> capture(File outDir, int seek, int numFrames)
      throws IOException, InterruptedException {
    // Caps a run at 1000 frames.
    if (numFrames > 1000) {
      throw new IOException("Too many frames: " + numFrames);
    }
    String[] cmd = {
        "mplayer",
        vidFile.getAbsolutePath(),
        "-ao",
        "null", // no audio
        "-vo",
        "jpeg:quality=90:optimize=100" + (outDir != null ? ":outdir=" + outDir.getAbsolutePath() : ""),
        "-ss",
        "" + seek,
        "-frames",
        "" + numFrames
    };

    SimpleRunner runner = new SimpleRunner(cmd);
    runner.captureOutput();
    runner.setVerbose();
    // execAssert is called before the output directory is scanned for frames.
    runner.execAssert();
    List<File> results = new ArrayList<File>();
    // mplayer names frames with a number and .jpg, in the working directory when no folder is given
    for (File curr : (outDir != null ? outDir : new File(".")).listFiles()) {
      String name = curr.getName();
      if (name.endsWith(".jpg")) {
        try {
          // Only names that are all digits before .jpg count; others are skipped quietly.
          Integer.parseInt(name.substring(0, name.length() - 4));
          results.add(curr);
        }
        catch (NumberFormatException nfe) {}
      }
    }

    // An empty result is turned into an error that includes the command and mplayer's output.
    if (results.isEmpty()) {
      throw new IOException("Mplayer did not output frames.  command: "
          + TextUtil.arrayToString(cmd) + " output:\n" + runner.getCapturedOutput());
    }
    return results;
  }
}
