/*
 * Builds and runs a Swing viewer for GeoRaster objects. The frame holds a raster tree, a tabbed
 * image and metadata view, optional cell value and layer mapping panes, two toolbars, three
 * sliders and the menus. Menu items, popup items and main toolbar buttons report to
 * actionPerformed, which picks a branch by comparing the item's text or the button's tooltip with
 * the shared string constants. Tree selections go to valueChanged and slider moves go to
 * stateChanged. Connecting to a database lists every visible raster into a tree of user, schema,
 * table, column and object nodes, and each object node carries the connection details needed to
 * reread its raster later. The enabled state of the zoom, export, refresh and delete controls is
 * set by hand after each load, zoom or selection.
 */
package oracle.spatial.georaster.tools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.FileOutputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Properties;

import javax.media.jai.JAI;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import oracle.jdbc.pool.OracleDataSource;
import oracle.spatial.georaster.GeoRasterAdapter;
import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.util.Util;
import oracle.sql.STRUCT;

/** 
=head1 NAME
 
GeoRasterTool - the GUI tool to display database stored GeoRaster object.
 
=head1 DESCRIPTION
 
GeoRasterTool is a java application which can display GeoRaster object in image format, 
retrieve its metadata, show cell values and layer mapping, import GeoRaster object into 
database and export GeoRaster object to multiple file format and so on.

*/

