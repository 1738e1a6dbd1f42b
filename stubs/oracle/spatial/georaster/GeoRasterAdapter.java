/*
 * Stand-in for the GeoRaster Java API's file adapter (oracle.spatial.georaster.GeoRasterAdapter),
 * which only the database's maker publishes. It loads an image file (whatever javax.imageio reads)
 * and its world file into an object of the folder database, and exports an object's cells to an
 * image file (through javax.imageio) with a world file.
 */
package oracle.spatial.georaster;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import oracle.sql.STRUCT;

public class GeoRasterAdapter
{
  static final int DEFAULT_BLOCK_SIZE = 512;

  /**
   * Stores the image's cells as the raster data of geor and returns the object with its metadata,
   * which the caller then stores in the row; null when the file can't be read. param may hold
   * "blocksize=(rows,columns,bands)".
   */
  public static STRUCT loadFromFile(String type, String fileName, String worldFileType,
                                    String worldFileName, String param, STRUCT geor,
                                    Connection conn) throws IOException
  {
    BufferedImage image;
    try
    {
      image = ImageIO.read(new File(fileName));
    }
    catch (IOException e)
    {
      return null;
    }
    if (image == null)
      return null;
    // A 16-bit BMP packs 5- and 6-bit samples into one ushort: store its colour model's 8-bit RGB.
    if (image.getSampleModel() instanceof SinglePixelPackedSampleModel
        && image.getSampleModel().getDataType() == DataBuffer.TYPE_USHORT)
    {
      BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
      rgb.createGraphics().drawImage(image, 0, 0, null);
      image = rgb;
    }

    SampleModel sm = image.getSampleModel();
    int rows = image.getHeight(), columns = image.getWidth(), bands = sm.getNumBands();
    String depth;
    if (sm.getDataType() == DataBuffer.TYPE_FLOAT)
      depth = "32BIT_REAL";
    else if (sm.getDataType() == DataBuffer.TYPE_DOUBLE)
      depth = "64BIT_REAL";
    else if (sm.getDataType() == DataBuffer.TYPE_SHORT)
      depth = "16BIT_S";
    else if (sm.getSampleSize(0) <= 8)
      depth = "8BIT_U";
    else if (sm.getSampleSize(0) <= 16)
      depth = "16BIT_U";
    else
      depth = "32BIT_S";

    int[] block = {DEFAULT_BLOCK_SIZE, DEFAULT_BLOCK_SIZE, bands};
    Matcher m = Pattern.compile("blocksize=\\((\\d+),(\\d+),(\\d+)\\)")
                       .matcher(param == null ? "" : param.replace(" ", ""));
    if (m.find())
      for (int i = 0; i < 3; i++)
        block[i] = Math.max(1, Integer.parseInt(m.group(i + 1)));
    block[0] = Math.min(block[0], rows);
    block[1] = Math.min(block[1], columns);
    block[2] = Math.min(block[2], bands);

    // The coarsest level is the first whose whole raster fits in one block, or the last that keeps
    // a cell in each direction.
    int maxLevel = 0;
    while (((rows >> maxLevel) > block[0] || (columns >> maxLevel) > block[1])
           && (rows >> (maxLevel + 1)) > 0 && (columns >> (maxLevel + 1)) > 0)
      maxLevel++;

    Properties p = new Properties();
    p.setProperty("rasterType", bands == 1 ? "20001" : "21001");
    p.setProperty("rows", "" + rows);
    p.setProperty("columns", "" + columns);
    p.setProperty("bands", "" + bands);
    p.setProperty("cellDepth", depth);
    p.setProperty("rowBlockSize", "" + block[0]);
    p.setProperty("columnBlockSize", "" + block[1]);
    p.setProperty("bandBlockSize", "" + block[2]);
    p.setProperty("maxPyramidLevel", "" + maxLevel);
    p.setProperty("ultRow", "0");
    p.setProperty("ultColumn", "0");

    if (image.getColorModel() instanceof IndexColorModel)
    {
      IndexColorModel icm = (IndexColorModel)image.getColorModel();
      StringBuilder palette = new StringBuilder();
      for (int i = 0; i < icm.getMapSize(); i++)
        palette.append(Integer.toHexString(icm.getRGB(i))).append(' ');
      p.setProperty("palette", palette.toString().trim());
    }

    if (worldFileName != null)
    {
      String[] values = new String(Files.readAllBytes(new File(worldFileName).toPath())).trim().split("\\s+");
      StringBuilder world = new StringBuilder();
      for (int i = 0; i < 6; i++)
        world.append(Double.parseDouble(values[i])).append(' ');
      p.setProperty("worldFile", world.toString().trim());
    }

    JGeoRaster.writeCells(geor.m_dir, image.getRaster(), depth);
    return new STRUCT(geor.m_dir, p);
  }

  /**
   * Writes the cells of the window and pyramid level that storageParameter names
   * ("pLevel=L,window=(x1,y1,x2,y2)", the whole raster at level 0 when null) to fileName plus the
   * file type's extension, and a world file for that window when worldFileName is given.
   */
  public static void exportFromDB(String fileType, String fileName, String worldFileType,
                                  String worldFileName, String storageParameter, STRUCT geor,
                                  Connection conn) throws Exception
  {
    JGeoRaster jgeor = JGeoRaster.load(geor);
    jgeor.checkXSchema(conn);
    int level = 0;
    int[] window = {0, 0, jgeor.getGeometricDimension().width - 1, jgeor.getGeometricDimension().height - 1};
    if (storageParameter != null)
    {
      Matcher m = Pattern.compile("pLevel=(\\d+),window=\\((\\d+),(\\d+),(\\d+),(\\d+)\\)")
                         .matcher(storageParameter.replace(" ", ""));
      if (!m.find())
        throw new IllegalArgumentException("Invalid storage parameter " + storageParameter);
      level = Integer.parseInt(m.group(1));
      for (int i = 0; i < 4; i++)
        window[i] = Integer.parseInt(m.group(i + 2));
    }
    int firstColumn = Math.min(window[0], window[2]), lastColumn = Math.max(window[0], window[2]);
    int firstRow = Math.min(window[1], window[3]), lastRow = Math.max(window[1], window[3]);

    String[] types = {"TIFF", "JPEG", "PNG", "BMP"};
    String[] formats = {"tiff", "jpeg", "png", "bmp"};
    String[] extensions = {"tif", "jpg", "png", "bmp"};
    int t = java.util.Arrays.asList(types).indexOf(fileType);
    BufferedImage image = jgeor.image(level, firstColumn, firstRow, lastColumn, lastRow, false);
    if (!ImageIO.write(image, formats[t], new File(fileName + "." + extensions[t])))
      throw new IOException("A " + fileType + " file can't hold these cells");

    if (worldFileName != null)
    {
      double[] w = jgeor.getMetadataObject().worldFile();
      int factor = 1 << level;
      double col = firstColumn * factor + (factor - 1) / 2.0;
      double row = firstRow * factor + (factor - 1) / 2.0;
      try (PrintWriter out = new PrintWriter(worldFileName))
      {
        out.println(w[0] * factor);
        out.println(w[1] * factor);
        out.println(w[2] * factor);
        out.println(w[3] * factor);
        out.println(w[0] * col + w[2] * row + w[4]);
        out.println(w[1] * col + w[3] * row + w[5]);
      }
    }
  }
}
