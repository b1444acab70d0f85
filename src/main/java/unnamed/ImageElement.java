package unnamed;

import com.flurry.agent.Agent;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageElement extends UiElement  implements StatsListener, Runnable {

	public Image image = null;
	public Image nextImage = null;
	public Image cachedImage = null;
	public Thread fadeThread = null;
	
	private static final int MODE_RESIZE = 1;
	private static final int MODE_REPEAT = 2;
	
	private static final int TRANSITION_LEFT  = 1;
	private static final int TRANSITION_RIGHT = 2; 
	
	public int mode = 0;
	public int transition = 0;
	public int offsetX = 0;
	public int offsetY = 0;
	public int align = Graphics.TOP | Graphics.LEFT;
	public int fadeAlpha = 0;

	public boolean ready = false;
    public boolean reload = false;
	
	/**
	 * Public default constructor.
	 */
	public ImageElement() {
		super();
		
		// -1 takes the size from the loaded image. loadFinished fills it in.
		width = -1;
		height = -1;     //this means, default it to image height
	}

	/**
	 * Starts a pending transition when the element's parent is the current context.
	 */
	public void onReady() {
		// start fading an image
		if (fadeThread != null && parent == context) {
			fadeAlpha = 100;
			fadeThread.start();
		}
	}

	/**
	 * Paints the image.
	 * It also supports the transition effect that occurs when a new image is passed to the SRC attribute of the img element.
	 */
	public void paint(Graphics aGraphics, int aOffsetX, int aOffsetY) {
		
		super.paint(aGraphics, aOffsetX, aOffsetY);
		
		int x = left + aOffsetX, y = top + aOffsetY;
	    if (image != null) {
	    	int tileWidth = width == -1 ? image.getWidth() : width;
	    	int tileHeight = height == -1 ? image.getHeight() : height;
	    	// only a resize mode with a size differing from the image scales it
	    	if ((tileWidth == image.getWidth() && tileHeight == image.getHeight()) || mode != MODE_RESIZE) {
	    		if (tileWidth > image.getWidth()) tileWidth = image.getWidth();
	    		if (tileHeight > image.getHeight()) tileHeight = image.getHeight();
		    	// remainingWidth and remainingHeight count the area still to fill. In repeat mode,
		    	// width 100 with a 40px image draws tiles at 0, 40 and 80, and the last tile is
		    	// cropped to 20.
		    	int remainingWidth = width, remainingHeight = height;
	    		do {
		    		do { // the following needs to replicate part of the image or split it apart near right/bottom edge
			    		if (mode == 0) {
			    			UiHelper.drawImageAnchored(aGraphics, image, offsetX, offsetY, tileWidth, tileHeight, x, y, align);
			    		} else {
			    			UiHelper.drawImageAnchored(aGraphics, image, 0, 0, Math.min(tileWidth, remainingWidth), Math.min(tileHeight, remainingHeight), x + width - remainingWidth, y + height - remainingHeight, align);
			    		}
			    		remainingWidth -= tileWidth;
		    		} while (mode == MODE_REPEAT && remainingWidth > 0);
		    		remainingWidth = width;
		    		remainingHeight -= tileHeight;
	    		} while (mode == MODE_REPEAT && remainingHeight > 0);
	    	} else if (cachedImage != null) {
	    		aGraphics.drawImage(cachedImage, x, y, align);
	    	} else if (tileWidth * tileHeight > 2500) {
	    		UiHelper.drawScaledImage(aGraphics, x, y, image, tileWidth, tileHeight);
	    	} else { // build a cached scaled copy
	    		// Small scaled copies are built once and reused until loadFinished clears them.
	    		cachedImage = Image.createImage(tileWidth, tileHeight);
	    		UiHelper.drawScaledImage(cachedImage.getGraphics(), 0, 0, image, tileWidth, tileHeight);
	    		repaint();
	    	}
	    }

	    if (nextImage != null) {
	    	int offset = 0;
	    	if (transition == TRANSITION_LEFT) {
	    		// fadeAlpha falls from 100 to 0, so the offset shrinks to 0. An 80px image at 50
	    		// gives an offset of 40.
	    		offset = fadeAlpha * nextImage.getWidth() / 100;
	    		UiHelper.drawImageAnchored(aGraphics, nextImage, 0, 0, nextImage.getWidth() - offset, nextImage.getHeight(), x + offset, y, align);
	    	} else if (transition == TRANSITION_RIGHT) {
	    		offset = fadeAlpha * nextImage.getWidth() / 100;
	    		UiHelper.drawImageAnchored(aGraphics, nextImage, offset, 0, nextImage.getWidth() - offset, nextImage.getHeight(), x, y, align);
	    	} else {
                aGraphics.drawImage(nextImage, x, y, Graphics.TOP | Graphics.LEFT);
            }
	    }
	}

	/**
	 * Implementation of the Runnable interface run method.
	 * Used during image transitions.
	 */
	public void run() {
      try {
 		while (fadeAlpha > 0) {
 			// flush the image to show the progress of the transition
	    	repaint();
	    	// Steps of 4 every 100 ms take 25 steps, about 2.5 s, from 100 to 0. Then nextImage
	    	// replaces image.
	    	fadeAlpha -= 4;
	    	try {
	    		Thread.sleep(100);
	    	}
	    	catch (InterruptedException e) {
	    		Thread.yield();
	    	}
	    }
	    fadeAlpha = 0;
	    if (nextImage != null) {
        	image = nextImage;
        	nextImage = null;
	    }
	    fadeThread = null;

      } catch (Throwable t) {
          Agent.doLogException(t, 585);
      }
	}

	/**
	 * Stops a pending transition and releases the image of this element.
	 */
	public void onInit() {
		// stop a pending image fade if needed
		if (fadeThread != null) {
			// Zero ends the loop of a fade thread that is already running.
			fadeAlpha = 0;
			fadeThread = null;
		}
		
		ImageCache.releaseByKey(resolveUrl((String)readAttribute("src")));
		
		ImageCache.removeListenerFromAll(this);
		
		super.onInit();
	}
	
	/**
	 * Processes the attributes of the img element, and applies them 
	 * to the element attributes.
	 * @param attrName the attribute name.
	 * @param attrValue the new attribute value.
	 */  
	public boolean applyAttribute(String attrName, Object attrValue) {
		if (attrName.equals("src")) {
			String imgsrc = (String)readAttribute("src");
			if (imgsrc != null) {
				// The same src without reload starts no new load and returns false.
				if (imgsrc.equals(attrValue) && !reload ) {
					resetImage();
				    return false;
				}
				
				// The old src is released before super stores the new value.
				ImageCache.releaseByKey(resolveUrl(imgsrc));
			}
		}

		boolean ret = super.applyAttribute(attrName, attrValue);
		if (attrName.equals("src")) {
			if (attrValue == null || "".equals(attrValue)) {
				image = null;
				resetImage();
			}
			else {
				ImageCache entry = ImageCache.get(resolveUrl((String)attrValue), reload);
				// Every listener added raises pendingLoads, also when addListener reports at once.
				// loadFinished lowers it again.
				if (!entry.listeners.contains(this)) {
					context.pendingLoads++;
				}
				entry.addListener(this);
			}
			return true;
		} else if (attrName.equals("reload")) {
			
		    this.reload = toBoolean(attrValue);
			
		} else if (attrName.equals("transition")) {
			// Values other than left and right keep the previous transition. The thread is created
			// here only for a direct child of the widget and starts in onReady; for any other image
			// loadFinished starts one.
			if (attrValue.equals("left"))
				transition = TRANSITION_LEFT;
			if (attrValue.equals("right"))
				transition = TRANSITION_RIGHT;
			// now control the effect
			if (transition != 0 && parent == context)
				fadeThread = new Thread(this);
		} else if (attrName.equals("align")) {
			align = parseAlignment((String)attrValue);
		} else if (attrName.equals("mode")) {
			// Unknown mode values mean plain drawing with offsetX and offsetY.
			mode = "resize".equals(attrValue) ? MODE_RESIZE : ("repeat".equals(attrValue) ? MODE_REPEAT : 0);
		} else if (attrName.equals("offsetX")) {
			offsetX = toInt(toInteger(attrValue));
			return true;
		} else if (attrName.equals("offsetY")) {
			offsetY = toInt(toInteger(attrValue));
			return true;
		}
		
		return ret;
	}

	public void loadFinished(ImageCache entry) {
		// The count is lowered before anything that could throw, so it stays balanced.
		context.pendingLoads--;
		
		try {
			
			entry.removeListener(this);
			nextImage = entry.getImage();
	
			// Fall back to decoding the raw image data
			if (nextImage == null && entry.data != null && entry.data.length > 0) {
				nextImage = Image.createImage(entry.data, 0, entry.data.length);
			}
	
			if (nextImage != null) {
				// A size set by attributes is kept. Only -1 takes the image size.
				if (width == -1) width = nextImage.getWidth();
				if (height == -1) height = nextImage.getHeight();
			}
	
			// now discard the previously cached image
			cachedImage = null;
	
			if (transition == 0) {
				image = nextImage;
				nextImage = null;
				repaint();
			} else if (fadeThread == null){
				fadeAlpha = 100;
				fadeThread = new Thread(this);
				fadeThread.start();
			}
	
		} catch (OutOfMemoryError t) {
			// Running out of memory while decoding shuts the application down.
			UiHelper.shutDown();
		} catch (Exception e) {
			UiHelper.logError(name + " Exception in ImageElem.fileLoaded (...) while loading image " + entry.url + " : " + e);  
		} catch ( Throwable t ) {
			if( t instanceof OutOfMemoryError) {
				UiHelper.shutDown();
			}
			else {
				UiHelper.logError("Throwable in ImageElem.fileLoaded (...) while loading image " + entry.url + " : " + t);
			}
		}
		
	}

	private void resetImage() {
		cachedImage = null;
		nextImage = null;
		fadeAlpha = 0;
		repaint();
	}

	public boolean isBusy() {
		return context.scripts.machine.inUse;
	}

	public void reloadSource() {
		ImageCache.discardByKey(resolveUrl((String)readAttribute("src")));
	}

} // end of ImageElement class
