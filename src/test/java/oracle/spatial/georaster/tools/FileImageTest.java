/*
 * Starts the viewer on an empty database folder and exercises what works on image files alone. It
 * covers the starting menus, toolbar, tree and tabs, and opening PNG, TIFF and GIF files into tree
 * nodes. It also drives the stretch, equalize, normalize, brightness, contrast and threshold
 * controls, checked by painting the image panel. The expected pixels follow from the values Gui
 * writes into its generated images. Every check that raises a message box also closes it through
 * Gui.answer, so later steps can open new dialogs.
 */
package oracle.spatial.georaster.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs on plain image files, from the program's start.
 */
class FileImageTest
{
  @TempDir
  File dir;
  Gui gui;

  @BeforeEach
  void start()
  {
    gui = new Gui(Gui.db(new File(dir, "db")));
  }

  @AfterEach
  void stop()
  {
    gui.close();
  }

  String label(GeoRasterTreeNode n)
  {
    JTree tree = gui.tree();
    // Asks the tree's own renderer for the component it would draw for the node, so the text is
    // the one the tree shows.
    return Gui.edt(() -> ((GeoTreeCellRenderer)((GeoTreeCellRenderer)tree.getCellRenderer())
                 .getTreeCellRendererComponent(tree, n, false, false, false, 0, false)).getText());
  }

  @Test
  void startShowsMenusToolbarsTreeAndTabs()
  {
    StringBuilder menus = new StringBuilder();
    // Each menu title is followed by a space, so the expected string ends in one.
    for (int i = 0; i < gui.tool.getJMenuBar().getMenuCount(); i++)
      menus.append(gui.tool.getJMenuBar().getMenu(i).getText()).append(' ');
    assertEquals("Rasters View Image Tools Help ", menus.toString());
    for (String tip : new String[] {GeoRasterTool.LOADFROMDB, GeoRasterTool.ZOOMOUT, GeoRasterTool.EQUALIZE,
                                    GeoRasterTool.EXPORT2FILE, GeoRasterTool.ABOUT})
      assertTrue(Gui.edt(() -> Gui.find(gui.tool, javax.swing.JButton.class, b -> tip.equals(b.getToolTipText())) != null));
    assertEquals("Brightness:", Gui.edt(() -> Gui.find(gui.tool, javax.swing.JLabel.class, l -> l.getText().endsWith(":")).getText()));

    GeoRasterTreeNode root = (GeoRasterTreeNode)gui.tree().getModel().getRoot();
    assertEquals("Rasters List", label(root));
    assertEquals("GEORASTER OBJECTS", label((GeoRasterTreeNode)root.getChildAt(0)));
    assertEquals("RASTER FILES", label((GeoRasterTreeNode)root.getChildAt(1)));
    JTree tree = gui.tree();
    // The tree must be registered with the shared tooltip manager for the row tooltip below to be
    // asked for on hover.
    assertTrue(Gui.edt(() -> java.util.Arrays.asList(tree.getMouseListeners()).contains(ToolTipManager.sharedInstance())));
    java.awt.Rectangle row = Gui.edt(() -> tree.getRowBounds(1));
    // A synthetic move event five pixels inside row 1's bounds asks the tree for that row's
    // tooltip.
    assertEquals("GEORASTER OBJECTS", Gui.edt(() -> tree.getToolTipText(
        new MouseEvent(tree, MouseEvent.MOUSE_MOVED, 0, 0, row.x + 5, row.y + 5, 0, false))));
    JTabbedPane tabs = gui.find(JTabbedPane.class);
    assertEquals("Raster MetaData", tabs.getTitleAt(0) + " " + tabs.getTitleAt(1));
    // With nothing loaded the export item stays disabled.
    assertFalse(gui.menu(GeoRasterTool.EXPORT2FILE).isEnabled());
  }

