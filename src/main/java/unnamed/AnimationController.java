package unnamed;

import com.flurry.agent.Agent;

import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

/**
 * Callback that, while active, runs a thread repainting the current canvas
 * and advancing the shared animation counters. Once stopped, the thread
 * resets the spinner frame and exits.
 */
public final class AnimationController implements Callback {

  public void onBusy() {
    // A second call while the flag is already set does nothing.
    if (DashboardCanvas.spriteVisible) {
      return;
    }
    DashboardCanvas.spriteVisible = true;
    // At most one animation thread exists. A new one is created only after the previous thread has
    // cleared its reference on exit.
    if (DashboardCanvas.getLoaderThread() == null) {
      DashboardCanvas.setLoaderThread(new Thread(new Runnable() {
        public void run() {
          try {
            while (DashboardCanvas.spriteVisible) {
              Displayable current = UiHelper.display.getCurrent();
              if (current instanceof Canvas) {
                ((Canvas) current).repaint();
              }
              DashboardCanvas.spriteFrame++;
              if (DashboardCanvas.spriteFrame >= DashboardCanvas.getSpriteFrameCount()) {
                DashboardCanvas.spriteFrame = 0;
              }
              DashboardCanvas.activityIndex++;
              // activityIndex cycles through 0 to 5.
              if (DashboardCanvas.activityIndex >= 6) {
                DashboardCanvas.activityIndex = 0;
              }
              try {
                Thread.sleep(120L);
              } catch (Exception e) {
                Thread.yield();
              }
              // While active, each pass takes about 370ms (120 + 250). After onIdle() the second
              // sleep is skipped, so the loop exits sooner.
              if (DashboardCanvas.spriteVisible) {
                try {
                  Thread.sleep(250L);
                } catch (Exception e) {
                  Thread.yield();
                }
              }
            }
            // One final repaint after stopping, then the spinner frame is reset to 0.
            Displayable current = UiHelper.display.getCurrent();
            if (current instanceof Canvas) {
              ((Canvas) current).repaint();
            }
            DashboardCanvas.activityIndex = 0;
            DashboardCanvas.setLoaderThread((Thread) null);
          } catch (Throwable t) {
            Agent.doLogException(t, 1280L);
          }
        }
      }));
      DashboardCanvas.getLoaderThread().start();
    }
  }

  public void onIdle() {
    DashboardCanvas.spriteVisible = false;
  }
}
