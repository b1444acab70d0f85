package unnamed;

import com.flurry.agent.Agent;

import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

/**
 * Callback that, while active, runs a thread repainting the current canvas
 * and advancing the shared animation counters. Once stopped, the thread
 * resets the animation frame of the screen's items and exits.
 */
public final class AnimationController implements Callback {

  @Override
  public void start3() {
    // A second call while the flag is already set does nothing.
    if (GameCanvas.spriteVisible) {
      return;
    }
    GameCanvas.spriteVisible = true;
    // At most one animation thread exists. A new one is created only after the previous thread has
    // cleared its reference on exit.
    if (GameCanvas.getAnimationThread() == null) {
      GameCanvas.setAnimationThread(new Thread(new Runnable() {
        public void run() {
          try {
            while (GameCanvas.spriteVisible) {
              Displayable current = GameMidlet.display.getCurrent();
              if (current instanceof Canvas) {
                ((Canvas) current).repaint();
              }
              GameCanvas.frameIndex++;
              if (GameCanvas.frameIndex >= GameCanvas.getFrameCount()) {
                GameCanvas.frameIndex = 0;
              }
              GameCanvas.tickIndex++;
              // tickIndex cycles through 0 to 5.
              if (GameCanvas.tickIndex >= 6) {
                GameCanvas.tickIndex = 0;
              }
              try {
                Thread.sleep(120L);
              } catch (Exception e) {
                Thread.yield();
              }
              // While active, each pass takes about 370ms (120 + 250). After stop() the second
              // sleep is skipped, so the loop exits sooner.
              if (GameCanvas.spriteVisible) {
                try {
                  Thread.sleep(250L);
                } catch (Exception e) {
                  Thread.yield();
                }
              }
            }
            // One final repaint after stopping, then every item's animation frame is reset to 0.
            Displayable current = GameMidlet.display.getCurrent();
            if (current instanceof Canvas) {
              ((Canvas) current).repaint();
            }
            Enumeration items = GameCanvas.currentScreen.body.items.elements();
            while (items.hasMoreElements()) {
              ((ScreenItem) items.nextElement()).animationFrame = 0;
            }
            if (GameCanvas.popupItem != null) {
              GameCanvas.popupItem.animationFrame = 0;
            }
            if (GameCanvas.overlayItem != null) {
              GameCanvas.overlayItem.animationFrame = 0;
            }
            GameCanvas.setAnimationThread((Thread) null);
          } catch (Throwable t) {
            Agent.doLogException(t, 1280L);
          }
        }
      }));
      GameCanvas.getAnimationThread().start();
    }
  }

  @Override
  public void stop() {
    GameCanvas.spriteVisible = false;
  }
}