//==========================================================================================
// GeoRaster Viewer - Class GeoRasterTool
//==========================================================================================
public class GeoRasterTool extends JFrame implements ActionListener, 
                                                     TreeSelectionListener,
                                                     ChangeListener
{
  /**
   * These strings serve as both visible labels and dispatch keys. actionPerformed compares a menu
   * item's text or a toolbar button's tooltip against them, so editing a constant renames the
   * label everywhere. Changing the text on a single widget instead cuts that widget off from its
   * branch.
   */
  static final String   RASTERIMAGE                 = "Rasters";
  static final String   LOADFROMDB                  = "Retrieve from DB";
  static final String   LOADFROMFILE                = "Retrieve from file";
  static final String   DELETEFROMLIBRARY           = "Delete from list";
  static final String   REFRESH                     = "Refresh list";
  static final String   EXIT                        = "Exit";

  static final String   VIEW                        = "View";
  static final String   OVERVIEW                    = "Overview";
  static final String   ZOOMIN                      = "Zoom in";
  static final String   ZOOMOUT                     = "Zoom out";
  static final String   SHOWCELLVALUE               = "Show cell value";
  static final String   SHOWLAYERMAPPING            = "Show layer mapping";
  static final String   BLOCKLINE                   = "Block line";
  static final String   SHOWBLOCKLINE               = "Show block line";
  static final String   BLOCKLINECOLOR              = "Block line color";
  static final String   REFRESHRASTER               = "Refresh";

  static final String   ENHANCEMENT                 = "Image";
  static final String   LINEAR_STRETCH              = "Linear Stretch";
  static final String   AUTOMATIC_LINEAR_STRETCH    = "Automatic Linear Stretch";
  static final String   MANUAL_LINEAR_STRETCH       = "Manual Linear Stretch";
  static final String   NORMALIZE                   = "Normalization";
  static final String   EQUALIZE                    = "Equalization";
  static final String   PIECEWISE                   = "Piecewise Linear Stretch";
  static final String   BRIGHTNESS_CONTROL          = "Brightness Control";
  static final String   BRIGHTNESS_INCREASE         = "Brightness Increase";
  static final String   BRIGHTNESS_DECREASE         = "Brightness Decrease";
  static final String   BRIGHTNESS_RESET            = "Brightness Reset";
  static final String   CONTRAST_CONTROL            = "Contrast Control";
  static final String   CONTRAST_INCREASE           = "Contrast Increase";
  static final String   CONTRAST_DECREASE           = "Contrast Decrease";
  static final String   CONTRAST_RESET              = "Contrast Reset";
  static final String   THRESHOLD_CONTROL           = "Threshold Control";
  static final String   THRESHOLD_RESET             = "Threshold Reset";
  static final String   THRESHOLD_INCREASE          = "Threshold Increase";
  static final String   THRESHOLD_DECREASE          = "Threshold Decrease";
  static final String   RESET                       = "None";

  static final String   TOOLS                       = "Tools";
  static final String   IMPORT2DB                   = "Import into DB";
  static final String   EXPORT2FILE                 = "Export to file";
  static final String   HELP                        = "Help";
  static final String   ABOUT                       = "About";

  /**
   * Set by main to the frame it builds and shows.
   */
  static JFrame         m_frame                     = null;
//
// Debug Mode Switch
//
  static final boolean  m_debug                     = false;

  /**
   * Directory of the last file picked through Retrieve from file. It is static, so the next file
   * chooser opens there. While it is null, JFileChooser starts in the user's default directory.
   */
  static String         m_currentDir                = null;

  private GeoRasterJTreePanel m_GeoRasterJTreePanel;
  private GeoImagePanel       m_GeoImagePanel;
  private GeoMetaDataPanel    m_GeoMetaDataPanel;
  private GeoCellValuePanel   m_GeoCellValuePanel;
  private GeoLayerMappingPanel m_GeoLayerMappingPanel;
  /**
   * m_secondPanel splits the tabbed view from m_thirdPanel, which stacks the cell value pane over
   * the layer mapping pane. Both dividers are reset to preferred sizes whenever those panes are
   * shown or hidden.
   */
  private JSplitPane          m_thirdPanel, m_secondPanel;
  private JTabbedPane         m_tabbedPane;
  private JTextArea           m_statusTextArea;

  /**
   * Connection of the most recent database action. Retrieve from DB uses it to list rasters and
   * then closes it. Selecting or refreshing an object node replaces it with a new connection,
   * which is handed to the image panel.
   */
  private Connection          m_conn                = null;
  /**
   * The raw GeoRaster STRUCT read for the selected object. It and m_jgeor, which is loaded from
   * it, are replaced on each object selection or refresh.
   */
  private STRUCT              m_geor;
  private JGeoRaster          m_jgeor;
 
  /**
   * One popup menu, shown by the image panel. Its items copy View and Tools entries with the same
   * labels, so they reach the same branches in actionPerformed.
   */
  private JPopupMenu          m_popup               = new JPopupMenu();

  /**
   * The brightness and contrast sliders span -255..255 and the threshold slider spans 0..255.
   * Their change events, not the buttons and menu items that move them, apply the values to the
   * image panel.
   */
  private JSlider             m_brightness_slider;
  private JSlider             m_threshold_slider;
  private JSlider             m_contrast_slider;
  /**
   * Two-dimensional contrast pad placed inside the Contrast Control submenu. It calls setContrast
   * on the image panel directly and does not move the contrast slider.
   */
  private GeoContrastMenuItem m_contrast;

// menu items
  private JMenuItem         m_import2DB;
  /**
   * Export and its popup and toolbar copies stay disabled until a database object has loaded,
   * because the export branch acts only on object nodes.
   */
  private JMenuItem         m_export2File;
  private JMenuItem         m_removeFromTree;

  /**
   * Overview and zoom are disabled for plain image files. For object nodes they are enabled
   * according to the panel's isZoomInable and isZoomOutable.
   */
  private JMenuItem           m_overview;
  private JMenuItem           m_zoomIn;
  private JMenuItem           m_zoomOut;
  /**
   * Created as a JCheckBoxMenuItem in init. actionPerformed casts the event source to that type in
   * the cell value, layer mapping and block line branches, so these items must stay checkboxes.
   */
  private JMenuItem         m_showCellValue;
  private JMenuItem         m_showMapping;
  private JMenuItem         m_showGridLine;
  private JMenuItem         m_gridLineColor;
  private JMenuItem         m_refreshRaster;
  /**
   * Submenu holding block line visibility and color. It is disabled for image files, and selecting
   * an object clears the visibility check mark without calling setGridOn.
   */
  private JMenu             m_gridLine;

// toolbar buttons
  private JButton             m_zoomInJButton, m_zoomOutJButton, m_refreshJButton;
  /**
   * Toolbar buttons whose enabled state changes are kept as fields. The other buttons are local to
   * init.
   */
  private JButton             m_export2FileJButton;

// popup menu items
  private JMenuItem         m_import2DB_popup;
  /**
   * Popup copies of menu items. valueChanged and actionPerformed enable and disable them together
   * with their menu twins.
   */
  private JMenuItem         m_export2File_popup;
  private JMenuItem         m_overview_popup;
  private JMenuItem         m_zoomIn_popup;
  private JMenuItem         m_zoomOut_popup;
  private JMenuItem         m_refreshRaster_popup;

  /**
   * Double-click zoom handler for the image panel. It is built with this tool so it can reach both
   * the panel and the zoom controls.
   */
  protected GeoImagePanelMouseAdapter m_imagePanelMouseAdapter 
                                = new GeoImagePanelMouseAdapter(this);

//------------------------------------------------------------------------------------------
// static class: Image Panel MouseAdapter
//------------------------------------------------------------------------------------------
  static class GeoImagePanelMouseAdapter extends MouseAdapter
  {
    /**
     * The tool whose image panel and zoom controls this adapter drives.
     */
    private final GeoRasterTool owner;

    GeoImagePanelMouseAdapter(GeoRasterTool r)
    {
      owner = r;
    }
    //--------------------------------------------------------------------------------------
    // MouseReleased method:
    //    Capture Mouse event.
    //--------------------------------------------------------------------------------------
    public void mouseReleased(MouseEvent m)
    {
      // Only the release of a double click acts here; single clicks return at once.
      if (m.getClickCount() != 2)
        return;

      // A left double-click zooms in around the clicked point and then enables zoom out, since a
      // step in always leaves a step back. Zoom in is disabled once the panel reports that no
      // further level exists.
      if (m.getButton() == MouseEvent.BUTTON1)
      {
        if (owner.m_GeoImagePanel.isZoomInable())
        {
          owner.m_GeoImagePanel.zoomIn(m.getX(), m.getY());

          owner.m_zoomOut.setEnabled(true);
          owner.m_zoomOutJButton.setEnabled(true);

          if (!owner.m_GeoImagePanel.isZoomInable())
          {
            owner.m_zoomIn.setEnabled(false);
            owner.m_zoomInJButton.setEnabled(false);
          }
        }
      } 
      else if (m.getButton() == MouseEvent.BUTTON3)
      {
        // A right double-click mirrors the left one: it zooms out around the point, re-enables
        // zoom in, and disables zoom out at the outermost level. Only the View menu items and the
        // toolbar buttons are updated here.
        if (owner.m_GeoImagePanel.isZoomOutable())
        {
          owner.m_GeoImagePanel.zoomOut(m.getX(), m.getY());

          owner.m_zoomIn.setEnabled(true);
          owner.m_zoomInJButton.setEnabled(true);

          if (!owner.m_GeoImagePanel.isZoomOutable())
          {
            owner.m_zoomOut.setEnabled(false);
            owner.m_zoomOutJButton.setEnabled(false);
          }
        }
      }

      return;
    }
  }

//------------------------------------------------------------------------------------------
// Constructor 
//------------------------------------------------------------------------------------------
  public GeoRasterTool(String title)
  {
    super(title);

    // init must run before the frame is shown because it creates the widgets and panels that the
    // listener methods use.
    init();

    return;
  }

//------------------------------------------------------------------------------------------
// init method
//   Initialize.
//------------------------------------------------------------------------------------------
  private void init()
  {
    // main calls pack afterwards, which resizes the frame to its components' preferred sizes.
    setSize(1000, 1000);

//-----------------------------------------
// MenuBar --> Rasters menu
//-----------------------------------------
    JMenuBar menuBar;
    JMenu menu;
    JMenuItem menuItem;

//Create the menu bar.
    menuBar = new JMenuBar();

    //first menu.
    menu = new JMenu(RASTERIMAGE);
    // The Rasters menu opens a database or a file, deletes a tree entry, refreshes the tree and
    // exits. Each entry has an Alt+letter accelerator.
    menu.setMnemonic(KeyEvent.VK_A);
    menu.getAccessibleContext().setAccessibleDescription(RASTERIMAGE);
    menuBar.add(menu);

    // Alt+E opens the database dialog. actionPerformed matches this item by its text, LOADFROMDB.
    menuItem = new JMenuItem(LOADFROMDB, KeyEvent.VK_E);
    menuItem.setAccelerator(KeyStroke.getKeyStroke(
            KeyEvent.VK_E, ActionEvent.ALT_MASK));
    menuItem.getAccessibleContext().setAccessibleDescription(LOADFROMDB);
    menuItem.addActionListener(this);
    menu.add(menuItem);
 
    menuItem = new JMenuItem(LOADFROMFILE, KeyEvent.VK_F);
    menuItem.setAccelerator(KeyStroke.getKeyStroke(
            KeyEvent.VK_F, ActionEvent.ALT_MASK));
    menuItem.getAccessibleContext().setAccessibleDescription(LOADFROMFILE);
    menuItem.addActionListener(this);
    menu.add(menuItem);

    menu.addSeparator();

    // Kept as a field because valueChanged enables it only for nodes other than the root, database
    // and file system entries.
    m_removeFromTree = new JMenuItem(DELETEFROMLIBRARY, KeyEvent.VK_D);
    m_removeFromTree.setAccelerator(KeyStroke.getKeyStroke(
            KeyEvent.VK_D, ActionEvent.ALT_MASK));
    m_removeFromTree.getAccessibleContext().setAccessibleDescription(DELETEFROMLIBRARY);
    m_removeFromTree.addActionListener(this);
    menu.add(m_removeFromTree);
 
    menuItem = new JMenuItem(REFRESH, KeyEvent.VK_L);
    menuItem.setAccelerator(KeyStroke.getKeyStroke(
            KeyEvent.VK_L, ActionEvent.ALT_MASK));
    menuItem.getAccessibleContext().setAccessibleDescription(REFRESH);
    menuItem.addActionListener(this);
    menu.add(menuItem);

    menu.addSeparator();
  
    // Exit ends the JVM directly with System.exit(0).
    menuItem = new JMenuItem(EXIT, KeyEvent.VK_X);
    menuItem.setAccelerator(KeyStroke.getKeyStroke(
            KeyEvent.VK_X, ActionEvent.ALT_MASK));
    menuItem.getAccessibleContext().setAccessibleDescription(EXIT);
    menuItem.addActionListener(this);
    menu.add(menuItem);
  
//-----------------------------------------
// MenuBar --> View menu
//-----------------------------------------
    menu = new JMenu(VIEW);
    // The View menu covers overview, zoom, refresh, the two side panes and block lines. Overview,
    // zoom and refresh start disabled until a raster is selected.
    menu.setMnemonic(KeyEvent.VK_V);
    menu.getAccessibleContext().setAccessibleDescription(VIEW);
    menuBar.add(menu);

//-------Overview
    m_overview = new JMenuItem(OVERVIEW);
    m_overview.setAccelerator(KeyStroke.getKeyStroke(
            KeyEvent.VK_G, ActionEvent.ALT_MASK));
    m_overview.getAccessibleContext().setAccessibleDescription(OVERVIEW);
    m_overview.addActionListener(this);
    menu.add(m_overview);

//Overview on popup
    m_overview_popup = new JMenuItem(OVERVIEW);
    // Each popup twin registers this tool as its listener and uses the same label, so it follows
    // the same branch as its menu item.
    m_overview_popup.addActionListener(this);
    m_popup.add(m_overview_popup);

//-----Zoom in
    m_zoomIn = new JMenuItem(ZOOMIN, KeyEvent.VK_Z);
    m_zoomIn.setAccelerator(KeyStroke.getKeyStroke(
            KeyEvent.VK_Z, ActionEvent.ALT_MASK));
    m_zoomIn.getAccessibleContext().setAccessibleDescription(ZOOMIN);
    m_zoomIn.addActionListener(this);
    menu.add(m_zoomIn);

   //on popup
   m_zoomIn_popup = new JMenuItem(ZOOMIN);
   m_zoomIn_popup.addActionListener(this);
   m_popup.add(m_zoomIn_popup);

//-----Zoom out
    m_zoomOut = new JMenuItem(ZOOMOUT, KeyEvent.VK_M);
    m_zoomOut.setAccelerator(KeyStroke.getKeyStroke(
            KeyEvent.VK_M, ActionEvent.ALT_MASK));
    m_zoomOut.getAccessibleContext().setAccessibleDescription(ZOOMOUT);
    m_zoomOut.addActionListener(this);
    menu.add(m_zoomOut);

   //on popup
   m_zoomOut_popup = new JMenuItem(ZOOMOUT);
   m_zoomOut_popup.addActionListener(this);
   m_popup.add(m_zoomOut_popup);

//-----Refresh the raster image
    m_refreshRaster = new JMenuItem(REFRESHRASTER, KeyEvent.VK_R);
    m_refreshRaster.setAccelerator(KeyStroke.getKeyStroke(
            KeyEvent.VK_R, ActionEvent.ALT_MASK));
    m_refreshRaster.getAccessibleContext().setAccessibleDescription(REFRESHRASTER);
    m_refreshRaster.addActionListener(this);
    menu.add(m_refreshRaster);

   //on popup
   m_refreshRaster_popup = new JMenuItem(REFRESHRASTER);
   m_refreshRaster_popup.addActionListener(this);
   m_popup.add(m_refreshRaster_popup);

   m_popup.addSeparator();
   
   menu.addSeparator();
   
//-----SHOW Cell Value & layerMapping
    m_showCellValue = new JCheckBoxMenuItem(SHOWCELLVALUE);
    // A checkbox item. actionPerformed reads its state after each click to decide whether the cell
    // value pane is shown or hidden.
    m_showCellValue.setMnemonic(KeyEvent.VK_S);
    m_showCellValue.setAccelerator(KeyStroke.getKeyStroke(
            KeyEvent.VK_S, ActionEvent.ALT_MASK));
    m_showCellValue.getAccessibleContext().setAccessibleDescription(SHOWCELLVALUE);
    m_showCellValue.addActionListener(this);
    menu.add(m_showCellValue);

    m_showMapping = new JCheckBoxMenuItem(SHOWLAYERMAPPING);
    m_showMapping.setMnemonic(KeyEvent.VK_P);
    m_showMapping.setAccelerator(KeyStroke.getKeyStroke(
            KeyEvent.VK_P, ActionEvent.ALT_MASK));
    m_showMapping.getAccessibleContext().setAccessibleDescription(SHOWLAYERMAPPING);
    m_showMapping.addActionListener(this);
    menu.add(m_showMapping);

    menu.addSeparator();

//-----BLOCK Line
    m_gridLine = new JMenu(BLOCKLINE);
    // Block line is a submenu, not an action; only its two children register listeners.
    m_gridLine.setMnemonic(KeyEvent.VK_K);
    m_gridLine.getAccessibleContext().setAccessibleDescription(BLOCKLINE);
    menu.add(m_gridLine);

    // Toggling this checkbox passes its new state to setGridOn on the image panel.
    m_showGridLine = new JCheckBoxMenuItem(SHOWBLOCKLINE);
    m_showGridLine.setMnemonic(KeyEvent.VK_W);
    m_showGridLine.setAccelerator(KeyStroke.getKeyStroke(
            KeyEvent.VK_W, ActionEvent.ALT_MASK));
    m_showGridLine.getAccessibleContext().setAccessibleDescription(SHOWBLOCKLINE);
    m_showGridLine.addActionListener(this);
    m_gridLine.add(m_showGridLine);

    // Opens a color chooser seeded with the panel's current grid color. If the chooser is
    // cancelled, the old color is kept.
    m_gridLineColor = new JMenuItem(BLOCKLINECOLOR, KeyEvent.VK_C);
    m_gridLineColor.setAccelerator(KeyStroke.getKeyStroke(
            KeyEvent.VK_C, ActionEvent.ALT_MASK));
    m_gridLineColor.getAccessibleContext().setAccessibleDescription(BLOCKLINECOLOR);
    m_gridLineColor.addActionListener(this);
    m_gridLine.add(m_gridLineColor);

//-----------------------------------------
// MenuBar --> Enhancement menu
//-----------------------------------------
    menu = new JMenu(ENHANCEMENT);
    // The Image menu holds the enhancement commands. It is the third menu added, so
    // menuBar.getMenu(2) below refers to it. Adding or removing a menu ahead of it would send the
    // brightness, contrast and threshold submenus to a different menu.
    menuBar.add(menu);

    // The Linear Stretch submenu has no listener of its own; its automatic and manual entries
    // carry the actions.
    JMenu submenu = new JMenu(LINEAR_STRETCH);
    menu.add(submenu);

    menuItem = new JMenuItem(AUTOMATIC_LINEAR_STRETCH);
    menuItem.addActionListener(this);
    submenu.add(menuItem);
    menuItem = new JMenuItem(MANUAL_LINEAR_STRETCH);
    menuItem.addActionListener(this);
    submenu.add(menuItem);

    menuItem = new JMenuItem(PIECEWISE);
    menuItem.addActionListener(this);
    menu.add(menuItem);

    menuItem = new JMenuItem(NORMALIZE);
    menuItem.addActionListener(this);
    menu.add(menuItem);

    menuItem = new JMenuItem(EQUALIZE);
    menuItem.addActionListener(this);
    menu.add(menuItem);

    menu.addSeparator();

    // The brightness, contrast and threshold submenus register this tool as a listener, but their
    // labels match no branch in actionPerformed, so only their children act.
    menu = new JMenu(BRIGHTNESS_CONTROL);
    menu.addActionListener(this);
    menuBar.getMenu(2).add(menu);

    menuItem = new JMenuItem(BRIGHTNESS_INCREASE);
    menuItem.addActionListener(this);
    menu.add(menuItem);

    menuItem = new JMenuItem(BRIGHTNESS_DECREASE);
    menuItem.addActionListener(this);
    menu.add(menuItem);

    menuItem = new JMenuItem(BRIGHTNESS_RESET);
    menuItem.addActionListener(this);
    menu.add(menuItem);

    menuBar.getMenu(2).addSeparator();

    menu = new JMenu(CONTRAST_CONTROL);
    menu.addActionListener(this);
    menuBar.getMenu(2).add(menu);

    menuItem = new JMenuItem(CONTRAST_INCREASE);
    menuItem.addActionListener(this);
    menu.add(menuItem);

    menuItem = new JMenuItem(CONTRAST_DECREASE);
    menuItem.addActionListener(this);
    menu.add(menuItem);

    menuItem = new JMenuItem(CONTRAST_RESET);
    menuItem.addActionListener(this);
    menu.add(menuItem);

    // The contrast pad sits after the three contrast commands inside the Contrast Control submenu.
    m_contrast = new GeoContrastMenuItem(this);
    menu.add(m_contrast);

    menuBar.getMenu(2).addSeparator();

    menu = new JMenu(THRESHOLD_CONTROL);
    menu.addActionListener(this);
    menuBar.getMenu(2).add(menu);

    menuItem = new JMenuItem(THRESHOLD_INCREASE);
    menuItem.addActionListener(this);
    menu.add(menuItem);

    menuItem = new JMenuItem(THRESHOLD_DECREASE);
    menuItem.addActionListener(this);
    menu.add(menuItem);

    menuItem = new JMenuItem(THRESHOLD_RESET);
    menuItem.addActionListener(this);
    menu.add(menuItem);

    menuBar.getMenu(2).addSeparator();

    // None undoes all enhancements. actionPerformed calls reset on the panel and then zeroes the
    // sliders without letting them reapply any values.
    menuItem = new JMenuItem(RESET);
    menuItem.addActionListener(this);
    menuBar.getMenu(2).add(menuItem);

//-----------------------------------------
// MenuBar --> Tools menu
//-----------------------------------------
    menu = new JMenu(TOOLS);
    // The Tools menu holds import and export, each mirrored on the popup menu and the toolbar.
    menu.setMnemonic(KeyEvent.VK_T);
    menu.getAccessibleContext().setAccessibleDescription(RASTERIMAGE);
    menuBar.add(menu);

    m_import2DB = new JMenuItem(IMPORT2DB, KeyEvent.VK_I);
    m_import2DB.setAccelerator(KeyStroke.getKeyStroke(
            KeyEvent.VK_I, ActionEvent.ALT_MASK));
    m_import2DB.getAccessibleContext().setAccessibleDescription(IMPORT2DB);
    m_import2DB.addActionListener(this);
    menu.add(m_import2DB);

   //on popup
   m_import2DB_popup = new JMenuItem(IMPORT2DB);
   m_import2DB_popup.addActionListener(this);
   m_popup.add(m_import2DB_popup);

    m_export2File = new JMenuItem(EXPORT2FILE, KeyEvent.VK_O);
    m_export2File.setAccelerator(KeyStroke.getKeyStroke(
            KeyEvent.VK_O, ActionEvent.ALT_MASK));
    m_export2File.getAccessibleContext().setAccessibleDescription(EXPORT2FILE);
    m_export2File.addActionListener(this);
    m_export2File.setEnabled(false);
    menu.add(m_export2File);

   //on popup
   m_export2File_popup = new JMenuItem(EXPORT2FILE);
   m_export2File_popup.addActionListener(this);
   m_popup.add(m_export2File_popup);

//-----------------------------------------
// MenuBar --> Help menu
//-----------------------------------------
    menu = new JMenu(HELP);
    menu.setMnemonic(KeyEvent.VK_H);
    menu.getAccessibleContext().setAccessibleDescription(HELP);
    menuBar.add(menu);

    menuItem = new JMenuItem(ABOUT, KeyEvent.VK_B);
    menuItem.setAccelerator(KeyStroke.getKeyStroke(
            KeyEvent.VK_B, ActionEvent.ALT_MASK));
    menuItem.getAccessibleContext().setAccessibleDescription(ABOUT);
    menuItem.addActionListener(this);
    menu.add(menuItem);

    setJMenuBar(menuBar);

//initial status
    m_export2File.setEnabled(false);

    // Initial state: nothing is selected, so every control that needs a loaded raster or a
    // deletable node starts disabled. The toolbar copies are disabled the same way once they are
    // built.
    m_zoomIn.setEnabled(false);
    m_overview.setEnabled(false);
    m_zoomOut.setEnabled(false);

    m_removeFromTree.setEnabled(false);
    m_refreshRaster.setEnabled(false);
    m_export2File_popup.setEnabled(false);

    m_zoomIn_popup.setEnabled(false);
    m_overview_popup.setEnabled(false);
    m_zoomOut_popup.setEnabled(false);
    m_refreshRaster_popup.setEnabled(false);
 
//-----------------------------------------
// Panels
//-----------------------------------------
    m_GeoRasterJTreePanel = new GeoRasterJTreePanel();
    // Selecting a tree node calls valueChanged, which loads the raster or image file that the node
    // stands for.
    m_GeoRasterJTreePanel.getJTree().addTreeSelectionListener(this);

    // Tabs sit at the bottom. Tab 0 is the image view. The metadata tab is removed for image files
    // and added again for database objects.
    m_tabbedPane = new JTabbedPane(JTabbedPane.BOTTOM);
    m_tabbedPane.setPreferredSize(new Dimension(560, 600));
    m_GeoImagePanel = new GeoImagePanel();
    // The image panel shows the shared popup, so the popup items' enabled states must track those
    // of the menu items.
    m_GeoImagePanel.setPopupMenu(m_popup);

    m_tabbedPane.add("Raster", m_GeoImagePanel);
    m_tabbedPane.setMnemonicAt(0,'I');
    m_GeoMetaDataPanel = new GeoMetaDataPanel();
    m_tabbedPane.add("MetaData", m_GeoMetaDataPanel);
    m_GeoCellValuePanel = new GeoCellValuePanel();
    // The side panes start hidden and become visible only through the Show cell value and Show
    // layer mapping checkboxes.
    m_GeoCellValuePanel.setVisible(false);
    m_GeoLayerMappingPanel = new GeoLayerMappingPanel();
    m_GeoLayerMappingPanel.setVisible(false);

    JPanel panel1;

    // panel1 stacks the tabbed view over the status line. The tabbed view (row 0) takes all spare
    // space and the status line (row 1) keeps its natural height.
    panel1 = new JPanel(new GridBagLayout());

    //Image && Meta panel
    panel1.add(m_tabbedPane, 
             new GridBagConstraints(0,0,1,1,1,1,
                                    GridBagConstraints.NORTHWEST,
                                    GridBagConstraints.BOTH,
                                    new Insets(0,0,0,0),0,0));
    //status panel
    m_statusTextArea = new JTextArea("    ");
    // Read-only status line that is handed to the image panel on each load. It takes the image
    // panel's background so it reads like a label.
    m_statusTextArea.setEditable(false);
    m_statusTextArea.setBackground(m_GeoImagePanel.getBackground());
    panel1.add(m_statusTextArea,
                new GridBagConstraints(0,1,1,1,0,0,
                                     GridBagConstraints.NORTHWEST,
                                     GridBagConstraints.BOTH,
                                     new Insets(0,0,0,0),0,0));

    // The side split starts hidden. The show branches make it visible, and they hide it again only
    // when both of its panes are hidden.
    m_thirdPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, false, m_GeoCellValuePanel, m_GeoLayerMappingPanel);
    m_thirdPanel.setVisible(false);

    m_secondPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, false, panel1, m_thirdPanel);
    // Main layout: the tree on the left, then the image area and the optional side panes on the
    // right.
    JSplitPane mainPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, false, m_GeoRasterJTreePanel, m_secondPanel);

