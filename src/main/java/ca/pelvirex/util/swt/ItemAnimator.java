/*
 * Cycles an SWT Item's image through a set of frames on its own background thread. Each change is
 * posted to the default Display with asyncExec, so only the UI thread touches the widget. start
 * launches run on a new thread, and run loops until stop clears the running flag. stop also wakes
 * the wait early with notifyAll and shows a final image. loadImages builds the frame array from
 * numbered files.
 */
package ca.pelvirex.util.swt;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Item;

public class ItemAnimator implements Runnable {

	private static final Logger log = Logger.getLogger(ItemAnimator.class);
	
	private boolean running;
	private Image[] frames;
	private Item toAnimate;
	
	/**
	 * Delay between frames in milliseconds. The three-argument constructor can change it.
	 */
	private long timeout = 500L;
	
	public ItemAnimator(Item toAnimate, Image[] frames, long timeoutInMS) {
		this(toAnimate, frames);
		this.timeout = timeoutInMS;
	}
	
	public ItemAnimator(Item toAnimate, Image[] frames) {
		this.frames = frames;
		this.toAnimate = toAnimate;
		// Shows the first frame right away. The frames array must not be empty, because frames[0]
		// is read here and in stop().
		setImage(frames[0]);
	}
	
	public void run() {
		running = true;
		int i = 0;
		while(running) {
			setImage(frames[i++]);
			// Wraps the index around. With three frames the order is 0, 1, 2, 0, 1, and so on.
			if(i >= frames.length) {
				i = 0;
			}
			synchronized(this) {
				try {
					// Uses wait rather than sleep, so notifyAll in stop ends the delay at once
					// instead of after a full timeout.
					wait(timeout);
				} catch (InterruptedException e) {
				}
			}
		}
		running = false;
	}
	
	private void setImage(final Image image) {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				toAnimate.setImage(image);
			}
		});
	}

	public void stop(Image stopImage) {
		setImage(stopImage);
		// The flag is cleared before the notify, so the woken loop sees it and exits.
		running = false;
		synchronized(this) {
			notifyAll();
		}
	}
	
	public static Image[] loadImages(File parent, String prefix, String suffix) {
		List<Image> images = new ArrayList<Image>();
		int idx = 1;
		// Probes files numbered from 1 upward. For prefix "spin" and suffix ".png" it tries
		// spin1.png, spin2.png and so on, and stops at the first missing number. If spin1.png is
		// missing, the result is an empty array.
		File curr = new File(parent,prefix+idx++ + suffix);
		while(curr.exists()) {
			images.add(new Image(Display.getDefault(),curr.getAbsolutePath()));
			curr = new File(parent,prefix+idx++ + suffix);
		}
		Image[] result = new Image[images.size()];
		int pos = 0;
		Iterator<Image> i = images.iterator();
		while(i.hasNext()) {
			result[pos++] = i.next();
		}
		return result;
	}

	public void start() {
		if(!running) {
			new Thread(this).start();
		}
	}

	public void stop() {
		stop(frames[0]);
	}
	
}
