/*
 * Animates a busy message in a text area. start writes the first frame at once and starts a Swing
 * timer that calls actionPerformed every 200 ms, and each call rewrites the whole text. stop only
 * halts the timer, so the last frame stays shown.
 */
package oracle.spatial.georaster.tools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextArea;
import javax.swing.Timer;

/**
 * Shows a message with a moving progress mark in the status area from start() until stop().
 */
public class GeoProgressWindow implements ActionListener
{
  private final String    m_message;
  private final JTextArea m_status;
  private final Timer     m_timer = new Timer(200, this);
  private int             m_step  = 0;

  public GeoProgressWindow(String message, JTextArea status)
  {
    m_message = message;
    m_status = status;
  }

  public void start()
  {
    m_step = 0;
    actionPerformed(null);
    m_timer.start();
  }

  public void stop()
  {
    m_timer.stop();
  }

  public void actionPerformed(ActionEvent e)
  {
    // The mark moves one place per tick; for example, at m_step 12 it sits at index 2, giving "
    // ..#.......".
    StringBuffer mark = new StringBuffer("  ");
    for (int i = 0; i < 10; i++)
      mark.append(i == m_step % 10 ? '#' : '.');
    m_step++;
    m_status.setText(m_message + mark);
  }
}
