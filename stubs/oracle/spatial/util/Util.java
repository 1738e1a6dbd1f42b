/*
 * Stand-in for the spatial library's connection helper (oracle.spatial.util.Util), which only the
 * database's maker publishes: it connects to the folder database of that name.
 */
package oracle.spatial.util;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.driver.FolderDatabase;

public class Util
{
  public static Connection connect(String host, String dbName, String port, String user,
                                   String password, String driverType, int cacheSize)
    throws SQLException
  {
    return FolderDatabase.connect(dbName, user);
  }
}
