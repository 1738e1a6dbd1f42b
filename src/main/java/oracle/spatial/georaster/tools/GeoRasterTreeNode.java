/*
 * Holds one node of a Swing tree that lists GeoRaster objects in a database and raster files; the
 * int type code decides which operations act and how the node is labelled. A DBUSER node's refresh
 * reads the all_sdo_geor_sysdata view and rebuilds a schema, table, column and object subtree
 * under itself. Each OBJECT leaf is given copies of the connection fields plus its own schema,
 * table, column, raster id and raster data table, so dropFromDB can delete the row and detach the
 * node without consulting its ancestors.
 */
package oracle.spatial.georaster.tools;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;

import oracle.jdbc.pool.OracleDataSource;

public class GeoRasterTreeNode
  extends DefaultMutableTreeNode
{
  /**
   * Type codes are only compared for equality, so INSTANCE being 10 rather than following on from
   * 9 has no effect.
   */
  public static final int ROOT       = 1;
  public static final int DATABASE   = 2;
  public static final int INSTANCE   = 10;
  public static final int FILESYSTEM = 3;
  public static final int DBUSER     = 4;
  public static final int SCHEMA     = 5;
  public static final int TABLE      = 6;
  public static final int COLUMN     = 7;
  public static final int OBJECT     = 8;
  public static final int FILE       = 9;

  /**
   * Decides leaf status, whether dropFromDB and refresh do anything, and which label toString and
   * the renderer produce.
   */
  private int m_type;
  String m_filePath;

  /**
   * These default to empty strings; refresh copies them onto each OBJECT node it creates, and
   * dropFromDB reads them back from there.
   */
  String m_hostName   = "";
  String m_port       = "";
  String m_dbName     = "";
  String m_userName   = "";
  String m_password   = "";
  String m_schema     = "";
  String m_tableName  = "";
  String m_columnName = "";
  String m_rasterID   = "";
  String m_rdt        = "";

  public GeoRasterTreeNode(Object userObject,
                           int type)
  {
    super(userObject);
    m_type = type;
  }

  /**
   * OBJECT and FILE nodes always count as leaves, so the tree draws no expand handle for them;
   * other types count as leaves only while they have no children.
   */
  public boolean isLeaf()
  {
    if(m_type == OBJECT || m_type == FILE)
      return true;
    return super.isLeaf();
  }

  public void setType(int type)
  {
    m_type = type;
  }
  
  public int getType()
  {
    return m_type;
  }

  public void setFilePath(String filePath)
  {
    m_filePath = filePath;
  }
  
  public String getFilePath()
  {
    return m_filePath;
  }

  /**
   * Returns at once unless the node is an OBJECT; if the delete fails the node stays in the tree
   * and an error dialog is shown.
   */
  public void dropFromDB(GeoRasterTreeModel treeModel)
  {
    if(m_type != OBJECT)
      return;
    
    Connection conn = null;
    try
    {
      OracleDataSource ods = new OracleDataSource();
      ods.setDriverType("thin");
      ods.setServerName(m_hostName);
      ods.setDatabaseName(m_dbName);
      // An empty or non-numeric port makes parseInt throw, and the catch below reports it as a
      // failed delete.
      ods.setPortNumber(Integer.parseInt(m_port));
      ods.setUser(m_userName);
      ods.setPassword(m_password);
      conn = ods.getConnection();

      // Schema, table and column are spliced into the SQL text because JDBC cannot bind
      // identifiers; only the raster id and raster data table are bound as parameters.
      PreparedStatement stmt = conn.prepareStatement(
                                  new StringBuffer().append("delete from ").
                                  append(m_schema).append(".").append(m_tableName).append(" a where a.").
                                  append(m_columnName).
                                  append(
                                  ".rasterid = ?").
                                  append(" and a.").append(m_columnName).
                                  append(".rasterdatatable = ?").toString());
      stmt.setLong(1, Long.parseLong(m_rasterID));
      // refresh stores the raster data table name lower-cased, so it is upper-cased again here
      // before the comparison.
      stmt.setString(2, m_rdt.toUpperCase());
      stmt.executeQuery();
    }
    catch(Exception qe)
    {
      JOptionPane.showConfirmDialog(GeoRasterTool.m_frame, "Can't delete GeoRaster object from DB",
                                    "Error!", JOptionPane.DEFAULT_OPTION);
      // Returning here skips the tree removal below; the finally block still closes the
      // connection.
      return;
    }
    finally
    {
      GeoRasterTool.close(conn);
    }

    // The node leaves the tree once the delete ran. The index is read before remove because the
    // removal event must report the old position.
    GeoRasterTreeNode parent = (GeoRasterTreeNode) getParent();
    int childNo = parent.getIndex(this);
    parent.remove(this);
    treeModel.fireTreeNodesRemoved(parent, parent.getPath(),
                                   new int[] {childNo}, new Object[] {this});
  }

  /**
   * Removes the node from its parent without touching the database; the node must have a parent,
   * otherwise getIndex is called on null.
   */
  public void dropFromTree(GeoRasterTreeModel treeModel)
  {
    GeoRasterTreeNode parent = (GeoRasterTreeNode) getParent();
    int childNo = parent.getIndex(this);
    parent.remove(this);
    treeModel.fireTreeNodesRemoved(parent, parent.getPath(),
                               new int[] {childNo}, new Object[] {this});
  }

  public void refresh()
  {
    // Only DBUSER nodes rebuild; calls on any other type do nothing.
    if(m_type != DBUSER)
      return;

    Connection conn = null;
    try
    {
      OracleDataSource ods = new OracleDataSource();
      ods.setDriverType("thin");
      ods.setServerName(m_hostName);
      ods.setDatabaseName(m_dbName);
      ods.setPortNumber(Integer.parseInt(m_port));
      ods.setUser(m_userName);
      ods.setPassword(m_password);
  
      conn = ods.getConnection();
  
      // The ordering matters: the loop groups rows by comparing each one with the previous row, so
      // unordered rows would produce repeated schema, table or column nodes.
      PreparedStatement stmt = conn.prepareStatement(
                                "select owner,table_name, column_name, " +
                                "raster_id, rdt_table_name " +
                                "from all_sdo_geor_sysdata " +
                                "order by owner,table_name,"+
                                "column_name,raster_id");
  
      ResultSet rset = stmt.executeQuery();
        
      GeoRasterTreeNode schemaNode = null;
      GeoRasterTreeNode tableNode  = null;
      GeoRasterTreeNode columnNode = null;
      GeoRasterTreeNode objectNode = null;
      String owner    = "";
      String tableN   = "";
      String columnN  = "";
      String rasterID = "";
      String rdt      = "";
      String prevowner    = "";
      String prevtableN   = "";
      String prevcolumnN  = "";
  
      // Children are cleared before reading. If a row fails, the node keeps only the children
      // added before the failure, and the failure is reported.
      this.removeAllChildren();
  
      while(rset.next())
      {
        owner   =  rset.getString(1).toLowerCase();
        tableN  =  rset.getString(2).toLowerCase();
        columnN =  rset.getString(3).toLowerCase();
        rasterID = rset.getString(4).toLowerCase();
        rdt =      rset.getString(5).toLowerCase();

        // A second query per row fetches sdo_geor.getId for the object, and that value becomes the
        // object node's user object and visible label.
        CallableStatement callstmt = conn.prepareCall(
                                        new StringBuffer().
                                        append("select sdo_geor.getId(").
                                        append(columnN).append(") from ").
                                        append(owner).append(".").
                                        append(tableN).append(" a where a.").
                                        append(columnN).append(".rasterid = ").
                                        append("? and a.").
                                        append(columnN).append(".rasterdatatable = ").
                                        append("?").toString());

        callstmt.setLong(1,Long.parseLong(rasterID));

        callstmt.setString(2,rdt.toUpperCase());

        ResultSet rset1 = callstmt.executeQuery();
        rset1.next();
        String id = rset1.getString(1);
        callstmt.close();

        // A null id becomes an empty string, so the label shows only the RDT and RasterID parts.
        if(id == null)
          id = "";
  
        // A new owner clears prevtableN, so the rows (a, t, c) followed by (b, t, c) still create
        // a fresh table node t under schema b.
        if(!owner.equals(prevowner))
        {
          schemaNode = new GeoRasterTreeNode(owner,SCHEMA);
          prevowner=owner;
          prevtableN="";
          this.add(schemaNode);
        }
  
        // A new table clears prevcolumnN for the same reason, so an equal column name under
        // another table gets its own node.
        if(!tableN.equals(prevtableN))
        {
          tableNode = new GeoRasterTreeNode(tableN,TABLE);
          prevtableN = tableN;
          prevcolumnN = "";
          schemaNode.add(tableNode);
        }
   
        if(!columnN.equals(prevcolumnN))
        {
          columnNode = new GeoRasterTreeNode(columnN,COLUMN);
          prevcolumnN = columnN;
          tableNode.add(columnNode);
        }
  
        // Every row adds exactly one OBJECT leaf under the current column node.
        objectNode = new GeoRasterTreeNode(id,OBJECT);
        objectNode.m_hostName   = m_hostName;
        objectNode.m_port       = m_port;
        objectNode.m_dbName     = m_dbName;
        objectNode.m_userName   = m_userName;
        objectNode.m_password   = m_password;
        objectNode.m_schema     = owner;
        objectNode.m_tableName  = tableN;
        objectNode.m_columnName = columnN;
        objectNode.m_rasterID   = rasterID;
        objectNode.m_rdt        = rdt;
        columnNode.add(objectNode);
      }
    }
    catch(Exception qe)
    {
      JOptionPane.showConfirmDialog(GeoRasterTool.m_frame, "Can't retrieve GeoRaster objects from DB",
                                    "Error!", JOptionPane.DEFAULT_OPTION);
    }
    finally
    {
      GeoRasterTool.close(conn);
    }
  }

  public String toString()
  {
    // With m_rdt "rdt_1", m_rasterID "5" and user object "x", this returns "RDT=rdt_1 RasterID=5
    // x"; other types show only the user object's text.
    if(m_type == OBJECT)
      return new StringBuffer().
                    append("RDT=").append(m_rdt).
                    append(" RasterID=").append(m_rasterID).append("  ").
                    append(super.toString()).
                    toString();
    return super.toString();
  }
}
