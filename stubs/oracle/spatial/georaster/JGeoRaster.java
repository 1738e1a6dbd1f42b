/*
 * Stand-in for the GeoRaster Java API's raster object (oracle.spatial.georaster.JGeoRaster), which
 * only the database's maker publishes. It reads an object of the folder database: its metadata,
 * and its cells, kept in the file cells.bin of the object's folder (row by row, each cell's bands
 * side by side, big-endian, in the cell depth's width). A cell at pyramid level L stands for the
 * 2^L by 2^L level-0 cells whose first one it is.
 */
package oracle.spatial.georaster;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.SQLException;

import javax.media.jai.RenderedOp;

import oracle.sql.STRUCT;

public class JGeoRaster
{
  static final String[] DEPTHS = {"8BIT_U", "16BIT_U", "16BIT_S", "32BIT_S", "32BIT_REAL", "64BIT_REAL"};
  static final int[]    TYPES  = {DataBuffer.TYPE_BYTE, DataBuffer.TYPE_USHORT, DataBuffer.TYPE_SHORT,
                                  DataBuffer.TYPE_INT, DataBuffer.TYPE_FLOAT, DataBuffer.TYPE_DOUBLE};

  private final STRUCT         m_geor;
  private final JGeoRasterMeta m_meta;
  private boolean              m_viewerUse = false;

  private JGeoRaster(STRUCT geor)
  {
    m_geor = geor;
    m_meta = geor.m_metadata == null ? null : new JGeoRasterMeta(geor.m_metadata);
  }

  public static JGeoRaster load(STRUCT geor)
  {
    return new JGeoRaster(geor);
  }

  public int getRasterId()
  {
    return (int)m_geor.getRasterId();
  }

  public JGeoRasterMeta getMetadataObject()
  {
    return m_meta;
  }

  public Dimension getGeometricDimension()
  {
    return new Dimension(m_meta.get("columns"), m_meta.get("rows"));
  }

  public int getNumBands()
  {
    return m_meta.get("bands");
  }

  public int getMaxPyramidLevel()
  {
    return m_meta.get("maxPyramidLevel");
  }

  // A block never exceeds the raster at that level.
  public int getRowBlockSize(int level)
  {
    return Math.min(m_meta.get("rowBlockSize"), Math.max(1, m_meta.get("rows") >> level));
  }

  public int getColumnBlockSize(int level)
  {
    return Math.min(m_meta.get("columnBlockSize"), Math.max(1, m_meta.get("columns") >> level));
  }

  public int getTotalRowBlocks()
  {
    return (m_meta.get("rows") + getRowBlockSize(0) - 1) / getRowBlockSize(0);
  }

  public int getTotalColumnBlocks()
  {
    return (m_meta.get("columns") + getColumnBlockSize(0) - 1) / getColumnBlockSize(0);
  }

  public void checkXSchema(Connection conn) throws SQLException
  {
    if (m_meta == null)
      throw new SQLException("GeoRaster object has no metadata");
    m_meta.check();
  }

  public void setViewerUse(boolean viewerUse)
  {
    m_viewerUse = viewerUse;
  }

  /**
   * The cells of the inclusive window at the pyramid level. For the viewer, bands 1 to 3 become
   * red, green and blue and a single band grey; a palette keeps its colours.
   */
  public RenderedImage getRasterImage(Connection conn, int level, int firstColumn, int firstRow,
                                      int lastColumn, int lastRow) throws SQLException
  {
    try
    {
      return image(level, firstColumn, firstRow, lastColumn, lastRow, m_viewerUse);
    }
    catch (IOException e)
    {
      throw new SQLException("Can't read the raster data of GeoRaster object", e);
    }
  }

  BufferedImage image(int level, int firstColumn, int firstRow, int lastColumn, int lastRow,
                      boolean display) throws IOException
  {
    WritableRaster cells = readCells(level, firstColumn, firstRow, lastColumn, lastRow);
    int bands = !display ? cells.getNumBands() : (cells.getNumBands() >= 3 ? 3 : 1);
    int[] bandList = new int[bands];
    for (int b = 0; b < bands; b++)
      bandList[b] = b;
    BufferedImage image = RenderedOp.createImage(m_meta.palette(), cells.getDataBuffer().getDataType(),
                                                 bands, cells.getWidth(), cells.getHeight());
    image.getRaster().setRect(cells.createChild(0, 0, cells.getWidth(), cells.getHeight(), 0, 0, bandList));
    return image;
  }