//--------------------------------------------------
// Toolbar
//--------------------------------------------------
    JToolBar tb = new JToolBar();
    // Main toolbar of fixed 32-pixel buttons. Each button's tooltip equals an action constant,
    // which is how actionPerformed tells buttons apart, so editing a tooltip changes what its
    // button does.
    tb.setLayout(new BoxLayout(tb, BoxLayout.X_AXIS));
    tb.setFloatable(false);
    tb.setRollover(true);
    tb.setForeground(Color.white);
    tb.setPreferredSize(new Dimension(400, 32));

    JButton button;
    button = new JButton();
    button.setToolTipText(LOADFROMDB);
    button.addActionListener(this);
    // Icons are loaded as class resources from an image folder beside this class.
    button.setIcon(new ImageIcon(getClass().getResource("image/opendb24.gif"), LOADFROMDB));
    button.setPreferredSize(new Dimension(32, 32));
    button.setMaximumSize(new Dimension(32, 32));
    button.setMinimumSize(new Dimension(32, 32));
    button.setRolloverEnabled(true);
    button.setRolloverIcon(new ImageIcon(getClass().getResource("image/opendb24.gif"), LOADFROMDB));
    tb.add(button);

    button = new JButton();
    button.setToolTipText(LOADFROMFILE);
    button.addActionListener(this);
    button.setIcon(new ImageIcon(getClass().getResource("image/open24.gif"), LOADFROMFILE));
    button.setPreferredSize(new Dimension(32, 32));
    button.setMaximumSize(new Dimension(32, 32));
    button.setMinimumSize(new Dimension(32, 32));
    button.setRolloverEnabled(true);
    button.setRolloverIcon(new ImageIcon(getClass().getResource("image/open24.gif"), LOADFROMFILE));
    tb.add(button);

    tb.add(Box.createHorizontalStrut(5));

    JSeparator sep = new JSeparator(SwingConstants.VERTICAL);
    sep.setMaximumSize(new Dimension(8, 18));
    tb.add(sep);

    tb.add(Box.createHorizontalStrut(5));

    // The zoom and refresh buttons are fields so their enabled state can follow the matching menu
    // items.
    m_zoomInJButton = new JButton();
    m_zoomInJButton.setToolTipText(ZOOMIN);
    m_zoomInJButton.addActionListener(this);
    m_zoomInJButton.setIcon(new ImageIcon(getClass().getResource("image/zoomin24.gif"), ZOOMIN));
    m_zoomInJButton.setPreferredSize(new Dimension(32, 32));
    m_zoomInJButton.setMaximumSize(new Dimension(32, 32));
    m_zoomInJButton.setMinimumSize(new Dimension(32, 32));
    m_zoomInJButton.setRolloverEnabled(true);
    m_zoomInJButton.setRolloverIcon(new ImageIcon(getClass().getResource("image/zoomin24.gif"), ZOOMIN));
    tb.add(m_zoomInJButton);

    m_zoomOutJButton = new JButton();
    m_zoomOutJButton.setToolTipText(ZOOMOUT);
    m_zoomOutJButton.addActionListener(this);
    m_zoomOutJButton.setIcon(new ImageIcon(getClass().getResource("image/zoomout24.gif"), ZOOMOUT));
    m_zoomOutJButton.setPreferredSize(new Dimension(32, 32));
    m_zoomOutJButton.setMaximumSize(new Dimension(32, 32));
    m_zoomOutJButton.setMinimumSize(new Dimension(32, 32));
    m_zoomOutJButton.setRolloverEnabled(true);
    m_zoomOutJButton.setRolloverIcon(new ImageIcon(getClass().getResource("image/zoomout24.gif"), ZOOMOUT));
    tb.add(m_zoomOutJButton);

    m_refreshJButton = new JButton();
    m_refreshJButton.setToolTipText(REFRESHRASTER);
    m_refreshJButton.addActionListener(this);
    m_refreshJButton.setIcon(new ImageIcon(getClass().getResource("image/refresh24.gif"), REFRESHRASTER));
    m_refreshJButton.setPreferredSize(new Dimension(32, 32));
    m_refreshJButton.setMaximumSize(new Dimension(32, 32));
    m_refreshJButton.setMinimumSize(new Dimension(32, 32));
    m_refreshJButton.setRolloverEnabled(true);
    m_refreshJButton.setRolloverIcon(new ImageIcon(getClass().getResource("image/refresh24.gif"), REFRESHRASTER));
    tb.add(m_refreshJButton);

    tb.add(Box.createHorizontalStrut(5));

    sep = new JSeparator(SwingConstants.VERTICAL);
    sep.setMaximumSize(new Dimension(8, 18));
    tb.add(sep);

    tb.add(Box.createHorizontalStrut(5));

    // The enhancement buttons use the Image menu labels as tooltips and so reach the same
    // branches. Both linear stretch buttons share one icon and differ only by tooltip.
    button = new JButton();
    button.setToolTipText(AUTOMATIC_LINEAR_STRETCH);
    button.addActionListener(this);
    button.setIcon(new ImageIcon(getClass().getResource("image/linearstretch.jpg"), AUTOMATIC_LINEAR_STRETCH));
    button.setPreferredSize(new Dimension(32, 32));
    button.setMaximumSize(new Dimension(32, 32));
    button.setMinimumSize(new Dimension(32, 32));
    tb.add(button);

    button = new JButton();
    button.setToolTipText(MANUAL_LINEAR_STRETCH);
    button.addActionListener(this);
    button.setIcon(new ImageIcon(getClass().getResource("image/linearstretch.jpg"), MANUAL_LINEAR_STRETCH));
    button.setPreferredSize(new Dimension(32, 32));
    button.setMaximumSize(new Dimension(32, 32));
    button.setMinimumSize(new Dimension(32, 32));
    tb.add(button);

    button = new JButton();
    button.setToolTipText(PIECEWISE);
    button.addActionListener(this);
    button.setIcon(new ImageIcon(getClass().getResource("image/piecewiselinearstretch.jpg"), PIECEWISE));
    button.setPreferredSize(new Dimension(32, 32));
    button.setMaximumSize(new Dimension(32, 32));
    button.setMinimumSize(new Dimension(32, 32));
    tb.add(button);

    button = new JButton();
    button.setToolTipText(NORMALIZE);
    button.addActionListener(this);
    button.setIcon(new ImageIcon(getClass().getResource("image/normalization.jpg"), NORMALIZE));
    button.setPreferredSize(new Dimension(32, 32));
    button.setMaximumSize(new Dimension(32, 32));
    button.setMinimumSize(new Dimension(32, 32));
    tb.add(button);

    button = new JButton();
    button.setToolTipText(EQUALIZE);
    button.addActionListener(this);
    button.setIcon(new ImageIcon(getClass().getResource("image/equlization.jpg"), EQUALIZE));
    button.setPreferredSize(new Dimension(32, 32));
    button.setMaximumSize(new Dimension(32, 32));
    button.setMinimumSize(new Dimension(32, 32));
    tb.add(button);

    tb.add(Box.createHorizontalStrut(5));

    sep = new JSeparator(SwingConstants.VERTICAL);
    sep.setMaximumSize(new Dimension(8, 18));
    tb.add(sep);

    tb.add(Box.createHorizontalStrut(5));

    button = new JButton();
    button.setToolTipText(IMPORT2DB);
    button.addActionListener(this);
    button.setIcon(new ImageIcon(getClass().getResource("image/import24.gif"), IMPORT2DB));
    button.setPreferredSize(new Dimension(32, 32));
    button.setMaximumSize(new Dimension(32, 32));
    button.setMinimumSize(new Dimension(32, 32));
    button.setRolloverEnabled(true);
    button.setRolloverIcon(new ImageIcon(getClass().getResource("image/import24.gif"), IMPORT2DB));
    tb.add(button);

    m_export2FileJButton = new JButton();
    m_export2FileJButton.setToolTipText(EXPORT2FILE);
    m_export2FileJButton.addActionListener(this);
    m_export2FileJButton.setIcon(new ImageIcon(getClass().getResource("image/export24.gif"), EXPORT2FILE));
    m_export2FileJButton.setPreferredSize(new Dimension(32, 32));
    m_export2FileJButton.setMaximumSize(new Dimension(32, 32));
    m_export2FileJButton.setMinimumSize(new Dimension(32, 32));
    m_export2FileJButton.setRolloverEnabled(true);
    m_export2FileJButton.setRolloverIcon(new ImageIcon(getClass().getResource("image/export24.gif"), EXPORT2FILE));
    tb.add(m_export2FileJButton);

    tb.add(Box.createHorizontalStrut(5));

    sep = new JSeparator(SwingConstants.VERTICAL);
    sep.setMaximumSize(new Dimension(8, 18));
    tb.add(sep);

    tb.add(Box.createHorizontalStrut(5));

    button = new JButton();
    button.setToolTipText(ABOUT);
    button.addActionListener(this);
    button.setIcon(new ImageIcon(getClass().getResource("image/about24.gif"), ABOUT));
    button.setPreferredSize(new Dimension(32, 32));
    button.setMaximumSize(new Dimension(32, 32));
    button.setMinimumSize(new Dimension(32, 32));
    button.setRolloverEnabled(true);
    button.setRolloverIcon(new ImageIcon(getClass().getResource("image/about24.gif"), ABOUT));
    tb.add(button);

    tb.setBorder(BorderFactory.createEtchedBorder());

