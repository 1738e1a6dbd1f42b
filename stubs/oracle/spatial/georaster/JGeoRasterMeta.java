/*
 * Stand-in for the GeoRaster Java API's metadata object (oracle.spatial.georaster.JGeoRasterMeta),
 * which only the database's maker publishes. It reads the metadata that the folder database keeps
 * for an object: size, cell depth, blocking, pyramid, upper-left cell, palette and the georeference
 * of a world file (x = A*col + B*row + C, y = D*col + E*row + F at a cell's centre).
 */
package oracle.spatial.georaster;

import java.awt.image.IndexColorModel;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class JGeoRasterMeta
{
  static final String[] KEYS = {"rasterType", "rows", "columns", "bands", "cellDepth",
                                "rowBlockSize", "columnBlockSize", "bandBlockSize",
                                "maxPyramidLevel", "ultRow", "ultColumn"};

  /**
   * The georeference as cell coordinates of a model point, "c0 c1 c2" for c0 + c1*x + c2*y; ""
   * when the object has none.
   */
  public String rowNumerator    = "";
  public String columnNumerator = "";

  private final Properties m_props;

  JGeoRasterMeta(Properties props)
  {
    m_props = props;
    if (props.getProperty("worldFile") != null)
    {
      double[] w = worldFile();
      double a = w[0], d = w[1], b = w[2], e = w[3], c = w[4], f = w[5];
      double det = a * e - b * d;
      columnNumerator = ((b * f - e * c) / det) + " " + (e / det) + " " + (-b / det);
      rowNumerator    = ((d * c - a * f) / det) + " " + (-d / det) + " " + (a / det);
    }
  }

  /**
   * Name and value of everything the object's metadata holds.
   */
  public Object[][] makeTable()
  {
    List<Object[]> rows = new ArrayList<Object[]>();
    for (String key : KEYS)
      rows.add(new Object[] {key, m_props.getProperty(key)});
    if (m_props.getProperty("worldFile") != null)
    {
      rows.add(new Object[] {"worldFile", m_props.getProperty("worldFile")});
      rows.add(new Object[] {"rowNumerator", rowNumerator});
      rows.add(new Object[] {"columnNumerator", columnNumerator});
    }
    IndexColorModel palette = palette();
    if (palette != null)
      rows.add(new Object[] {"palette", palette.getMapSize() + " colours"});
    return rows.toArray(new Object[0][]);
  }

  public int getULTCol()
  {
    return get("ultColumn");
  }

  public int getULTRow()
  {
    return get("ultRow");
  }

  public double getX(int col, int row)
  {
    double[] w = worldFile();
    return w[0] * col + w[2] * row + w[4];
  }

  public double getY(int col, int row)
  {
    double[] w = worldFile();
    return w[1] * col + w[3] * row + w[5];
  }

  public String getCellDepthText()
  {
    return m_props.getProperty("cellDepth");
  }

  int get(String key)
  {
    return Integer.parseInt(m_props.getProperty(key));
  }

  /**
   * The world file's six values in its order A, D, B, E, C, F; plain cell coordinates when the
   * object has no georeference.
   */
  double[] worldFile()
  {
    String text = m_props.getProperty("worldFile");
    if (text == null)
      return new double[] {1, 0, 0, 1, 0, 0};
    String[] parts = text.trim().split("\\s+");
    double[] w = new double[6];
    for (int i = 0; i < 6; i++)
      w[i] = Double.parseDouble(parts[i]);
    return w;
  }

  IndexColorModel palette()
  {
    String text = m_props.getProperty("palette");
    if (text == null)
      return null;
    String[] parts = text.trim().split("\\s+");
    int[] argb = new int[parts.length];
    for (int i = 0; i < parts.length; i++)
      argb[i] = (int)Long.parseLong(parts[i], 16);
    return new IndexColorModel(8, argb.length, argb, 0, true, -1, java.awt.image.DataBuffer.TYPE_BYTE);
  }

  void check() throws SQLException
  {
    for (String key : KEYS)
    {
      try
      {
        if (!key.equals("rasterType") && !key.equals("cellDepth"))
          get(key);
        else if (m_props.getProperty(key) == null)
          throw new NumberFormatException();
      }
      catch (NumberFormatException e)
      {
        throw new SQLException("GeoRaster metadata has no valid " + key);
      }
    }
    if (JGeoRaster.dataType(getCellDepthText()) < 0)
      throw new SQLException("GeoRaster metadata has an unknown cell depth " + getCellDepthText());
  }
}