  @Test
  void retrieveFromFileListsAndShowsEachFormat() throws Exception
  {
    File png = Gui.rgb(dir, "rgb.png", "png", 64, 48);
    File tif = Gui.grey16(dir, 60, 40);
    File gif = Gui.palette(dir);
    for (File f : new File[] {png, tif, gif})
    {
      gui.openFile(f);
      // The node can appear after the chooser returns, so this polls for a file node with exactly
      // that path.
      Gui.waitFor("the file node", () -> gui.path(n -> n.getType() == GeoRasterTreeNode.FILE
                                                    && f.getPath().equals(n.getFilePath())) != null);
      assertEquals("FILE: " + f.getPath(), label((GeoRasterTreeNode)gui.path(n -> f.getPath().equals(n.getFilePath())).getLastPathComponent()));
    }
    // The last file opened, the GIF, is what the panel shows now.
    BufferedImage shot = gui.shot();
    assertEquals(0x303030, shot.getRGB(2, 1) & 0xffffff);   // palette index 3
    // Pixel (39, 29) has index (39 + 29) % 16 = 4, grey 64, against index 0 at the origin.
    assertTrue(Gui.red(shot, 39, 29) > Gui.red(shot, 0, 0));

    gui.select(gui.path(n -> png.getPath().equals(n.getFilePath())));
    shot = gui.shot();
    // Red at (10, 5) is 4*10 = 40 and green is 3*5 = 15.
    assertEquals(40, Gui.red(shot, 10, 5));
    assertEquals(15, shot.getRGB(10, 5) >> 8 & 0xff);

    gui.select(gui.path(n -> tif.getPath().equals(n.getFilePath())));
    shot = gui.shot();
    // Samples rise by 100 per column, so red must grow from left to right.
    assertTrue(Gui.red(shot, 59, 0) > Gui.red(shot, 30, 0) && Gui.red(shot, 30, 0) > Gui.red(shot, 0, 0));

    File bad = new File(dir, "bad.png");
    Files.write(bad.toPath(), "not an image".getBytes());
    gui.openFile(bad);
    assertEquals("Can't load image", Gui.answer("OK"));
    // An unreadable file adds no node to the tree.
    assertNull(gui.path(n -> bad.getPath().equals(n.getFilePath())));
  }

  /**
   * A grey image whose top three quarters are 10 and the rest 200.
   */
  File twoValued() throws Exception
  {
    // Rows 0 to 29 are 30 of 40 rows, so the value 10 covers three quarters of the pixels, which
    // the equalize check relies on.
    BufferedImage b = new BufferedImage(40, 40, BufferedImage.TYPE_BYTE_GRAY);
    for (int y = 0; y < 40; y++)
      for (int x = 0; x < 40; x++)
        b.getRaster().setSample(x, y, 0, y < 30 ? 10 : 200);
    return Gui.write(b, "png", new File(dir, "two.png"));
  }

  @Test
  void imageMenuEnhancesTheFileImage() throws Exception
  {
    gui.openFile(Gui.rgb(dir, "rgb.png", "png", 64, 48));
    gui.toolbar(GeoRasterTool.AUTOMATIC_LINEAR_STRETCH);
    BufferedImage shot = gui.shot();
    assertEquals(0, shot.getRGB(63, 0) & 0xff);             // blue 137..200 onto 0..255
    assertEquals(255, shot.getRGB(0, 47) >> 8 & 0xff);      // green 0..141

    gui.click(GeoRasterTool.MANUAL_LINEAR_STRETCH);
    GeoRasterTool.GeoLinearStretchDialog d = Gui.showing(GeoRasterTool.GeoLinearStretchDialog.class);
    // An empty field and a blank one are both reported as missing.
    Gui.edt(() -> { d.m_min.setText(""); d.m_max.setText(" "); });
    Gui.press(d, "OK");
    assertEquals("Missing values for : Min value, Max value", Gui.answer("OK"));
    // A non-numeric maximum passes the missing-values check and is refused as invalid.
    Gui.edt(() -> { d.m_min.setText("0"); d.m_max.setText("x"); });
    Gui.press(d, "OK");
    assertEquals("Values are invalid", Gui.answer("OK"));
    Gui.edt(() -> d.m_max.setText("128"));
    Gui.press(d, "OK");
    Gui.waitFor("the dialog to close", () -> !d.isShowing());
    assertEquals(128, Gui.red(gui.shot(), 16, 0));           // 64 of 0..128

    gui.click(GeoRasterTool.PIECEWISE);
    assertEquals(128, Gui.red(gui.shot(), 8, 0), 1);         // 32 stretched to 33, then 32->128, 64->112

    gui.click(GeoRasterTool.RESET);
    // Reset returns to the raw values: red at x = 25 is 4*25 = 100.
    assertEquals(100, Gui.red(gui.shot(), 25, 0));

    gui.openFile(twoValued());
    gui.click(GeoRasterTool.EQUALIZE);
    shot = gui.shot();
    assertEquals(191, Gui.red(shot, 5, 5));                  // a cumulative share of 3/4
    // 200 is the highest value, so its cumulative share is 1 and it maps to 255.
    assertEquals(255, Gui.red(shot, 5, 35));
    gui.toolbar(GeoRasterTool.NORMALIZE);
    assertEquals(171, Gui.red(gui.shot(), 5, 5), 2);         // 3/4 of a normal curve of mean 128, deviation 64

    // A four-band image with red 100 + x across 50 columns and full alpha.
    BufferedImage argb = new BufferedImage(50, 10, BufferedImage.TYPE_4BYTE_ABGR);
    for (int x = 0; x < 50; x++)
      for (int y = 0; y < 10; y++)
        argb.setRGB(x, y, 0xff000000 | (100 + x) << 16 | 50 << 8 | 60);
    gui.openFile(Gui.write(argb, "png", new File(dir, "argb.png")));
    gui.toolbar(GeoRasterTool.AUTOMATIC_LINEAR_STRETCH);
    shot = gui.shot();
    assertEquals(255, Gui.red(shot, 49, 0));                 // red 100..149 onto 0..255
    gui.toolbar(GeoRasterTool.NORMALIZE);
    assertEquals(58, Gui.red(gui.shot(), 5, 0), 2);          // a share of 6/50 of the normal curve
  }

