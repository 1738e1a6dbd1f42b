/*
 * Stand-in for the database driver's statement type (oracle.jdbc.OraclePreparedStatement), which
 * only the database's maker publishes. The folder database's statements implement it.
 */
package oracle.jdbc;

import java.sql.PreparedStatement;

public interface OraclePreparedStatement extends PreparedStatement
{
}
