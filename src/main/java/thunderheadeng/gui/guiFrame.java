package thunderheadeng.gui;

import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.View;

/**
 * Frame whose close request always goes through close(), so a close command or the view can veto
 * closing the window.
 */
public class guiFrame extends JFrame {
  private static final long serialVersionUID = 3346197494628229380L;
  private View d_view;
  private Command d_closeCommand;
  private final WaitCursorMgr d_waitCursorMgr;

  public guiFrame() { this(null); }

  public guiFrame(String title) {
    super(title);
    // Closing is left to windowClosing calling close(). Any other default operation could hide or
    // dispose the window even when the view refuses to close.
    setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowActivated(WindowEvent evt) {
        // Application.getApp() may return null. In that case activating the frame leaves the
        // active view unchanged.
        Application app = Application.getApp();
        if (app != null)
          app.setActiveView(d_view);
      }
      @Override
      public void windowClosing(WindowEvent evt) {
        close();
      }
    });

    d_waitCursorMgr = new WaitCursorMgr(this);
  }

  public WaitCursorMgr getWaitCursorMgr() { return d_waitCursorMgr; }

  public void beginWaitCursor() { d_waitCursorMgr.beginWaitCursor(); }
  public void beginWaitCursor(boolean isFullWaitCursor) { d_waitCursorMgr.beginWaitCursor(isFullWaitCursor); }
  public void beginWaitCursor(int waitCursorType) { d_waitCursorMgr.beginWaitCursor(waitCursorType); }
  public void endWaitCursor() { d_waitCursorMgr.endWaitCursor(); }

  // Close the frame. If a close command was specified, then the close command
  // is executed and this method returns the negation of
  // Command.breakCommandChain(). If no close command was specified, then this method
  // will perform the following actions in turn:
  //   1. Try to close the view associated with this frame (if any). If successful,
  //      remove the view from the application's document.
  //   2. Dispose of this frame.
  // The method returns false if the view refuses to close.
  public boolean close() {
    if (d_closeCommand != null) {
      d_closeCommand.execute();
      // On this path the frame never calls dispose() itself. The command's breakCommandChain()
      // alone decides the result.
      return !d_closeCommand.breakCommandChain();
    }

    if (d_view != null) {
      if (!d_view.close())
        return false; // Abort close if view cancels.
      // The view is removed from the document only after it has agreed to close.
      Application.getApp().getDocument().removeView(d_view);
    }

    dispose();
    return true;
  }

  @Override
  public void dispose() {
    // The frame is dropped from the application before the window resources are released. Skipped
    // when no application exists.
    Application app = Application.getApp();
    if (app != null)
      app.removeFrame(this);
    super.dispose();
  }

  // Size the frame by fraction of the screen height. A value <= 0 means iconified,
  // a value > 1 means maximized.
  public void setSize(double fraction) {
    if (fraction <= 0.0)
      setExtendedState(Frame.ICONIFIED);
    else if (fraction > 1.0)
      setExtendedState(Frame.MAXIMIZED_BOTH);
    else {
      setExtendedState(Frame.NORMAL);
      // Height is a fraction of the screen height and width keeps a 4:3 ratio. For example, 0.5 on
      // a 1080-pixel screen gives a 720 by 540 frame.
      int height = (int) (fraction * Toolkit.getDefaultToolkit().getScreenSize().height);
      setSize(height * 4 / 3, height);
    }
  }

  public void center() { setLocationRelativeTo(null); }

  public void setView(View view) { d_view = view; }
  public View getView() { return d_view; }

  public void setCloseCommand(Command closeCommand) {
    d_closeCommand = closeCommand;
  }
}
