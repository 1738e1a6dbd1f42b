/*
 * Draws each GeoRasterTreeNode as a label with a type-specific icon and text prefix. One JLabel
 * instance serves every cell and is reconfigured on each call, so every property it sets must be
 * set again for every cell. Width is measured with the Graphics captured by the most recent paint,
 * so until the first paint the fixed 160 by 20 size from the constructor applies.
 */
package oracle.spatial.georaster.tools;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

public class GeoTreeCellRenderer
  extends JLabel implements TreeCellRenderer 
{
  /**
   * Null until paint runs for the first time; the width calculation is skipped while it is null.
   */
  private Graphics m_graphics = null;

  public GeoTreeCellRenderer() 
  {
    setPreferredSize(new Dimension(160, 20));
    // The label must be opaque, otherwise the background colour set for selection is never
    // painted.
    setOpaque(true);
    setBackground(Color.white);
  }
    
  public Component getTreeCellRendererComponent(JTree tree, 
                                                Object value,
                                                boolean selected,
                                                boolean expanded,
                                                boolean leaf, 
                                                int row, 
                                                boolean hasFocus)
  {
    // Values of any other class leave the label exactly as the previous cell configured it.
    if (value instanceof GeoRasterTreeNode) 
    {
      GeoRasterTreeNode geoRasterNode = (GeoRasterTreeNode) value;
      String nodeName = "";
      // root.jpg remains only when the type matches none of the branches below; ROOT clears the
      // icon entirely.
      ImageIcon icon = new ImageIcon(getClass().getResource("image/root.jpg"));

      if(geoRasterNode.getType() == GeoRasterTreeNode.ROOT)
      {
        nodeName = "Rasters List";
        icon = null;
      }
      else if(geoRasterNode.getType() == GeoRasterTreeNode.DATABASE)
      {
        nodeName = "GEORASTER OBJECTS";
        icon = new ImageIcon(getClass().getResource("image/database.jpg"));
      }
      else if(geoRasterNode.getType() == GeoRasterTreeNode.INSTANCE)
      {
        // For host "h", port "5000" and database "db1" this gives "DATABASE
        // INSTANCE@h::5000::db1".
        nodeName = new StringBuffer().
                       append("DATABASE INSTANCE@").
                       append(geoRasterNode.m_hostName).
                       append("::").  
                       append(geoRasterNode.m_port).
                       append("::").  
                       append(geoRasterNode.m_dbName).
                       toString();
        icon = new ImageIcon(getClass().getResource("image/instance.jpg"));
      }
      else if(geoRasterNode.getType() == GeoRasterTreeNode.FILESYSTEM)
      {
        nodeName = "RASTER FILES";
        icon = new ImageIcon(getClass().getResource("image/filesystem.jpg"));
      }
      else if(geoRasterNode.getType() == GeoRasterTreeNode.DBUSER)
      {
        nodeName = new StringBuffer().
                       append("USER: ").
                       append(value.toString()).toString();
        icon = new ImageIcon(getClass().getResource("image/user.jpg"));
      }
      else if(geoRasterNode.getType() == GeoRasterTreeNode.SCHEMA)
      {
        nodeName = new StringBuffer().
                       append("SCHEMA: ").
                       append(value.toString()).toString();
        icon = new ImageIcon(getClass().getResource("image/schema.jpg"));
      }
      else if(geoRasterNode.getType() == GeoRasterTreeNode.TABLE)
      {
        nodeName = new StringBuffer().
                       append("TABLE: ").
                       append(value.toString()).toString();
        icon = new ImageIcon(getClass().getResource("image/table.jpg"));
      }
      else if(geoRasterNode.getType() == GeoRasterTreeNode.COLUMN)
      {
        nodeName = new StringBuffer().
                       append("COLUMN: ").
                       append(value.toString()).toString();
        icon = new ImageIcon(getClass().getResource("image/column.jpg"));
      }
      else if(geoRasterNode.getType() == GeoRasterTreeNode.OBJECT)
      {
        icon = new ImageIcon(getClass().getResource("image/object.jpg"));
        // Uses GeoRasterTreeNode.toString, which prefixes the RDT and RasterID values.
        nodeName = value.toString();
      }
      else if(geoRasterNode.getType() == GeoRasterTreeNode.FILE)
      {
        icon = new ImageIcon(getClass().getResource("image/object.jpg"));
        nodeName = new StringBuffer().
                       append("FILE: ").
                       append(value.toString()).toString();
      }
      if(m_graphics != null)
      {
        // A 100-pixel label text yields a preferred width of 130, measured with the font of the
        // captured Graphics.
        FontMetrics fm = m_graphics.getFontMetrics();
        // text width plus room for the icon
        int leng = fm.stringWidth(nodeName)+30;
	setPreferredSize(new Dimension(leng, 20));
      }

      setIcon(icon);
      setText(nodeName);
      setToolTipText(nodeName);

      if (selected)
        setBackground(new Color(204, 204, 255));
      else
        setBackground(Color.white);
    }

    return this;
  }

  public void paint(Graphics g) 
  {
    // Keeps the Graphics so that the next render call can measure text width.
    m_graphics = g;
    super.paint(g);
  }
}
