/*
 * Stand-in for the spatial database server and its JDBC driver, which can't be had here. A
 * database is the folder <root>/<DBNAME> (root: system property georaster.db, default
 * georaster-db in the working directory). A GeoRaster object is the folder
 * <DBNAME>/<OWNER>/<TABLE>/<COLUMN>/<RDT>/<RASTERID>: its file metadata.properties is the object
 * stored in the table's row (none: an object that was initialized and holds no data), its file
 * cells.bin the raster data. Connections, statements and result sets answer exactly the SQL that
 * the viewer sends; anything else throws SQLException.
 */
package oracle.jdbc.driver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.georaster.JGeoRaster;
import oracle.sql.STRUCT;

/**
 * Imitates the database by mapping each SQL text the viewer sends, matched by the patterns below,
 * onto folders and files under the database folder. Connections, statements and result sets are
 * dynamic proxies over the JDBC interfaces, so any method they do not handle throws
 * SQLFeatureNotSupportedException where a real driver would serve it.
 */
public class FolderDatabase
{
  private static final int     CI    = Pattern.CASE_INSENSITIVE;
  private static final Pattern WHERE = Pattern.compile(
      "a\\.\\w+\\.rasterid ?= ?(\\?|\\d+) and a\\.\\w+\\.rasterdatatable ?= ?(\\?|'[^']*')", CI);
  private static final Pattern TABLE = Pattern.compile("(?:from|update) (\\S+) a ", CI);
  private static final Pattern SYSDATA = Pattern.compile(
      "select owner, ?table_name, ?column_name, ?raster_id, ?rdt_table_name from all_sdo_geor_sysdata"
      + " order by owner, ?table_name, ?column_name, ?raster_id", CI);
  private static final Pattern GETID = Pattern.compile("select sdo_geor\\.getid\\((\\w+)\\) from (\\S+) a where ", CI);
  private static final Pattern CELL = Pattern.compile(
      "select sdo_geor\\.getcellvalue\\((\\w+),\\?,\\?,\\?,\\?\\) from (\\S+) a where ", CI);
  private static final Pattern SELECT = Pattern.compile("select (\\w+) from (\\S+) a where ", CI);
  private static final Pattern UPDATE = Pattern.compile("update (\\S+) a set a\\.(\\w+) ?= ?\\? where ", CI);
  private static final Pattern DELETE = Pattern.compile("delete from (\\S+) a where ", CI);
  private static final Pattern INSERT = Pattern.compile(
      "begin insert into (\\S+) ?\\((\\w+)\\) values ?\\(mdsys\\.sdo_geor\\.init\\('([^']*)'\\)\\)"
      + " returning \\w+ into \\?; ?end;", CI);
  private static final Pattern REINIT = Pattern.compile(
      "declare geor sdo_georaster; begin .*geor:=sdo_geor\\.init\\('([^']*)', ?(\\d+)\\); ?"
      + "update (\\S+) a set a\\.(\\w+)=geor .*", CI);

  private final File   m_db;
  private final String m_user;

  private FolderDatabase(File db, String user)
  {
    m_db = db;
    m_user = user;
  }

  /**
   * A connection to the database folder of that name as that user; SQLException when the folder
   * does not exist.
   */
  public static Connection connect(String dbName, String user) throws SQLException
  {
    File root = new File(System.getProperty("georaster.db", "georaster-db"));
    if (dbName == null || dbName.trim().length() == 0 || !new File(root, dbName.trim().toUpperCase()).isDirectory())
      throw new SQLException("ORA-12514: unknown database " + dbName);
    final FolderDatabase db = new FolderDatabase(new File(root, dbName.trim().toUpperCase()), user.trim().toUpperCase());
    return (Connection)proxy(Connection.class, (p, m, a) ->
    {
      switch (m.getName())
      {
        case "prepareStatement":
        case "prepareCall":      return db.statement((String)a[0]);
        case "close":
        // Commit, rollback and auto-commit do nothing here: each write reaches the files when it
        // executes, so a rollback undoes nothing, unlike a real transaction.
        case "commit":
        case "rollback":
        case "setAutoCommit":    return null;
        default:                 throw new SQLFeatureNotSupportedException(m.getName());
      }
    });
  }

