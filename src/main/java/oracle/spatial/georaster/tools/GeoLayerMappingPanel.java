/*
 * Shows, for a raster, one row per band in a read-only table with centred cells. Layers are
 * numbered from 1 and bands from 0. setList builds a new model on each call from jgeor's band
 * count.
 */
package oracle.spatial.georaster.tools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import oracle.spatial.georaster.JGeoRaster;

/**
 * Layer mapping of the shown raster: one row per layer, its number and the band that holds it.
 */
public class GeoLayerMappingPanel extends JPanel
{
  private JTable m_table = new JTable();

  public GeoLayerMappingPanel()
  {
    setPreferredSize(new Dimension(180, 300));
    setMinimumSize(new Dimension(180, 300));
    setBackground(Color.white);
    setLayout(new GridBagLayout());

    DefaultTableCellRenderer dr = new DefaultTableCellRenderer();
    dr.setHorizontalAlignment(SwingConstants.CENTER);
    // DefaultTableModel reports Object as every column's class, so this renderer centres all
    // cells.
    m_table.setDefaultRenderer(Object.class, dr);
    // Disabling the table stops editing and selection of cells.
    m_table.setEnabled(false);
    add(new JScrollPane(m_table),
        new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                               GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
  }

  public void setList(GeoImagePanel imagePanel, JGeoRaster jgeor)
  {
    // For example, three bands give the rows 1|0, 2|1 and 3|2; zero bands leave only the headers.
    Object[][] rows = new Object[jgeor.getNumBands()][];
    for (int band = 0; band < rows.length; band++)
      rows[band] = new Object[] {"" + (band + 1), "" + band};
    m_table.setModel(new DefaultTableModel(rows, new Object[] {"Layer", "Band"}));
  }
}
