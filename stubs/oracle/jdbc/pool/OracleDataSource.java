/*
 * Stand-in for the database driver's data source (oracle.jdbc.pool.OracleDataSource), which only
 * the database's maker publishes. It connects to the folder database named by the database name,
 * or by SERVICE_NAME= in a connect descriptor URL. Host, port and password are not checked.
 */
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.driver.FolderDatabase;

public class OracleDataSource
{
  private String m_databaseName;
  private String m_url;
  private String m_user;

  public void setDriverType(String driverType)
  {
  }

  public void setServerName(String serverName)
  {
  }

  public void setPortNumber(int port)
  {
  }

  public void setPassword(String password)
  {
  }

  public void setDatabaseName(String databaseName)
  {
    m_databaseName = databaseName;
  }

  public void setURL(String url)
  {
    m_url = url;
  }

  public void setUser(String user)
  {
    m_user = user;
  }

  public Connection getConnection() throws SQLException
  {
    String dbName = m_databaseName;
    if (m_url != null)
    {
      Matcher m = Pattern.compile("SERVICE_NAME=([^)\\s]+)", Pattern.CASE_INSENSITIVE).matcher(m_url);
      dbName = m.find() ? m.group(1) : null;
    }
    return FolderDatabase.connect(dbName, m_user);
  }
}
