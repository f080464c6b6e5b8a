/*
 * Stitches PNG tiles into one PNG with MapStitcher, sizing the canvas from the grid and the first
 * tile.
 */
package ca.pelvirex.maps;

import java.io.File;
import java.io.IOException;

public class NewBrunswickStitcher {
	
	public static void main(String[] args){
		
		// Every row has eleven entries, so the canvas is eleven tiles wide and eight tall, and
		// both leading and trailing nulls become blank cells. The first named tile,
		// NBNB_map48.png, fixes the tile size used for the canvas. The lone tile in the last row
		// lands in column four, counting from zero.
		String[][] mapMatrix = new String[][]{
                {
                	null, "NBNB_map48.png", "NBNB_map49.png", "NBNB_map50.png", "NBNB_map51.png", "NBNB_map52.png", "NBNB_map53.png", "NBNB_map54.png", "NBNB_map55.png", "NBNB_map56.png", null
                },
                {
                	"NBNB_map39.png", "NBNB_map40.png", "NBNB_map41.png", "NBNB_map42.png", "NBNB_map43.png", "NBNB_map44.png", "NBNB_map45.png", "NBNB_map46.png", "NBNB_map47.png", null, null
                },
                {
                	null, null, "NBNB_map32.png", "NBNB_map33.png", "NBNB_map34.png", "NBNB_map35.png", "NBNB_map36.png", "NBNB_map37.png", "NBNB_map38.png", null, null
                },
                {
                	null, null, "NBNB_map24.png", "NBNB_map25.png", "NBNB_map26.png", "NBNB_map27.png", "NBNB_map28.png", "NBNB_map29.png", "NBNB_map30.png", "NBNB_map31.png", null
                },
                {
                	null, null, "NBNB_map15.png", "NBNB_map16.png", "NBNB_map17.png", "NBNB_map18.png", "NBNB_map19.png", "NBNB_map20.png", "NBNB_map21.png", "NBNB_map22.png", "NBNB_map23.png"
                },
                {
                	null, null, "NBNB_map07.png", "NBNB_map08.png", "NBNB_map09.png", "NBNB_map10.png", "NBNB_map11.png", "NBNB_map12.png", "NBNB_map13.png", "NBNB_map14.png", null
                },
                {
                	null, null, null, "NBNB_map02.png", "NBNB_map03.png", "NBNB_map04.png", "NBNB_map05.png", "NBNB_map06.png", null, null, null
                },
                {
                	null, null, null, null, "NBNB_map01.png", null, null, null, null, null, null 
                },
		};
		
		File baseDir = new File("/home/mapuser/Pictures/maps/NB");
		
		MapStitcher stitcher = new MapStitcher(mapMatrix, baseDir);
		
		// With no forced size, the extension alone decides the format: .png gives a PNG. An
		// existing out.png stops the run before any tile is read.
		File outFile = new File(baseDir, "out.png");
		try {
			stitcher.stitch(outFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	


}
