/*
 * Drives the tool's import and retrieve dialogs end to end against a database laid out as folders
 * under a temporary directory. It then checks the stored files, the tree, the messages shown and
 * the properties files the tool keeps. Each test starts with fresh folders for two raster objects
 * and a new tool window, which is closed afterwards. Messages raised by the tool are answered and
 * read back as text.
 */
package oracle.spatial.georaster.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Connecting, listing the rasters and importing image files, through the database stand-in.
 */
class DatabaseTest
{
  /**
   * Start of the success message; the raster id is appended, so a text ending in 2 means the
   * object got id 2.
   */
  static final String LOADED = "The GeoRaster object is loaded into DB successfully,\n Raster id is ";

  @TempDir
  File dir;
  File db;
  Gui gui;

  @BeforeEach
  void start()
  {
    // Creates object IMAGES with RDT_1 id 1 and object GREY with RDT_2 id 7; imports can only
    // target objects that already exist here.
    db = Gui.db(new File(dir, "db"), "IMAGES/RASTER/RDT_1/1", "GREY/RASTER/RDT_2/7");
    gui = new Gui(db);
  }

  @AfterEach
  void stop()
  {
    gui.close();
  }

  static Properties load(File f) throws Exception
  {
    Properties p = new Properties();
    try (FileInputStream in = new FileInputStream(f))
    {
      p.load(in);
    }
    return p;
  }

  /**
   * Fills and submits the import dialog, then presses the given button on the message that follows
   * and returns that message's text.
   */
  String importFile(String table, String rid, String rdt, File image, File world, String block, String button)
  {
    gui.importFile(table, rid, rdt, image, world, block);
    return Gui.answer(button);
  }

  @Test
  void importStoresTheFilesAndKeepsTheValues() throws Exception
  {
    File png = Gui.rgb(dir, "rgb.png", "png", 64, 48);
    // The first import, with a world file, goes into the existing id 1.
    assertEquals(LOADED + "1", importFile("images", "1", "rdt_1", png, Gui.world(dir, "rgb.pgw"), null, "OK"));
    // An empty raster id makes the tool assign one, here 2, and the cells are stored in that new
    // object's folder.
    assertEquals(LOADED + "2", importFile("images", "", "rdt_1", png, null, null, "OK"));
    assertTrue(new File(db, "ORCL/SCOTT/IMAGES/RASTER/RDT_1/2/cells.bin").isFile());
    // The block size text "128,64" sets the row and column block sizes, as the metadata check
    // below confirms.
    assertEquals(LOADED + "7", importFile("grey", "7", "rdt_2", Gui.grey16(dir, 300, 200), null, "128,64", "OK"));

    Properties rgb = load(new File(db, "ORCL/SCOTT/IMAGES/RASTER/RDT_1/1/metadata.properties"));
    // A 64 by 48 PNG is stored as 48 rows and 64 columns of three unsigned 8-bit bands, together
    // with the world file's six values.
    assertEquals("48 64 3 8BIT_U 2.0 0.0 0.0 -2.0 1000.0 5000.0", rgb.getProperty("rows") + " " + rgb.getProperty("columns") + " "
                 + rgb.getProperty("bands") + " " + rgb.getProperty("cellDepth") + " " + rgb.getProperty("worldFile"));
    Properties grey = load(new File(db, "ORCL/SCOTT/GREY/RASTER/RDT_2/7/metadata.properties"));
    // The 16-bit grey image keeps its cell depth, the given block sizes are stored, and each band
    // forms its own block.
    assertEquals("16BIT_U 128 64 1 3", grey.getProperty("cellDepth") + " " + grey.getProperty("rowBlockSize") + " "
                 + grey.getProperty("columnBlockSize") + " " + grey.getProperty("bandBlockSize") + " "
                 + grey.getProperty("maxPyramidLevel"));

    // The importer writes its last values to a properties file in the working directory. The last
    // import's values must be there, and the password must not.
    Properties kept = load(new File("GeoRasterToolImporter.properties"));
    assertEquals("grey raster 7 rdt_2 scott ORCL", kept.getProperty("m_imageTable") + " " + kept.getProperty("m_columnName") + " "
                 + kept.getProperty("m_rasterID") + " " + kept.getProperty("m_rdtName") + " "
                 + kept.getProperty("m_userId") + " " + kept.getProperty("m_DBName"));
    assertFalse(kept.toString().contains("tiger"));
    // Reopening the import dialog must show the kept table and raster id.
    gui.click(GeoRasterTool.IMPORT2DB);
    GeoImporterDialog d = Gui.showing(GeoImporterDialog.class);
    assertEquals("grey 7", d.m_imageTable.getText() + " " + d.m_rasterID.getText());
    Gui.press(d, "Cancel");
  }

