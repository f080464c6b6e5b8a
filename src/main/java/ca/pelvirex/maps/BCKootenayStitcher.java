/*
 * Stitches the Kootenay JPEG tiles into one large JPEG through MapStitcher, with the canvas pinned
 * at 9500 by 9500 pixels rather than sized from the tiles.
 */
package ca.pelvirex.maps;

import java.io.File;
import java.io.IOException;

public class BCKootenayStitcher {
	
	public static void main(String[] args){
		
		// The first array row is drawn at the top of the output, and the null that opens each of
		// the lower five rows leaves that cell blank so the columns line up. The last row has nine
		// entries, so the grid is nine columns by seven rows.
		String[][] mapMatrix = new String[][]{
                // Row 6:
                {"map40.jpg", "map41.jpg",
                 "map42.jpg", "map43.jpg"},
            	// Row 5:
                {"map35.jpg", "map36.jpg",
                 "map37.jpg", "map38.jpg",
                 "map39.jpg"},
            	// Row 4:
                {null, "map30.jpg",
                 "map31.jpg", "map32.jpg",
                 "map33.jpg", "map34.jpg",
                 "map29b.jpg"},
            	// Row 3:
                {null, "map23.jpg",
                 "map24.jpg", "map25.jpg",
                 "map26.jpg", "map27.jpg",
                 "map28.jpg", "map29a.jpg"},
        		// Row 2:
                {null, "map16.jpg",
                 "map17.jpg", "map18.jpg",
                 "map19.jpg", "map20.jpg",
                 "map21.jpg", "map22.jpg"},
        		// Row 1:
                {null, "map9.jpg",
                 "map10.jpg", "map11.jpg",
                 "map12.jpg", "map13.jpg",
                 "map14.jpg", "map15.jpg"},
        		// Row 0:
                {null, "map1.jpg",
                 "map2.jpg", "map3.jpg",
                 "map4.jpg", "map5.jpg",
                 "map6.jpg", "map7.jpg", "map8.jpg"}
        		
		};
		
		File baseDir = new File("/media/RAID/documents/travel/travel-1.2/BC - Kootenay");
		
		MapStitcher stitcher = new MapStitcher(mapMatrix, baseDir);
		// The forced size replaces the computed one, so nine tile widths and seven tile heights
		// must each fit within 9500 pixels or setRGB throws.
		stitcher.forceDimensions(9500, 9500);
		
		File outFile = new File(baseDir, "BC - Kootenay - BIG.jpg");
		try {
			stitcher.stitch(outFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	


}
