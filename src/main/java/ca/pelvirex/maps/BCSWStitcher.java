/*
 * Builds one large JPEG out of a seven-row grid of JPEG tiles, passing the names and their folder
 * to MapStitcher with no forced size.
 */
package ca.pelvirex.maps;

import java.io.File;
import java.io.IOException;

public class BCSWStitcher {
	
	public static void main(String[] args){
		
		// The first row is drawn at the top. Every row holds eight entries except the first, which
		// holds seven, so the canvas is eight tiles wide and seven tall. The trailing comma after
		// map46.jpg adds no element, and the two leading nulls in the bottom row leave its first
		// two cells blank.
		String[][] mapMatrix = new String[][]{
                {"map47.jpg", "map48.jpg",
                 "map49.jpg", "map50.jpg",
                 "map51.jpg", "map52.jpg",
                 "map53.jpg"},
                {"map39.jpg", "map40.jpg",
                 "map41.jpg", "map42.jpg",
                 "map43.jpg", "map44.jpg",
                 "map45.jpg", "map46.jpg",},
                {"map31.jpg", "map32.jpg",
                 "map33.jpg", "map34.jpg",
                 "map35.jpg", "map36.jpg",
                 "map37.jpg", "map38.jpg"},
                {"map23.jpg", "map24.jpg",
                 "map25.jpg", "map26.jpg",
                 "map27.jpg", "map28.jpg",
                 "map29.jpg", "map30.jpg"},
                {"map15.jpg", "map16.jpg",
                 "map17.jpg", "map18.jpg",
                 "map19.jpg", "map20.jpg",
                 "map21.jpg", "map22.jpg"},
                {"map7.jpg", "map8.jpg",
                 "map9.jpg", "map10.jpg",
                 "map11.jpg", "map12.jpg",
                 "map13.jpg", "map14.jpg"},
                {null, null,
                 "map1.jpg", "map2.jpg",
                 "map3.jpg", "map4.jpg",
                 "map5.jpg", "map6.jpg"},
        		
		};
		
		File baseDir = new File("/media/RAID/documents/travel/travel-1.2/BC - Okanagan");
		
		MapStitcher stitcher = new MapStitcher(mapMatrix, baseDir);
		
		File outFile = new File(baseDir, "BC - Okanagan - BIG.jpg");
		try {
			stitcher.stitch(outFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	


}