  @Test
  void brightnessContrastAndThresholdChangeTheImage() throws Exception
  {
    gui.openFile(Gui.rgb(dir, "rgb.png", "png", 64, 48));
    // The three sliders are taken in the order they sit in their shared parent, used below as
    // brightness, contrast and threshold.
    JSlider[] sliders = new JSlider[3];
    Gui.edt(() ->
    {
      int i = 0;
      for (java.awt.Component c : Gui.find(gui.tool, JSlider.class, s -> true).getParent().getComponents())
        if (c instanceof JSlider)
          sliders[i++] = (JSlider)c;
    });

    Gui.edt(() -> sliders[0].setValue(40));
    // Red at x = 2 is 8, and a brightness of 40 raises it to 48.
    assertEquals(48, Gui.red(gui.shot(), 2, 0));
    gui.click(GeoRasterTool.BRIGHTNESS_INCREASE);
    // The asserted values imply each increase or decrease moves brightness by 20.
    assertEquals(68, Gui.red(gui.shot(), 2, 0));
    gui.click(GeoRasterTool.BRIGHTNESS_DECREASE);
    gui.click(GeoRasterTool.BRIGHTNESS_DECREASE);
    assertEquals(28, Gui.red(gui.shot(), 2, 0));
    gui.click(GeoRasterTool.BRIGHTNESS_RESET);
    // Reset removes the offset, leaving the raw 8.
    assertEquals(8, Gui.red(gui.shot(), 2, 0));

    Gui.edt(() -> sliders[1].setValue(128));                // window 128 around 128
    // A window of 128 around 128 maps 64..192 onto 0..256, so red 100 becomes (100 - 64) * 2 = 72.
    assertEquals(72, Gui.red(gui.shot(), 25, 0));
    assertEquals(32, Gui.red(gui.shot(), 20, 0));             // 80 * 2 - 128
    // Red 180 at x = 45 gives (180 - 64) * 2 = 232.
    assertEquals(232, Gui.red(gui.shot(), 45, 0));
    gui.click(GeoRasterTool.CONTRAST_RESET);
    assertEquals(100, Gui.red(gui.shot(), 25, 0));
    gui.click(GeoRasterTool.CONTRAST_INCREASE);
    gui.click(GeoRasterTool.CONTRAST_INCREASE);               // window 216: 20..236 onto 0..256
    // (100 - 20) * 256 / 216 is 94.8, truncated to 94.
    assertEquals(94, Gui.red(gui.shot(), 25, 0));
    gui.click(GeoRasterTool.CONTRAST_DECREASE);
    // One decrease widens the window by 20, from 216 to 236.
    assertEquals(236, (int)Gui.edt(() -> gui.find(GeoImagePanel.class).getContrast()));
    gui.click(GeoRasterTool.CONTRAST_RESET);
    GeoRasterTool.GeoContrastMenuItem pad = Gui.edt(() -> Gui.find(gui.menu(GeoRasterTool.CONTRAST_INCREASE).getParent(),
                                                                   GeoRasterTool.GeoContrastMenuItem.class, x -> true));
    // Pressing the contrast pad item at (32, 16) sets contrast 128, giving the same 72 as the
    // slider case above.
    Gui.mouse(pad, java.awt.event.MouseEvent.MOUSE_PRESSED, 32, 16, 1, java.awt.event.MouseEvent.BUTTON1);
    assertEquals(72, Gui.red(gui.shot(), 25, 0));
    assertEquals(128, (int)Gui.edt(() -> gui.find(GeoImagePanel.class).getContrast()));
    gui.click(GeoRasterTool.RESET);

    Gui.edt(() -> sliders[2].setValue(50));
    // With a threshold of 50, red 48 at x = 12 drops to 0 while red 52 at x = 13 stays.
    assertEquals(0, Gui.red(gui.shot(), 12, 0));
    assertEquals(52, Gui.red(gui.shot(), 13, 0));
    gui.click(GeoRasterTool.THRESHOLD_INCREASE);
    // After one increase, red 68 at x = 17 also drops to 0.
    assertEquals(0, Gui.red(gui.shot(), 17, 0));
    gui.click(GeoRasterTool.THRESHOLD_RESET);
    // Reset restores the raw 48 at x = 12.
    assertEquals(48, Gui.red(gui.shot(), 12, 0));
  }

