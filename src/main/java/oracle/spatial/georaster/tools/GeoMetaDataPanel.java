/*
 * Shows raster metadata as name and value rows in a read-only table. setMetaData swaps in a new
 * model on each call. The constructor calls it with null so that the headers appear before any
 * raster is chosen.
 */
package oracle.spatial.georaster.tools;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * The MetaData tab: the raster's metadata as rows of name and value.
 */
public class GeoMetaDataPanel extends JPanel
{
  private JTable m_table = new JTable();

  public GeoMetaDataPanel()
  {
    setBackground(Color.white);
    setLayout(new GridBagLayout());
    m_table.setEnabled(false);
    setMetaData(null);
    add(new JScrollPane(m_table),
        new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                               GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
  }

  /**
   * Shows the rows; null empties the table.
   */
  public void setMetaData(Object[][] rows)
  {
    // Null becomes zero rows, leaving an empty table under the two headers.
    m_table.setModel(new DefaultTableModel(rows == null ? new Object[0][] : rows,
                                           new Object[] {"Name", "Value"}));
  }
}
