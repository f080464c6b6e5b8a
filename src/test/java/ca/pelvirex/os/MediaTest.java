/*
 * Tests the video and image helpers against real external programs: ffmpeg makes the inputs, then
 * mencoder, Convert, mplayer, dvdauthor and the ToVidMaker main run on them. The class-rule folder
 * and clip are shared by all tests, and makeClip builds the 3-second bordered clip once before any
 * test runs. run starts a command in a folder with stderr merged and VIDEO_FORMAT=NTSC set. It
 * fails on a nonzero exit and returns the output.
 */
package ca.pelvirex.os;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ca.pelvirex.helpers.dvdauthor.DvdAuthorMaker;
import ca.pelvirex.helpers.imagemagick.Convert;
import ca.pelvirex.helpers.mplayer.FrameCapture;
import ca.pelvirex.helpers.mplayer.VideoLength;

/** Mencoder and the media helpers on clips made with ffmpeg. */
public class MediaTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static File clip;

    static String run(File dir, String... cmd) throws Exception {
	ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
	pb.environment().put("VIDEO_FORMAT", "NTSC");
	Process p = pb.start();
	// All output is read before waitFor, so the child cannot block on a full pipe.
	String out = new String(p.getInputStream().readAllBytes());
	assertEquals(out, 0, p.waitFor());
	return out;
    }

    static File dvdClip(String name) throws Exception {
	File f = new File(tmp.getRoot(), name);
	// Makes a 1-second NTSC DVD MPEG from a test pattern and a sine tone; -shortest ends it at the
	// shorter of the two streams.
	run(tmp.getRoot(), "ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=720x480:rate=29.97:duration=1",
		"-f", "lavfi", "-i", "sine=duration=1", "-target", "ntsc-dvd", "-aspect", "4:3", "-shortest", f.getPath());
	return f;
    }

    @BeforeClass
    public static void makeClip() throws Exception {
	// grey picture in a black border: 320x240 at 40,30 of 400x300
	clip = new File(tmp.getRoot(), "clip.avi");
	run(tmp.getRoot(), "ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "color=c=gray:size=320x240:rate=25:duration=3",
		"-vf", "pad=400:300:40:30:black", "-c:v", "mpeg4", "-q:v", "3", clip.getPath());
    }

    @Test
    public void mencoderEncodesWithProgressAndDetectsCrop() throws Exception {
	File out = new File(tmp.getRoot(), "out.avi");
	Mencoder menc = new Mencoder(clip, out, "-ovc lavc -nosound");
	assertEquals(0, menc.exec());
	assertTrue(out.length() > 0);
	// 3 seconds at 25 fps is 75 frames, with a tolerance of 2.
	assertEquals(75, menc.getProgress().frames, 2);
	assertEquals(3.0, menc.getProgress().pos, 0.1);
	// Progress is an inner class, so it is built through menc.new. The status line should give pos
	// 12.5, frames 300, percent 42, fps 61.2, eta "1min" and size "12mb".
	Mencoder.Progress p = menc.new Progress("Pos:  12.5s    300f (42%) 61.20fps Trem:   1min  12mb  A-V:0.000 [800:128]");
	assertEquals(12.5, p.pos, 0.001);
	assertEquals(300, p.frames);
	assertEquals(42, p.percent);
	assertEquals(61.2, p.fps, 0.001);
	assertEquals("1min", p.eta);
	assertEquals("12mb", p.size);
	// The crop is width:height:x:y, and it should match the grey 320x240 area at 40,30 inside the
	// black border, sampled at 0:01 and 0:02.
	assertEquals("-vf crop=320:240:40:30", Mencoder.getCropDetectArgs(clip, new String[] { "0:01", "0:02" }));
    }

    @Test
    public void convertResizes() throws Exception {
	File src = new File(tmp.getRoot(), "in.png"), dest = new File(tmp.getRoot(), "small.png");
	ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", src);
	// A 400x200 image in a 100x100 box keeps its 2:1 shape, giving 100x50.
	Convert.resize(src, dest, 100, 100);
	BufferedImage img = ImageIO.read(dest);
	assertEquals(100, img.getWidth());
	assertEquals(50, img.getHeight());
    }

    @Test
    public void videoLengthAndFrames() throws Exception {
	assertEquals(3.0, new VideoLength(clip).getLength(), 0.1);
	File frames = tmp.newFolder("frames");
	List<File> files = new FrameCapture(clip).capture(frames, 1, 3);
	assertEquals(3, files.size());
	// Captured frames keep the full 400-pixel width, border included.
	assertEquals(400, ImageIO.read(files.get(0)).getWidth());
	// A frame-like file left in the system temp folder must not show up among the 2 files returned
	// by the capture that picks its own folder.
	File stale = new File(System.getProperty("java.io.tmpdir"), "00000099.jpg");
	stale.createNewFile();
	List<File> inTemp = new FrameCapture(clip).capture(1, 2);
	stale.delete();
	assertEquals(2, inTemp.size());
	for (File f : inTemp) {
	    f.delete();
	}
	// The folder is removed only after its files, since delete fails on a folder that is not
	// empty.
	inTemp.get(0).getParentFile().delete();
    }

    @Test
    public void dvdauthorAcceptsTheXml() throws Exception {
	DvdAuthorMaker maker = new DvdAuthorMaker();
	// One menu and two titles go into the XML; dvdauthor must accept it, and mplayer must then
	// report 2 titles on the built disc.
	maker.setMenu(dvdClip("menu.mpg").getPath());
	maker.addTitle(dvdClip("t1.mpg").getPath());
	maker.addTitle(dvdClip("t2.mpg").getPath());
	File xml = new File(tmp.getRoot(), "dvd.xml");
	Files.write(xml.toPath(), maker.toXML().getBytes());
	run(tmp.getRoot(), "dvdauthor", "-o", "dvd", "-x", xml.getPath());
	assertTrue(new File(tmp.getRoot(), "dvd/VIDEO_TS/VIDEO_TS.IFO").isFile());
	String info = run(tmp.getRoot(), "mplayer", "-identify", "-frames", "0", "-vo", "null", "-ao", "null",
		"-dvd-device", "dvd", "dvd://1");
	assertTrue(info, info.contains("ID_DVD_TITLES=2"));
    }

    @Test
    public void toVidMakerPrintsScriptForVideosOnly() throws Exception {
	File dir = tmp.newFolder("tovid");
	for (String name : new String[] { "b.show.MPG", "a.mp4", "fooMP4", "notes.txt" }) {
	    new File(dir, name).createNewFile();
	}
	// Runs in its own JVM with the test classpath and dir as the working folder. Video extensions
	// match in any case (.MPG, .mp4); fooMP4 has no dot and is skipped. b.show.MPG is named
	// "show", and menu entries come in name order.
	String out = run(dir, "java", "-cp", System.getProperty("java.class.path"), "ca.pelvirex.helpers.tovid.ToVidMaker", "--pal");
	assertTrue(out, out.contains("\"a\" \"show\"  -out \"out/menu\""));
	assertTrue(out, out.contains("tovid -overwrite -pal -noask -dvd -full -in \"a.mp4\" -out \"out/a\""));
	assertFalse(out, out.contains("fooMP4"));
	assertTrue(out, out.contains("makexml -dvd -overwrite -menu \"out/menu.mpg\" \"out/a.mpg\" \"out/show.mpg\""));
	File odd = tmp.newFolder("tovid2");
	// In the printed script, quotes and $ get a backslash, and spaces in the output name become
	// underscores.
	new File(odd, "Say \"Cheese\" for $5.avi").createNewFile();
	out = run(odd, "java", "-cp", System.getProperty("java.class.path"), "ca.pelvirex.helpers.tovid.ToVidMaker");
	assertTrue(out, out.contains("-in \"Say \\\"Cheese\\\" for \\$5.avi\" -out \"out/Say_\\\"Cheese\\\"_for_\\$5\""));
	assertTrue(out, out.contains("\"Say \\\"Cheese\\\" for \\$5\"  -out \"out/menu\""));
    }
}