  @Test
  void importRefusesUnknownObjectsAndAsksBeforeOverwriting() throws Exception
  {
    File png = Gui.rgb(dir, "rgb.png", "png", 16, 16);
    File grey = Gui.grey16(dir, 20, 10);
    // Id 2 does not exist for IMAGES yet, so an explicit id is refused.
    assertEquals("No existing GeoRaster Object with specified RDT name and RID",
                 importFile("images", "2", "rdt_1", png, null, null, "OK"));
    // After a refused or cancelled import the dialog stays open and must be cancelled.
    Gui.press(Gui.showing(GeoImporterDialog.class), "Cancel");

    assertEquals(LOADED + "1", importFile("images", "1", "rdt_1", png, null, null, "OK"));
    File cells = new File(db, "ORCL/SCOTT/IMAGES/RASTER/RDT_1/1/cells.bin");
    long before = cells.length();

    // Overwriting id 1 asks first, and Cancel must leave the stored cells unchanged.
    assertTrue(importFile("images", "1", "rdt_1", grey, null, null, "Cancel").startsWith("An existing georaster object"));
    Gui.press(Gui.showing(GeoImporterDialog.class), "Cancel");
    assertEquals(before, cells.length());
    // Closing the warning by its window instead of a button must also count as declining.
    gui.importFile("images", "1", "rdt_1", grey, null, null);
    JOptionPane warning = Gui.showing(JOptionPane.class);
    Window w = Gui.edt(() -> SwingUtilities.getWindowAncestor(warning));
    SwingUtilities.invokeLater(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
    Gui.waitFor("the warning to close", () -> !warning.isShowing());
    Gui.press(Gui.showing(GeoImporterDialog.class), "Cancel");
    assertEquals(before, cells.length());
    // The stored row count is still the 16 of the first image, not the 10 of the grey one.
    assertEquals("16", load(new File(cells.getParentFile(), "metadata.properties")).getProperty("rows"));
  }

  @Test
  void importIntoAMissingDatabaseCannotConnect() throws Exception
  {
    gui.click(GeoRasterTool.IMPORT2DB);
    GeoImporterDialog d = Gui.showing(GeoImporterDialog.class);
    // Fields are set on the event thread, as Swing requires.
    Gui.edt(() ->
    {
      // NODB has no folder under db, so the connection fails.
      d.m_DBName.setText("NODB");
      d.m_userId.setText("scott");
      d.m_password.setText("tiger");
      d.m_imageTable.setText("images");
      d.m_columnName.setText("raster");
      d.m_rasterID.setText("1");
      d.m_rdtName.setText("rdt_1");
      d.m_rfileName.setText("x.png");
    });
    Gui.press(d, "OK");
    assertEquals("Can't make a connection to DB", Gui.answer("OK"));
  }

  @Test
  void retrieveListsEveryObjectAndKeepsTheConnectionValues() throws Exception
  {
    // Adds a second object for scott, one for the mdsys schema, and a second instance TEST holding
    // its own object.
    new File(db, "ORCL/SCOTT/IMAGES/RASTER/RDT_1/3").mkdirs();
    new File(db, "ORCL/MDSYS/IMAGES/RASTER/RDT_5/2").mkdirs();
    new File(dir, "db/TEST/SCOTT/T/R/RDT/1").mkdirs();
    gui.retrieve("ORCL", "scott");
    // The tree is filled after retrieve returns, so the test waits for the node to appear.
    Gui.waitFor("the user node", () -> gui.path(n -> n.getType() == GeoRasterTreeNode.DBUSER) != null);
    gui.retrieve("TEST", "scott");
    Gui.waitFor("the second instance", () -> gui.path(n -> n.getType() == GeoRasterTreeNode.INSTANCE && n.m_dbName.equals("TEST")) != null);

    GeoRasterTreeNode instance = (GeoRasterTreeNode)gui.path(n -> n.getType() == GeoRasterTreeNode.INSTANCE).getLastPathComponent();
    // The renderer labels an instance by host, port and database name.
    assertEquals("DATABASE INSTANCE@localhost::1521::ORCL", Gui.edt(() -> ((GeoTreeCellRenderer)((GeoTreeCellRenderer)gui.tree().getCellRenderer())
        .getTreeCellRendererComponent(gui.tree(), instance, false, false, false, 0, false)).getText()));
    // Two instances, ORCL and TEST, sit under the database node.
    assertEquals(2, instance.getParent().getChildCount());
    StringBuilder tree = new StringBuilder();
    for (java.util.Enumeration<?> e = ((GeoRasterTreeNode)instance.getChildAt(0)).preorderEnumeration(); e.hasMoreElements();)
    {
      GeoRasterTreeNode n = (GeoRasterTreeNode)e.nextElement();
      tree.append(n.getLevel()).append(' ').append(n).append('\n');
    }
    // Depth-first listing of the ORCL user. Level 3 is the user and level 4 the schemas, followed
    // by tables, columns and objects, with each object shown by its RDT name and raster id.
    assertEquals("3 scott\n4 mdsys\n5 images\n6 raster\n7 RDT=rdt_5 RasterID=2  \n"
                 + "4 scott\n5 grey\n6 raster\n7 RDT=rdt_2 RasterID=7  \n5 images\n6 raster\n"
                 + "7 RDT=rdt_1 RasterID=1  \n7 RDT=rdt_1 RasterID=3  \n", tree.toString());

    // The tool keeps the last connection values, without the password, and the connection dialog
    // opens with them.
    Properties kept = load(new File("GeoRasterTool.properties"));
    assertEquals("TEST scott localhost 1521", kept.getProperty("m_DBName") + " " + kept.getProperty("m_userId") + " "
                 + kept.getProperty("m_hostName") + " " + kept.getProperty("m_port"));
    assertFalse(kept.toString().contains("tiger"));
    gui.click(GeoRasterTool.LOADFROMDB);
    assertEquals("TEST", Gui.showing(GeoDBDialog.class).m_DBName.getText());
    Gui.press(Gui.showing(GeoDBDialog.class), "Cancel");

    // Retrieving from an instance without a folder fails with a message.
    gui.retrieve("NODB", "scott");
    assertEquals("Can't make a connection to DB", Gui.answer("OK"));
  }
}
