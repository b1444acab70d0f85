package unnamed;

import com.flurry.agent.Agent;

/**
 * Thread that adds each of the canvas's shake offsets in turn to an item's
 * animation step, repainting the canvas after each one with a 20ms pause.
 */
public class AnimationThread extends Thread {

  private final DashboardCanvas owner;
  public Widget widget;

  /**
   * The thread is started only for a non-null item. With null it never starts and widget stays
   * null.
   */
  public AnimationThread(DashboardCanvas owner, Widget widget) {
    this.owner = owner;
    this.widget = null;
    if (widget != null) {
      this.widget = widget;
      this.start();
    }
  }

  @Override
  public void run() {
    try {
      for (int i = 0; i < DashboardCanvas.getShakeOffsets().length; i++) {
        // After the loop, left has grown by the sum of all shake offsets.
        widget.left += DashboardCanvas.getShakeOffsets()[i];
        owner.repaint();
        try {
          sleep(20L);
        } catch (InterruptedException ie) {
          yield();
        }
      }
      owner.repaint();
    } catch (Throwable t) {
      Agent.doLogException(t, 465L);
    }
  }
}
