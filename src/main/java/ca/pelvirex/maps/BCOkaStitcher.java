/*
 * Stitches a set of JPEG tiles into one large JPEG with MapStitcher, letting the canvas size
 * follow the tile grid and the first tile's dimensions.
 */
package ca.pelvirex.maps;

import java.io.File;
import java.io.IOException;

public class BCOkaStitcher {
	
	public static void main(String[] args){
		
		// Rows are listed top first, and leading nulls shift a row right so its tiles line up with
		// the rows around it. The longest row, the last with eleven entries, makes the canvas
		// eleven tiles wide and six tall, and the trailing comma adds no row.
		String[][] mapMatrix = new String[][]{
		        	// Row 5:
                {null, null, null, null, "map43.jpg",
                	 "map44.jpg", "map45.jpg",
                     "map46.jpg", "map47.jpg"},
        		// Row 4:
                {"map34.jpg", "map35.jpg",
                 "map36.jpg", "map37.jpg",
                 "map38.jpg", "map39.jpg",
                 "map40.jpg", "map41.jpg", "map42.jpg"},
        		// Row 3:
                {"map25.jpg", "map26.jpg",
                 "map27.jpg", "map28.jpg",
                 "map29.jpg", "map30.jpg",
                 "map31.jpg", "map32.jpg", "map33.jpg"},
        		// Row 2:
                {"map16.jpg", "map17.jpg",
                 "map18.jpg", "map19.jpg",
                 "map20.jpg", "map21.jpg",
                 "map22.jpg", "map23.jpg", "map24.jpg"},
        		// Row 1:
                {null, "map8.jpg",
                 "map9.jpg", "map10.jpg",
                 "map11.jpg", "map12.jpg",
                 "map13.jpg", "map14.jpg", "map15.jpg"},
        		// Row 0:
                {null, null, null, null, "map1.jpg",
                 "map2.jpg", "map3.jpg",
                 "map4.jpg", "map5.jpg",
                 "map6.jpg", "map7.jpg"},
        		
		};
		
		File baseDir = new File("/media/RAID/documents/travel/travel-1.2/BC - South West");
		
		MapStitcher stitcher = new MapStitcher(mapMatrix, baseDir);
		
		// The .jpg extension picks the JPEG encoder.
		File outFile = new File(baseDir, "BC - South West - BIG.jpg");
		try {
			stitcher.stitch(outFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	


}
