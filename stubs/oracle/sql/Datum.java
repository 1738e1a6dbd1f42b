/*
 * Stand-in for the database driver's SQL value (oracle.sql.Datum), which only the database's
 * maker publishes: one attribute value of an object.
 */
package oracle.sql;

public class Datum
{
  private final Object m_value;

  public Datum(Object value)
  {
    m_value = value;
  }
}
