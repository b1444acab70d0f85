package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Frames sit side by side in one horizontal strip. Each frame is the image width divided by
 * frameCount.
 */
public class AnimatedElement extends ImageElement  implements Refreshable  {
	public int frameIndex = 0;   //the current frame of the animation being displayed is indicated in this field
	public int frameCount;
	public int timerInterval = -1;
	public int elapsed=0;
	public PeriodicFlusher animation = null;  //this is not = null when animation timer is running
	
	
	/**
	 * Public default constructor.
	 */
	public AnimatedElement(){
		super();
		visible = false;
	}
	
	

	/**
	 * Resumes the animation timer when the element's parent is the current context.
	 */
	public void onReady() {
		if (parent == context && animation != null)
			animation.resume(); 
	}
	
	/**
	 * Paints the Animation cycle.
	 */
	public void paint(Graphics aGraphics, int aOffsetX, int aOffsetY) {
	    if (image != null) {
		    // get the image associated with the current frame of the animation
	    	frameIndex %= frameCount ;
	    	// A 240px strip with 4 frames gives 60px tiles. Frame 2 is drawn shifted left by 120
	    	// and clipped to a 60px window.
	    	int tileWidth = image.getWidth() / frameCount;
	    	int x = 0, y = 0;
	    	if ((align & Graphics.RIGHT) != 0) { x -= tileWidth; } 
	    	else if ((align & Graphics.HCENTER) != 0) { x -= tileWidth >> 1; }
	    	if ((align & Graphics.BOTTOM) != 0) { y -= image.getHeight(); }
	    	aGraphics.setClip(aOffsetX + left + x, aOffsetY + top + y, tileWidth, image.getHeight());
		    aGraphics.drawImage(image, aOffsetX + left - frameIndex * tileWidth + x, aOffsetY + top + y, Graphics.LEFT | Graphics.TOP);
	    	// Restores the full-screen clip for later painting.
	    	aGraphics.setClip(0, 0, DashboardCanvas.screenWidth, DashboardCanvas.screenHeight);
	    }
	}

	/**
	 * Stops the animation timer, or unregisters from the minute refresher.
	 */
	public void onInit() {
		// stop the animation timer if it is running
		if (animation != null) {
			// A running flusher is stopped. Without one, the element was either registered with
			// the minute refresher or never timed.
			animation.stop();
			animation = null;
		}
		else {
			DashboardCanvas.minuteRefresher.removeListener(this);
		}
		super.onInit();
	}

	/**
	 * Advances the frame once the minute-based timer interval has elapsed.
	 */
	public void tick() {
		// Each tick counts as one minute. Intervals at or above a minute are rounded to whole
		// minutes, so the equality can be reached. With timer 1200 (120000 ms), the frame advances
		// every second tick.
		elapsed+=60000;
		if (elapsed == timerInterval ) {
			if(visible ) {
				frameIndex++;
				repaint();
			}
			elapsed = 0;
		}
	}

	/**
	 * Advances the animation by one frame.
	 */
	public void requestRefresh(){
		if(visible ) {
			frameIndex++;
			repaint();
		}
	}
	
	/**
	 * Pauses the animation timer.
	 */
	public void pause() {
		if (animation != null)
			animation.pause();
	}

	/**
	 * Resumes the animation timer.
	 */
	public void resume() {
		if (animation != null)
			animation.resume();
	}
	
	/**
	 * Processes the attributes of the anim element, and applies them 
	 * to the element attributes. 
	 * @param attributeName the attribute name.
	 * @param attributeValue the new attribute value.
	 */  
	public boolean applyAttribute(String attributeName, Object attributeValue) {


			if (attributeName.equals("nbAnim")) {    //number of frames within animation
				this.frameCount = toInt(attributeValue);
			} else if (attributeName.equals("numAnim")){ //frame animation has shifted to
					this.frameIndex = toInt(attributeValue);
			} else  if (attributeName.equals("timer")) {  //this controls the rate of the animation
				int oldvalue = timerInterval;
				// The timer value is in tenths of a second: 5 becomes 500 ms.
				timerInterval = toInt(attributeValue)*100;
				//this code unregisters the element from minute refresher when user changed the timer value after having set something above 
				if ((oldvalue != -1) && (oldvalue >= 60000)) {
					DashboardCanvas.minuteRefresher.removeListener(this);
					if (timerInterval == 0) {
						return true;
					}
				}
				// At one minute or more, the minute refresher drives the animation, rounded down
				// (150000 becomes 120000). Below one minute, a PeriodicFlusher runs at that
				// interval.
				if (timerInterval >= 60000) {
					timerInterval = (timerInterval / 60000) * 60000;
					DashboardCanvas.minuteRefresher.addListener(this);
				} else {
					if (animation == null) {
						animation = new PeriodicFlusher(this);
					}
					animation.setInterval(timerInterval);
				}
			}
		return super.applyAttribute(attributeName, attributeValue);
	}

}
// end of AnimatedElement class
