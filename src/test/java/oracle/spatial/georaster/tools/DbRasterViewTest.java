/*
 * Imports an RGB raster with a world file and a 16-bit grey raster, both with 64-cell blocks,
 * before each test. Each test then shows them through the tree and checks the status line, pixels
 * in the image area, the side tables and menu states. The actions covered are zoom, scroll, cell
 * values, block lines, enhancements, refresh and delete. The EMPTY object exists only as a folder,
 * so selecting it takes the error path. Every action that fetches cells is followed by
 * gui.fetched() before anything is checked.
 */
package oracle.spatial.georaster.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JColorChooser;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Showing rasters stored in the database: image, metadata, layers, zoom, cell values, block lines,
 * enhancements, refresh and delete.
 */
class DbRasterViewTest
{
  @TempDir
  File dir;
  File db;
  Gui gui;

  @BeforeEach
  void start() throws Exception
  {
    db = Gui.db(new File(dir, "db"), "IMAGES/RASTER/RDT_1/1", "GREY/RASTER/RDT_2/1", "EMPTY/RASTER/RDT_3/1");
    gui = new Gui(db);
    gui.importFile("images", "1", "rdt_1", Gui.rgb(dir, "rgb.png", "png", 200, 160), Gui.world(dir, "rgb.pgw"), "64");
    // Each import's success message is dismissed before the next step.
    Gui.answer("OK");
    gui.importFile("grey", "1", "rdt_2", Gui.grey16(dir, 300, 200), null, "64");
    Gui.answer("OK");
  }

  @AfterEach
  void stop()
  {
    gui.close();
  }

  JTable table(Class<? extends java.awt.Component> panel)
  {
    // Searches inside the given panel for the first table, on the event thread.
    return Gui.edt(() -> Gui.find(gui.find(panel), JTable.class, t -> true));
  }

  int level()
  {
    // Reads the current pyramid level from the image panel on the event thread.
    return Gui.edt(() -> gui.find(GeoImagePanel.class).getPLevel());
  }

  void move(int x, int y)
  {
    Gui.mouse(gui.image(), MouseEvent.MOUSE_MOVED, x, y, 0, MouseEvent.NOBUTTON);
  }

  @Test
  void selectingARasterShowsItsImageMetadataAndLayers() throws Exception
  {
    gui.show("images");
    // A newly shown raster starts at level 0 with the cursor at cell 0, 0.
    assertEquals("    [pyramid level = 0]\t[col = 0, row = 0]\t[x = 0, y = 0]", gui.status());
    assertEquals(0x280fbe, gui.shot().getRGB(10, 5) & 0xffffff);
    String metadata = Gui.rows(table(GeoMetaDataPanel.class));
    assertTrue(metadata.contains("rows|160\ncolumns|200\nbands|3\ncellDepth|8BIT_U\n"), metadata);
    assertTrue(metadata.contains("maxPyramidLevel|2\n"), metadata);
    assertEquals("1|0\n2|1\n3|2\n", Gui.rows(table(GeoLayerMappingPanel.class)));
    assertTrue(gui.menu(GeoRasterTool.ZOOMOUT).isEnabled() && gui.menu(GeoRasterTool.OVERVIEW).isEnabled()
               && gui.menu(GeoRasterTool.REFRESHRASTER).isEnabled() && gui.menu(GeoRasterTool.EXPORT2FILE).isEnabled());
    // At level 0 there is no finer level, so Zoom In is off.
    assertFalse(gui.menu(GeoRasterTool.ZOOMIN).isEnabled());

    // EMPTY has a folder but no metadata, so selecting it raises an error and leaves the metadata
    // table empty.
    gui.select(gui.path(n -> n.getType() == GeoRasterTreeNode.OBJECT && n.m_tableName.equals("empty")));
    assertEquals("Can't retrieve metadata of GeoRaster object from DB", Gui.answer("OK"));
    assertEquals("", Gui.rows(table(GeoMetaDataPanel.class)));
  }

