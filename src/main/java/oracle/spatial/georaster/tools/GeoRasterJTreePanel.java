/*
 * Shows the raster tree in a scroll pane with a custom renderer and tooltips, and adds a one-item
 * popup for deleting a raster. The mouse listener selects the right-clicked node before showing
 * the popup, and the menu action reads the selection, so the delete applies to the node that was
 * clicked. Other code reaches the tree through getJTree and the model through the package field
 * m_geoTreeModel.
 */
package oracle.spatial.georaster.tools;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.TreePath;

/**
 * The raster list: a tree of GeoRasterTreeModel drawn by GeoTreeCellRenderer. A right click on a
 * raster object offers to delete it from the database.
 */
public class GeoRasterJTreePanel extends JPanel
{
  /**
   * Menu label for the popup item, also used by tests to pick that item.
   */
  static final String   DELETEFROMDB                = "Delete from DB";

  GeoRasterTreeModel    m_geoTreeModel              = new GeoRasterTreeModel();
  /**
   * The tree is built on the model field, so updates made through m_geoTreeModel show in this
   * tree.
   */
  private JTree         m_tree                      = new JTree(m_geoTreeModel);
  private JPopupMenu    m_popup                     = new JPopupMenu();

  public GeoRasterJTreePanel()
  {
    setLayout(new GridBagLayout());
    setPreferredSize(new Dimension(260, 600));
    m_tree.setCellRenderer(new GeoTreeCellRenderer());
    // A JTree shows tooltips only once registered, so this is needed for the renderer's tooltip
    // text to appear.
    ToolTipManager.sharedInstance().registerComponent(m_tree);

    JMenuItem deleteFromDB = new JMenuItem(DELETEFROMDB);
    deleteFromDB.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        Object o = m_tree.getLastSelectedPathComponent();
        // The node does the drop itself and is given the model so that it can report the removed
        // nodes.
        if (o instanceof GeoRasterTreeNode)
          ((GeoRasterTreeNode)o).dropFromDB(m_geoTreeModel);
      }
    });
    m_popup.add(deleteFromDB);

    m_tree.addMouseListener(new MouseAdapter()
    {
      public void mousePressed(MouseEvent e)
      {
        TreePath path = m_tree.getPathForLocation(e.getX(), e.getY());
        // Only a right click on a row holding an OBJECT node opens the menu; a click on empty
        // space gives a null path and is ignored. The cast expects every node to be a
        // GeoRasterTreeNode.
        if (e.getButton() == MouseEvent.BUTTON3 && path != null
            && ((GeoRasterTreeNode)path.getLastPathComponent()).getType() == GeoRasterTreeNode.OBJECT)
        {
          // Selecting first makes getLastSelectedPathComponent in the delete action return this
          // node.
          m_tree.setSelectionPath(path);
          m_popup.show(m_tree, e.getX(), e.getY());
        }
      }
    });

    add(new JScrollPane(m_tree),
        new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                               GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
  }

  public JTree getJTree()
  {
    return m_tree;
  }
}
