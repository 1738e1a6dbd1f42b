/*
 * Checks the export dialog against two rasters that are imported into a file-backed database
 * before each test. One is a 200 by 160 RGB image with a world file, stored in 64-pixel blocks;
 * the other is a 30 by 20 16-bit grey image without one. Each test shows one object and fills in
 * and confirms the dialog. It then reads back the written image and world file, or the message box
 * the dialog raised instead.
 */
package oracle.spatial.georaster.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.JLabel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tools > Export to file of a raster stored in the database.
 */
class ExportTest
{
  @TempDir
  File dir;
  Gui gui;

  @BeforeEach
  void start() throws Exception
  {
    gui = new Gui(Gui.db(new File(dir, "db"), "IMAGES/RASTER/RDT_1/1", "GREY/RASTER/RDT_2/1"));
    // Each import ends in a message box, which is answered before the next import dialog is
    // opened.
    gui.importFile("images", "1", "rdt_1", Gui.rgb(dir, "rgb.png", "png", 200, 160), Gui.world(dir, "rgb.pgw"), "64");
    Gui.answer("OK");
    gui.importFile("grey", "1", "rdt_2", Gui.grey16(dir, 30, 20), null, null);
    Gui.answer("OK");
  }

  @AfterEach
  void stop()
  {
    gui.close();
  }

  /**
   * Exports through the dialog, with a world file when one is named, and returns the dialog's
   * label of the area.
   */
  String export(String type, String name, String world)
  {
    gui.click(GeoRasterTool.EXPORT2FILE);
    GeoExporterDialog d = Gui.showing(GeoExporterDialog.class);
    // The area label is read on the event thread after the fields are filled, since it reports the
    // window and pyramid level the export will use.
    String area = Gui.edt(() ->
    {
      d.m_fileType.setSelectedItem(type);
      // A null name leaves the field blank, which the dialog later refuses as a missing value.
      d.m_fileName.setText(name == null ? "" : new File(dir, name).getPath());
      d.m_wfileType.setSelectedItem(world == null ? "" : "WORLDFILE");
      d.m_wfileName.setText(world == null ? "" : new File(dir, world).getPath());
      return Gui.find(d, JLabel.class, l -> l.getText().contains("level")).getText();
    });
    Gui.press(d, "OK");
    return area;
  }

  String world(String name) throws Exception
  {
    // Runs of whitespace, line ends included, collapse to single spaces so a six-line world file
    // compares as one line.
    return new String(Files.readAllBytes(new File(dir, name).toPath())).replaceAll("\\s+", " ").trim();
  }

  @Test
  void wholeRasterAsPngWithWorldFileAtLevelZero() throws Exception
  {
    gui.show("images");
    assertEquals("Whole raster, pyramid level = 0", export("PNG", "out", "out.pgw"));
    assertEquals("The GeoRaster object is exported to the file successfully,\n The file is "
                 + new File(dir, "out").getPath() + ".png", Gui.answer("OK"));
    BufferedImage png = ImageIO.read(new File(dir, "out.png"));
    assertEquals(200, png.getWidth());
    assertEquals(160, png.getHeight());
    // Source pixel (10, 5) had red 4*10 = 40, green 3*5 = 15 and blue 200 - 10 = 190, together
    // 0x280fbe.
    assertEquals(0x280fbe, png.getRGB(10, 5) & 0xffffff);
    // At level 0 the exported world file keeps the imported pixel size and origin.
    assertEquals("2.0 0.0 0.0 -2.0 1000.0 5000.0", world("out.pgw"));
  }

  @Test
  void rectangleAtAZoomedOutLevelAsJpeg() throws Exception
  {
    gui.show("images");
    gui.click(GeoRasterTool.ZOOMOUT);
    gui.fetched();
    // The drag runs from (30, 20) back to (10, 8) on the zoomed-out image, and the label keeps
    // press-then-release order.
    Gui.mouse(gui.image(), MouseEvent.MOUSE_PRESSED, 30, 20, 1, MouseEvent.BUTTON1);
    Gui.mouse(gui.image(), MouseEvent.MOUSE_DRAGGED, 10, 8, 0, MouseEvent.BUTTON1);
    Gui.mouse(gui.image(), MouseEvent.MOUSE_RELEASED, 10, 8, 1, MouseEvent.BUTTON1);
    assertEquals("Window = (30, 20) - (10, 8), pyramid level = 1", export("JPEG", "part", "part.jgw"));
    Gui.answer("OK");

    BufferedImage jpg = ImageIO.read(new File(dir, "part.jpg"));
    // Cells 10 to 30 and 8 to 20, both inclusive, give 21 by 13.
    assertEquals(21, jpg.getWidth());
    assertEquals(13, jpg.getHeight());
    int rgb = jpg.getRGB(5, 5);                                   // level-1 cell (15, 13): level 0 (30, 26)
    // Level-0 pixel (30, 26) had red 120, green 78 and blue 170, and the tolerance of 8 allows for
    // JPEG loss.
    assertEquals(120, rgb >> 16 & 0xff, 8);
    assertEquals(78, rgb >> 8 & 0xff, 8);
    assertEquals(170, rgb & 0xff, 8);
    // Level 1 doubles the pixel size to 4. Cell (10, 8) covers level-0 pixels 20-21 and rows
    // 16-17, whose centre gives 1000 + 20.5*2 = 1041 and 5000 - 16.5*2 = 4967.
    assertEquals("4.0 0.0 0.0 -4.0 1041.0 4967.0", world("part.jgw"));
  }

  @Test
  void blankFileNameIsRefusedCancelWritesNoFileAndAFailedWriteIsReported() throws Exception
  {
    gui.show("grey");
    export("PNG", null, null);
    assertEquals("Missing values for : File name", Gui.answer("OK"));
    // The refusal leaves the dialog open, so the same dialog is found again and reused.
    GeoExporterDialog d = Gui.showing(GeoExporterDialog.class);
    Gui.edt(() -> d.m_fileName.setText(new File(dir, "cancelled").getPath()));
    Gui.press(d, "Cancel");
    Gui.waitFor("the dialog to close", () -> !d.isShowing());
    // Any name starting with the cancelled name counts, whatever extension the export would have
    // added.
    String[] left = dir.list((f, n) -> n.startsWith("cancelled"));
    assertEquals(0, left.length, String.join(",", left));
    // The subdirectory is never created, so writing into it fails.
    export("PNG", "missing/out", null);
    assertEquals("Can't export GeoRaster object to the file", Gui.answer("OK"));
  }
}
