/*
 * A command-line tool that loads an image, shrinks it to a quarter of its width and height with
 * nearest-neighbour sampling, and stores the result as JPEG. specifyArguments registers the input
 * and output file options with their defaults and keeps both handles in fields. run then reads the
 * options from the parsed context, so it needs specifyArguments to have run first or the field
 * reads throw.
 */
package test.ca.pelvirex.jai;

import ca.pelvirex.java.run.Application;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.java.spec.argument.FileArgument;

import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;

import javax.media.jai.InterpolationNearest;
import javax.media.jai.JAI;

/**
 * Test the JAI image manipulation.
 */
public class JaiTester extends Application {

	FileArgument	inputImage	= null;
	FileArgument	outputImage	= null;

	static {
		mainClass = JaiTester.class;
	}

	public JaiTester() {
		super("tests JAI framework");
	}

	protected void specifyArguments(ArgumentSpecification spec) {
		inputImage = (FileArgument) spec.specArg(new String[] { "-i", "--image" }, "Input image", File.class);
		inputImage.setInstanceValue("in.jpg");
		outputImage = (FileArgument) spec.specArg(new String[] { "-o", "--output" }, "Output image", File.class);
		outputImage.setInstanceValue("resized.jpg");
	}

	protected void run(ArgumentContext ctx) throws Throwable {
		File inputFile = inputImage.getFileValue(ctx);
		// A missing or unreadable input ends the run with an exception that names the path as
		// given.
		if (inputFile.exists() && inputFile.canRead()) {
			RenderedImage inImg = JAI.create("fileload", inputFile.getAbsolutePath());
			// The scale operation takes its parameters by position: x and y factors, x and y
			// translation, then interpolation. For example, an 800x600 input becomes 200x150.
			ParameterBlock pb = new ParameterBlock();
			pb.addSource(inImg);
			pb.add(0.25f); // x scale factor
			pb.add(0.25f); // y scale factor
			pb.add(0.0f); // x translate
			pb.add(0.0f); // y translate
			pb.add(new InterpolationNearest());
			RenderedImage outImg = JAI.create("scale", pb, null);

			// The output path defaults to resized.jpg, resolved against the working directory.
			JAI.create("filestore", outImg, outputImage.getValueAsString(ctx), "JPEG", null);
		} else {
			throw new Exception("Could not read input file: " + inputImage.getValueAsString(ctx));
		}
	}

}
