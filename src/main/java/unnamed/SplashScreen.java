/*
 * Full-screen startup canvas that shows a splash while the application initializes on a
 * low-priority thread started by the constructor. That thread first steps a progress counter, then
 * calls app.initialize. After that it loops every 100 ms, advancing the "Loading" dots. It hides
 * the text messages after 2000 ms and after 4000 ms disposes the splash and shows app.mainView.
 * paint reads the fields the thread updates (progress, showMessages, dots, logo) to choose between
 * the fade, the message text and the logo.
 */
package unnamed;

import com.flurry.agent.Agent;
import com.brimelia.engine.MobidgetsMain;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends Canvas implements Runnable {
	public MobidgetsMain app = null;
	public Image logo = null;
	public Vector messages = null;
	public Font font = null;
	public boolean running = true, showMessages = true;
	public int progress = 0;
	public boolean fading = false;
	public int elapsed = 0;
	public int dots = 0;
	public SplashScreen(String logoPath, MobidgetsMain app) {
		this.app = app;
		setFullScreenMode(true);
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		// Messages are built only when UiHelper.isRim() is true; otherwise paint always takes the
		// logo branch.
		if (UiHelper.isRim()) messages = UiHelper.wrapText("FOR TEST PURPOSES ONLY\n\nPOWERED BY SAMPLECO",
		getWidth() - 24, getHeight(), font);
		// The thread starts before the logo image is loaded, so an early paint may see a null
		// logo, which paint checks.
		Thread thread = new Thread(this);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
		try {
			logo = Image.createImage(logoPath);
		} catch (IOException ex) {
		}
	}

	public void dispose() {
		// Clearing running ends the run loop after its current pass, so mainView is shown once.
		running = false;
		font = null;
		logo = null;
		if (messages != null) {
			messages.removeAllElements();
			messages = null;
		}
	}
	public void run() {
		try {
			// Blocks about 15 × 50 = 750 ms before initialization begins.
			animateProgress();
			repaint();
			try {
				// A failure in initialize is logged and swallowed, and the splash still moves on
				// to mainView.
				app.initialize();
			} catch (Throwable t) {
				Agent.doLogException(t, 1296);
			}
			while (running) {
				dots++;
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					Thread.yield();
				}
				// elapsed counts only loop sleeps, so the 2000 and 4000 ms marks are measured from
				// when initialize returns, not from construction.
				elapsed += 100;
				if (elapsed >= 2000)
					showMessages = false;
				if (elapsed >= 4000) {
					dispose();
					UiHelper.showScreen(app.mainView);
				}
			}
		} catch (Throwable t) {
			Agent.doLogException(t, 1297);
		}
	}    
	public void paint(Graphics g) {
		try {
			if (fading) {
				drawFade(g);
				return;
			}
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, getWidth(), getHeight());
			if (showMessages && messages != null) {
				g.setColor(0x0);
				// Centres the block vertically: a height of 320 with 5 lines of 20 px gives y =
				// (320 − 100) / 2 = 110.
				int y = (getHeight() - (messages.size() * font.getHeight())) >> 1;
				for (int i = 0; i < messages.size(); i += 1) {
					g.drawString((String) messages.elementAt(i), getWidth() >> 1, y, Graphics.TOP|Graphics.HCENTER);
					y += font.getHeight();
				}
				drawLoading(g, getHeight() - font.getHeight() - 5);
			}
			else {
				if (logo != null)
					g.drawImage(logo, getWidth() >> 1, getHeight() >> 1, Graphics.VCENTER|Graphics.HCENTER);
				drawLoading(g, getHeight() - font.getHeight() - 5);
			}
		} catch (Throwable t) {
			Agent.doLogException(t, 1317);
		}
	}    
	private void animateProgress() {
		while (progress < 15) {
			repaint();
			try {
				Thread.sleep(50);
			} catch (Exception e) {
				Thread.yield();
			}
			progress += 1;
		}
		fading = false;
		repaint();
	}
	private void drawFade(Graphics g) {
		// Scales progress 0–15 to a grey level: progress 8 gives f = 128, so the colour is
		// 0x808080.
		int f = 256 * progress / 16;
		g.setColor((f << 16) + (f << 8) + f);
		g.fillRect(0, 0, getWidth(), getHeight());
	}
	private void drawLoading(Graphics g, int top) {
		g.setFont(font);
		g.setColor(0x0);
		final String loading = "Loading";
		int w = font.stringWidth(loading), x = (getWidth() - w) >> 1;
		g.drawString(loading, x, top, Graphics.TOP|Graphics.LEFT);
		x += w;
		// dots % 4 cycles through 0 to 3 dots, and dots rises once per 100 ms loop.
		for (int i = 0; i < dots % 4; i += 1) {
			g.drawChar('.', x, top, Graphics.TOP|Graphics.LEFT);
			x += font.charWidth('.');
		}
	}
}
