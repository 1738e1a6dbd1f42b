/*
 * Stand-in for the database driver's callable statement type (oracle.jdbc.OracleCallableStatement),
 * which only the database's maker publishes. The folder database's statements implement it.
 */
package oracle.jdbc;

import java.sql.CallableStatement;
import java.sql.SQLException;

import oracle.sql.STRUCT;

public interface OracleCallableStatement extends CallableStatement, OraclePreparedStatement
{
  STRUCT getSTRUCT(int parameterIndex) throws SQLException;
}