//-----------------------------------------
// slider
//-----------------------------------------
    JToolBar tbSlider = new JToolBar();
    // Second toolbar for the three sliders, each followed by its own Reset button.
    tbSlider.setBorder(BorderFactory.createEtchedBorder());
    tbSlider.setFloatable(false);
    tbSlider.setRollover(true);
    tbSlider.setForeground(Color.white);
    tbSlider.setPreferredSize(new Dimension(400, 32));


  // Brightness offset from -255 to 255, starting at 0. stateChanged passes the value unchanged to
  // setBrightness.
  m_brightness_slider = new JSlider(JSlider.HORIZONTAL,-255, 255, 0);
    // The label table puts a minus at the left end, nothing in the middle and a plus at the right
    // end.
    Hashtable slabels_brightness = new Hashtable();
    slabels_brightness.put(-255, new JLabel("-"));
    slabels_brightness.put(0, new JLabel(""));
    slabels_brightness.put(255, new JLabel("+"));
    m_brightness_slider.setLabelTable(slabels_brightness);
    m_brightness_slider.setPaintLabels(true);
    m_brightness_slider.addChangeListener(this);
    m_brightness_slider.setPreferredSize(new Dimension(160, 60));
    m_brightness_slider.setMaximumSize(new Dimension(160, 60));
    m_brightness_slider.setEnabled(true);

    tbSlider.addSeparator(new Dimension(8,20));
    tbSlider.add(new JLabel("Brightness:"));
    tbSlider.add(m_brightness_slider);
    // The slider Reset buttons have their own listeners and no tooltip, so they never reach
    // actionPerformed. Moving the slider back to 0 fires its change event, and that event applies
    // the value.
    JButton brightness_reset = new JButton("Reset");
    brightness_reset.addActionListener(new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            m_brightness_slider.setValue(0);
        }
    });
    brightness_reset.setBorder(BorderFactory.createEtchedBorder());
    tbSlider.add(brightness_reset);

    tbSlider.add(Box.createHorizontalStrut(15));

    JSeparator sep_Slider = new JSeparator(SwingConstants.VERTICAL);
    sep_Slider.setMaximumSize(new Dimension(8, 18));
    tbSlider.add(sep_Slider);

    tbSlider.add(Box.createHorizontalStrut(15));

    // Contrast slider on the same -255..255 scale. stateChanged turns a value v into 256 - v, so 0
    // gives 256 and 255 gives 1.
    m_contrast_slider = new JSlider(JSlider.HORIZONTAL,-255, 255, 0);
    m_contrast_slider.setPreferredSize(new Dimension(160, 60));
    m_contrast_slider.setMaximumSize(new Dimension(160, 60));
    Hashtable slabels_contrast = new Hashtable();
    slabels_contrast.put(-255, new JLabel("-"));
    slabels_contrast.put(0, new JLabel(""));
    slabels_contrast.put(255, new JLabel("+"));
    m_contrast_slider.setLabelTable(slabels_contrast);
    m_contrast_slider.setPaintLabels(true);
    m_contrast_slider.addChangeListener(this);
    m_contrast_slider.setEnabled(true);

    tbSlider.add(new JLabel("Contrast:"));
    tbSlider.add(m_contrast_slider);
    JButton contrast_reset = new JButton("Reset");
    contrast_reset.addActionListener(new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            m_contrast_slider.setValue(0);
        }
    });
    contrast_reset.setBorder(BorderFactory.createEtchedBorder());
    tbSlider.add(m_contrast_slider);
    tbSlider.add(contrast_reset);

    tbSlider.add(Box.createHorizontalStrut(15));

    JSeparator sep_contrast = new JSeparator(SwingConstants.VERTICAL);
    sep_contrast.setMaximumSize(new Dimension(8, 18));
    tbSlider.add(sep_contrast);

    tbSlider.add(Box.createHorizontalStrut(15));

    // Threshold slider from 0 to 255; stateChanged passes the value unchanged to setThreshold.
    m_threshold_slider = new JSlider(JSlider.HORIZONTAL,0, 255, 0);
    m_threshold_slider.setPreferredSize(new Dimension(160, 60));
    m_threshold_slider.setMaximumSize(new Dimension(160, 60));
    Hashtable slabels_threshold = new Hashtable();
    slabels_threshold.put(0,   new JLabel("0"));
    slabels_threshold.put(255, new JLabel("255"));
    m_threshold_slider.setLabelTable(slabels_threshold);
    m_threshold_slider.setPaintLabels(true);
    m_threshold_slider.addChangeListener(this);
    m_threshold_slider.setEnabled(true);

    tbSlider.add(new JLabel("Threshold:"));
    tbSlider.add(m_threshold_slider);
    JButton threshold_reset = new JButton("Reset");
    threshold_reset.addActionListener(new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            m_threshold_slider.setValue(0);
        }
    });
    threshold_reset.setBorder(BorderFactory.createEtchedBorder());
    tbSlider.add(threshold_reset);

    //initial status
    m_zoomInJButton.setEnabled(false);
    // The toolbar copies of zoom, refresh and export start disabled to match their menu items.
    m_zoomOutJButton.setEnabled(false);
    m_refreshJButton.setEnabled(false);
    m_export2FileJButton.setEnabled(false);

//-----------------------------------------
// main window
//-----------------------------------------
    getContentPane().setLayout(new GridBagLayout());

    // Content pane rows are the main toolbar, the slider toolbar and then the split panes, which
    // alone take extra height.
    getContentPane().add(tb, new GridBagConstraints(0,0,1,1,1,0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0,0,0,0),0,0));
    getContentPane().add(tbSlider, new GridBagConstraints(0,1,1,1,1,0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0,0,0,0),0,0));
    getContentPane().add(mainPanel, new GridBagConstraints(0,2,1,1,1,1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0,0,0,0),0,0));

    return;
  }

  /**
   * Closes a connection that may be null or already closed; a failure to close is ignored.
   */
  static void close(Connection conn)
  {
    try
    {
      if (conn != null)
        conn.close();
    }
    catch (Exception e)
    {
    }
  }

//------------------------------------------------------------------------------------------
// public static void main(String[] args) method
//------------------------------------------------------------------------------------------
  public static void main(String[] args)
  {  
    // main builds the frame, stores it in m_frame, places it and shows it. Closing the window
    // exits the JVM.
    GeoRasterTool frame = new GeoRasterTool("GeoRasterViewer");
    m_frame = frame;

    frame.setLocation(100,100);
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    // pack replaces the 1000 by 1000 size set in init with the preferred layout size.
    frame.pack();
    frame.setVisible(true);

    return;
  }

/**
=head1 valueChanged

 public void valueChanged(TreeSelectionEvent e)


This method is called when tree selected, to load saved raster object and display 
the saved image.
 
=begin html 
 
 <PRE>
 
 Parameters:
      TreeSelectionEvent e
 
 </PRE>
 
=end html
 
=item e: TreeSelectionEvent 

 
=cut
*/
  public void valueChanged(TreeSelectionEvent e) 
  {
//change m_export2File menu & button status
      m_export2File.setEnabled(false);
      // Every selection first disables export, delete and refresh. The branches below re-enable
      // only what the new node supports, so a failed load leaves these controls off.
      m_export2FileJButton.setEnabled(false);
      m_export2File_popup.setEnabled(false);

      m_removeFromTree.setEnabled(false);
      m_refreshRaster.setEnabled(false);
      m_refreshRaster_popup.setEnabled(false);
      
      // initialize slider value
      m_brightness_slider.removeChangeListener(this);
      m_contrast_slider.removeChangeListener(this);
      m_threshold_slider.removeChangeListener(this);
      
      // The listeners are detached while the sliders go back to 0. The reset therefore only moves
      // the sliders and sends no brightness, contrast or threshold call to the image panel.
      m_brightness_slider.setValue(0);
      m_contrast_slider.setValue(0);
      m_threshold_slider.setValue(0);
      
      m_brightness_slider.addChangeListener(this);
      m_contrast_slider.addChangeListener(this);
      m_threshold_slider.addChangeListener(this);
      
// convert source from GeoRasterJTreePanel
     if (e.getSource() instanceof JTree &&
        ((JTree)e.getSource()).getLastSelectedPathComponent() instanceof GeoRasterTreeNode)
     {
       GeoRasterTreeNode node = (GeoRasterTreeNode)(((JTree)e.getSource()).getLastSelectedPathComponent());

       // ROOT, DATABASE and FILESYSTEM nodes never enable Delete from list; every other type does.
       if (node.getType() != GeoRasterTreeNode.ROOT
           && node.getType() != GeoRasterTreeNode.DATABASE
           && node.getType() != GeoRasterTreeNode.FILESYSTEM)
       {
         m_removeFromTree.setEnabled(true);
       }

        // raster object stored in the database
        if (node.getType() == GeoRasterTreeNode.OBJECT)
        {
          try
          {
            // OBJECT nodes carry their own connection details, copied in when the tree was built,
            // because the connection used to list them is closed afterwards. Each selection opens
            // a new connection and keeps it in m_conn for the image panel.
            m_conn =  Util.connect( node.m_hostName,
                                    node.m_dbName,
                                    node.m_port,
                                    node.m_userName,
                                    node.m_password,
                                    "thin",
                                    32);

            // The query finds the row whose GeoRaster column has this raster id and raster data
            // table. Identifiers cannot be bound in JDBC, so the schema, table and column names
            // are joined into the text, while the id and table name are bound.
            String selectStatement = null;
            selectStatement =
                  "select " + node.m_columnName + " from "
                  + node.m_schema + "." + node.m_tableName + " a where a."
                  + node.m_columnName + ".rasterid = ? and a." + node.m_columnName + ".rasterdatatable = ?";

            PreparedStatement pstmt = m_conn.prepareStatement(selectStatement);
            // The raster id is kept as a string in the node and parsed here. A non-numeric id
            // throws and lands in the catch below.
            pstmt.setLong(1, Long.parseLong(node.m_rasterID));
            // Names were lowercased when the tree was built, so the raster data table name is
            // upper-cased again before it is compared in SQL.
            pstmt.setString(2, node.m_rdt.toUpperCase());

            ResultSet rset = pstmt.executeQuery();
            if (rset.next())
            {
                m_geor = (STRUCT)rset.getObject(node.m_columnName.toUpperCase());
                m_jgeor = JGeoRaster.load(m_geor);
                // Re-adds the metadata tab, which the image file branch removes. JTabbedPane first
                // drops any existing tab for the same component, so no duplicate appears.
                m_tabbedPane.add("MetaData", m_GeoMetaDataPanel);

                // Without a metadata object nothing can be displayed. The image and metadata
                // panels are cleared and the method returns before export, zoom and refresh are
                // enabled.
                if (m_jgeor.getMetadataObject() == null)
                {
                  JOptionPane.showConfirmDialog(this,
                         "Can't retrieve metadata of GeoRaster object from DB",
                         "Error!",JOptionPane.DEFAULT_OPTION);

                  m_GeoImagePanel.setGeoRasterImage(null);
                  m_GeoMetaDataPanel.setMetaData(null);
                  rset.close();
                  pstmt.close();

            return;                         
                }
                m_GeoMetaDataPanel.setMetaData(m_jgeor.getMetadataObject().makeTable());
                             
                m_jgeor.checkXSchema(m_conn);                
                m_jgeor.setViewerUse(true);

                // The statement and result set are closed before the image panel is updated, while
                // m_conn itself is passed on to the panel.
                rset.close();
                pstmt.close();

                m_GeoCellValuePanel.setSchema(node.m_schema);
                m_GeoImagePanel.updateImagePanel(this, 
                                                 m_conn, 
                                                 m_jgeor, 
                                                 node.m_tableName, 
                                                 node.m_columnName,
                                                 node.m_rasterID,
                                                 node.m_rdt,
                                                 m_GeoCellValuePanel,
                                                 m_GeoLayerMappingPanel,
                                                 m_statusTextArea,
                                                 0x00,
                                                 0x00);
            }
            else
              {
                // If no row matches, an error dialog appears and the method returns, leaving
                // export, zoom and refresh disabled.
                JOptionPane.showConfirmDialog(this,
                    "Can't load raster object from DB",
                    "Error!",JOptionPane.DEFAULT_OPTION);
                return;               
              }
          }
          catch (Exception exc)
          {
              // Failures in connecting, querying, parsing or loading all end here with the same
              // message.
              JOptionPane.showConfirmDialog(this,
               "Can't retrieve GeoRaster object from DB",
               "Error!",JOptionPane.DEFAULT_OPTION);

              return;
          }
        
          // Reached only after a successful load: export, overview and refresh are turned on.
          m_export2File.setEnabled(true);
          m_export2File_popup.setEnabled(true);
          m_export2FileJButton.setEnabled(true);
    
          m_overview.setEnabled(true);
          m_overview_popup.setEnabled(true);
          
          // The zoom controls are cleared and then enabled from the panel's limits for the newly
          // loaded raster, keeping the menu, popup and toolbar copies in step.
          m_zoomIn.setEnabled(false);
          m_zoomIn_popup.setEnabled(false);
          m_zoomInJButton.setEnabled(false);
          m_zoomOut.setEnabled(false);
          m_zoomOut_popup.setEnabled(false);
          m_zoomOutJButton.setEnabled(false);
          
          if (m_GeoImagePanel.isZoomInable())
          {
            m_zoomIn.setEnabled(true);
            m_zoomIn_popup.setEnabled(true);
            m_zoomInJButton.setEnabled(true);
          }
          if (m_GeoImagePanel.isZoomOutable())
          {
            m_zoomOut.setEnabled(true);
            m_zoomOut_popup.setEnabled(true);
            m_zoomOutJButton.setEnabled(true);
          }
          
          // The cell value, layer mapping and block line menus come back after an image file
          // disabled them. The block line check mark is cleared without calling setGridOn.
          m_showCellValue.setEnabled(true);
          m_showMapping.setEnabled(true);
          m_gridLine.setEnabled(true);
          m_showGridLine.setSelected(false);
          
          m_refreshRaster.setEnabled(true);
          m_refreshRaster_popup.setEnabled(true);
          m_refreshJButton.setEnabled(true);
        }

// if this is an image file                  
        if (node.getType() == GeoRasterTreeNode.FILE)
        {
          // JAI's fileload operation is deferred, so the getWidth call below forces the file to be
          // read. A missing or unreadable file therefore fails inside the try.
          RenderedImage image = JAI.create("fileload", node.getFilePath());

          try
          {
            image.getWidth();
          }
          catch (Exception exc)
          {
            JOptionPane.showConfirmDialog(this,
                   "Can't load image",
                   "Error!",JOptionPane.DEFAULT_OPTION);
          
            return;
          }

          if (image == null)
          {
            JOptionPane.showConfirmDialog(this,
                   "Can't load image",
                   "Error!",JOptionPane.DEFAULT_OPTION);
          
            return;
          }

          m_GeoImagePanel.setImageFile(image);
    
          // A plain image has no pyramid, metadata or cell data here. Overview, zoom, the side
          // panes and their checkboxes, the metadata tab and block lines are all switched off.
          m_overview.setEnabled(false);
          m_zoomIn.setEnabled(false);
          m_zoomOut.setEnabled(false);
          
          m_overview_popup.setEnabled(false);
          m_zoomIn_popup.setEnabled(false);
          m_zoomOut_popup.setEnabled(false);

          m_zoomInJButton.setEnabled(false);
          m_zoomOutJButton.setEnabled(false);

          m_showCellValue.setSelected(false);
          m_GeoCellValuePanel.setVisible(false);
          m_showCellValue.setEnabled(false);
          m_showMapping.setSelected(false);
          m_GeoLayerMappingPanel.setVisible(false);
          m_showMapping.setEnabled(false);

          // The image tab is selected first. The metadata tab is then dropped, the side split
          // hidden, and the divider reset to the remaining preferred sizes.
          m_tabbedPane.setSelectedComponent(m_GeoImagePanel);
          
          m_tabbedPane.remove(m_GeoMetaDataPanel);
          m_thirdPanel.setVisible(false);
          m_secondPanel.setDividerLocation(-1);

          m_gridLine.setEnabled(false);
        }

     }       
  }

