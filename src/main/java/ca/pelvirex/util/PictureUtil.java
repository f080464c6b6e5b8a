/*
 * Scales an image file by one uniform factor so that its longer side matches the given limit, and
 * writes the result as a JPEG through JAI.
 */
package ca.pelvirex.util;

import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.media.jai.InterpolationNearest;
import javax.media.jai.JAI;

import org.apache.log4j.Category;

public class PictureUtil {
  protected static Category log = Category.getInstance(PictureUtil.class.getName());
  
  public static final void resize(String ofImage, int maxHeight, int maxWidth, String thumbnailFileName)
  throws FileNotFoundException, IOException {
    log.debug("Generating thumbnail for: " + ofImage + " as " + thumbnailFileName);
    File inputFile = new File(ofImage);
    if(!inputFile.exists()) {
      throw new FileNotFoundException("Could not find file: " + ofImage);
    }
    
    if(!inputFile.canRead()) {
      throw new IOException("Could not read file: " + ofImage);
    }
    
    String inPath = inputFile.getAbsolutePath();
    
    log.debug("Opening image: " + inPath);
    
    RenderedImage inImg = JAI.create("fileload", inPath);
    
    float origW = inImg.getWidth();
    float origH = inImg.getHeight();
    
    float mult = 1f;
    // Wider images fit the width, while others, square ones included, fit the height. For example,
    // 800 wide by 600 high with maxWidth 200 gives a factor of 0.25, so the output is 200 by 150.
    // The other side is not checked against its own limit.
    if( origW > origH ) {
      mult = maxWidth / origW;
    } else {
      mult = maxHeight / origH;
    }

    if(log.isDebugEnabled())
    	log.debug("Resizing image from " + origH + "x" + origW 
    			+ " to " + Math.floor(origH*mult) +"x"+Math.floor(origW*mult));
    
    ParameterBlock pb = new ParameterBlock();
    pb.addSource(inImg); // Source
    pb.add(mult); // x scale factor
    pb.add(mult); // y scale factor
    pb.add(0.0F); // x translate
    pb.add(0.0F); // y translate
    // Nearest-neighbour sampling copies pixels without blending them.
    pb.add(new InterpolationNearest());// interpolation method

    RenderedImage outImg = JAI.create("scale", pb, null); 
   
    log.debug("Saving image as: " + thumbnailFileName) ;
    
    // The output is JPEG whatever extension the target name has.
    JAI.create("filestore", outImg, thumbnailFileName, "JPEG", null);
  }
}
