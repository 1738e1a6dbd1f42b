/*
 * Collects the export settings for one raster in a modal form. init builds the form from the
 * window and level that the six-argument constructor sets, so those fields must be set before init
 * runs. Browse fills the file name from a save chooser and stores its folder in a static field
 * shared by every dialog. OK closes the dialog only when a file name is given. The caller shows
 * the dialog, reads m_ret once it returns, and then reads the chosen fields and
 * getStorageParameter. Cancel also disposes the dialog, so m_ret stays false unless OK succeeded.
 */
package oracle.spatial.georaster.tools;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Modal dialog for exporting the selected raster to a file: file type and name (without
 * extension), world file type and name. Opened with a window, it exports that window of cells at
 * that pyramid level; otherwise the whole raster at level 0.
 */
public class GeoExporterDialog extends JDialog implements ActionListener
{
  /**
   * Offered output formats; a JComboBox selects its first item, so TIFF is chosen unless the user
   * changes it.
   */
  JComboBox m_fileType = new JComboBox(new String[] {"TIFF", "JPEG", "PNG", "BMP"});
  JTextField m_fileName = new JTextField();
  JButton m_browse = new JButton();
  /**
   * The empty first entry is selected by default, so no world file type is picked unless the user
   * chooses WORLDFILE.
   */
  JComboBox m_wfileType = new JComboBox(new String[] {"", "WORLDFILE"});
  JTextField m_wfileName = new JTextField();
  /**
   * True only after OK with a file name.
   */
  public boolean m_ret = false;
  /**
   * Cell window as {startX, startY, endX, endY}. Null means the whole raster, and both the area
   * label and getStorageParameter test for it.
   */
  private int[] m_window = null;
  private int m_pyramidLevel = 0;
  /**
   * Static, so the last folder approved in any dialog becomes the starting folder of the next one.
   * While it is null, JFileChooser starts in its default directory.
   */
  static String m_currentDir = null;

  public GeoExporterDialog(JFrame frame) throws HeadlessException
  {
    init(frame);
  }

  /**
   * Window and level are kept as given. For example, (0, 0, 255, 127) at level 1 later yields
   * pLevel=1,window=(0,0,255,127).
   */
  public GeoExporterDialog(JFrame frame, int startX, int startY, int endX, int endY,
                           int pyramidLevel) throws HeadlessException
  {
    // These fields must be set before init, because init reads them to build the area label;
    // otherwise the label would always read whole raster.
    m_window = new int[] {startX, startY, endX, endY};
    m_pyramidLevel = pyramidLevel;
    init(frame);
  }