  @Test
  void zoomOverviewAndRefreshFromMenuToolbarPopupAndDoubleClicks() throws Exception
  {
    gui.show("images");
    // Zooming is reached by menu, toolbar, popup and double clicks, and each fetch is awaited
    // before the level is read.
    gui.click(GeoRasterTool.ZOOMOUT);
    gui.fetched();
    assertEquals(1, level());
    assertEquals(0x501eb4, gui.shot().getRGB(10, 5) & 0xffffff);    // cell (20, 10)
    gui.toolbar(GeoRasterTool.ZOOMOUT);
    gui.fetched();
    assertEquals(2, level());
    // Level 2 is the top pyramid level here, so Zoom Out is disabled.
    assertFalse(gui.menu(GeoRasterTool.ZOOMOUT).isEnabled());
    gui.popup(gui.image(), 5, 5, GeoRasterTool.ZOOMIN);
    gui.fetched();
    assertEquals(1, level());
    // A left double click zooms in, and a right double click zooms out.
    Gui.mouse(gui.image(), MouseEvent.MOUSE_RELEASED, 20, 20, 2, MouseEvent.BUTTON1);
    gui.fetched();
    assertEquals(0, level());
    assertFalse(gui.menu(GeoRasterTool.ZOOMIN).isEnabled());
    Gui.mouse(gui.image(), MouseEvent.MOUSE_RELEASED, 20, 20, 2, MouseEvent.BUTTON3);
    gui.fetched();
    assertEquals(1, level());
    // Overview jumps from level 1 to the top level.
    gui.click(GeoRasterTool.OVERVIEW);
    gui.fetched();
    assertEquals(2, level());
    assertEquals(0xa03ca0, gui.shot().getRGB(10, 5) & 0xffffff);    // cell (40, 20)
    // Refreshing the raster returns it to level 0.
    gui.toolbar(GeoRasterTool.REFRESHRASTER);
    gui.fetched();
    assertEquals(0, level());
  }

  @Test
  void scrollingFetchesTheWindowInView() throws Exception
  {
    new File(db, "ORCL/SCOTT/WIDE/RASTER/RDT_4/1").mkdirs();
    // A raster 2000 cells wide does not fit the view, so the first fetch starts at column 0.
    gui.importFile("wide", "1", "rdt_4", Gui.grey16(dir, 2000, 20), null, null);
    Gui.answer("OK");
    gui.show("wide");
    assertEquals(0, gui.image().m_oriPixX);
    JScrollPane pane = gui.find(GeoImagePanel.class).m_scrollPane;
    Gui.edt(() -> pane.getHorizontalScrollBar().setValue(1200));
    gui.fetched();
    // After the fetch, the image's origin column follows the scroll position.
    assertEquals(1200, gui.image().m_oriPixX);
  }

  @Test
  void cellValuesAndLayerMappingPanels() throws Exception
  {
    gui.show("grey");
    gui.click(GeoRasterTool.SHOWCELLVALUE);
    assertTrue(gui.find(GeoCellValuePanel.class).isShowing());
    move(30, 20);
    // The grey raster has no world file, so the status line has no x, y part.
    assertEquals("    [pyramid level = 0]\t[col = 30, row = 20]", gui.status());
    assertEquals("Layer|Value\n1|3020\n", Gui.rows(table(GeoCellValuePanel.class)));
    gui.click(GeoRasterTool.ZOOMOUT);
    gui.fetched();
    move(30, 20);
    // At level 1 the same screen spot covers a different cell, so the value changes.
    assertEquals("Layer|Value\n1|6040\n", Gui.rows(table(GeoCellValuePanel.class)));

    gui.show("images");
    move(10, 5);
    // The RGB raster has a world file, so world coordinates follow the cell position.
    assertEquals("    [pyramid level = 0]\t[col = 10, row = 5]\t[x = 1020.0, y = 4990.0]", gui.status());
    assertEquals("Layer|Value\n1|40\n2|15\n3|190\n", Gui.rows(table(GeoCellValuePanel.class)));

    gui.click(GeoRasterTool.SHOWLAYERMAPPING);
    assertTrue(gui.find(GeoLayerMappingPanel.class).isShowing());
    // Turning cell values off hides only their panel; the layer mapping panel stays until its own
    // second click.
    gui.click(GeoRasterTool.SHOWCELLVALUE);
    assertFalse(gui.find(GeoCellValuePanel.class).isVisible());
    assertTrue(gui.find(GeoLayerMappingPanel.class).isShowing());
    gui.click(GeoRasterTool.SHOWLAYERMAPPING);
    assertFalse(gui.find(GeoLayerMappingPanel.class).isShowing());
  }

  @Test
  void blockLinesAndTheirColour() throws Exception
  {
    gui.show("images");
    // Pixel just left of the first block edge, before any lines are drawn.
    assertEquals(0xfc7889, gui.shot().getRGB(63, 40) & 0xffffff);
    gui.click(GeoRasterTool.SHOWBLOCKLINE);
    // With block lines on, column 64 and row 128 lie on edges of the 64-cell blocks and are drawn
    // white.
    assertEquals(0xffffff, gui.shot().getRGB(64, 40) & 0xffffff);
    assertEquals(0xffffff, gui.shot().getRGB(40, 128) & 0xffffff);
    gui.click(GeoRasterTool.BLOCKLINECOLOR);
    JColorChooser chooser = Gui.showing(JColorChooser.class);
    Gui.edt(() -> chooser.setColor(Color.RED));
    Gui.press(chooser, "OK");
    // The new colour shows up after the chooser closes, so the test polls the pixel.
    Gui.waitFor("the colour to apply", () -> (gui.shot().getRGB(64, 40) & 0xffffff) == 0xff0000);
  }