  private static Object proxy(final Class<?> type, final InvocationHandler handler)
  {
    return Proxy.newProxyInstance(FolderDatabase.class.getClassLoader(), new Class<?>[] {type}, (p, m, a) ->
    {
      switch (m.getName())
      {
        case "equals":   return p == a[0];
        case "hashCode": return System.identityHashCode(p);
        case "toString": return type.getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(p));
        default:         return handler.invoke(p, m, a);
      }
    });
  }

  /**
   * A statement that keeps its bound values and, after a PL/SQL block, its OUT object.
   */
  private Object statement(final String text)
  {
    final String sql = text.replaceAll("\\s+", " ").trim();
    final Map<Integer, Object> params = new HashMap<Integer, Object>();
    final STRUCT[] out = new STRUCT[1];
    return proxy(OracleCallableStatement.class, (p, m, a) ->
    {
      switch (m.getName())
      {
        case "setLong":
        case "setInt":
        case "setString":
        case "setObject":            params.put((Integer)a[0], a[1]); return null;
        case "registerOutParameter":
        case "close":                return null;
        case "getSTRUCT":            return out[0];
        case "executeQuery":         return execute(sql, params, out);
        // execute always reports false, even for a query, where JDBC returns true when the first
        // result is a result set; executeUpdate and addBatch are not handled at all.
        case "execute":              execute(sql, params, out); return false;
        default:                     throw new SQLFeatureNotSupportedException(m.getName());
      }
    });
  }

  private Object execute(String sql, Map<Integer, Object> params, STRUCT[] out) throws SQLException
  {
    List<Object[]> rows = new ArrayList<Object[]>();
    String label = "";
    Matcher m, where = WHERE.matcher(sql), table = TABLE.matcher(sql);
    File object = null;
    if (where.find() && table.find())
    {
      String[] values = new String[2];
      for (int i = 0; i < 2; i++)
      {
        values[i] = where.group(i + 1);
        if (values[i].equals("?"))
          values[i] = String.valueOf(params.get(sql.substring(0, where.start(i + 1)).replaceAll("[^?]", "").length() + 1));
        values[i] = values[i].replace("'", "");
      }
      String column = sql.substring(where.start() + 2, sql.indexOf('.', where.start() + 2));
      object = object(table.group(1), column, values[1], Long.parseLong(values[0]));
    }

    try
    {
      if (SYSDATA.matcher(sql).matches())
        rows = sysdata();
      else if ((m = GETID.matcher(sql)).lookingAt() && object != null)
      {
        if (object.isDirectory())
        {
          Properties metadata = load(object).m_metadata;
          rows.add(new Object[] {metadata == null ? null : metadata.getProperty("id")});
        }
      }
      else if ((m = CELL.matcher(sql)).lookingAt() && object != null)
      {
        if (object.isDirectory())
        {
          int level = ((Number)params.get(1)).intValue();
          int row = ((Number)params.get(2)).intValue();
          int col = ((Number)params.get(3)).intValue();
          rows.add(new Object[] {JGeoRaster.load(load(object)).readCells(level, col, row, col, row)
                                           .getSampleDouble(0, 0, ((Number)params.get(4)).intValue())});
        }
      }
      else if ((m = SELECT.matcher(sql)).lookingAt() && object != null)
      {
        label = m.group(1).toUpperCase();
        if (object.isDirectory())
          rows.add(new Object[] {load(object)});
      }
      else if ((m = UPDATE.matcher(sql)).lookingAt() && object != null)
      {
        STRUCT geor = (STRUCT)params.get(1);
        if (object.isDirectory())
          try (OutputStream file = new FileOutputStream(new File(object, "metadata.properties")))
          {
            geor.m_metadata.store(file, "GeoRaster object");
          }
      }
      else if ((m = DELETE.matcher(sql)).lookingAt() && object != null)
      {
        clear(object);
        object.delete();
      }
      else if ((m = INSERT.matcher(sql)).matches())
      {
        File rdt = new File(new File(table(m.group(1)), m.group(2).toUpperCase()), m.group(3).toUpperCase());
        long id = 1;
        String[] ids = rdt.list();
        for (int i = 0; ids != null && i < ids.length; i++)
          if (ids[i].matches("\\d+"))
            id = Math.max(id, Long.parseLong(ids[i]) + 1);
        new File(rdt, "" + id).mkdirs();
        out[0] = load(new File(rdt, "" + id));
      }
      else if ((m = REINIT.matcher(sql)).matches())
      {
        object = object(m.group(3), m.group(4), m.group(1), Long.parseLong(m.group(2)));
        if (!object.isDirectory())
          throw new SQLException("ORA-01403: no data found");
        clear(object);
        out[0] = load(object);
      }
      else
        throw new SQLException("ORA-00900: invalid SQL statement: " + sql);
    }
    catch (IOException e)
    {
      throw new SQLException(e.toString(), e);
    }
    return resultSet(new String[] {label}, rows);
  }

  // The table's folder; a table named without a schema belongs to the connecting user.
  private File table(String name)
  {
    String[] parts = name.toUpperCase().split("\\.");
    return parts.length == 2 ? new File(new File(m_db, parts[0]), parts[1]) : new File(new File(m_db, m_user), parts[0]);
  }

  private File object(String table, String column, String rdt, long rasterId)
  {
    return new File(new File(new File(table(table), column.toUpperCase()), rdt.toUpperCase()), "" + rasterId);
  }

  // Removes the object's metadata and cells.
  private static void clear(File object)
  {
    File[] files = object.listFiles();
    for (int i = 0; files != null && i < files.length; i++)
      files[i].delete();
  }

  private static STRUCT load(File object) throws IOException
  {
    File file = new File(object, "metadata.properties");
    if (!file.isFile())
      return new STRUCT(object, null);
    Properties metadata = new Properties();
    try (InputStream in = new FileInputStream(file))
    {
      metadata.load(in);
    }
    return new STRUCT(object, metadata);
  }

  // One row per object: owner, table, column, raster id and raster data table.
  private List<Object[]> sysdata()
  {
    List<Object[]> rows = new ArrayList<Object[]>();
    for (File owner : dirs(m_db))
      for (File table : dirs(owner))
        for (File column : dirs(table))
          for (File rdt : dirs(column))
            for (File object : dirs(rdt))
              if (object.getName().matches("\\d+"))
                rows.add(new Object[] {owner.getName(), table.getName(), column.getName(),
                                       Long.valueOf(object.getName()), rdt.getName()});
    rows.sort(Comparator.comparing((Object[] r) -> (String)r[0]).thenComparing(r -> (String)r[1])
                        .thenComparing(r -> (String)r[2]).thenComparing(r -> (Long)r[3]));
    return rows;
  }

  private static List<File> dirs(File parent)
  {
    List<File> dirs = new ArrayList<File>();
    File[] files = parent.listFiles(File::isDirectory);
    if (files != null)
      dirs.addAll(Arrays.asList(files));
    return dirs;
  }

  private static Object resultSet(final String[] labels, final List<Object[]> rows)
  {
    final int[] at = {-1};
    return proxy(OracleResultSet.class, (p, m, a) ->
    {
      String name = m.getName();
      if (name.equals("next"))
        return ++at[0] < rows.size();
      if (name.equals("close"))
        return null;
      // Only getters with one argument are served, so wasNull and getMetaData throw.
      if (!name.startsWith("get") || a == null || a.length != 1)
        throw new SQLFeatureNotSupportedException(name);
      // A column label other than the selected one finds index -1 and fails with an array index
      // error rather than an SQLException, as does any getter called before next.
      int column = a[0] instanceof String ? Arrays.asList(labels).indexOf(((String)a[0]).toUpperCase()) : (Integer)a[0] - 1;
      Object v = rows.get(at[0])[column];
      Class<?> t = m.getReturnType();
      if (t == String.class)
        return v == null ? null : v.toString();
      if (t == Object.class)
        return v;
      Number n = v == null ? 0 : (Number)v;
      if (t == int.class)
        return n.intValue();
      if (t == long.class)
        return n.longValue();
      if (t == short.class)
        return n.shortValue();
      if (t == float.class)
        return n.floatValue();
      return n.doubleValue();
    });
  }
}