  /**
   * All bands of the inclusive window at the pyramid level, in the type of the cell depth.
   */
  public WritableRaster readCells(int level, int firstColumn, int firstRow, int lastColumn, int lastRow)
    throws IOException
  {
    int type = dataType(m_meta.getCellDepthText());
    int size = DataBuffer.getDataTypeSize(type) / 8;
    int bands = getNumBands();
    int factor = 1 << level;
    int width = lastColumn - firstColumn + 1;
    int height = lastRow - firstRow + 1;
    int[] offsets = new int[bands];
    for (int b = 0; b < bands; b++)
      offsets[b] = b;
    WritableRaster out = Raster.createWritableRaster(
        new PixelInterleavedSampleModel(type, width, height, bands, width * bands, offsets), null);

    byte[] row = new byte[m_meta.get("columns") * bands * size];
    ByteBuffer buffer = ByteBuffer.wrap(row);
    try (RandomAccessFile in = new RandomAccessFile(new File(m_geor.m_dir, "cells.bin"), "r"))
    {
      for (int y = 0; y < height; y++)
      {
        in.seek((long)(firstRow + y) * factor * row.length);
        in.readFully(row);
        for (int x = 0; x < width; x++)
          for (int b = 0; b < bands; b++)
          {
            int at = (((firstColumn + x) * factor) * bands + b) * size;
            double v;
            switch (type)
            {
              case DataBuffer.TYPE_BYTE:   v = buffer.get(at) & 0xff; break;
              case DataBuffer.TYPE_USHORT: v = buffer.getShort(at) & 0xffff; break;
              case DataBuffer.TYPE_SHORT:  v = buffer.getShort(at); break;
              case DataBuffer.TYPE_INT:    v = buffer.getInt(at); break;
              case DataBuffer.TYPE_FLOAT:  v = buffer.getFloat(at); break;
              default:                     v = buffer.getDouble(at); break;
            }
            out.setSample(x, y, b, v);
          }
      }
    }
    return out;
  }

  /**
   * Writes the level-0 cells of an image into the object's folder.
   */
  static void writeCells(File dir, Raster cells, String cellDepth) throws IOException
  {
    int type = dataType(cellDepth);
    int bands = cells.getNumBands();
    ByteBuffer row = ByteBuffer.allocate(cells.getWidth() * bands * DataBuffer.getDataTypeSize(type) / 8);
    try (OutputStream out = new java.io.BufferedOutputStream(new FileOutputStream(new File(dir, "cells.bin"))))
    {
      for (int y = 0; y < cells.getHeight(); y++)
      {
        row.clear();
        for (int x = 0; x < cells.getWidth(); x++)
          for (int b = 0; b < bands; b++)
          {
            int cx = cells.getMinX() + x, cy = cells.getMinY() + y;
            switch (type)
            {
              case DataBuffer.TYPE_BYTE:   row.put((byte)cells.getSample(cx, cy, b)); break;
              case DataBuffer.TYPE_USHORT:
              case DataBuffer.TYPE_SHORT:  row.putShort((short)cells.getSample(cx, cy, b)); break;
              case DataBuffer.TYPE_INT:    row.putInt(cells.getSample(cx, cy, b)); break;
              case DataBuffer.TYPE_FLOAT:  row.putFloat(cells.getSampleFloat(cx, cy, b)); break;
              default:                     row.putDouble(cells.getSampleDouble(cx, cy, b)); break;
            }
          }
        out.write(row.array());
      }
    }
  }

  // The image data type that holds a cell depth, -1 for an unknown one.
  static int dataType(String cellDepth)
  {
    for (int i = 0; i < DEPTHS.length; i++)
      if (DEPTHS[i].equals(cellDepth))
        return TYPES[i];
    return -1;
  }
}