  @Test
  void paletteImageTakesOnlyBrightness() throws Exception
  {
    gui.openFile(Gui.palette(dir));
    gui.toolbar(GeoRasterTool.AUTOMATIC_LINEAR_STRETCH);
    // Stretching and thresholding are both refused for a palette image, with the same message.
    assertEquals(GeoImagePanel.PSEUDOCOLOR_ERROR, Gui.answer("OK"));
    gui.click(GeoRasterTool.THRESHOLD_INCREASE);
    assertEquals(GeoImagePanel.PSEUDOCOLOR_ERROR, Gui.answer("OK"));
    gui.click(GeoRasterTool.BRIGHTNESS_INCREASE);
    assertEquals(0x242424, gui.shot().getRGB(1, 0) & 0xffffff);   // palette colour 16 + 20
  }

  @Test
  void importerTakesTheOpenFileAboutAndTheDatabaseDialogs() throws Exception
  {
    File png = Gui.rgb(dir, "rgb.png", "png", 8, 8);
    gui.openFile(png);
    Gui.waitFor("the file node", () -> gui.path(n -> png.getPath().equals(n.getFilePath())) != null);

    gui.click(GeoRasterTool.IMPORT2DB);
    GeoImporterDialog importer = Gui.showing(GeoImporterDialog.class);
    assertEquals(png.getPath(), importer.m_rfileName.getText());
    Gui.press(importer, "OK");
    // The importer opens with the open file's path filled in, so only the other required fields
    // are listed as missing.
    assertEquals("Missing values for : User ID, Password, Image table name, Column name, rdt name", Gui.answer("OK"));
    Gui.press(importer, "Cancel");
    Gui.waitFor("the importer to close", () -> !importer.isShowing());

    gui.click(GeoRasterTool.LOADFROMDB);
    GeoDBDialog db = Gui.showing(GeoDBDialog.class);
    // The host field is cleared so that it joins the missing list.
    Gui.edt(() -> db.m_hostName.setText(""));
    Gui.press(db, "OK");
    assertEquals("Missing values for : Host name, User ID, Password", Gui.answer("OK"));
    Gui.press(db, "Cancel");
    Gui.waitFor("the dialog to close", () -> !db.isShowing());

    gui.toolbar(GeoRasterTool.ABOUT);
    // The about box is matched on a fragment of its message.
    assertTrue(Gui.answer("OK").contains("GeoRasterViewer"));
  }
}
