/*
 * Stand-in for the database driver's result set type (oracle.jdbc.OracleResultSet), which only
 * the database's maker publishes. The folder database's result sets implement it.
 */
package oracle.jdbc;

import java.sql.ResultSet;

public interface OracleResultSet extends ResultSet
{
}
