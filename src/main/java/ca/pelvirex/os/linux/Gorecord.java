/*
 * Records to a file by running gorecord with options held in public per-instance fields. Those
 * fields are seeded from configuration entries when the instance is created. exec builds a fresh
 * command list each call, adding a flag only for a non-null setting, then always appends the
 * duration and the recording file's absolute path.
 */
package ca.pelvirex.os.linux;

import ca.pelvirex.java.config.entry.FileConfigurationEntry;
import ca.pelvirex.java.config.entry.IntegerConfigurationEntry;
import ca.pelvirex.java.config.entry.StringConfigurationEntry;
import ca.pelvirex.os.Command;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Gorecord extends Command {

    public static final FileConfigurationEntry CFG_GORECORD = new FileConfigurationEntry(
	    "gorecord",
	    new File("/usr/bin/gorecord"),
	    true,
	    "Location of patched gorecord.  See RECORDING.plextor for details.");

    public static final IntegerConfigurationEntry CFG_BRIGHTNESS = new IntegerConfigurationEntry(
	    "brightness", 130, "Recording brightness.  128=neutral.");
    public static final IntegerConfigurationEntry CFG_CONTRAST = new IntegerConfigurationEntry(
	    "contrast", 125, "Recording contrast.  128=neutral.");

    public static final IntegerConfigurationEntry CFG_BITRATE = new IntegerConfigurationEntry(
	    "bitrate", 3500, "Recording bitrate. >3000 good, but large file size.");

    public static final IntegerConfigurationEntry CFG_INPUT = new IntegerConfigurationEntry(
	    "input", 1, "Recording input.  0=composite, 1=svhs");

    public static final StringConfigurationEntry CFG_MODE = new StringConfigurationEntry(
	    "mode", "ntsc",
	    "Recording mode. Baseband modes: ntsc, pal, secam  TV modes: pal-bg, pal-i, pal-dk, secam-l, ntsc, ntsc-j");

    public static final IntegerConfigurationEntry CFG_HEIGHT = new IntegerConfigurationEntry(
	    "height", 480, "Recording height in pixels.");

    public static final IntegerConfigurationEntry CFG_WIDTH = new IntegerConfigurationEntry(
	    "width", 720, "Recording height in pixels.");

    public static final StringConfigurationEntry CFG_FORMAT = new StringConfigurationEntry(
	    "format",
	    "mpeg2-dvd",
	    "Recording format.  Formats: mpeg1, mpeg2, mpeg2-dvd, mpeg4, mjpeg");

    public static final StringConfigurationEntry CFG_BAND = new StringConfigurationEntry(
	    "type",
	    "ntsc-cable",
	    "Type of signal for tv tuner:  ntsc-bcast, ntsc-cable, ntsc-hrc,ntsc-bcast-jp, ntsc-cable-jp,europe, france, russia");


    public static final int EXIT_RECORDING = 1;
    /**
     * Each default is read from configuration when the instance is created, so later configuration
     * changes don't reach an existing instance; setting a field to null drops its flag.
     */
    public Integer brightness = CFG_BRIGHTNESS.getIntValue();
    public Integer contrast = CFG_CONTRAST.getIntValue();
    public Integer bitrate = CFG_BITRATE.getIntValue();
    public Integer input = CFG_INPUT.getIntValue();
    public Integer height = CFG_HEIGHT.getIntValue();
    public Integer width = CFG_WIDTH.getIntValue();
    public String mode = CFG_MODE.getStringValue();
    public String format = CFG_FORMAT.getStringValue();
    private final File recFile;
    private final int duration;
    /**
     * Has no default; while null, no tuner channel is passed.
     */
    public Integer channel;
    public String band = CFG_BAND.getStringValue();

    public Gorecord(File recFile, int duration) {
	this.recFile = recFile;
	this.duration = duration;
    }

    /**
     * With unchanged defaults, channel 3, duration 60 and file rec.mpg, the command is gorecord
     * -brightness 130 -contrast 125 -bitrate 3500 -input 1 -height 480 -width 720 -mode ntsc
     * -format mpeg2-dvd -tvchan ntsc-cable:3 -duration 60 followed by rec.mpg's absolute path.
     */
    @Override
    public int exec() {
	List<String> cmd = new ArrayList<String>();
	cmd.add(CFG_GORECORD.getFileValue().getAbsolutePath());
	if (brightness != null) {
	    cmd.add("-brightness");
	    cmd.add("" + brightness);
	}
	if (contrast != null) {
	    cmd.add("-contrast");
	    cmd.add("" + contrast);
	}
	if (bitrate != null) {
	    cmd.add("-bitrate");
	    cmd.add("" + bitrate);
	}
	if (input != null) {
	    cmd.add("-input");
	    cmd.add("" + input);
	}
	if (height != null) {
	    cmd.add("-height");
	    cmd.add("" + height);
	}
	if (width != null) {
	    cmd.add("-width");
	    cmd.add("" + width);
	}
	if (mode != null) {
	    cmd.add("-mode");
	    cmd.add("" + mode);
	}
	if (format != null) {
	    cmd.add("-format");
	    cmd.add("" + format);
	}

	if (channel != null) {
	    cmd.add("-tvchan");
	    // The band and channel are joined with a colon; a null band is written as the text "null",
	    // e.g. null:3.
	    cmd.add(band + ":" + channel);
	}

	// The duration is passed as given, and the recording file must stay the last argument.
	cmd.add("-duration");
	cmd.add("" + duration);
	cmd.add(recFile.getAbsolutePath());
	return super.exec(cmd);
    }
}
