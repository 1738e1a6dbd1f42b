/*
 * Collects Oracle connection details, a target table and column, a raster data table name, an
 * optional raster ID, a raster file, an optional world file and optional block sizes in a modal
 * Swing dialog, then loads the file into a GeoRaster object in the database. init builds the form
 * and restores values saved in GeoRasterToolImporter.properties in the working directory, and the
 * two Browse buttons go through actionPerformed to file choosers. OK runs
 * okButton_actionPerformed, which validates with checkForNullValues, saves most fields back to the
 * properties file and connects. It then creates or resets the GeoRaster row, loads the file
 * through GeoRasterAdapter and writes the result back with an UPDATE. Choosers keep the last-used
 * directories across dialog instances through static fields.
 */
package oracle.spatial.georaster.tools;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.Types;
import java.text.DecimalFormat;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.pool.OracleDataSource;
import oracle.spatial.georaster.GeoRasterAdapter;
import oracle.spatial.georaster.JGeoRaster;
import oracle.sql.Datum;
import oracle.sql.STRUCT;

/**
 * Modal dialog that is its own ActionListener only for the two Browse buttons; OK, Cancel and the
 * Blocking toggle use anonymous listeners instead.
 */
public class GeoImporterDialog extends JDialog implements ActionListener
{
  JTextField m_hostName = new JTextField();
  JTextField m_DBName = new JTextField();
  JTextField m_port = new JTextField();
  JTextField m_userId = new JTextField();
  /**
   * Declared as JTextField so that checkForNullValues and the connection setup can both read it
   * through getText, which on a JPasswordField returns the typed characters as a String.
   */
  JTextField m_password = new JPasswordField();
  JTextField m_imageTable = new JTextField();
  JTextField m_columnName = new JTextField();
  JTextField m_rasterID = new JTextField();
  JTextField m_rdtName = new JTextField();
  /**
   * Blocking switch. When it is selected, the three block-size fields are enabled, checked for
   * emptiness and turned into the loader's parameter string.
   */
  JRadioButton m_sParameter = new JRadioButton();
  /**
   * The '#' pattern formats numbers without grouping separators or fraction digits. The field text
   * is read as typed through getText when the parameter string is built.
   */
  JFormattedTextField m_blockSizeX = new JFormattedTextField(
                                                             new DecimalFormat("#"));
  JFormattedTextField m_blockSizeY = new JFormattedTextField(
                                                             new DecimalFormat("#"));
  JFormattedTextField m_blockSizeB = new JFormattedTextField(
                                                             new DecimalFormat("#"));
  JTextField m_rfileName = new JTextField();
  JButton m_rbrowse = new JButton();
  JTextField m_wfileName = new JTextField();
  JButton m_wbrowse = new JButton();
  /**
   * Raster file path passed by the caller. It pre-fills the raster file field in init and is
   * overwritten with that field's trimmed text just before loading.
   */
  String m_fileName = null;
  /**
   * Static, so the last directory chosen for a world file carries over to later dialogs. While it
   * is null, JFileChooser starts in its default directory.
   */
  static String m_wCurrentDir = null;
  /**
   * The same for raster files. init also seeds it with the caller's file path when one is given.
   */
  static String m_rCurrentDir = null;

  /**
   * The frame must be non-null, because init places the dialog relative to it.
   */
  public GeoImporterDialog(JFrame frame, String fileName)
                    throws HeadlessException
  {
    m_fileName = fileName;
    init(frame);
  }