  @Test
  void enhancementsOnTheSixteenBitRaster() throws Exception
  {
    gui.show("grey");
    gui.toolbar(GeoRasterTool.AUTOMATIC_LINEAR_STRETCH);
    assertEquals(128, Gui.red(gui.shot(), 150, 0));             // 15000 of 0..30098 onto 0..256
    // RESET clears the stretch, so the brightness change starts from the plain image.
    gui.click(GeoRasterTool.RESET);
    gui.click(GeoRasterTool.BRIGHTNESS_INCREASE);
    assertEquals(120, Gui.red(gui.shot(), 1, 0));                // 100 converted to a byte, plus 20
    // The threshold is applied on top of the raised brightness.
    gui.click(GeoRasterTool.THRESHOLD_INCREASE);
    assertEquals(0, Gui.red(gui.shot(), 0, 0));
    assertEquals(25, Gui.red(gui.shot(), 0, 5));
  }

  void deleteFromDB(TreePath path)
  {
    // The path is scrolled into view first so that its bounds are on screen; the row is then
    // right-clicked and Delete from DB picked from the popup.
    java.awt.Rectangle row = Gui.edt(() -> { gui.tree().scrollPathToVisible(path); return gui.tree().getPathBounds(path); });
    gui.popup(gui.tree(), row.x + 5, row.y + 5, GeoRasterJTreePanel.DELETEFROMDB);
  }

  @Test
  void refreshListDeleteFromListAndDeleteFromDB() throws Exception
  {
    gui.show("images");
    File added = new File(db, "ORCL/SCOTT/GREY/RASTER/RDT_2/9");
    added.mkdirs();
    File other = new File(db, "ORCL/MDSYS/GREY/RASTER/RDT_2/1");
    other.mkdirs();
    // Refresh re-reads every listed user and picks up the newly added id 9.
    gui.click(GeoRasterTool.REFRESH);
    assertNotNull(gui.path(n -> n.getType() == GeoRasterTreeNode.OBJECT && n.m_rasterID.equals("9")));

    // Selecting EMPTY raises its metadata error, which is dismissed.
    gui.select(gui.path(n -> n.getType() == GeoRasterTreeNode.OBJECT && n.m_tableName.equals("empty")));
    Gui.answer("OK");
    // Deleting from the list removes only the node; the object's folder stays.
    gui.click(GeoRasterTool.DELETEFROMLIBRARY);
    assertNull(gui.path(n -> n.getType() == GeoRasterTreeNode.OBJECT && n.m_tableName.equals("empty")));
    assertTrue(new File(db, "ORCL/SCOTT/EMPTY/RASTER/RDT_3/1").isDirectory());

    File grey = new File(db, "ORCL/SCOTT/GREY/RASTER/RDT_2/1");
    TreePath path = gui.path(n -> n.getType() == GeoRasterTreeNode.OBJECT && n.m_schema.equals("mdsys"));
    gui.select(path);
    Gui.answer("OK");
    // Deleting the mdsys object removes only its folder, not scott's GREY object with the same id.
    deleteFromDB(path);
    assertFalse(other.exists());
    assertTrue(grey.exists());
    deleteFromDB(gui.path(n -> n.getType() == GeoRasterTreeNode.OBJECT && n.m_tableName.equals("grey") && n.m_rasterID.equals("1")));
    assertFalse(grey.exists());
    assertNull(gui.path(n -> n.getType() == GeoRasterTreeNode.OBJECT && n.m_tableName.equals("grey") && n.m_rasterID.equals("1")));
    // After refresh the object deleted from the database stays gone, while the one removed only
    // from the list comes back.
    gui.click(GeoRasterTool.REFRESH);
    assertNull(gui.path(n -> n.getType() == GeoRasterTreeNode.OBJECT && n.m_tableName.equals("grey") && n.m_rasterID.equals("1")));
    assertNotNull(gui.path(n -> n.getType() == GeoRasterTreeNode.OBJECT && n.m_tableName.equals("empty")));

    File orcl = new File(db, "ORCL"), moved = new File(db, "MOVED");
    // Renaming the instance folder makes the database unreachable, so the delete fails, the node
    // stays, and refresh reports an error.
    assertTrue(orcl.renameTo(moved));
    TreePath images = gui.path(n -> n.getType() == GeoRasterTreeNode.OBJECT && n.m_tableName.equals("images"));
    gui.select(images);
    Gui.answer("OK");
    deleteFromDB(images);
    assertEquals("Can't delete GeoRaster object from DB", Gui.answer("OK"));
    assertNotNull(gui.path(n -> n.getType() == GeoRasterTreeNode.OBJECT && n.m_tableName.equals("images")));
    gui.click(GeoRasterTool.REFRESH);
    assertEquals("Can't retrieve GeoRaster objects from DB", Gui.answer("OK"));
  }
}
