/*
 * Joins a grid of tile images into one picture and saves it. The constructor keeps the file-name
 * grid and the folder the names resolve against, and forceDimensions can fix the canvas size.
 * stitch then copies each tile into its cell row by row and encodes the result through
 * ProgressOutputStream, which prints a running byte count.
 */
package ca.pelvirex.maps;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class MapStitcher {
	
	private final String[][] maps;
	
	private final File baseDir;
	
	/**
	 * Zero, the default, leaves that dimension computed from the grid and the first tile.
	 */
	private int forceHeight;
	private int forceWidth;
	
	public class ProgressOutputStream extends OutputStream {
		
		private final OutputStream wrapped;
		private long count;
		
		public ProgressOutputStream(OutputStream wrapped){
			this.wrapped = wrapped;
		}

		/**
		 * The array write is not overridden, so OutputStream routes every byte through here and
		 * each one is counted. The carriage return makes each report overwrite the previous one.
		 */
		public void write(int b) throws IOException {
			wrapped.write(b);
			count++;
			if(count % 100000 == 0){
				System.out.print("Wrote: " + count + " bytes\r");
				System.out.flush();
			}
		}

		@Override
		public void close() throws IOException {
			// Flushes and closes the underlying file stream.
			wrapped.close();
		}
		
	}
	
	public MapStitcher(String[][] mapMatrix, File baseDir){
		this.maps = mapMatrix;
		this.baseDir = baseDir;
	}
	
	public void forceDimensions(int width, int height){
		this.forceWidth = width;
		this.forceHeight = height;
	}
	
	public void stitch(File outFile) throws IOException {
		
		if( outFile.exists() ){
			System.out.println(outFile.getAbsolutePath()
					+ " exists!  Delete it and try again.");
			return;
		}
		
		// Determine the width.
		int maxCols = 0;
		for (int rowIdx = 0; rowIdx < maps.length; rowIdx++) {
			String[] row = maps[rowIdx];
			if( row.length > maxCols ){
				maxCols = row.length;
			}
		}
		
		// This is created only when the first named tile is read, so the grid must name at least
		// one tile for an image to exist.
		BufferedImage outImage = null;
		
		for (int rowIdx = 0; rowIdx < maps.length; rowIdx++) {
			
			String[] row = maps[rowIdx];

			// Put in the image.
			for (int colIdx = 0; colIdx < row.length; colIdx++) {
				String tileName = row[colIdx];
				
				if( tileName != null ){
					File currMapFile = new File(baseDir, tileName);
					if( !currMapFile.exists() ){
						throw new FileNotFoundException("Missing map file: " + currMapFile.getAbsolutePath());
					}
					BufferedImage currMapImage = ImageIO.read(currMapFile);
					
					// Create the output image (assumes the image sizes are all the same)
					if( outImage == null ){
						int totalWidth = forceWidth;
						// The size comes from the first tile read; for example, nine columns of
						// 1000-pixel tiles give 9000 pixels.
						if( forceWidth == 0 ){
							totalWidth = maxCols * currMapImage.getWidth();
						}
						int totalHeight = forceHeight;
						if( forceHeight == 0 ){
							totalHeight = maps.length * currMapImage.getHeight();
						}
						// Tiles read as custom or palette images are joined in plain RGB.
						int type = currMapImage.getType();
						// The three-argument BufferedImage constructor rejects TYPE_CUSTOM, and an
						// indexed canvas would force the copied colours onto a fixed palette.
						if( type == BufferedImage.TYPE_CUSTOM || type == BufferedImage.TYPE_BYTE_INDEXED
								|| type == BufferedImage.TYPE_BYTE_BINARY ){
							type = BufferedImage.TYPE_INT_RGB;
						}
						outImage = new BufferedImage(totalWidth, totalHeight, type);
						System.out.println("Output image is: " + totalWidth + "x" + totalHeight);
					}
					
					// Offsets use each tile's own size, so column 3 of 1000-wide tiles starts at x
					// = 3000. Pixels beyond a forced canvas make setRGB throw.
					int startX = (colIdx * currMapImage.getWidth());
					int startY = ((rowIdx) * currMapImage.getHeight());

					for (int x = 0; x < currMapImage.getWidth(); x++) {
						for (int y = 0; y < currMapImage.getHeight(); y++) {
							// Add the source to the target position.
							outImage.setRGB(startX + x, startY + y, currMapImage.getRGB(x, y));
						}
					}
					
					// Write out updates
					System.out.println("Added: " + tileName);
				}
			}
		}
		
		// The format is the text after the last dot, so out.png gives png. A name with no dot
		// falls back to png.
		int pos = outFile.getName().lastIndexOf(".");
		String type = "png";
		if( pos > -1){
			type = outFile.getName().substring(pos+1);
		}

		System.out.println("Writing: " + outFile);
		OutputStream out = new ProgressOutputStream(new BufferedOutputStream(new FileOutputStream(outFile)));
		// The finally block releases the file even if encoding fails, and the length is read only
		// after close has flushed the buffer.
		try {
			ImageIO.write(outImage, type, out);
		} finally {
			out.close();
		}
		System.out.println("\nWrote: " + outFile + " (" + outFile.length() + " bytes)");
	}
	


}