/**
=head1 actionPerformed
 
 public void actionPerformed(ActionEvent event)
 
This is the method to handle the selected action when button pressed or menu item selected.
 
=begin html
 
 <PRE>
 
 Parameters:
     event The Event to attend with.
 
 </PRE>
 
=end html
 
I<event> event used to determine which action has been selected  
 
=cut
*/
 
  public void actionPerformed(ActionEvent event)
  {
    // action stays empty when the source is neither a button nor a menu item, and an empty string
    // matches no branch.
    String action = "";

    // Buttons are identified by their tooltip and menu items by their text. JCheckBoxMenuItem and
    // JMenu both extend JMenuItem, so checkboxes and submenus take the text route.
    if (event.getSource() instanceof JButton || event.getSource() instanceof JMenuItem)
    {
      if (event.getSource() instanceof JButton)
        action = ((JButton)(event.getSource())).getToolTipText();
      else if (event.getSource() instanceof JMenuItem)
        action = ((JMenuItem)(event.getSource())).getText();
      
      if (action.equals(ABOUT))
      {      
        JOptionPane.showMessageDialog(this,
             "Oracle Spatial GeoRasterViewer, version 10.2.\n"
           + "Copyright (c) 2003, Oracle Corporation.  All rights reserved.\n"
           + "For detailed usage information, check: \n"
           + "$ORACLE_HOME/md/demo/georaster/java/README.",
           "About: Oracle Spatial GeoRasterViewer",
           JOptionPane.INFORMATION_MESSAGE);
      }      
      else if (action.equals(AUTOMATIC_LINEAR_STRETCH))
      {
        m_GeoImagePanel.amplitudeRescaling();
      }
      else if (action.equals(MANUAL_LINEAR_STRETCH))
      {
        // The dialog is modal, so show blocks until OK or Cancel. Only a validated OK sets m_ret,
        // and then the parsed min and max drive the stretch.
        GeoLinearStretchDialog geolinearstretch = new GeoLinearStretchDialog(this, this);
        geolinearstretch.show();

        if (geolinearstretch.m_ret)
        {
          m_GeoImagePanel.amplitudeRescaling(geolinearstretch.m_minValue, geolinearstretch.m_maxValue);
        }
      }
      else if (action.equals(NORMALIZE))
      {
        m_GeoImagePanel.normalize();
      }
      else if (action.equals(EQUALIZE))
      {
        m_GeoImagePanel.equalize();
      }
      else if (action.equals(PIECEWISE))
      {
        m_GeoImagePanel.piecewise();
      }
      else if (action.equals(BRIGHTNESS_INCREASE))
      {
        // Brightness moves in steps of 20, clamped to the slider's -255..255 range, and is written
        // to the slider, whose change event applies it. For example, a brightness of 250 becomes
        // min(255, 270) = 255.
        int newValue = Math.min(255, m_GeoImagePanel.getBrightness() + 20);
        m_brightness_slider.setValue(newValue);
      }
      else if (action.equals(BRIGHTNESS_DECREASE))
      {
        // Same step downward, with a floor of -255.
        int newValue = Math.max(-255, m_GeoImagePanel.getBrightness() - 20);
        m_brightness_slider.setValue(newValue);
      }
      else if (action.equals(BRIGHTNESS_RESET))
      {
        m_brightness_slider.setValue(0);
      }
      else if (action.equals(CONTRAST_INCREASE))
      {
        // The panel contrast is the window width, so a narrower window is a higher contrast. It is
        // clamped to 0..512 and turned onto the slider's -255..255 scale as 256 - contrast, the
        // inverse of stateChanged. For example, a contrast of 236 sets the slider to 20. The
        // slider's change event is what applies the value.
        int newValue = Math.max(0, m_GeoImagePanel.getContrast() - 20);
        m_contrast_slider.setValue(256 - newValue);
      }
      else if (action.equals(CONTRAST_DECREASE))
      {
        // The upper clamp of 512 turns into -256, one below the slider minimum, and the slider
        // clamps it to -255.
        int newValue = Math.min(256*2, m_GeoImagePanel.getContrast() + 20);
        m_contrast_slider.setValue(256 - newValue);
      }
      else if (action.equals(CONTRAST_RESET))
      {
        m_contrast_slider.setValue(0);
      }
      else if (action.equals(THRESHOLD_INCREASE))
      {
        // Threshold steps also go through the slider. The ceiling of 256 is one above the slider
        // maximum, so the slider holds 255. From 250 the result is 256, which the slider shows as
        // 255.
        int newValue = Math.min(256, m_GeoImagePanel.getThreshold() + 20);
        m_threshold_slider.setValue(newValue);
      }
      else if (action.equals(THRESHOLD_DECREASE))
      {
        int newValue = Math.max(0, m_GeoImagePanel.getThreshold() - 20);
        m_threshold_slider.setValue(newValue);
      }
      else if (action.equals(THRESHOLD_RESET))
      {
        m_threshold_slider.setValue(0);
      }
      else if  (action.equals(RESET))
      {
        // Undoes all enhancement on the panel, then zeroes the sliders with their listeners
        // detached so their change events do not reapply brightness, contrast or threshold on top
        // of the reset.
        m_GeoImagePanel.reset();
        
        // initialize slider value
        m_brightness_slider.removeChangeListener(this);
        m_contrast_slider.removeChangeListener(this);
        m_threshold_slider.removeChangeListener(this);
        
        m_brightness_slider.setValue(0);
        m_contrast_slider.setValue(0);
        m_threshold_slider.setValue(0);
        
        m_brightness_slider.addChangeListener(this);
        m_contrast_slider.addChangeListener(this);
        m_threshold_slider.addChangeListener(this);
      }
      else if (action.equals(DELETEFROMLIBRARY))
      {
        Object o;
        // Only the last selected node is dropped. dropFromTree is given the tree model, after
        // which the tree is revalidated and repainted.
        if ((o = m_GeoRasterJTreePanel.getJTree()
                 .getLastSelectedPathComponent()) instanceof GeoRasterTreeNode)
        {
          ((GeoRasterTreeNode)o).dropFromTree(m_GeoRasterJTreePanel.m_geoTreeModel);
          m_GeoRasterJTreePanel.getJTree().revalidate();
          m_GeoRasterJTreePanel.getJTree().repaint();
        }
        
      }
      else if (action.equals(REFRESHRASTER))
      {
        // Refresh rereads the selected object from the database: it opens a new connection into
        // m_conn, rebuilds the metadata and image, and recomputes the zoom controls. A selection
        // that is not an object node does nothing.
        if (m_GeoRasterJTreePanel.getJTree().getLastSelectedPathComponent() != null)
        {
          GeoRasterTreeNode node = (GeoRasterTreeNode) m_GeoRasterJTreePanel.getJTree()
                                   .getLastSelectedPathComponent();

          if (node.getType() == GeoRasterTreeNode.OBJECT)
          {
            try
            {
              m_conn =  Util.connect( node.m_hostName,
                                      node.m_dbName,
                                      node.m_port,
                                      node.m_userName,
                                      node.m_password,
                                      "thin",
                                      32);
              
              String selectStatement =
                    "select " + node.m_columnName + " from "
                    + node.m_schema + "." + node.m_tableName + " a where a."
                    + node.m_columnName + ".rasterid = ? and a." + node.m_columnName + ".rasterdatatable = ?";

              PreparedStatement pstmt = m_conn.prepareStatement(selectStatement);
              pstmt.setLong(1, Long.parseLong(node.m_rasterID));
              pstmt.setString(2, node.m_rdt.toUpperCase());

              ResultSet rset = pstmt.executeQuery();
              if (rset.next())
              {
                m_geor = (STRUCT)rset.getObject(node.m_columnName.toUpperCase());
                m_jgeor = JGeoRaster.load(m_geor);
                m_tabbedPane.add("MetaData", m_GeoMetaDataPanel);

                m_GeoMetaDataPanel.setMetaData(m_jgeor.getMetadataObject().makeTable());
                             
                m_jgeor.checkXSchema(m_conn);                
                m_jgeor.setViewerUse(true);

                rset.close();
                pstmt.close();

                m_GeoCellValuePanel.setSchema(node.m_schema);
                m_GeoImagePanel.updateImagePanel(this, 
                                                 m_conn, 
                                                 m_jgeor, 
                                                 node.m_tableName, 
                                                 node.m_columnName,
                                                 node.m_rasterID,
                                                 node.m_rdt,
                                                 m_GeoCellValuePanel,
                                                 m_GeoLayerMappingPanel,
                                                 m_statusTextArea,
                                                 0x00,
                                                 0x00);

          // After the panel update, the zoom controls are cleared and re-enabled from the panel's
          // limits, as in valueChanged.
          m_zoomIn.setEnabled(false);
          m_zoomOut.setEnabled(false);
          
          m_zoomIn_popup.setEnabled(false);
          m_zoomOut_popup.setEnabled(false);
          
          m_zoomInJButton.setEnabled(false);
          m_zoomOutJButton.setEnabled(false);

          if (m_GeoImagePanel.isZoomInable())
          {
            m_zoomIn.setEnabled(true);
            m_zoomIn_popup.setEnabled(true);
            m_zoomInJButton.setEnabled(true);
          }
          if (m_GeoImagePanel.isZoomOutable())
          {
            m_zoomOut.setEnabled(true);
            m_zoomOut_popup.setEnabled(true);
            m_zoomOutJButton.setEnabled(true);
          }
          
          m_showCellValue.setEnabled(true);
          m_showMapping.setEnabled(true);
          m_gridLine.setEnabled(true);
          m_showGridLine.setSelected(false);
              }
              else
              {
                JOptionPane.showConfirmDialog(this,
                    "Can't load raster object from DB",
                     "Error!",JOptionPane.DEFAULT_OPTION);
                return;
              }
            }
            catch (Exception e)
            {
              JOptionPane.showConfirmDialog(this,
                "Can't load raster object from DB",
                 "Error!",JOptionPane.DEFAULT_OPTION);

            }
          }
        }
      }
      else if (action.equals(REFRESH))
      {
         // Refresh list rebuilds the tree model, then expands the database branch so its users
         // show again.
         m_GeoRasterJTreePanel.m_geoTreeModel.refresh();
         m_GeoRasterJTreePanel.getJTree().expandPath(new TreePath(m_GeoRasterJTreePanel.m_geoTreeModel.m_database.getPath()));
         m_GeoRasterJTreePanel.getJTree().revalidate();
         m_GeoRasterJTreePanel.getJTree().repaint();
      }
      else if (action.equals(SHOWBLOCKLINE))
      {
        // The source is the Show block line checkbox, and its state after the click is the new
        // grid setting.
        m_GeoImagePanel.setGridOn(((JCheckBoxMenuItem)(event.getSource())).getState());
      }
      else if (action.equals(BLOCKLINECOLOR))
      {
        // The color chooser returns null when cancelled, which leaves the grid color unchanged.
        Color color = JColorChooser.showDialog(this,
                                               "Choose Block Line Color",
                                               m_GeoImagePanel.getGridColor());

        if (color != null)
          m_GeoImagePanel.setGridColor(color);
      }
      else if (action.equals(SHOWCELLVALUE))
      {
        // Showing the cell value pane makes the side split visible and resets both dividers to
        // preferred sizes.
        if (((JCheckBoxMenuItem)(event.getSource())).getState())
        {
          m_thirdPanel.setVisible(true);
          m_GeoCellValuePanel.setVisible(true);
          
          m_secondPanel.setDividerLocation(-1);
          m_thirdPanel.setDividerLocation(-1);
        }
        else
        {
          m_GeoCellValuePanel.setVisible(false);
          // Hiding the pane keeps the side split visible only while the layer mapping pane is
          // still shown. For example, with both panes on, hiding cell values leaves the split
          // holding just the mapping pane.
          if (!m_GeoLayerMappingPanel.isVisible())
          {
            m_thirdPanel.setVisible(false);
          }
          m_secondPanel.setDividerLocation(-1);
          m_thirdPanel.setDividerLocation(-1);
        }
      }
      else if (action.equals(SHOWLAYERMAPPING))
      {
        if (((JCheckBoxMenuItem)(event.getSource())).getState())
        {
          m_thirdPanel.setVisible(true);
          m_GeoLayerMappingPanel.setVisible(true);
          
          m_secondPanel.setDividerLocation(-1);
          m_thirdPanel.setDividerLocation(-1);
        }
        else
        {
          m_GeoLayerMappingPanel.setVisible(false);
          // Mirrors the cell value branch: the split is hidden only when the cell value pane is
          // hidden too.
          if (!m_GeoCellValuePanel.isVisible())
          {
            m_thirdPanel.setVisible(false);
          }
          m_secondPanel.setDividerLocation(-1);
          m_thirdPanel.setDividerLocation(-1);
        }
      }
      else if (action.equals(EXIT))
      {
        System.exit(0);
      }
      else if (action.equals(OVERVIEW))
      {
        // Overview shows the outermost view, so zoom out is turned off. Zoom in is offered unless
        // the panel reports that it cannot zoom in at all.
        m_GeoImagePanel.overview();

        m_zoomOut.setEnabled(false);
        m_zoomOut_popup.setEnabled(false);
        m_zoomOutJButton.setEnabled(false);

        m_zoomIn.setEnabled(true);
        m_zoomIn_popup.setEnabled(true);
        m_zoomInJButton.setEnabled(true);

        if (!m_GeoImagePanel.isZoomInable())
        {
          m_zoomIn.setEnabled(false);
          m_zoomIn_popup.setEnabled(false);
          m_zoomInJButton.setEnabled(false);
        }
      }
      else if (action.equals(ZOOMIN))
      {
        // After a zoom in, zoom out is enabled and zoom in stops at the panel's limit. The zoom
        // out branch below does the reverse.
        m_GeoImagePanel.zoomIn();

        m_zoomOut.setEnabled(true);
        m_zoomOut_popup.setEnabled(true);
        m_zoomOutJButton.setEnabled(true);

        if (!m_GeoImagePanel.isZoomInable())
        {
          m_zoomIn.setEnabled(false);
          m_zoomIn_popup.setEnabled(false);
          m_zoomInJButton.setEnabled(false);
        }
      }
      else if (action.equals(ZOOMOUT))
      {
        m_GeoImagePanel.zoomOut();

        m_zoomIn.setEnabled(true);
        m_zoomIn_popup.setEnabled(true);
        m_zoomInJButton.setEnabled(true);

        if (!m_GeoImagePanel.isZoomOutable())
        {
          m_zoomOut.setEnabled(false);
          m_zoomOut_popup.setEnabled(false);
          m_zoomOutJButton.setEnabled(false);
        }
      }
      else if (action.equals(LOADFROMFILE))
      {
        JFileChooser fc = new JFileChooser(m_currentDir);
        fc.setFileFilter(new ImageFileFilter(0));

        int returnVal = fc.showOpenDialog(this);

        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
          String filename = fc.getSelectedFile().getAbsolutePath();
          // Remembers the folder for the next chooser.
          m_currentDir = fc.getCurrentDirectory().getAbsolutePath();
          RenderedImage image = JAI.create("fileload", filename);

          try
          {
            // As in valueChanged, getWidth forces the deferred fileload, so an unreadable file is
            // caught before a tree node is added.
            image.getWidth();
          }
          catch (Exception exc)
          {
            JOptionPane.showConfirmDialog(this,
                   "Can't load image",
                   "Error!",JOptionPane.DEFAULT_OPTION);
          
            return;
          }
          
          if (image == null)
          {
            JOptionPane.showConfirmDialog(this,
                   "Can't load image",
                   "Error!",JOptionPane.DEFAULT_OPTION);
          
            return;
          }

          // The node's label and its file path are both the absolute path of the chosen file.
          GeoRasterTreeNode fileNode = new GeoRasterTreeNode(filename, GeoRasterTreeNode.FILE);
          fileNode.setFilePath(filename);

          m_GeoRasterJTreePanel.m_geoTreeModel.addFile(fileNode);
          m_GeoRasterJTreePanel.getJTree().scrollPathToVisible(new TreePath(fileNode.getPath()));
          // Selecting the new node fires valueChanged. Its FILE branch shows the file and sets
          // the controls for a plain image.
          m_GeoRasterJTreePanel.getJTree().setSelectionPath(new TreePath(fileNode.getPath()));
          m_GeoRasterJTreePanel.getJTree().repaint();
          m_GeoRasterJTreePanel.getJTree().revalidate();

          // After the selection has shown the file, the image is copied into a BufferedImage from
          // its color model and a full copy of its data, and the panel is given that copy in place
          // of the JAI image.
          BufferedImage offScreenImage;

          // copy the loaded image into a BufferedImage
          offScreenImage = new BufferedImage(
                               image.getColorModel(), image.copyData(null),
                               false, null);

          m_GeoImagePanel.setImageFile(offScreenImage);

        } 
      }
      else if (action.equals(IMPORT2DB))
      {
        Object o;
        // An image file node (FILE) prefills the importer with its path. Any other selection
        // opens the importer empty.
        if ((o = m_GeoRasterJTreePanel.getJTree()
                 .getLastSelectedPathComponent()) instanceof GeoRasterTreeNode
            && ((GeoRasterTreeNode)o).getType() == GeoRasterTreeNode.FILE)
        {
          String filename = ((GeoRasterTreeNode)o).m_filePath;

          new GeoImporterDialog(this, filename).show();
        }
        else
          new GeoImporterDialog(this, null).show();
       }
      else if (action.equals(EXPORT2FILE))
      {
        int window_start_x, window_start_y;
        int window_end_x, window_end_y;
        int plevel;

        GeoExporterDialog dlg = null;
        
        // When the panel's window differs between start and end in both x and y, the exporter is
        // seeded with that window and the current pyramid level. For example, a view from (0,0) to
        // (511,511) passes those four corners plus the level. Otherwise the exporter opens with
        // its defaults. Because of &&, the y getters run only when the x values differ.
        if ((window_start_x = m_GeoImagePanel.getWindowStartX()) != (window_end_x = m_GeoImagePanel.getWindowEndX())
          && (window_start_y = m_GeoImagePanel.getWindowStartY()) != (window_end_y = m_GeoImagePanel.getWindowEndY()))
        {
          plevel = m_GeoImagePanel.getPLevel();
          dlg = new GeoExporterDialog(this, window_start_x, window_start_y, window_end_x, window_end_y, plevel);
        }
        else
           dlg = new GeoExporterDialog(this);

        dlg.show();
        
        // m_ret is true only when the modal dialog was confirmed.
        if (dlg.m_ret)
        {
          // conn is local so the finally block can close it whether the export succeeds or fails.
          Connection conn = null;
          try
          {
            Object o;
            
            if ((o = m_GeoRasterJTreePanel.getJTree()
                     .getLastSelectedPathComponent()) instanceof GeoRasterTreeNode)
            {
              // Only rasters stored in the database (OBJECT) are exported. The raster is reread
              // through a new connection built from the node.
              if (((GeoRasterTreeNode)o).getType() == GeoRasterTreeNode.OBJECT)
              {
                // The storage parameter string from the dialog is passed to exportFromDB
                // unchanged.
                String selectedFile = dlg.getStorageParameter();
                conn =  Util.connect( ((GeoRasterTreeNode)o).m_hostName,
                                      ((GeoRasterTreeNode)o).m_dbName,
                                      ((GeoRasterTreeNode)o).m_port,
                                      ((GeoRasterTreeNode)o).m_userName,
                                      ((GeoRasterTreeNode)o).m_password,
                                      "thin",
                                      32);

                String selectStatement =
                      "select " + ((GeoRasterTreeNode)o).m_columnName + " from "
                      + ((GeoRasterTreeNode)o).m_schema + "." + ((GeoRasterTreeNode)o).m_tableName + " a where a."
                      + ((GeoRasterTreeNode)o).m_columnName + ".rasterid = ? and a." + ((GeoRasterTreeNode)o).m_columnName + ".rasterdatatable = ?";

                PreparedStatement pstmt = conn.prepareStatement(selectStatement);
                pstmt.setLong(1, Long.parseLong(((GeoRasterTreeNode)o).m_rasterID));
                pstmt.setString(2, ((GeoRasterTreeNode)o).m_rdt.toUpperCase());

                ResultSet rset = pstmt.executeQuery();

                STRUCT geor = null;
                // If no row matches, geor stays null and is still passed to exportFromDB.
                if (rset.next())
                    geor = (STRUCT)rset.getObject(((GeoRasterTreeNode)o).m_columnName.toUpperCase());

                String worldFileType, worldFileName;
                // World file settings are optional. An empty type becomes null, and an empty name
                // sets both the type and the name to null.
                worldFileType = dlg.m_wfileType.getSelectedItem().toString();
                if (worldFileType.equals(""))    worldFileType = null;
                worldFileName = dlg.m_wfileName.getText().trim();
                if (worldFileName.equals("")) {
                   worldFileType = null;
                   worldFileName = null;
                }
          
                GeoRasterAdapter.exportFromDB( dlg.m_fileType.getSelectedItem().toString(),
                                               dlg.m_fileName.getText(),
                                               worldFileType,
                                               worldFileName,
                                               selectedFile,
                                               geor,
                                               conn);

                // The extension is used only in the success message. Types other than TIFF, JPEG,
                // PNG and BMP leave it empty, so the message ends in a bare dot.
                String extensionString = "";
                if (dlg.m_fileType.getSelectedItem().equals("TIFF"))
                   extensionString = "tif";
                else if (dlg.m_fileType.getSelectedItem().equals("JPEG"))
                   extensionString = "jpg";
                else if (dlg.m_fileType.getSelectedItem().equals("PNG"))
                   extensionString = "png";
                else if (dlg.m_fileType.getSelectedItem().equals("BMP"))
                   extensionString = "bmp";
           
                JOptionPane.showConfirmDialog(this,
                    "The GeoRaster object is exported to the file successfully,\n The file is " + dlg.m_fileName.getText() + "." + extensionString,
                    "",
                    JOptionPane.DEFAULT_OPTION);
              }
            }
          }
          catch (Exception exc)
          {
            // Any failure while connecting, querying or exporting shows this message. A selection
            // that is not an object node shows nothing at all.
            JOptionPane.showConfirmDialog(this,
                "Can't export GeoRaster object to the file",
                "Error!",JOptionPane.DEFAULT_OPTION);
          }
          finally
          {
            close(conn);
          }
        }
      }
      else if (action.equals(LOADFROMDB))
      {
        // The dialog collects host, port, database name, user and password; m_ret reports whether
        // it was confirmed.
        GeoDBDialog dlg = new GeoDBDialog(this);
        dlg.show();

        if (dlg.m_ret)
        {
          String hostname = dlg.m_hostName.getText().trim();
          String port = dlg.m_port.getText().trim();
          String dbName = dlg.m_DBName.getText().trim();
          String userID = dlg.m_userId.getText().trim();
          String password = dlg.m_password.getText().trim();
          
          try
          {
            try
            {
              // The first attempt builds the connection from host, port and database name. Any
              // failure there, including a non-numeric port, falls through to the second attempt.
              OracleDataSource ds = new OracleDataSource();
              ds.setDriverType("thin");
              ds.setServerName(hostname);
              ds.setDatabaseName(dbName);
              ds.setPortNumber(Integer.parseInt(port));
              ds.setUser(userID);
              ds.setPassword(password);
              m_conn = ds.getConnection();

            }
            catch (Exception exc)
            {
              // fall back to a service name connect descriptor
              String URL ="jdbc:oracle:thin:@(DESCRIPTION=(LOAD_BALANCE=on)(ADDRESS_LIST="
                         + "(ADDRESS=(PROTOCOL=TCP)(HOST="+hostname+")"
                         + " (PORT="+port+")))(CONNECT_DATA=(SERVICE_NAME="+dbName+")))";
              
              // The second attempt uses a connect descriptor with the database name as service
              // name, and this path also turns auto-commit off.
              try
              {
                OracleDataSource ds = new OracleDataSource();                       
                ds.setDriverType("thin");
                ds.setURL(URL);
                ds.setUser(userID);
                ds.setPassword(password);
                m_conn = ds.getConnection();
                m_conn.setAutoCommit(false);
              }
              catch (Exception e)
              {
                // If both attempts fail, the user sees one message and the method returns before
                // the properties file is written.
                JOptionPane.showConfirmDialog(this,
                       "Can't make a connection to DB",
                       "Error!",JOptionPane.DEFAULT_OPTION);

                return;
              }
            }
           
            // Save connection parameters in a properties file.
            try (FileOutputStream out = new FileOutputStream("GeoRasterTool.properties"))
            {
              // Host, port, database name and user id are written to GeoRasterTool.properties in
              // the working directory; the password is not among them. A failure to write the file
              // does not stop the listing.
              Properties props = new Properties();
              props.setProperty("m_hostName", hostname);
              props.setProperty("m_port", port);
              props.setProperty("m_DBName", dbName);
              props.setProperty("m_userId", userID);
              props.store(out, "GeoRaterTool");
            }
            catch (Exception E)
            {
              // Ignored.
            }

            String selectStatement = null;
            GeoRasterTreeNode schemaNode=null, tableNode = null, columnNode = null;
            GeoRasterTreeNode user = null;
            String tempSchema, tempTable, tempColumn, tempRasterID, tempRDT;

            // Lists every raster the user can see, ordered by owner, table, column and raster id.
            // The ordering lets the loop below build the tree by comparing each row with the
            // previous one; unordered rows would produce repeated schema, table or column nodes.
            ResultSet rset_cols = m_conn.prepareStatement("select owner,table_name, column_name, raster_id, rdt_table_name from all_sdo_geor_sysdata order by owner,table_name,column_name,raster_id").executeQuery();
            // Root of the new subtree. The user node and every object node below it carry the
            // connection details, because m_conn is closed once the listing is done.
            user = new GeoRasterTreeNode(userID, GeoRasterTreeNode.DBUSER);
            user.m_hostName = hostname;
            user.m_port = port;
            user.m_dbName = dbName;
            user.m_userName = userID;
            user.m_password = password;
            
            // names of the last schema, table and column added to the tree
            String lastSchema = "", lastTable = "", lastColumn = "";

            GeoRasterTreeNode rasterNode = null;
            while (rset_cols.next())
            {
              // All five values are lowercased for display and storage. The raster data table name
              // is upper-cased again whenever it is bound in SQL.
              tempSchema = rset_cols.getString(1).toLowerCase();
              tempTable = rset_cols.getString(2).toLowerCase();
              tempColumn = rset_cols.getString(3).toLowerCase();
              tempRasterID = rset_cols.getString(4).toLowerCase();
              tempRDT = rset_cols.getString(5).toLowerCase();

              // For each raster, the value returned by sdo_geor.getId becomes the label of its
              // object node.
              selectStatement =
                  "select sdo_geor.getId(" + tempColumn + ") from "
                  + tempSchema + "." + tempTable + " a where a."
                  + tempColumn + ".rasterid = ? and a." + tempColumn + ".rasterdatatable = ?";         
      
              CallableStatement cstmt = m_conn.prepareCall(selectStatement);
              cstmt.setLong(1, Long.parseLong(tempRasterID));
              cstmt.setString(2, tempRDT.toUpperCase());

              ResultSet rset = cstmt.executeQuery();
              rset.next();
              String sdoId = rset.getString(1);
              cstmt.close();

              // A raster with no id gets an empty label instead of null.
              if (sdoId == null)
                sdoId = "";

              // A new owner starts a new schema node and resets lastTable, so a table with the
              // same name under the next schema still gets its own node. Example: rows (a,t,c,1),
              // (a,t,c,2), (b,t,c,1) give schemas a and b, each with table t and column c. Objects
              // 1 and 2 sit under a's column and object 1 under b's.
              if (!tempSchema.equals(lastSchema))
              {
                schemaNode = new GeoRasterTreeNode(tempSchema, GeoRasterTreeNode.SCHEMA);
                lastSchema = tempSchema;
                lastTable = "";
            
                user.add(schemaNode);
              }

              // Likewise, a new table resets lastColumn, so a column c in table t2 is not merged
              // into column c of table t1.
              if (!tempTable.equals(lastTable))
              {
                tableNode = new GeoRasterTreeNode(tempTable, GeoRasterTreeNode.TABLE);
                lastTable = tempTable;
                lastColumn = "";
                schemaNode.add(tableNode);
              }
          
              if (!tempColumn.equals(lastColumn))
              {
                columnNode = new GeoRasterTreeNode(tempColumn, GeoRasterTreeNode.COLUMN);
                lastColumn = tempColumn;
                tableNode.add(columnNode);
              }
          
              // Each row becomes one object leaf. It holds the connection details plus the schema,
              // table, column, raster id and raster data table that valueChanged, Refresh and
              // Export need to reread the raster.
              rasterNode = new GeoRasterTreeNode(sdoId, GeoRasterTreeNode.OBJECT);
              rasterNode.m_hostName = hostname;
              rasterNode.m_port = port;
              rasterNode.m_dbName = dbName;
              rasterNode.m_userName = userID;
              rasterNode.m_password = password;

              rasterNode.m_schema = tempSchema;
              rasterNode.m_tableName = tempTable;
              rasterNode.m_columnName = tempColumn;
              rasterNode.m_rasterID = tempRasterID;
              rasterNode.m_rdt = tempRDT;

              columnNode.add(rasterNode);

            }
            // addUser returns the node to select, or null. The selection is set before and after
            // scrolling, and selecting the node fires valueChanged for it.
            GeoRasterTreeNode o = m_GeoRasterJTreePanel.m_geoTreeModel.addUser(user);
            if (o != null)
            {
               m_GeoRasterJTreePanel.getJTree().setSelectionPath(new TreePath(o.getPath()));
               m_GeoRasterJTreePanel.getJTree().scrollPathToVisible(new TreePath(o.getPath()));
               m_GeoRasterJTreePanel.getJTree().setSelectionPath(new TreePath(o.getPath()));
            }
     
            m_GeoRasterJTreePanel.repaint();
            
            // The listing connection is closed here; each later load opens its own connection from
            // the node's fields.
            m_conn.close();
          }
          catch (Exception e)
          {
            // Any failure during the listing, including the per-raster id queries, shows the
            // connection message and closes m_conn.
            JOptionPane.showConfirmDialog(this,
                   "Can't make a connection to DB",
                   "Error!",JOptionPane.DEFAULT_OPTION);
            close(m_conn);
          }
        }
      }
    }
  }

