/*
 * Combines PNG tiles into a single PNG by handing MapStitcher a grid of names and the folder
 * holding them.
 */
package ca.pelvirex.maps;

import java.io.File;
import java.io.IOException;

public class NovaScotiaStitcher {
	
	public static void main(String[] args){
		
		// Rows run top to bottom in array order, and each leading null pushes a row one cell
		// right. Rows may differ in length, and cells past a row's end stay blank. The third and
		// fourth rows hold fourteen entries, the most, so the canvas is fourteen tiles wide and
		// nine tall, measured from map52.png, the first tile read.
		String[][] mapMatrix = new String[][]{
		        	// Row 1:
                {
                	null, null,
                	null, null,
                 	null, null,
                 	null, null,
                 	null, null,
                 	null, null,
                 	"map52.png"
                },
        		// Row 2:
                {
                 	null, null,
                 	null, null,
                 	null, null,
                 	null, null,
                 	null, null,
                 	null, "map50.png", "map51.png"
                },
        		// Row 3:
                {
                 	null, null,
                 	null, null,
                 	null, null,
                 	null, null,
                 	null, null, "map46.png", "map47.png", "map48.png", "map49.png"
               },
        		// Row 4
                {
                 	null, null,
                 	null, null,
                 	"map36.png", "map37.png", "map38.png", "map39.png", "map40.png", "map41.png", "map42.png", "map43.png", "map44.png", "map45.png"
                },
        		// Row 5
                {
                 	null, null,
                 	null, "map27.png", "map28.png", "map29.png", "map30.png", "map31.png", "map32.png", "map33.png", "map34.png", "map35.png"
                },
        		// Row 6:
                {
                 	null,
                 	"map17.png", "map18.png", "map19.png", "map20.png", "map21.png", "map22.png", "map23.png", "map24.png", "map25.png", "map26.png"
                },
        		// Row 7:
                {
                 	"map09.png", "map10.png", "map11.png", "map12.png", "map13.png", "map14.png", "map15.png", "map16.png"
                },
        		// Row 8:
                {
                 	"map04.png", "map05.png", "map06.png", "map07.png", "map08.png"
                },
        		// Row 9:
                {
                	"map01.png", "map02.png", "map03.png"
                },
		};
		
		File baseDir = new File("/home/mapuser/Pictures/maps/NS");
		
		MapStitcher stitcher = new MapStitcher(mapMatrix, baseDir);
		
		// The .png extension selects the PNG writer. A file already at this path makes stitch
		// print a notice and return.
		File outFile = new File(baseDir, "Nova Scotia - BIG.png");
		// A missing tile surfaces here as FileNotFoundException and is printed, not rethrown.
		try {
			stitcher.stitch(outFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	


}