  /**
   * Builds the form and then overlays saved values. In the input panel, column 0 holds labels and
   * columns 1 to 4 hold fields, except on the two file rows, where the field spans columns 1 to 3
   * and a Browse button sits in column 4. Values from the properties file override the hard-coded
   * defaults set here.
   */
  private void init(final JFrame frame)
  {
    this.setModal(true);
    this.setTitle("Import to DB");
    this.setSize(500, 430);
    this.setResizable(false);
    // BorderLayout places the connection and target fields north, the blocking panel in the center
    // and the OK/Cancel row south, aligned to the right edge.
    JPanel pane = new JPanel(new BorderLayout());
    JPanel inputPanel = new JPanel(new GridBagLayout());
    inputPanel.setBorder(new EmptyBorder(6, 6, 0, 6));
    pane.add(inputPanel, BorderLayout.NORTH);
    JLabel hostLabel = new JLabel("Host name:");
    inputPanel.add(hostLabel,
                   new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL, new Insets(3, 6, 3, 3), 0, 0));
    // localhost, 1521 and ORCL are only starting values; a saved properties file replaces them
    // later in init.
    m_hostName.setText("localhost");
    inputPanel.add(m_hostName,
                   new GridBagConstraints(1, 0, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 6), 0, 0));
    hostLabel.setDisplayedMnemonic('h');
    hostLabel.setLabelFor(m_hostName);
    JLabel portLabel = new JLabel("Port number:");
    inputPanel.add(portLabel,
                   new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL, new Insets(3, 6, 3, 3), 0, 0));
    m_port.setText("1521");
    inputPanel.add(m_port,
                   new GridBagConstraints(1, 1, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 6), 0, 0));
    portLabel.setDisplayedMnemonic('P');
    portLabel.setLabelFor(m_port);
    JLabel dbNameLabel = new JLabel("Database name:");
    inputPanel.add(dbNameLabel,
                   new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL, new Insets(3, 6, 3, 3), 0, 0));
    m_DBName.setText("ORCL");
    inputPanel.add(m_DBName,
                   new GridBagConstraints(1, 2, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 6), 0, 0));
    dbNameLabel.setDisplayedMnemonic('D');
    dbNameLabel.setLabelFor(m_DBName);
    JLabel userLabel = new JLabel("User name: ");
    inputPanel.add(userLabel,
                   new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL, new Insets(3, 6, 3, 3), 0, 0));
    inputPanel.add(m_userId,
                   new GridBagConstraints(1, 3, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 6), 0, 0));
    userLabel.setDisplayedMnemonic('U');
    userLabel.setLabelFor(m_userId);
    JLabel passwordLabel = new JLabel("Password: ");
    inputPanel.add(passwordLabel,
                   new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL, new Insets(3, 6, 3, 3), 0, 0));
    inputPanel.add(m_password,
                   new GridBagConstraints(1, 4, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 6), 0, 0));
    passwordLabel.setDisplayedMnemonic('A');
    passwordLabel.setLabelFor(m_password);
    getContentPane().add(pane);
    JLabel tableLabel = new JLabel("Image table name:");
    inputPanel.add(tableLabel,
                   new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL, new Insets(3, 6, 3, 3), 0, 0));
    inputPanel.add(m_imageTable,
                   new GridBagConstraints(1, 5, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 6), 0, 0));
    tableLabel.setDisplayedMnemonic('m');
    tableLabel.setLabelFor(m_imageTable);
    JLabel columnLabel = new JLabel("Column name:");
    inputPanel.add(columnLabel,
                   new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL, new Insets(3, 6, 3, 3), 0, 0));
    // Column name, raster ID and rdt name start empty and get text only from the properties file
    // or the user.
    m_columnName.setText("");
    inputPanel.add(m_columnName,
                   new GridBagConstraints(1, 6, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 6), 0, 0));
    columnLabel.setDisplayedMnemonic('c');
    columnLabel.setLabelFor(m_columnName);
    JLabel rasterIDLabel = new JLabel("Raster ID:");
    inputPanel.add(rasterIDLabel,
                   new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL, new Insets(3, 6, 3, 3), 0, 0));
    m_rasterID.setText("");
    inputPanel.add(m_rasterID,
                   new GridBagConstraints(1, 7, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 6), 0, 0));
    rasterIDLabel.setDisplayedMnemonic('I');
    rasterIDLabel.setLabelFor(m_rasterID);
    JLabel rdtLabel = new JLabel("Rdt name:");
    inputPanel.add(rdtLabel,
                   new GridBagConstraints(0, 8, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL, new Insets(3, 6, 3, 3), 0, 0));
    m_rdtName.setText("");
    inputPanel.add(m_rdtName,
                   new GridBagConstraints(1, 8, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 6), 0, 0));
    rdtLabel.setDisplayedMnemonic('n');
    rdtLabel.setLabelFor(m_rdtName);
    JLabel rasterFileLabel = new JLabel("Raster file name: ");
    inputPanel.add(rasterFileLabel,
                   new GridBagConstraints(0, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL, new Insets(3, 6, 3, 3), 0, 0));
    // The file field spans three columns so the Browse button fits in column 4 of the same row.
    inputPanel.add(m_rfileName,
                   new GridBagConstraints(1, 9, 3, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 6), 0, 0));
    rasterFileLabel.setDisplayedMnemonic('l');
    rasterFileLabel.setLabelFor(m_rfileName);
    inputPanel.add(m_rbrowse,
                   new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 6), 0, 0));
    // Both Browse buttons send their events to this dialog's actionPerformed, which tells them
    // apart by event source.
    m_rbrowse.setMnemonic('w');
    m_rbrowse.setText("Browse");
    m_rbrowse.addActionListener(this);
    JLabel worldFileLabel = new JLabel("World file name: ");
    inputPanel.add(worldFileLabel,
                   new GridBagConstraints(0, 10, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL, new Insets(3, 6, 3, 3), 0, 0));
    inputPanel.add(m_wfileName,
                   new GridBagConstraints(1, 10, 3, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 6), 0, 0));
    worldFileLabel.setDisplayedMnemonic('o');
    worldFileLabel.setLabelFor(m_wfileName);
    inputPanel.add(m_wbrowse,
                   new GridBagConstraints(4, 10, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 6), 0, 0));
    m_wbrowse.setMnemonic('r');
    m_wbrowse.setText("Browse");
    m_wbrowse.addActionListener(this);
    inputPanel.setBounds(6, 6, 6, 6);
    inputPanel.setBorder(BorderFactory.createRaisedBevelBorder());
    JPanel blockingPanel = new JPanel(new GridBagLayout());
    blockingPanel.setBorder(BorderFactory.createRaisedBevelBorder());
    m_sParameter.setText("Blocking");
    m_sParameter.setMnemonic('K');
    blockingPanel.add(m_sParameter,
              new GridBagConstraints(0, 0, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                     GridBagConstraints.HORIZONTAL, new Insets(3, 6, 3, 3), 0, 0));
    // Keeps the three block-size fields enabled exactly while Blocking is selected. The lines
    // after it set the matching start state (unselected, fields disabled) by hand, because
    // setSelected does not fire an ActionEvent.
    m_sParameter.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        if(m_sParameter.isSelected())
        {
          m_blockSizeX.setEnabled(true);
          m_blockSizeY.setEnabled(true);
          m_blockSizeB.setEnabled(true);
        }
        else
        {
          m_blockSizeX.setEnabled(false);
          m_blockSizeY.setEnabled(false);
          m_blockSizeB.setEnabled(false);
        }
      }
    });
    m_sParameter.setSelected(false);
    m_blockSizeX.setEnabled(false);
    m_blockSizeY.setEnabled(false);
    m_blockSizeB.setEnabled(false);
    // Row 1 holds three label/field pairs across columns 0 to 5, under the checkbox, which spans
    // the first four columns.
    JLabel rowBlockSizeLabel = new JLabel("RowBlockSize: ");
    blockingPanel.add(rowBlockSizeLabel,
              new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                     GridBagConstraints.HORIZONTAL, new Insets(3, 6, 3, 3), 0, 0));
    blockingPanel.add(m_blockSizeX,
              new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                     GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 6), 0, 0));
    rowBlockSizeLabel.setDisplayedMnemonic('z');
    rowBlockSizeLabel.setLabelFor(m_blockSizeX);
    JLabel columnBlockSizeLabel = new JLabel("ColumnBlockSize: ");
    blockingPanel.add(columnBlockSizeLabel,
              new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                     GridBagConstraints.HORIZONTAL, new Insets(3, 6, 3, 3), 0, 0));
    blockingPanel.add(m_blockSizeY,
              new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                     GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 6), 0, 0));
    columnBlockSizeLabel.setDisplayedMnemonic('s');
    columnBlockSizeLabel.setLabelFor(m_blockSizeY);
    JLabel bandBlockSizeLabel = new JLabel("BandBlockSize: ");
    blockingPanel.add(bandBlockSizeLabel,
              new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                     GridBagConstraints.HORIZONTAL, new Insets(3, 6, 3, 3), 0, 0));
    blockingPanel.add(m_blockSizeB,
              new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                     GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 6), 0, 0));
    bandBlockSizeLabel.setDisplayedMnemonic('B');
    bandBlockSizeLabel.setLabelFor(m_blockSizeB);
    JPanel buttonPanel = new JPanel(new GridBagLayout());
    JButton okButton = new JButton("  OK   ");
    JButton cancelButton = new JButton("Cancel");
    // OK delegates to okButton_actionPerformed. Cancel only disposes, which discards any edits
    // without writing the properties file.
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
        dispose();
      }
    });
    buttonPanel.add(okButton,
              new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                     GridBagConstraints.HORIZONTAL, new Insets(0, 0, 6, 3), 0, 0));
    buttonPanel.add(cancelButton,
              new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                     GridBagConstraints.HORIZONTAL, new Insets(0, 3, 6, 6), 0, 0));
    okButton.requestFocus();
    JPanel southPanel = new JPanel(new BorderLayout());
    southPanel.add(buttonPanel, BorderLayout.EAST);
    pane.add(blockingPanel, BorderLayout.CENTER);
    southPanel.setBorder(BorderFactory.createRaisedBevelBorder());
    pane.add(southPanel, BorderLayout.SOUTH);
    this.getContentPane().add(pane);
    okButton.setDefaultCapable(true);
    // Making OK the default button lets Enter in any field start the import.
    getRootPane().setDefaultButton(okButton);
    // Restores the last submitted values. Each key is applied only when it is present, so a
    // partial file keeps the defaults for the other fields. Any failure, including the file not
    // existing in the working directory on first use, is ignored and leaves the defaults in place.
    try(FileInputStream in = new FileInputStream("GeoRasterToolImporter.properties"))
    {
      Properties p = new Properties();
      p.load(in);
      if(p.getProperty("m_hostName") != null)
      {
        m_hostName.setText(p.getProperty("m_hostName"));
      }
      if(p.getProperty("m_DBName") != null)
      {
        m_DBName.setText(p.getProperty("m_DBName"));
      }
      if(p.getProperty("m_port") != null)
      {
        m_port.setText(p.getProperty("m_port"));
      }
      if(p.getProperty("m_userId") != null)
      {
        m_userId.setText(p.getProperty("m_userId"));
      }
      if(p.getProperty("m_imageTable") != null)
      {
        m_imageTable.setText(p.getProperty("m_imageTable"));
      }
      if(p.getProperty("m_columnName") != null)
      {
        m_columnName.setText(p.getProperty("m_columnName"));
      }
      if(p.getProperty("m_rasterID") != null)
      {
        m_rasterID.setText(p.getProperty("m_rasterID"));
      }
      if(p.getProperty("m_rdtName") != null)
      {
        m_rdtName.setText(p.getProperty("m_rdtName"));
      }
    }
    catch(Exception ex)
    {
    }
    // A caller-supplied file name fills the raster field and becomes the starting location for the
    // raster chooser.
    if(m_fileName != null)
    {
      m_rfileName.setText(m_fileName);
      m_rCurrentDir = m_fileName;
    }
    // Places the dialog 150 pixels right of and below the owning frame's top-left corner.
    this.setLocation(frame.getLocation().x + 150,
                     frame.getLocation().y + 150);
  }

  /**
   * Handles only the Browse buttons; events from any other source match neither branch and do
   * nothing. Each branch opens a chooser at its remembered location. On approval it writes the
   * absolute path into its field and remembers the chooser's directory; cancelling changes
   * nothing.
   */
  public void actionPerformed(ActionEvent e)
  {
    if(e.getSource() == m_wbrowse)
    {
      JFileChooser fc = new JFileChooser(m_wCurrentDir);
      ImageFileFilter imageFilter = new ImageFileFilter(1);
      fc.setFileFilter(imageFilter);
      int ret = fc.showOpenDialog(this);
      if(ret == JFileChooser.APPROVE_OPTION)
      {
        m_wfileName.setText(fc.getSelectedFile().getAbsolutePath());
        m_wCurrentDir = fc.getCurrentDirectory().getAbsolutePath();
      }
    }
    else if(e.getSource() == m_rbrowse)
    {
      // m_rCurrentDir may hold the caller's file path set by init, not a directory chosen here.
      JFileChooser fc = new JFileChooser(m_rCurrentDir);
      ImageFileFilter imageFilter = new ImageFileFilter(0);
      fc.setFileFilter(imageFilter);
      int ret = fc.showOpenDialog(this);
      if(ret == JFileChooser.APPROVE_OPTION)
      {
        m_rfileName.setText(fc.getSelectedFile().getAbsolutePath());
        m_rCurrentDir = fc.getCurrentDirectory().getAbsolutePath();
      }
    }
  }

  /**
   * Runs the import in this order: validate, save settings, connect, get an SDO_GEORASTER to load
   * into (new or reset), load the file into it, then UPDATE the row with the loaded object and
   * commit. Each failure path shows a message and returns without closing the dialog. The finally
   * block passes the connection, which is still null if connecting failed, to GeoRasterTool.close.
   */
  private void okButton_actionPerformed(ActionEvent e)
  {
    // Stops before any file or database work when a required field is blank. The message lists
    // every missing field, e.g. "Missing values for : Host name, Password".
    String emptyField = checkForNullValues();
    if(emptyField != null)
    {
      JOptionPane.showConfirmDialog(GeoImporterDialog.this,
                                    "Missing values for : "
                                      .concat(emptyField), "Error!",
                                    JOptionPane.DEFAULT_OPTION);
      return;
    }
    Connection conn = null;
    try
    {
      // Saves the form for the next dialog before connecting, so the values are remembered even
      // when the import later fails. The password and the blocking settings are not written, and
      // write errors are ignored.
      try(FileOutputStream out = new FileOutputStream("GeoRasterToolImporter.properties"))
      {
        Properties p = new Properties();
        p.setProperty("m_hostName", m_hostName.getText());
        p.setProperty("m_port", m_port.getText());
        p.setProperty("m_DBName", m_DBName.getText());
        p.setProperty("m_userId", m_userId.getText());
        p.setProperty("m_imageTable", m_imageTable.getText());
        p.setProperty("m_columnName", m_columnName.getText());
        p.setProperty("m_rasterID", m_rasterID.getText());
        p.setProperty("m_rdtName", m_rdtName.getText());
        p.store(out, "GeoRaterTool");
      }
      catch(Exception ex)
      {
      }

      // First attempt: the thin driver with host, port and database name set on the data source.
      // Any exception, including a non-numeric port rejected by parseInt, falls through to the
      // retry below.
      try
      {
        OracleDataSource ods = new OracleDataSource();
        ods.setDriverType("thin");
        ods.setServerName(m_hostName.getText().trim());
        ods.setDatabaseName(m_DBName.getText().trim());
        ods.setPortNumber(Integer.parseInt(m_port.getText().trim()));
        ods.setUser(m_userId.getText().trim());
        ods.setPassword(m_password.getText().trim());
        conn = ods.getConnection();
        // With auto-commit off, the statements below stay uncommitted until the explicit commit
        // after a successful load. The exception is the overwrite block, which commits inside its
        // own PL/SQL.
        conn.setAutoCommit(false);
      }
      catch(Exception ex2)
      {
        // retry with a connect descriptor that uses the name as a service name
        String url = "jdbc:oracle:thin:@(DESCRIPTION=(LOAD_BALANCE=on)"
          + "(ADDRESS_LIST=" + "(ADDRESS=" + "(PROTOCOL=TCP)" + "(HOST="
          + m_hostName.getText().trim() + ") (PORT="
          + m_port.getText().trim() + ")))" + "(CONNECT_DATA="
          + "(SERVICE_NAME=" + m_DBName.getText().trim() + ")))";
        // Second attempt, with the descriptor URL and the same credentials. If this also fails,
        // the user sees a generic connection error and the method returns.
        try
        {
          OracleDataSource ods = new OracleDataSource();
          ods.setDriverType("thin");
          ods.setURL(url);
          ods.setUser(m_userId.getText().trim());
          ods.setPassword(m_password.getText().trim());
          conn = ods.getConnection();
          conn.setAutoCommit(false);
        }
        catch(Exception ex)
        {
          JOptionPane.showConfirmDialog(GeoImporterDialog.this,
                                        "Can't make a connection to DB",
                                        "Error!",
                                        JOptionPane.DEFAULT_OPTION);
          return;
        }
      }
      String sqlstmt = null;
      OracleResultSet isRaster = null;
      // An empty (after trimming) raster ID means a new object is created; any other value names
      // an existing object to overwrite.
      String rid = m_rasterID.getText().trim();
      if(rid.equals(""))
      {
        // Anonymous PL/SQL block that inserts a row whose column holds SDO_GEOR.init for the typed
        // raster data table name. It returns the new object through its single bind placeholder,
        // which becomes out parameter 1 below. Example: table IMG, column GR and rdt RDT1 give
        // "begin INSERT INTO IMG(GR) VALUES(MDSYS.SDO_GEOR.init('RDT1')) returning GR into ?;
        // end;".
        sqlstmt = new String("begin INSERT INTO ")
          .concat(m_imageTable.getText().trim()).concat("(")
          .concat(m_columnName.getText().trim()).concat(")").concat(
                                                                   " VALUES(MDSYS.SDO_GEOR.init('")
          .concat(m_rdtName.getText().trim()).concat("'))").concat(
                                                                   " returning ").concat(
                                                                                         m_columnName.getText()
                                                                                           .trim())
          .concat(" into ?").concat("; ").concat("end;");
      }
      else
      {
        // Looks up the row whose object has this raster ID and whose raster data table equals the
        // upper-cased rdt name. The ID text is spliced in unquoted, so it has to be a numeric
        // literal for the query to run.
        isRaster = (OracleResultSet)conn.prepareStatement(
                                         new String(
                                                    "select ")
                                           .concat(
                                                   m_columnName.getText()
                                                     .trim())
                                           .concat(" from ")
                                           .concat(
                                                   m_imageTable.getText()
                                                     .trim())
                                           .concat(" a where a.")
                                           .concat(
                                                   m_columnName.getText()
                                                     .trim())
                                           .concat(".")
                                           .concat("rasterID=")
                                           .concat(rid)
                                           .concat(" and a.")
                                           .concat(
                                                   m_columnName.getText()
                                                     .trim())
                                           .concat(".")
                                           .concat(
                                                   "rasterDataTable='")
                                           .concat(
                                                   m_rdtName.getText()
                                                     .toUpperCase()
                                                     .trim())
                                           .concat("'")).executeQuery();
        // When no row matches, the import ends with an error and nothing is created in this
        // branch.
        if(!isRaster.next())
        {
          JOptionPane.showConfirmDialog(GeoImporterDialog.this,
                                        "No existing GeoRaster Object with specified RDT name and RID",
                                        "Error!",
                                        JOptionPane.DEFAULT_OPTION);
          return;
        }
        // The column value is read as a STRUCT so that its attributes can be checked by position
        // below.
        STRUCT o = (STRUCT)isRaster.getObject(1);
        Datum[] d = o.getOracleAttributes();
        // If attribute 0, 1 or 4 of the fetched object is non-null, the user has to confirm the
        // overwrite. When all three are null, no question is asked.
        if((d[0] != null) || (d[1] != null) || (d[4] != null))
        {
          Object[] options =
          {"OK", "Cancel"};
          int n = JOptionPane.showOptionDialog(GeoImporterDialog.this,
                                               "An existing georaster object with specified RDT name and RID will be overwrited?",
                                               "Warning",
                                               JOptionPane.DEFAULT_OPTION,
                                               JOptionPane.WARNING_MESSAGE,
                                               null, options, options[1]);
          // Only OK returns index 0. Cancel (the preselected option) returns 1 and closing the
          // dialog returns -1, and both end the import.
          if(n != 0)
            return;
        }
        // Overwrite block: deletes every row of the raster data table with this raster ID, locks
        // the table row with SELECT FOR UPDATE, re-initialises the object with the same rdt name
        // and ID, writes it back and returns it through the single bind placeholder. It commits
        // inside the block, so the deletion and reset are already committed before the file is
        // loaded.
        sqlstmt = new String(
                             "declare\n"
                               + "geor SDO_GEORASTER;\n"
                               + "begin \n"
                               + "delete from ")
          .concat(m_rdtName.getText().trim()).concat(" where rasterID=")
          .concat(rid).concat(";\n").concat("select ").concat(
                                                              m_columnName.getText()
                                                                .trim())
          .concat(" into geor").concat(" from ").concat(
                                                        m_imageTable.getText()
                                                          .trim())
          .concat(" a where a.").concat(
                                        m_columnName.getText().trim())
          .concat(".").concat("rasterID=").concat(rid).concat(
                                                              " and a.").concat(
                                                                                m_columnName.getText()
                                                                                  .trim())
          .concat(".").concat("rasterDataTable='").concat(
                                                          m_rdtName.getText()
                                                            .toUpperCase()
                                                            .trim())
          .concat("' for update;\n").concat("geor:=sdo_geor.init('")
          .concat(m_rdtName.getText().toUpperCase().trim()).concat(
                                                                   "',").concat(
                                                                                rid)
          .concat(");\n").concat("update ")
          .concat(m_imageTable.getText().trim()).concat(" a set a.")
          .concat(m_columnName.getText().trim()).concat(
                                                        "=geor where a.").concat(
                                                                                 m_columnName.getText()
                                                                                   .trim())
          .concat(".rasterID=").concat(rid).concat(" and a.").concat(
                                                                     m_columnName.getText()
                                                                       .trim())
          .concat(".rasterDataTable='").concat(
                                               m_rdtName.getText()
                                                 .toUpperCase().trim())
          .concat("' returning a.").concat(
                                           m_columnName.getText().trim())
          .concat(" into ? ").concat(";\n").concat("commit;\n").concat(
                                                                       "end;");
      }
      // Both branches leave exactly one bind placeholder, registered as an out parameter of type
      // MDSYS.SDO_GEORASTER. Its value is the empty object that the loader fills.
      OracleCallableStatement cstmt = (OracleCallableStatement)conn
        .prepareCall(sqlstmt);
      cstmt.registerOutParameter(1, Types.STRUCT, "MDSYS.SDO_GEORASTER");
      cstmt.executeQuery();
      STRUCT geor = cstmt.getSTRUCT(1);
      // The raster ID is read back from the returned object. That way the new-object branch learns
      // the ID that init assigned, and both the UPDATE and the success message use it.
      JGeoRaster spatialRaster = JGeoRaster.load(geor);
      Integer id = Integer.valueOf(spatialRaster.getRasterId());
      // UPDATE that stores the loaded object back into the same row, matched by raster ID and
      // upper-cased rdt name. Its one placeholder is bound to the loader's result. Example: ID 5,
      // table IMG, column GR and rdt rdt1 give "UPDATE IMG a SET a.GR = ? WHERE a.GR.rasterid = 5
      // and a.GR.rasterdatatable = 'RDT1'".
      sqlstmt = new String("UPDATE ")
        .concat(m_imageTable.getText().trim())
        .concat(" a SET ")
        .concat("a.")
        .concat(m_columnName.getText().trim())
        .concat(" = ")
        .concat("? WHERE a.")
        .concat(m_columnName.getText().trim())
        .concat(".rasterid = ")
        .concat(id.toString())
        .concat(" and a.")
        .concat(m_columnName.getText().trim())
        .concat(".rasterdatatable = '")
        .concat(m_rdtName.getText().trim().toUpperCase())
        .concat("'");
      OraclePreparedStatement pstmt = (OraclePreparedStatement)conn
        .prepareStatement(sqlstmt);
      // A blank world file field is passed to the loader as null, not as an empty string.
      String wfile = null;
      if(!m_wfileName.getText().trim().equals(""))
        wfile = m_wfileName.getText().trim();
      String param = null;
      // Builds the blocking parameter from the three fields in X, Y, band order; e.g. 512, 512 and
      // 1 give "blocking=true,blocksize=(512,512,1)". Without Blocking, param stays null.
      if(m_sParameter.isSelected())
      {
        param = "blocking=true,blocksize=("
          .concat(m_blockSizeX.getText().trim()).concat(",").concat(
                                                                    m_blockSizeY.getText()
                                                                      .trim())
          .concat(",").concat(m_blockSizeB.getText().trim()).concat(
                                                                    ")");
      }
      // The trimmed raster path replaces m_fileName, so m_fileName now holds what was last in the
      // field.
      m_fileName = m_rfileName.getText().trim();
      // Passes the raster path, the "WORLDFILE" keyword with the optional world file, the blocking
      // parameter, the object returned by the call above and the open connection. A null result
      // counts as a failed load.
      STRUCT pstruct = GeoRasterAdapter.loadFromFile("", m_fileName,
                                                     "WORLDFILE",
                                                     wfile, param, geor,
                                                     conn);
      // Only on success is the row updated, the connection committed and the dialog closed; the
      // message reports the raster ID.
      if(pstruct != null)
      {
        pstmt.setObject(1, pstruct);
        pstmt.execute();
        pstmt.close();
        conn.commit();
        JOptionPane
          .showConfirmDialog(GeoImporterDialog.this,
                             "The GeoRaster object is loaded into DB successfully,\n Raster id is "
                               .concat(id.toString()), "",
                             JOptionPane.DEFAULT_OPTION);
        dispose();
      }
      else
      {
        // Nothing is committed on this path. In the overwrite case, the reset already committed by
        // the PL/SQL block stays in place.
        JOptionPane.showConfirmDialog(GeoImporterDialog.this,
                                      "Can't load the georaster object correctly!",
                                      "Error!",
                                      JOptionPane.DEFAULT_OPTION);
        return;
      }
    }
    catch(Exception ex2)
    {
      // Any SQL or loader exception is shown as its toString text, and the dialog stays open so
      // the user can try again.
      JOptionPane.showConfirmDialog(GeoImporterDialog.this, ex2
        .toString(), "Error!", JOptionPane.DEFAULT_OPTION);
      return;
    }
    finally
    {
      // Runs on every path after validation, including the early returns for a failed connection,
      // a missing raster and a declined overwrite.
      GeoRasterTool.close(conn);
    }
  }

  /**
   * Returns null when every required field has text after trimming. Otherwise it returns the
   * labels of the blank fields joined by ", " in form order: raster file, host, port, database,
   * user, password, table, column, rdt name, then the three block sizes, which are checked only
   * when Blocking is selected. Raster ID and world file are optional and never checked.
   */
  private String checkForNullValues()
  {
    String text;
    StringBuffer buffer = new StringBuffer();
    boolean needComma = false;
    text = m_rfileName.getText();
    // A field counts as blank when its text is null or only whitespace. The first blank label is
    // written without a separator and each later one gets a leading comma.
    if(text == null || text.trim().length() == 0)
    {
      if(needComma)
        buffer.append(", Raster file name");
      else
      {
        buffer.append("Raster file name");
        needComma = true;
      }
    }
    text = m_hostName.getText();
    if(text == null || text.trim().length() == 0)
    {
      if(needComma)
        buffer.append(", Host name");
      else
      {
        buffer.append("Host name");
        needComma = true;
      }
    }
    text = m_port.getText();
    if(text == null || text.trim().length() == 0)
    {
      if(needComma)
        buffer.append(", Port Number");
      else
      {
        buffer.append("Port Number");
        needComma = true;
      }
    }
    text = m_DBName.getText();
    if(text == null || text.trim().length() == 0)
    {
      if(needComma)
        buffer.append(", Database name");
      else
      {
        buffer.append("Database name");
        needComma = true;
      }
    }
    text = m_userId.getText();
    if(text == null || text.trim().length() == 0)
    {
      if(needComma)
        buffer.append(", User ID");
      else
      {
        buffer.append("User ID");
        needComma = true;
      }
    }
    text = m_password.getText();
    if(text == null || text.trim().length() == 0)
    {
      if(needComma)
        buffer.append(", Password");
      else
      {
        buffer.append("Password");
        needComma = true;
      }
    }
    text = m_imageTable.getText();
    if(text == null || text.trim().length() == 0)
    {
      if(needComma)
        buffer.append(", Image table name");
      else
      {
        buffer.append("Image table name");
        needComma = true;
      }
    }
    text = m_columnName.getText();
    if(text == null || text.trim().length() == 0)
    {
      if(needComma)
        buffer.append(", Column name");
      else
      {
        buffer.append("Column name");
        needComma = true;
      }
    }
    text = m_rdtName.getText();
    if(text == null || text.trim().length() == 0)
    {
      if(needComma)
        buffer.append(", rdt name");
      else
      {
        buffer.append("rdt name");
        needComma = true;
      }
    }
    if(m_sParameter.isSelected())
    {
      text = m_blockSizeX.getText();
      if(text == null || text.trim().length() == 0)
      {
        if(needComma)
          buffer.append(", BlockSizeX");
        else
        {
          buffer.append("BlockSizeX");
          needComma = true;
        }
      }
      text = m_blockSizeY.getText();
      if(text == null || text.trim().length() == 0)
      {
        if(needComma)
          buffer.append(", BlockSizeY");
        else
        {
          buffer.append("BlockSizeY");
          needComma = true;
        }
      }
      text = m_blockSizeB.getText();
      if(text == null || text.trim().length() == 0)
      {
        if(needComma)
          buffer.append(", BlockSize Bands");
        else
        {
          buffer.append("BlockSize bands");
          needComma = true;
        }
      }
    }
    // needComma becomes true as soon as any label is appended, so it alone decides between null
    // and the list.
    if(needComma == false)
      return null;
    else
      return buffer.toString();
  }
}