/**
=head1 stateChanged

 public void stateChanged(ChangeEvent event)


This method is used for JSlider to check the changing of status. 

=begin html

 <PRE>

 Parameters:
      event The event to attend with.

 </PRE>

=end html

=cut
*/
 
  public void stateChanged(ChangeEvent event)
  {
    // Slider changes are applied only after the value stops adjusting, so a drag updates the image
    // once on release rather than at every step.
    if (event.getSource().equals(m_brightness_slider))
    {
      if ( !( (JSlider)event.getSource() ).getValueIsAdjusting() )       
        m_GeoImagePanel.setBrightness( ( (JSlider)event.getSource() ).getValue() );
    }
    if (event.getSource().equals(m_contrast_slider))
    {
      if ( !( (JSlider)event.getSource() ).getValueIsAdjusting() )
      {
        // invert the slider value and shift it around 256
        int x = -( (JSlider)event.getSource() ).getValue() + 256;
        // The contrast argument is 256 - v and the second argument is fixed at 128. Slider 20
        // gives 236, slider -255 gives 511 and slider 255 gives 1. CONTRAST_INCREASE and
        // CONTRAST_DECREASE invert this mapping to place the slider.
        m_GeoImagePanel.setContrast( x, 128 );
      }
    }
    else if (event.getSource().equals(m_threshold_slider))
    {
      if ( !( (JSlider)event.getSource() ).getValueIsAdjusting() )
        m_GeoImagePanel.setThreshold( ((JSlider)event.getSource() ).getValue() );
    }
  }

  private int grvCeil(double d)
  {
    String str = Double.toString(d);
   
    if (str.startsWith("Infinity"))
      return 0;

    int i = 0;
    for (; i < str.length(); i++)
    {
      if (str.charAt(i) == '.')
        break;
    }
    
    int d1 = Integer.parseInt(str.substring(0, i));
  
    if ((d - d1) == 0)
      return d1;
    else
      return d1+1;
  }

  /**
   * Modal dialog that asks for the min and max of a manual linear stretch. The caller creates it
   * and calls show; after show returns, the caller reads m_ret and, when it is true, m_minValue
   * and m_maxValue.
   */
  public static class GeoLinearStretchDialog extends JDialog 
  {  
    /**
     * The text fields start at 0 and 255. The parsed doubles replace m_minValue and m_maxValue
     * only inside checkForNullValues.
     */
    protected JTextField m_min, m_max;
    protected double m_minValue, m_maxValue;
    /**
     * True only after OK with both fields filled and parseable. Cancel, or closing the window,
     * leaves it false.
     */
    public boolean m_ret;

    private final GeoRasterTool owner;

    /**
     * parent is used only to place the dialog 150 pixels right of and below its top-left corner.
     */
    public GeoLinearStretchDialog(GeoRasterTool t, JFrame parent) throws HeadlessException 
    {
      owner = t;
      m_min = new JTextField();
      m_max = new JTextField();
      m_minValue = 0;
      m_maxValue = 255;
      m_ret = false;
      init(parent);
    }

    /**
     * Lays out two labelled fields above an OK and Cancel row. The dialog is made modal, so show
     * blocks until dispose, which is what lets actionPerformed read m_ret right after show.
     */
    private void init(JFrame parent)
    {

      // Display: value panel + button panel
      setModal(true);
      setTitle("Set min and max values for manual linear stretch");
      setSize(500, 150);
      setResizable(false);
      //Create a panel to hold everything

      JPanel mainPanel = new JPanel(new BorderLayout());

      // This is for the min and max values
      JPanel columnPanel = new JPanel(new GridBagLayout());
      columnPanel.setBorder(new EmptyBorder(6, 6, 0, 6));
      mainPanel.add(columnPanel, BorderLayout.NORTH);

      JLabel mininumL = new JLabel("Min value:");
      columnPanel.add(mininumL,     
          new GridBagConstraints(0,0,1,1,0,0,
                                 GridBagConstraints.CENTER,
                                 GridBagConstraints.HORIZONTAL,
                       new Insets(3,6,3,3),0,0));
      m_min.setText("0");
      columnPanel.add(m_min, 
          new GridBagConstraints(1,0,4,1,1.,0,
                                 GridBagConstraints.CENTER,
                                 GridBagConstraints.HORIZONTAL,
                       new Insets(3,3,3,6),0,0));
      // Through the labels' mnemonics, Alt+M and Alt+X move focus to the min and max fields.
      mininumL.setDisplayedMnemonic('m');
      mininumL.setLabelFor(m_min);  

      JLabel maxinumL = new JLabel("Max value:");
      columnPanel.add(maxinumL,
          new GridBagConstraints(0,1,1,1,0,0,
                                 GridBagConstraints.CENTER,
                                 GridBagConstraints.HORIZONTAL,
                       new Insets(3,6,3,3),0,0));
      m_max.setText("255");
      columnPanel.add(m_max,
          new GridBagConstraints(1,1,4,1,1.,0,
                                 GridBagConstraints.CENTER,
                                 GridBagConstraints.HORIZONTAL,
                       new Insets(3,3,3,6),0,0));
      maxinumL.setDisplayedMnemonic('X');
      maxinumL.setLabelFor(m_max);

      getContentPane().add(mainPanel);

      // This is for button
      JPanel buttonPanel = new JPanel(new GridBagLayout());
      JButton okButton     = new JButton("  OK   ");
      JButton cancelButton = new JButton("Cancel");

      okButton.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            okButton_actionPerformed(e);
          }
        });

      cancelButton.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            cancelButton_actionPerformed(e);
          }
        });

      buttonPanel.add(okButton,
          new GridBagConstraints(0,0,1,1,0,0,
                                 GridBagConstraints.CENTER,
                                 GridBagConstraints.HORIZONTAL,
                       new Insets(0,0,6,3),0,0));
      buttonPanel.add(cancelButton,
          new GridBagConstraints(1,0,1,1,0,0,
                                 GridBagConstraints.CENTER,
                                 GridBagConstraints.HORIZONTAL,
                       new Insets(0,3,6,6),0,0));
                                     
      okButton.requestFocus();
             
      JPanel temp = new JPanel(new BorderLayout());
      temp.add(buttonPanel, BorderLayout.EAST);
      mainPanel.add(temp, BorderLayout.SOUTH);     
      okButton.setDefaultCapable(true);
      // OK is the root pane's default button, so pressing Enter in either field confirms.
      getRootPane().setDefaultButton(okButton);
      
      setLocation(parent.getLocation().x + 150, parent.getLocation().y + 150);

      return;
    }

    /**
     * OK validates first. On any error, a message appears and the dialog stays open with m_ret
     * unchanged.
     */
    void okButton_actionPerformed(ActionEvent e) {
      String ret = checkForNullValues();
      if (ret != null) {
        JOptionPane.showConfirmDialog(this,
              ret,
              "Error!",JOptionPane.DEFAULT_OPTION);
        return;
      }

      m_ret = true;
      dispose();
    }

    /**
     * Cancel disposes without touching m_ret, so the caller sees false.
     */
    void cancelButton_actionPerformed(ActionEvent e) {
        dispose();
    }

    /**
     * Returns null when both fields hold numbers, after storing them; otherwise it returns a
     * message. Blank fields are listed together: both blank gives "Missing values for : Min value,
     * Max value". Text that does not parse gives "Values are invalid".
     */
    private String checkForNullValues()
    {
      StringBuffer errorFieldList = new StringBuffer();

      // counter records whether a blank field has already been named, which decides between the
      // opening phrase and a comma.
      int counter = 0;

      String tempText;

      tempText = m_min.getText();
      if ((tempText == null) || (tempText.trim().length() == 0))
      {
        if (counter != 0)
          errorFieldList.append(", Min value");
        else
          errorFieldList.append("Missing values for : Min value");

        counter++;
      }

      tempText = m_max.getText();
      if ((tempText == null) || (tempText.trim().length() == 0))
      {
        if (counter != 0)
          errorFieldList.append(", Max value");
        else
          errorFieldList.append("Missing values for : Max value");

        counter++;
      }

      if (counter == 0)
      {
        try
        {
          // The values are parsed only when neither field is blank. If the max then fails to
          // parse, m_minValue may already hold the new min, but m_ret stays false.
          m_minValue = Double.parseDouble(m_min.getText());
          m_maxValue = Double.parseDouble(m_max.getText());
          return null;
        }
        catch (Exception e)
        {
          return "Values are invalid";
        }
      }
      else
        return errorFieldList.toString();
    }
  }

  /**
   * Square pad that sets contrast from the mouse position. A small box marks the point. The
   * horizontal position maps onto hmin..hmax and the vertical onto vmin..vmax through the linear
   * maps from map. moveit sends the vertical result as the first argument and the horizontal
   * result as the second argument of setContrast on the owner's image panel.
   */
  static class GeoContrastMenuItem extends JComponent implements MouseListener, MouseMotionListener
  {
    /**
     * Fixed component size. getWidth, getHeight, the size getters and setBounds all report or
     * enforce it.
     */
    private int                 componentWidth, componentHeight;
    /**
     * The marker box is a bordered JLabel, transparent unless made opaque, positioned by hand
     * under the null layout.
     */
    private JLabel              slider;
    private boolean             sliderOpaque;
    private Color               sliderBorderColor;
    private Color               sliderColor;
    private int                 sliderX, sliderY;
    private int                 sliderWidth, sliderHeight;
    private double              hValue, vValue;
    /**
     * Value ranges: horizontal 0..256 and vertical 0..512 by default, changeable through
     * setSliderLimits.
     */
    private double              hmin;
    private double              hmax;
    private double              vmin;
    private double              vmax;
    /**
     * Slope and intercept of the pixel-to-value maps. They start at 1 and 0 and are recomputed by
     * map, which moveit calls before each use.
     */
    private double              hslope;
    private double              hy_int;
    private double              vslope;
    private double              vy_int;
    /**
     * Optional coordinate readout, created by getOdometer.
     */
    private JLabel              odometer;
    private final GeoRasterTool owner;

    /**
     * Default 64 by 64 pad with a 6 by 6 marker box. It does not call map, but moveit recomputes
     * the maps before using them.
     */
    public GeoContrastMenuItem(GeoRasterTool t)
    {
      owner = t;

      hValue = vValue  = 0.0;
      hmin              = 0.0; 
      hmax              = 256.0; 
      vmin              = 0.0; 
      vmax              = 256.0 * 2; 
      hslope            = 1;
      hy_int            = 0;
      vslope            = 1;
      vy_int            = 0;

      // Layout
      setLayout(null);

      // Set width & height
      componentWidth = componentHeight = 64;
      setPreferredSize(new Dimension(64, 64));

      // Create slider
      createSliderBox(64 / 16, 64 / 16);
    }

    /**
     * Custom-size pad. The marker box is a sixteenth of each side plus 2 pixels, so 160 by 96
     * gives a 12 by 8 box.
     */
    public GeoContrastMenuItem(GeoRasterTool t, int width, int height)
    {
      owner = t;
    
      hValue = vValue  = 0.0;
      hmin              = 0.0; 
      hmax              = 256.0; 
      vmin              = 0.0; 
      vmax              = 256.0 * 2;
      hslope            = 1;
      hy_int            = 0;
      vslope            = 1;
      vy_int            = 0;

      // layout 
      setLayout(null);
      
      // set width & height
      componentWidth    = width;
      componentHeight   = height;
      setPreferredSize(new Dimension(componentWidth, componentHeight));

      // create slider
      createSliderBox(componentWidth / 16, componentHeight / 16);
        
      // calculate slope
      map();
    }

    /**
     * Creates the readout on the first call, and only then registers the pad as its own mouse
     * listener. The coordinate handlers below therefore run only once a readout exists.
     */
    public final JLabel getOdometer()
    {
      if(odometer == null)
      {
        odometer = new JLabel();
        odometer.setVerticalAlignment(JLabel.CENTER);
        odometer.setHorizontalAlignment(JLabel.LEFT);
        odometer.setText(" ");
        addMouseListener(this);
        addMouseMotionListener(this);
      }
      
      return odometer;
    }

    // Recompute the linear mapping from component pixels to the value ranges
    private final void map()
    {
      // Builds the two linear maps over the area inside the insets. With a 64-pixel side and no
      // insets, hslope = 256/64 = 4 and vslope = 512/64 = 8. Each intercept works out to the range
      // minimum, since max - width * (max - min) / width = min, which is 0 by default.
      Insets insets = super.getInsets();

      double tmpW = componentWidth - insets.left - insets.right;
      double tmpH = componentHeight - insets.top - insets.bottom;

      hslope = (hmax - hmin) / tmpW;
      hy_int = hmax - tmpW * hslope;

      vslope = (vmax - vmin) / tmpH;
      vy_int = vmax - tmpH * vslope;
      
      return;
    }

    /**
     * Moves the marker to (x, y); with apply false the image is left alone.
     */
    public final void setSliderLocation(int x, int y, boolean apply)
    {
      moveit(x, y, apply);

      return;
    }

    public final Point getSliderLocation()
    {
      return new Point(sliderX, sliderY);
    }

    public final void setSliderOpaque(boolean opaque)
    {
      sliderOpaque = opaque;
      slider.setOpaque(sliderOpaque);

      return;
    }

    /**
     * The color shows only while the box is opaque, and the box starts transparent.
     */
    public final void setSliderColor(Color cl)
    {
      slider.setBackground(cl);

      return;
    }

    /**
     * Keeps the outer black line and replaces only the inner line's color.
     */
    public void setSliderBorderColor(Color cl)
    {
     slider.setBorder(new CompoundBorder(
                         LineBorder.createBlackLineBorder(),
                         new LineBorder(cl, 1)));

      return;
    }

    /**
     * The minimum, preferred and maximum sizes all equal the fixed size, so layouts cannot stretch
     * the pad.
     */
    public Dimension getMinimumSize()
    {
      return new Dimension(componentWidth, componentHeight);
    }

    public Dimension getPreferredSize()
    {
      return getMinimumSize();
    }

    public Dimension getMaximumSize()
    {
      return getMinimumSize();
    }

    /**
     * getWidth and getHeight return the fixed size, not the current bounds; paintComponent uses
     * super.getWidth and super.getHeight to get the real bounds.
     */
    public final int getWidth()
    {
      return componentWidth;
    }

    public final int getHeight()
    {
      return componentHeight;
    }

    /**
     * Changes the value ranges and recomputes the maps. The marker stays where it is until the
     * next move.
     */
    public void setSliderLimits(double hmin, double hmax, double vmin, double vmax)
    {
      this.hmin = hmin;
      this.hmax = hmax;
      this.vmin = vmin;
      this.vmax = vmax;
      map();
    }

    public double getCurrentHValue()
    {
      return 0.0;
    }

    public double getCurrentVValue()
    {
      return 0.0;
    }

    /**
     * Ignores the requested size, so the pad keeps its fixed dimensions wherever it is placed.
     */
    public void setBounds(int x, int y, int width, int height)
    {
      super.setBounds(x, y, componentWidth, componentHeight);
      
      return;
    }

    /**
     * Creates the marker, adds it as the only child, and registers the click and drag handlers
     * that move it.
     */
    private final void createSliderBox(int width, int height)
    {
      slider = new JLabel();
     
      slider.setBorder(new CompoundBorder(
                         LineBorder.createBlackLineBorder(),
                         new LineBorder(Color.white, 1)));

      sliderWidth  = width;
      sliderHeight = height;
      sliderWidth += 2;
      sliderHeight += 2;
      slider.setBounds(0, 0, sliderWidth, sliderHeight);

      slider.setOpaque(false);
      add(slider);

      // These handlers are always active, whereas the pad's own listener methods are added only by
      // getOdometer.
      addMouseListener(new MouseClickHandler(this));
      addMouseMotionListener(new MouseMotionHandler(this));
      
      setOpaque(true);
      
      return;
    }

    static class MouseClickHandler extends MouseAdapter
    {
      private final GeoContrastMenuItem item;
 
      MouseClickHandler(GeoContrastMenuItem c)
      {
        item = c;
      }
      
      /**
       * The left button places the marker and applies contrast; the middle button recenters it
       * through reset.
       */
      public void mousePressed(MouseEvent e)
      {
        int i = e.getModifiers();
        Point p = e.getPoint();
        
        if ((i & MouseEvent.BUTTON1_MASK) != 0)
          item.moveit(p.x, p.y, true);
        else if ((i & MouseEvent.BUTTON2_MASK) != 0)
          item.reset();

        return;
      }

      public void mouseReleased(MouseEvent e)
      {
      }
    }

    static class MouseMotionHandler extends MouseMotionAdapter
    {
      private final GeoContrastMenuItem item;

      MouseMotionHandler(GeoContrastMenuItem c)
      {
        item = c;
      }

      /**
       * Dragging with the left button keeps moving the marker and applying values.
       */
      public void mouseDragged(MouseEvent e)
      {
        Point p = e.getPoint();
        
        if((e.getModifiers() & MouseEvent.BUTTON1_MASK) != 0)
          item.moveit(p.x, p.y, true);

        return;
      }
    }

    // Reset contrast to default value.
    public final void reset()
    {
      // The centre maps to the middle of both ranges. On the 64-pixel pad, (32, 32) gives
      // horizontal 128 and vertical 256, the same pair the contrast slider sends at 0.
      moveit(componentWidth / 2, componentHeight / 2, true);
      
      return;
    }

    // Moves the slider box to the given point, clamped to the insets, and
    // applies the contrast values mapped from that position.
    private final void moveit(int nx, int ny, boolean apply)
    {
      int sx, sy;
      
      Insets insets = super.getInsets();
      
      // Clamps x to the area inside the insets, including the right edge so that hmax can be
      // reached. On a 64-pixel pad with no insets, x = 70 becomes 64 and maps to 256, and x = -5
      // becomes 0.
      if (nx < insets.left)
        sx = insets.left;
      else if (nx >= componentWidth - insets.right)
        sx = componentWidth - insets.right;
      else
        sx = nx;

      // The same clamp applied to y against the vertical range.
      if (ny < insets.top)
        sy = insets.top;
      else if (ny >= componentHeight - insets.bottom)
        sy = componentHeight - insets.bottom;
      else
        sy = ny;

      sliderX = sx;
      sliderY = sy;
      // The box is centred on the point, so at the edges half of it falls outside the pad.
      slider.setLocation(sx - sliderWidth / 2, sy - sliderHeight / 2);

      // our map
      map();

      // Positions are taken relative to the insets before the maps are applied.
      double nsx = sx - insets.left;
      double nsy = sy - insets.top;
      
      // calculate windowing parameters
      double vResult = nsy * vslope + vy_int;
      // Example on the default pad: a click at (16, 48) gives horizontal 16 * 4 = 64 and vertical
      // 48 * 8 = 384, sent as setContrast(384, 64).
      double hResult = nsx * hslope + hy_int;

      // With apply false the box moves without touching the image.
      if (owner.m_GeoImagePanel != null && apply)
          owner.m_GeoImagePanel.setContrast(vResult,hResult);

      return;
    }

    /**
     * Fills the whole component with its background colour; the marker label is painted as a child
     * afterwards. A graphics context that is not 2D leaves the area unfilled and writes a line to
     * standard error.
     */
    public synchronized void paintComponent(Graphics g)
    {
      Graphics2D g2 = null;
      
      if (g instanceof Graphics2D)
       {
        g2 = (Graphics2D)g;
        g2.setColor(getBackground());
        g2.fillRect(0, 0, super.getWidth(), super.getHeight());
      } 
      else
      {
        System.err.println("not a Graphic2D");
      }
      
      return;
    }

    public final void mouseEntered(MouseEvent e)
    {
      return;
    }

    public final void mouseExited(MouseEvent e)
    {
      return;
    }

    /**
     * The readout handlers act only after getOdometer has run. A press shows coordinates relative
     * to the insets, while release and move show raw component coordinates.
     */
    public void mousePressed(MouseEvent e)
    {
      Point p = e.getPoint();
      Insets insets = super.getInsets();
      
      if(odometer != null)
      {
        String s = " (" + (p.x - insets.left) + ", " + (p.y - insets.top) + ")";
        odometer.setText(s);
      }

      return;
    }

    public final void mouseReleased(MouseEvent e)
    {
      Point p = e.getPoint();
      
      if(odometer != null)
      {
        String s = " (" + p.x + ", " + p.y + ")";
        odometer.setText(s);
      }
      
      return;
    }

    public final void mouseClicked(MouseEvent e)
    {
      return;
    }

    public final void mouseMoved(MouseEvent e)
    {
      Point p = e.getPoint();
      
      if(odometer != null)
      {
        String s = " (" + p.x + ", " + p.y + ")";
        odometer.setText(s);
      }
      
      return;
    }

    /**
     * A drag reuses mousePressed, so the readout follows the pointer in coordinates relative to
     * the insets.
     */
    public final void mouseDragged(MouseEvent e)
    {
      mousePressed(e);
      
      return;
    }
  }
}
