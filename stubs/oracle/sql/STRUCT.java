/*
 * Stand-in for the database driver's object value (oracle.sql.STRUCT), which only the database's
 * maker publishes. A GeoRaster object of the folder database: the object's folder (its place in
 * the raster data table, which holds its cells) and its metadata, null for an object that was
 * initialized and holds no data.
 */
package oracle.sql;

import java.io.File;
import java.util.Properties;

public class STRUCT extends Datum
{
  public final File       m_dir;
  public final Properties m_metadata;

  public STRUCT(File dir, Properties metadata)
  {
    super(dir);
    m_dir = dir;
    m_metadata = metadata;
  }

  public String getRasterDataTable()
  {
    return m_dir.getParentFile().getName();
  }

  public long getRasterId()
  {
    return Long.parseLong(m_dir.getName());
  }

  /**
   * Raster type, spatial extent, raster data table, raster id and metadata, in this order.
   */
  public Datum[] getOracleAttributes()
  {
    Properties m = m_metadata;
    return new Datum[] {
      m == null ? null : new Datum(m.getProperty("rasterType")),
      m == null || m.getProperty("worldFile") == null ? null : new Datum(m.getProperty("worldFile")),
      new Datum(getRasterDataTable()),
      new Datum(getRasterId()),
      m == null ? null : new Datum(m)};
  }
}