  /**
   * Lays out a five-column grid. The area label spans all five columns on row 0. Rows 1 to 4 put a
   * label in column 0 and its field to the right with the stretch weight. The file name field
   * spans only three columns, leaving column 4 for Browse.
   */
  private void init(JFrame frame)
  {
    this.setModal(true);
    this.setTitle("Export to file");
    this.setSize(500, 210);
    this.setResizable(false);
    JPanel pane = new JPanel(new BorderLayout());
    JPanel inputPanel = new JPanel(new GridBagLayout());
    inputPanel.setBorder(new EmptyBorder(6, 6, 0, 6));
    pane.add(inputPanel, BorderLayout.NORTH);

    String area = "Whole raster, pyramid level = 0";
    if (m_window != null)
      area = "Window = (" + m_window[0] + ", " + m_window[1] + ") - (" + m_window[2] + ", "
             + m_window[3] + "), pyramid level = " + m_pyramidLevel;
    inputPanel.add(new JLabel(area),
                   new GridBagConstraints(0, 0, 5, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL, new Insets(3, 6, 3, 6), 0, 0));
    JLabel fileTypeLabel = new JLabel("File type:");
    inputPanel.add(fileTypeLabel,
                   new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL, new Insets(3, 6, 3, 3), 0, 0));
    inputPanel.add(m_fileType,
                   new GridBagConstraints(1, 1, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 6), 0, 0));
    fileTypeLabel.setDisplayedMnemonic('t');
    // With setLabelFor, the label's mnemonic moves focus to the combo box.
    fileTypeLabel.setLabelFor(m_fileType);
    JLabel fileNameLabel = new JLabel("File name: ");
    inputPanel.add(fileNameLabel,
                   new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL, new Insets(3, 6, 3, 3), 0, 0));
    inputPanel.add(m_fileName,
                   new GridBagConstraints(1, 2, 3, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 6), 0, 0));
    fileNameLabel.setDisplayedMnemonic('l');
    fileNameLabel.setLabelFor(m_fileName);
    inputPanel.add(m_browse,
                   new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 6), 0, 0));
    m_browse.setMnemonic('w');
    m_browse.setText("Browse");
    // The dialog itself listens only to Browse, so actionPerformed below handles only that button;
    // OK and Cancel have their own listeners.
    m_browse.addActionListener(this);
    JLabel worldFileTypeLabel = new JLabel("World file type:");
    inputPanel.add(worldFileTypeLabel,
                   new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL, new Insets(3, 6, 3, 3), 0, 0));
    inputPanel.add(m_wfileType,
                   new GridBagConstraints(1, 3, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 6), 0, 0));
    worldFileTypeLabel.setDisplayedMnemonic('y');
    worldFileTypeLabel.setLabelFor(m_wfileType);
    JLabel worldFileNameLabel = new JLabel("World file name: ");
    inputPanel.add(worldFileNameLabel,
                   new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL, new Insets(3, 6, 3, 3), 0, 0));
    inputPanel.add(m_wfileName,
                   new GridBagConstraints(1, 4, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 6), 0, 0));
    worldFileNameLabel.setDisplayedMnemonic('o');
    worldFileNameLabel.setLabelFor(m_wfileName);
    inputPanel.setBorder(BorderFactory.createRaisedBevelBorder());

    JPanel buttonPanel = new JPanel(new GridBagLayout());
    JButton okButton = new JButton("  OK   ");
    JButton cancelButton = new JButton("Cancel");
    okButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        okButton_actionPerformed(e);
      }
    });
    cancelButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Cancel closes without setting m_ret, so the caller sees false.
        dispose();
      }
    });
    buttonPanel.add(okButton,
              new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                     GridBagConstraints.HORIZONTAL, new Insets(0, 0, 6, 3), 0, 0));
    buttonPanel.add(cancelButton,
              new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                     GridBagConstraints.HORIZONTAL, new Insets(0, 3, 6, 6), 0, 0));
    JPanel southPanel = new JPanel(new BorderLayout());
    southPanel.add(buttonPanel, BorderLayout.EAST);
    southPanel.setBorder(BorderFactory.createRaisedBevelBorder());
    pane.add(southPanel, BorderLayout.SOUTH);
    this.getContentPane().add(pane);
    okButton.setDefaultCapable(true);
    // Making OK the default button means Enter in any field runs the same file-name check as
    // clicking OK.
    getRootPane().setDefaultButton(okButton);
    // Places the dialog 150 pixels right of and below the owner's corner; frame must not be null,
    // since its location is read here.
    this.setLocation(frame.getLocation().x + 150,
                     frame.getLocation().y + 150);
  }

  public void actionPerformed(ActionEvent e)
  {
    // The approved path is copied into the field exactly as chosen, including any extension the
    // user typed.
    JFileChooser fc = new JFileChooser(m_currentDir);
    if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
    {
      m_fileName.setText(fc.getSelectedFile().getAbsolutePath());
      // Only an approved choice updates the remembered folder; cancelling the chooser keeps the
      // previous one.
      m_currentDir = fc.getCurrentDirectory().getAbsolutePath();
    }
  }

  private void okButton_actionPerformed(ActionEvent e)
  {
    // A name of only spaces counts as missing. The error box returns without disposing, so the
    // user can correct the name; the text itself is kept untrimmed.
    if (m_fileName.getText().trim().length() == 0)
    {
      JOptionPane.showConfirmDialog(GeoExporterDialog.this,
                                    "Missing values for : File name", "Error!",
                                    JOptionPane.DEFAULT_OPTION);
      return;
    }
    m_ret = true;
    dispose();
  }

  /**
   * The pyramid level and window to export as "pLevel=L,window=(startX,startY,endX,endY)"; null
   * for the whole raster.
   */
  public String getStorageParameter()
  {
    // Null tells the caller to export the whole raster, matching the level 0 shown in the label.
    if (m_window == null)
      return null;
    return "pLevel=" + m_pyramidLevel + ",window=(" + m_window[0] + "," + m_window[1] + ","
           + m_window[2] + "," + m_window[3] + ")";
  }
}
