package oracle.spatial.georaster.tools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.DataBuffer;
import java.awt.image.RenderedImage;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.JGeoRasterMeta;

public class GeoCellValuePanel extends JPanel
  implements MouseMotionListener, MouseListener
{
    final static int TYPE_BYTE   = DataBuffer.TYPE_BYTE;
    final static int TYPE_USHORT = DataBuffer.TYPE_USHORT;
    final static int TYPE_SHORT  = DataBuffer.TYPE_SHORT;
    final static int TYPE_INT    = DataBuffer.TYPE_INT;
    final static int TYPE_FLOAT  = DataBuffer.TYPE_FLOAT;
    final static int TYPE_DOUBLE = DataBuffer.TYPE_DOUBLE;
    final static int TYPE_UNDEFINED = DataBuffer.TYPE_UNDEFINED;

    // additional types (for internal use)
    final static int TYPE_UBYTE = 6;
    final static int TYPE_UINT  = 7;
    final static int TYPE_1BIT  = 8;
    final static int TYPE_2BIT  = 9;
    final static int TYPE_4BIT  = 10;
  

  private CellValuePanel m_cellValuePanel = new CellValuePanel(this);
  private JScrollPane m_scrollPane;
  private JGeoRaster m_jgeor = null;
  
  private Connection m_conn = null;
  private RenderedImage m_image;
  private int m_pyramidLevel = 0;
  private String m_tableName = "";
  private String m_columnName = "";
  private String m_rasterID = "";  
  private String m_rdt = ""; // raster data table name 
  private String m_schema = "";
  
  private JTextArea m_statusArea;

  public GeoCellValuePanel() 
  {
    setPreferredSize(new Dimension(180, 300));
    setMinimumSize(new Dimension(180, 300));

    setBackground(Color.white);
    setLayout(new GridBagLayout());
    
    m_scrollPane = new JScrollPane(m_cellValuePanel);
    add(m_scrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0)); 
  }

  public void setImage(RenderedImage image)
  {
      m_image = image;
  }

  public  void setPyramid(int pyramidLevel)
  {
      m_pyramidLevel = pyramidLevel;
  }

  public void setSchema(String schemaName)
  {
      m_schema = schemaName;
  }

  public void mouseClicked(MouseEvent e)
  { 
  }  

  public void mousePressed(MouseEvent e) { }

  public void mouseReleased(MouseEvent e) { }  

  public void mouseEntered(MouseEvent e)  { } 

  public void mouseExited(MouseEvent e) {
      

          String msg = "    [pyramid level = "+m_pyramidLevel +"]";
          if (m_statusArea != null)
          {
              m_statusArea.setText(msg);
          }
  }   

  public void mouseDragged(MouseEvent e) 
  {
      mouseMoved(e);
  }  

  public void mouseMoved(MouseEvent e) { 

      if (m_image == null || m_jgeor == null) 
          return ;
      
      int xPyramidLevel = 0;
      int yPyramidLevel = 0;
      int col;
      int row;
      int x = e.getX();
      int y = e.getY();
  
      
      int scale = (int)Math.pow(2,m_pyramidLevel) ;
     
      // make sure point is on image
      if ( (x+1)*scale >=  m_jgeor.getGeometricDimension().width || 
            (y+1)*scale >= m_jgeor.getGeometricDimension().height )
          return;
                
      // x,y is current position relative to panel
      // col,row at the current pyramid level, xPyramidLevel,yPyramidLevel at level 0
      col = x+m_jgeor.getMetadataObject().getULTCol();
      row = y+m_jgeor.getMetadataObject().getULTRow();

      xPyramidLevel = x*scale+m_jgeor.getMetadataObject().getULTCol();
      yPyramidLevel = y*scale+m_jgeor.getMetadataObject().getULTRow();
      

      
      double X=0,Y=0;
      String msg;
      
      JGeoRasterMeta metaObj =  m_jgeor.getMetadataObject();
      
      msg = "    [pyramid level = "+m_pyramidLevel +"]"+ "\t[col = "+ 
                col + ", row = "+row + "]";
          
          if (metaObj.rowNumerator.compareTo("")!=0 && 
                  metaObj.columnNumerator.compareTo("")!=0)
          {
              X = metaObj.getX(xPyramidLevel, yPyramidLevel );
              Y = metaObj.getY(xPyramidLevel, yPyramidLevel );
              msg += "\t[x = " + X + 
                  ", y = "+Y+"]";
          }
          if (m_statusArea != null)
          {
              m_statusArea.setText(msg);
          }
      
      
      
      if ( isVisible()==false || m_conn==null) return;
      CallableStatement cs = null;
      int nRowID = 0;
      
      
      try
      {
          // update cell value panel with values at column,row
          int sampleModelDataType = m_image.getSampleModel().getDataType();
          
          String cdt = metaObj.getCellDepthText();
          if (cdt.startsWith("8BIT_U"))
              sampleModelDataType = TYPE_BYTE;
          else if (cdt.startsWith("16BIT_U"))
              sampleModelDataType = TYPE_USHORT;
          else if (cdt.startsWith("16BIT_S"))
              sampleModelDataType = TYPE_SHORT;
          else if (cdt.startsWith("32BIT_U"))
              sampleModelDataType = TYPE_INT;
          else if (cdt.startsWith("32BIT_REAL"))
              sampleModelDataType = TYPE_FLOAT;
          else if (cdt.startsWith("64BIT_REAL"))
              sampleModelDataType = TYPE_DOUBLE;      
          
          // call SDO_GEOR.getCellValue for each band
          String stmt = null;
          m_cellValuePanel.m_model.m_value = new Vector();
          for (int band=1; band<m_jgeor.getNumBands()+1; band++)
          {           
              int bandZeroBase = band-1;                
              String columnName = sqlName(m_columnName);
              stmt = "select sdo_geor.getCellValue("+columnName+",?,?,?,?) from "+sqlName(m_schema)+"."+sqlName(m_tableName)+
                        " a where "+
                        "a."+columnName+".rasterid = ? and "+
                        "a."+columnName+".rasterdatatable = ?";
                     
                   
             cs = m_conn.prepareCall(stmt);
             
             cs.setInt(1,m_pyramidLevel);
             cs.setLong(2,row);
             cs.setLong(3,col);
             cs.setInt(4,bandZeroBase);
             cs.setLong(5,Long.parseLong(m_rasterID));
             cs.setString(6,m_rdt.toUpperCase());
                    
             ResultSet rs = cs.executeQuery();
             if (rs.next())
             {                
                 switch (sampleModelDataType)
                 {
                     case TYPE_BYTE:
                         int i1 = rs.getInt(1);
                         // bitwise and, convert sign
                         byte b1 = (byte)i1;
                         m_cellValuePanel.m_model.setValueAt(  String.valueOf(b1&0xff), 
                                 band, 1);
                         break;
                     case TYPE_INT:
                         long ui1 = rs.getLong(1);
                         ui1=ui1&0xffffffffL;
                         m_cellValuePanel.m_model.setValueAt(  String.valueOf(ui1), 
                             band, 1);
                         break;
                     case TYPE_FLOAT: 
                         float fval1 = rs.getFloat(1);
                         m_cellValuePanel.m_model.setValueAt(  String.valueOf(fval1), 
                                 band, 1);
                         break;
                     case TYPE_DOUBLE: 
                         double dval1 = rs.getDouble(1);
                         m_cellValuePanel.m_model.setValueAt(  String.valueOf(dval1), 
                                 band, 1);
                         break;
                     // note unsigned 16 bit = 32 bit signed i.e. int
                     case TYPE_USHORT:
                         i1 = rs.getInt(1); 
                         // bitwise and, convert sign
                         short s1 = (short)i1;
                         m_cellValuePanel.m_model.setValueAt(  String.valueOf(s1&0xffff), 
                                 band, 1);
                         break;
                     // note signed 16 bit = 16 bit signed i.e. short
                     case TYPE_SHORT:
                         short s2 = rs.getShort(1);
                         m_cellValuePanel.m_model.setValueAt(  String.valueOf(s2), 
                                 band, 1);
                         break;
     
                     case TYPE_UNDEFINED: 
                         cs.close();
                         return;
                     default:
                         break;
                 }
             }
            cs.close();
          }
          m_cellValuePanel.m_table.repaint();
          m_cellValuePanel.repaint();
          m_cellValuePanel.m_table.revalidate();
          m_cellValuePanel.revalidate();
      }
      catch(SQLException ex)
      {
          
          try 
          { 
              if (cs != null)
                  cs.close(); 
          }
          catch(SQLException e2){ } 
          return;
      }
  }

  private static String sqlName(String name) throws SQLException
  {
      if (name == null ||
          !name.matches("[\\p{L}][\\p{L}\\p{N}_$#]*|\"[^\"\\u0000]+\""))
          throw new SQLException("Invalid SQL name: " + name);
      return name;
  }

  public void setConn(Connection conn, JGeoRaster jgeor, String tableName, String columnName, 
      String rasterID, String rdt, int pyramidLevel, RenderedImage image, JTextArea statusArea)
  {
	  m_conn = conn;
	  m_jgeor = jgeor;
      m_image = image;
      m_tableName = tableName;
      m_columnName = columnName;
      m_rasterID = rasterID;
      m_rdt = rdt;
      m_pyramidLevel = pyramidLevel;      
      m_statusArea = statusArea;
      
  }

  static class CellValuePanel extends JPanel 
  {
      CellValueTableModel  m_model;
      JTable m_table; 
      private final GeoCellValuePanel owner ;
      
      CellValuePanel(GeoCellValuePanel in_owner)
      {
          owner = in_owner;
          m_model = owner.new CellValueTableModel();        
          m_table =  new JTable(m_model);
          setBackground(Color.white);
          setLayout(new GridBagLayout());     

          
          DefaultTableCellRenderer dr = new DefaultTableCellRenderer();
          dr.setHorizontalAlignment(SwingConstants.CENTER);
          m_table.setDefaultRenderer( m_table.getColumnClass(0),dr);
    
          this.add(m_table, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                  ,GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));  
      }
  }    
  class CellValueTableModel implements TableModel
  {
      private Vector m_value = new Vector();
      
      /**
       * Returns the number of rows in the model. A 
       * <code>JTable</code> uses this method to determine how many rows it
       * should display.  This method should be quick, as it
       * is called frequently during rendering.
       *
       * @return the number of rows in the model
       * @see #getColumnCount
       */
      public int getRowCount()
      {
          return m_value.size()+1; 
      }
      
      /**
       * Returns the number of columns in the model. A 
       * <code>JTable</code> uses this method to determine how many columns it
       * should create and display by default.
       *
       * @return the number of columns in the model
       * @see #getRowCount
       *
       */
      public int getColumnCount()
      {
          return 2;

      }
      
      /**
       * Returns the name of the column at <code>columnIndex</code>.  This
       * is used to initialize the table's column header name.  Note: this
       * name does not need to be unique; two columns in a table can have the
       * same name.
       *
       * @param	columnIndex	the index of the column
       * @return  the name of the column
       */
      public String getColumnName(int columnIndex)
      {
          if (columnIndex == 0)
              return "Layer";
          else 
              return "Value";
      }
      
      /**
       * Returns the most specific superclass for all the cell values 
       * in the column.  This is used by the <code>JTable</code> to set up a
       * default renderer and editor for the column.
       *
       * @param columnIndex  the index of the column
       * @return the common ancestor class of the object values in the model.
       */
      public Class getColumnClass(int columnIndex)
      {
          try{
             return Class.forName("java.lang.Object");
          }
          catch(Exception e)
          {
              return null;
          }
      }
      
      /**
       * Returns true if the cell at <code>rowIndex</code> and
       * <code>columnIndex</code>
       * is editable.  Otherwise, <code>setValueAt</code> on the cell will not
       * change the value of that cell.
       * 
       * @param	rowIndex	the row whose value to be queried
       * @param	columnIndex	the column whose value to be queried
       * @return	true if the cell is editable
       * @see #setValueAt
       */
      public boolean isCellEditable(int rowIndex, int columnIndex)
      {
          return false;
      }
      
      /**
       * Returns the value for the cell at <code>columnIndex</code> and
       * <code>rowIndex</code>.
       *
       * @param	rowIndex	the row whose value is to be queried
       * @param	columnIndex 	the column whose value is to be queried
       * @return	the value Object at the specified cell
       */
      public Object getValueAt(int rowIndex, int columnIndex)
      {
          if (rowIndex == 0)
          {
              if (columnIndex == 0)
                  return "Layer";
              else return "Value";
          }
          else if (columnIndex == 0)
              return ""+rowIndex;
          else
              return m_value.elementAt(rowIndex-1);
      }
      
      /**
       * Sets the value in the cell at <code>columnIndex</code> and 
       * <code>rowIndex</code> to <code>aValue</code>.
       *
       * @param	aValue		 the new value
       * @param	rowIndex	 the row whose value is to be changed
       * @param	columnIndex 	 the column whose value is to be changed
       * @see #getValueAt
       * @see #isCellEditable
       */
      public void setValueAt(Object aValue, int rowIndex, int columnIndex)
      {
          if (columnIndex != 1) return;
          if (rowIndex > 0)
          {
              // update elements
              
              if (rowIndex > m_value.size())
              {
                  int missing = rowIndex - m_value.size();
                  for(int i = 0; i < missing ; i++)                
                      m_value.add("");
              }
              m_value.remove(rowIndex-1);
              m_value.insertElementAt(aValue, rowIndex-1);
          }
      }
      
      /**
       * Adds a listener to the list that is notified each time a change to
       * the data model occurs.
       *
       * @param   l		the TableModelListener
       */
      public void addTableModelListener(TableModelListener l)
      {
      }
      
      /**
       * Removes a listener from the list that is notified each time a change
       * to the data model occurs.
       *
       * @param   l		the TableModelListener
       */
      public void removeTableModelListener(TableModelListener l)
      {
      }
      
  }
}
