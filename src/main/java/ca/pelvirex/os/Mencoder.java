/*
 * Builds a mencoder command line from an input file, an optional output file and a space-separated
 * argument string, and runs it through Command's list overload. Captured output is split into
 * lines: lines starting with "Pos" become the latest Progress, and all other lines are kept for
 * later scanning. The static crop-detect helpers run short mencoder passes at several timestamps,
 * sample their CROP lines, and build a new encoder whose arguments are the text found inside the
 * parentheses of the most common sample.
 */
package ca.pelvirex.os;

import ca.pelvirex.java.config.entry.FileConfigurationEntry;
import ca.pelvirex.java.util.TextUtil;
import ca.pelvirex.java.util.Util;
import ca.pelvirex.util.text.Sampler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Mencoder extends Command {

    public class Progress {
	public double pos;
	public int frames;
	public int percent;
	public double fps;
	public String eta;
	public String size;

	/**
	 * Traced on "Pos: 12.3s 295f ( 5%) 98.76fps Trem: 3min 150mb": pos 12.3, frames 295, percent
	 * 5, fps 98.76, eta "3min", size "150mb"; a line missing any marker throws from substring or a
	 * parse call.
	 */
	public Progress(String line) {
	    // Position runs from after the first ':' to the next 's'; the frame count follows up to
	    // the first 'f'.
	    int to = line.indexOf("s", line.indexOf(":"));
	    pos = Double.parseDouble(line.substring(line.indexOf(":") + 1, to)
		    .trim());
	    // The frame count ends at the first 'f' anywhere in the line, so no 'f' may come before
	    // it.
	    frames = Integer.parseInt(line.substring(to + 1, line.indexOf("f")).trim());
	    int from = line.indexOf("(");
	    to = line.indexOf("%)");
	    percent = Integer.parseInt(line.substring(from + 1, to).trim());
	    fps = Double.parseDouble(line.substring(to + 2, line.indexOf("fps")));
	    to = line.indexOf("Trem:");
	    // The search for the end of the ETA starts three characters past "Trem:", so spaces
	    // padding the value right after the colon are not taken as its end.
	    int stop = line.indexOf(" ", to + 8);
	    eta = line.substring(to + 5, stop).trim();
	    to = line.indexOf("mb", stop) + 2;
	    size = line.substring(stop, to).trim();

	}
    }

    public static final FileConfigurationEntry CFG_MENCODER = new FileConfigurationEntry(
	    "mencoder",
	    Util.isLinux() ? new File("/usr/bin/mencoder")
		    : new File("c:\\Program Files\\mplayer\\mencoder.exe"),
	    true, "Path to mencoder.");
    /**
     * Built once in the constructor; exec hands this list to Command.exec(List), which overwrites
     * the inherited array on every run.
     */
    private final ArrayList<String> cmd;
    private final transient String line = "";
    private final transient int count = 0;
    private transient Progress progress;
    private final transient List<String> lines = new ArrayList<String>();

    private static final String[] CROP_IDXS = { "10:00", "15:00", "20:00" };

    public Mencoder(File input, File output, String args) {
	cmd = new ArrayList<String>();
	cmd.add(CFG_MENCODER.getFileValue().getAbsolutePath());
	cmd.add(input.getAbsolutePath());
	// Splitting is on single spaces, so two adjacent spaces produce an empty argument.
	String[] argSplit = args.split(" ");
	for (int i = 0; i < argSplit.length; i++) {
	    cmd.add(argSplit[i]);
	}
	// no output file for analysis-only runs
	if (output != null) {
	    cmd.add("-o");
	    cmd.add(output.getAbsolutePath());
	}
    }

    /**
     * Used for analysis passes whose arguments carry their own output target.
     */
    protected Mencoder(File input, String args) {
	this(input, null, args);
    }

    @Override
    public int exec() {
	return super.exec(cmd);
    }

    public Progress getProgress() {
	return this.progress;
    }

    public static final String ARGS_TO_MPEG = "-of mpeg -oac lavc -ovc lavc -lavcopts vcodec=mpeg2video";
    public static final String ARGS_MP4_PASS1 = "-ovc x264 -x264encopts pass=1:bitrate=1500:turbo=1:threads=2 -oac copy";
    public static final String ARGS_MP4_PASS2 = "-ovc x264 -x264encopts pass=2:bitrate=1500:threads=2 -oac mp3lame";

    @Override
    protected void parseCaptured(String captured) {
	// Each line of a captured chunk is handled on its own, so several status lines leave only the
	// last one in progress.
	for (String line : captured.split("\n")) {
	    calc(line);
	}
    }

    /**
     * Status lines update progress and everything else is kept in lines for later scanning.
     */
    private void calc(String line) {
	if (line.startsWith("Pos")) {
	    progress = new Progress(line);
	} else {
	    this.lines.add(line);
	}

    }

    public String getCommand() {
	return TextUtil.toString(cmd, ' ');
    }

    public static Mencoder cropDetectAt(File input, File toFile, String posStr) {
	return cropDetectSample(input, toFile, new String[] { posStr });
    }

    public static Mencoder cropDetectSample(File input, File toFile) {
	return cropDetectSample(input, toFile, CROP_IDXS);
    }

    /**
     * The detection passes run here, before returning; the returned encoder has not been run, and
     * its only extra arguments are the detected crop text followed by -o and toFile.
     */
    public static Mencoder cropDetectSample(File input, File toFile,
	    String[] posStrs) {

	String line = getCropDetectArgs(input, posStrs);
	return new Mencoder(input, toFile, line);
    }

    public static String getCropDetectArgs(File input) {
	return getCropDetectArgs(input, CROP_IDXS);
    }

    /**
     * For each position, a 10-frame, video-only pass with output sent to /dev/null runs the
     * cropdetect filter, and every retained line containing CROP is fed to the Sampler.
     */
    public static String getCropDetectArgs(File input, String[] posStrs) {
	Sampler samples = new Sampler();
	for (int i = 0; i < posStrs.length; i++) {
	    Mencoder menc = new Mencoder(input, "-quiet -frames 10 -ss "
		    + posStrs[i] + " -ovc lavc -nosound -o /dev/null -vf cropdetect");
	    menc.exec();
	    for (String line : menc.lines) {
		if (line.contains("CROP")) {
		    samples.sample(line);
		}
	    }
	}
	// Only the text between the first "(" and the next ")" is kept; without both, the sampled text
	// is returned whole.
	String line = "" + samples.getMostCommon();
	int start = line.indexOf("(");
	if (start > -1) {
	    int end = line.indexOf(")", start);
	    if (end > -1) {
		line = line.substring(start + 1, end);
	    }
	}
	return line;
    }

}
