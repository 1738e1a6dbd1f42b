package oracle.spatial.georaster.tools;

import javax.swing.tree.DefaultTreeModel;

/**
 * Tree model of the raster list. The ROOT node holds the DATABASE node, with one INSTANCE node per
 * database instance and the DBUSER nodes under it, and the FILESYSTEM node with the FILE nodes.
 */
public class GeoRasterTreeModel extends DefaultTreeModel
{
  GeoRasterTreeNode m_database;
  GeoRasterTreeNode m_fileSystem;

  public GeoRasterTreeModel()
  {
    super(new GeoRasterTreeNode("Rasters List", GeoRasterTreeNode.ROOT));
    m_database = new GeoRasterTreeNode("GEORASTER OBJECTS", GeoRasterTreeNode.DATABASE);
    m_fileSystem = new GeoRasterTreeNode("RASTER FILES", GeoRasterTreeNode.FILESYSTEM);
    ((GeoRasterTreeNode)getRoot()).add(m_database);
    ((GeoRasterTreeNode)getRoot()).add(m_fileSystem);
  }

  public void addFile(GeoRasterTreeNode node)
  {
    m_fileSystem.add(node);
    nodesWereInserted(m_fileSystem, new int[] {m_fileSystem.getIndex(node)});
  }

  /**
   * Puts the user under the INSTANCE node of its host, port and database, replacing an earlier
   * node of the same user there, and returns the node now in the tree.
   */
  public GeoRasterTreeNode addUser(GeoRasterTreeNode user)
  {
    GeoRasterTreeNode instance = null;
    for (int i = 0; i < m_database.getChildCount(); i++)
    {
      GeoRasterTreeNode node = (GeoRasterTreeNode)m_database.getChildAt(i);
      if (node.m_hostName.equals(user.m_hostName) && node.m_port.equals(user.m_port)
          && node.m_dbName.equals(user.m_dbName))
        instance = node;
    }
    if (instance == null)
    {
      instance = new GeoRasterTreeNode(user.m_dbName, GeoRasterTreeNode.INSTANCE);
      instance.m_hostName = user.m_hostName;
      instance.m_port = user.m_port;
      instance.m_dbName = user.m_dbName;
      m_database.add(instance);
      nodesWereInserted(m_database, new int[] {m_database.getIndex(instance)});
    }

    for (int i = 0; i < instance.getChildCount(); i++)
    {
      if (((GeoRasterTreeNode)instance.getChildAt(i)).m_userName.equalsIgnoreCase(user.m_userName))
      {
        instance.remove(i);
        break;
      }
    }
    instance.add(user);
    nodeStructureChanged(instance);
    return user;
  }

  /**
   * Reads every listed user's rasters again.
   */
  public void refresh()
  {
    for (int i = 0; i < m_database.getChildCount(); i++)
    {
      GeoRasterTreeNode instance = (GeoRasterTreeNode)m_database.getChildAt(i);
      for (int j = 0; j < instance.getChildCount(); j++)
      {
        ((GeoRasterTreeNode)instance.getChildAt(j)).refresh();
        nodeStructureChanged(instance.getChildAt(j));
      }
    }
  }

  // Widened so that GeoRasterTreeNode can report the nodes it drops.
  public void fireTreeNodesRemoved(Object source, Object[] path, int[] childIndices, Object[] children)
  {
    super.fireTreeNodesRemoved(source, path, childIndices, children);
  }
}
