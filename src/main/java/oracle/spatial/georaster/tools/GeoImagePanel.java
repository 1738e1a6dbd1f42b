/*
 * Shows a raster in a scroll pane and lets the user zoom, scroll and adjust how it looks. The
 * raster is either fetched window by window from a database through JGeoRaster at a pyramid level,
 * or given whole as an in-memory image. The outer panel turns scroll, zoom and resize events into
 * a full-resolution origin (m_oriPixX, m_oriPixY) and a pyramid level, both held by the inner
 * ImagePanel. The inner panel fetches the window at that origin on a worker thread. It then
 * rebuilds the displayed image in redraw from the unenhanced original, applying an operation
 * status and then brightness, contrast and threshold through JAI operations. The m_isZoom and
 * m_isScroll flags bracket every scroll-bar change the code makes itself, so the scroll-bar models
 * accept unclamped values and adjustment events do not start a second fetch.
 */
package oracle.spatial.georaster.tools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.sql.Connection;

import javax.media.jai.JAI;
import javax.media.jai.LookupTableJAI;
import javax.media.jai.RenderedOp;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import oracle.spatial.georaster.JGeoRaster;

/**
 * Listens to its own two scroll bars, to trigger fetches, and to resizes of the scroll pane, to
 * keep the origin inside the image.
 */
public class GeoImagePanel extends JPanel implements AdjustmentListener, ComponentListener
{
  /**
   * Shown in a dialog when an enhancement is requested on an image whose color model is an
   * IndexColorModel.
   */
  static final String PSEUDOCOLOR_ERROR="This operation can't be applied to the pseudocolor layer!";
  
  /**
   * Operation codes kept in ImagePanel.m_operation_status; RESET is one-shot, because redraw
   * clears the adjustments and turns it back into NONE.
   */
  static final int RESET=-1;
  static final int NONE=0;
  static final int NORMALIZED=1;
  static final int EQUALIZED=2;
  static final int LINEAR_STRECH=3;
  static final int PIECEWISE_MATCH=4;

  /**
   * The inner panel receives this panel so its zoomOut and mouseDragged can read and move the
   * scroll bars of m_scrollPane.
   */
  private ImagePanel m_imagePanel=new ImagePanel(this);
  JScrollPane m_scrollPane;
  /**
   * False while this class itself changes scroll-bar values; adjustmentValueChanged then only
   * records the new state and fetches nothing.
   */
  private boolean m_isScroll=true;
  /**
   * Last scroll-bar values seen, so that adjustment events which change nothing can be dropped.
   */
  private int m_oldH=0;
  private int m_oldV=0;
  /**
   * Last seen getValueIsAdjusting flags; a change in them alone is enough to let an event through.
   */
  private boolean m_isHScroll=false;
  private boolean m_isVScroll=false;
  /**
   * Package-visible so the anonymous scroll-bar models can read it; true only inside the zoom and
   * overview methods.
   */
  boolean m_isZoom=false;
  
  public GeoImagePanel()
  {
    // One cell with weights 1.0 and fill BOTH, so the scroll pane takes the whole panel.
    this.setLayout(new GridBagLayout());
    m_scrollPane=new JScrollPane(m_imagePanel);
    // The resize listener sits on the scroll pane because the viewport size is what bounds the
    // origin in componentResized.
    m_scrollPane.addComponentListener(this);
    add(m_scrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    
    //While zooming the scrollbar value is taken as given; otherwise it is
    //clamped to the range of the model.
    m_scrollPane.getHorizontalScrollBar().setModel(new DefaultBoundedRangeModel(){
      // Own copy of the value; getValue returns it instead of the value stored by the superclass,
      // so a value set during zoom survives even if it lies outside the range.
      int mm_value = 0;

    public int getValue(){
      return mm_value;                              
      }

    // Example without zoom: minimum 0, maximum 1000, extent 300 and a request of 900 gives 900+300
    // > 1000, so the value becomes 700.
    public void setValue(int value){
       if(m_isZoom)      
          mm_value = value;
       else{
           mm_value =  Math.max(value, getMinimum());
           if ((mm_value + getExtent()) > getMaximum())
           mm_value = getMaximum() - getExtent();
       }
       // Passes the chosen value on with the current extent and limits, so the model fires its
       // change event to the scroll bar.
       setRangeProperties(mm_value, getExtent(), getMinimum(), getMaximum(), getValueIsAdjusting());
      }
    });
    
    // Same model as the horizontal one, for the vertical bar.
    m_scrollPane.getVerticalScrollBar().setModel(new DefaultBoundedRangeModel(){
      int mm_value = 0;

    public int getValue(){
      return mm_value;                              
      }

    public void setValue(int value){
      if(m_isZoom)      
          mm_value = value;
       else{
           mm_value =  Math.max(value, getMinimum());
           if ((mm_value + getExtent()) > getMaximum())
           mm_value = getMaximum() - getExtent();
       }
       setRangeProperties(mm_value, getExtent(), getMinimum(), getMaximum(), getValueIsAdjusting());
            }
    });
    
    // Both bars report to adjustmentValueChanged, which decides whether a new window has to be
    // fetched.
    m_scrollPane.getHorizontalScrollBar().addAdjustmentListener(this);
    m_scrollPane.getVerticalScrollBar().addAdjustmentListener(this);
    // One arrow click scrolls 8 panel pixels.
    m_scrollPane.getHorizontalScrollBar().setUnitIncrement(8);
    m_scrollPane.getVerticalScrollBar().setUnitIncrement(8);
  }
  
  public void setGridOn(boolean flag)
  {
    m_imagePanel.setGridOn(flag);
  }
  
  boolean isGridOn()
  {
    return m_imagePanel.isGridOn();
  }
  
  void setGridColor(Color c)
  {
    m_imagePanel.setGridColor(c);
  }
  
  Color getGridColor()
  {
    return m_imagePanel.getGridColor();
  }
  
  /**
   * True while the pyramid level is above 0, since level 0 is the finest.
   */
  public boolean isZoomInable()
  {
    return m_imagePanel.isZoomInable();
  }

  
  boolean isZoomOutable()
  {
    return m_imagePanel.isZoomOutable();
  }
  
  /**
   * Zooms one level in and keeps the viewport centre fixed. The centre at the current level is
   * value+viewport/2; one level finer it is twice that, so the new top-left is 2*value+viewport/2.
   * Example: level 2 (factor 4), value 100, viewport 600 gives x=500 and an origin of 500*4/2=1000
   * full-resolution pixels; after the zoom (factor 2) the bar is set to 1000/2=500.
   */
  void zoomIn()
  {
    m_isScroll=false;
    m_isZoom = true; //lets the scrollbar models take the new values unclamped
    // factor is 2^level, the number of full-resolution pixels per panel pixel.
    int factor=(int )Math.pow(2, m_imagePanel.m_pyramidLevel);
    // Negative results are raised to 0 so the origin never lies left of or above the image.
    int x=Math.max(2*m_scrollPane.getHorizontalScrollBar().getModel().getValue()+(int )(m_scrollPane.getViewport().getSize().getWidth()/2.0), 0);
    int y=Math.max(2*m_scrollPane.getVerticalScrollBar().getModel().getValue()+(int )(m_scrollPane.getViewport().getSize().getHeight()/2.0), 0);
    // If the image at the finer level is narrower than the viewport, everything fits, so the
    // origin is 0; otherwise it is capped so the viewport does not run past the right edge, for
    // example width 4000 and viewport 600 at factor 4 allow at most 4000-600*2=2800.
    if(m_imagePanel.m_jgeor.getGeometricDimension().getWidth()/factor*2.0<m_scrollPane.getViewport().getSize().getWidth())
      m_imagePanel.m_oriPixX=0;
    else
      m_imagePanel.m_oriPixX=Math.min(x*factor/2, (int )(m_imagePanel.m_jgeor.getGeometricDimension().getWidth()-m_scrollPane.getViewport().getSize().getWidth()*factor/2.0));
    if(m_imagePanel.m_jgeor.getGeometricDimension().getHeight()/factor*2.0<m_scrollPane.getViewport().getSize().getHeight())
      m_imagePanel.m_oriPixY=0;
    else
      m_imagePanel.m_oriPixY=Math.min(y*factor/2, (int )(m_imagePanel.m_jgeor.getGeometricDimension().getHeight()-m_scrollPane.getViewport().getSize().getHeight()*factor/2.0));      
    
    // Decrements the level and starts a fetch from m_oriPixX/m_oriPixY, so the origin has to be
    // set before this call.
    m_imagePanel.zoomIn();
    // Recomputed because the level may have changed; at level 0 the inner zoomIn does nothing and
    // the factor stays the same.
    factor=(int )Math.pow(2, m_imagePanel.m_pyramidLevel);
    x=m_imagePanel.m_oriPixX/factor;
    y=m_imagePanel.m_oriPixY/factor;
    // Set through the model while m_isZoom is true, so the value is stored as given even if the
    // range has not yet caught up with the new panel size.
    m_scrollPane.getHorizontalScrollBar().getModel().setValue(x);
    m_scrollPane.getVerticalScrollBar().getModel().setValue(y);
    m_scrollPane.repaint();
   // Flags are cleared only after the bars are set, so the adjustment events fired above were only
   // recorded.
   m_isZoom = false;
    m_isScroll=true;
  }
  
  /**
   * Zooms one level in and centres the view on a panel point (imageX, imageY) at the current
   * level. The point is at imageX*2 one level finer, so the new top-left is that minus half the
   * viewport. Example: imageX 300, viewport 600 gives x=300; at factor 4 the origin becomes
   * 300*4/2=600.
   */
  void zoomIn(int imageX, int imageY)
  {
    m_isScroll=false;
    m_isZoom = true;
     int factor=(int )Math.pow(2, m_imagePanel.m_pyramidLevel);

    int x = imageX*2 - (int)(m_scrollPane.getViewport().getSize().getWidth()/2.0);
    int y = imageY*2 - (int)(m_scrollPane.getViewport().getSize().getHeight()/2.0);
 
    // A point near the top-left edge would give a negative origin, so it is raised to 0.
    x = Math.max(x, 0);
    y = Math.max(y,0);
    m_imagePanel.m_oriPixY = y*factor/2;
  // Same fit-or-cap rule as in zoomIn(); it also sets m_oriPixY, overriding the earlier
  // assignment.
  if(m_imagePanel.m_jgeor.getGeometricDimension().getWidth()/factor*2.0<m_scrollPane.getViewport().getSize().getWidth())
      m_imagePanel.m_oriPixX=0;
    else
      m_imagePanel.m_oriPixX=Math.min(x*factor/2, (int )(m_imagePanel.m_jgeor.getGeometricDimension().getWidth()-m_scrollPane.getViewport().getSize().getWidth()*factor/2.0));
    if(m_imagePanel.m_jgeor.getGeometricDimension().getHeight()/factor*2.0<m_scrollPane.getViewport().getSize().getHeight())
      m_imagePanel.m_oriPixY=0;
    else
      m_imagePanel.m_oriPixY=Math.min(y*factor/2, (int )(m_imagePanel.m_jgeor.getGeometricDimension().getHeight()-m_scrollPane.getViewport().getSize().getHeight()*factor/2.0)); 
   
    // Decrements the level and fetches from the origin set just above.
    m_imagePanel.zoomIn();
    factor=(int )Math.pow(2, m_imagePanel.m_pyramidLevel);
    x=m_imagePanel.m_oriPixX/factor;
    y=m_imagePanel.m_oriPixY/factor;
    m_scrollPane.getHorizontalScrollBar().getModel().setValue(x);
    m_scrollPane.getVerticalScrollBar().getModel().setValue(y);
    m_scrollPane.repaint();
    // Lays the scroll pane out again for the new preferred size of the inner panel.
    m_scrollPane.revalidate();
   m_isZoom = false;
    m_isScroll=true;
  }
  
  /**
   * Zooms one level out and keeps the viewport centre fixed. One level coarser the centre is
   * (value+viewport/2)/2, so the new top-left is value/2-viewport/4. Example: level 0, value 800,
   * viewport 600 gives x=250, an origin of 250*1*2=500, and after the zoom (factor 2) a bar value
   * of 250.
   */
  void zoomOut()
  {
    m_isScroll=false;
    m_isZoom = true;
    
    int factor=(int )Math.pow(2, m_imagePanel.m_pyramidLevel);
    int x=Math.max(m_scrollPane.getHorizontalScrollBar().getModel().getValue()/2-(int )(m_scrollPane.getViewport().getSize().getWidth()/4.0), 0);
    int y=Math.max(m_scrollPane.getVerticalScrollBar().getModel().getValue()/2-(int )(m_scrollPane.getViewport().getSize().getHeight()/4.0), 0);
    // Converts the new top-left from the coarser level (factor*2) to full-resolution pixels.
    m_imagePanel.m_oriPixX=x*factor*2;
    m_imagePanel.m_oriPixY=y*factor*2;
    // The inner zoomOut may move this origin again, resetting it to 0 when the image fits or
    // pulling it back from the far edge.
    m_imagePanel.zoomOut();

    // The bar values are derived from the origin as it stands after the inner zoomOut, not from
    // the x and y computed above.
    factor=(int )Math.pow(2, m_imagePanel.m_pyramidLevel);
    x=m_imagePanel.m_oriPixX/factor;
    y=m_imagePanel.m_oriPixY/factor;
    m_scrollPane.getHorizontalScrollBar().setValue(x);//set how many pixel is in the left hand side of the horizontal bar for display.
    m_scrollPane.getVerticalScrollBar().setValue(y);
    m_scrollPane.repaint();
    m_isZoom = false;
    m_isScroll=true;
  }
  
  /**
   * Zooms one level out and centres the view on a panel point; the point is at imageX/2 one level
   * coarser. Example: imageX 1000, viewport 600 gives x=200; at level 0 the origin becomes 400 and
   * the bar, at factor 2, ends at 200.
   */
  void zoomOut(int  imageX, int imageY)
  {
    m_isScroll=false;
    m_isZoom = true;
    int factor=(int )Math.pow(2, m_imagePanel.m_pyramidLevel);
    // The full half viewport is subtracted, so the given point becomes the centre of the new view.
    int x=Math.max(imageX/2-(int )(m_scrollPane.getViewport().getSize().getWidth()/2), 0);
    int y=Math.max(imageY/2-(int )(m_scrollPane.getViewport().getSize().getHeight()/2), 0);
    // x and y are in coarser-level pixels, so the factor times 2 converts them to full resolution.
    m_imagePanel.m_oriPixX=x*factor*2;
    m_imagePanel.m_oriPixY=y*factor*2;
    m_imagePanel.zoomOut();

    factor=(int )Math.pow(2, m_imagePanel.m_pyramidLevel);
    x=m_imagePanel.m_oriPixX/factor;
    y=m_imagePanel.m_oriPixY/factor;
    m_scrollPane.getHorizontalScrollBar().setValue(x);//set how many pixel is in the left hand side of the horizontal bar for display.
    m_scrollPane.getVerticalScrollBar().setValue(y);
    m_scrollPane.repaint();
    m_isZoom = false;
    m_isScroll=true;
  }
  
  /**
   * Jumps straight to the coarsest pyramid level, keeping the view near the current centre.
   */
  public void overview()
  {
    m_isScroll = false;
    m_isZoom = true;
    //first get the scale and the leftest value in the left side.
    int factor = (int)Math.pow(2, m_imagePanel.m_pyramidLevel);
    // maxFactor is 2^maxLevel, the factor at the coarsest level.
    int maxFactor = (int)Math.pow(2, m_imagePanel.m_jgeor.getMaxPyramidLevel());
    //next get the half height and width, so have the center position.
    int h_pix = (int)( m_scrollPane.getViewport().getSize().getHeight()/2.0);
    int w_pix = (int)( m_scrollPane.getViewport().getSize().getWidth()/2.0);
    //the position is now
    int x = m_scrollPane.getHorizontalScrollBar().getModel().getValue()+w_pix;
    int y = m_scrollPane.getVerticalScrollBar().getModel().getValue()+h_pix;
    //change the position into the (0,0) based position. compute the new center point. 
    x = x*factor/maxFactor;
    y = y*factor/maxFactor;
    //have the max factor point.
    x = Math.max(x - w_pix, 0);
    y = Math.max(y - h_pix,0);
    //use this factor to get the image onto the panel
    m_imagePanel.m_oriPixX = x*maxFactor;
    m_imagePanel.m_oriPixY = y*maxFactor;
    //zoom out
    m_imagePanel.overview();
    //get the current left point, change the factor and reset the value in the scroll bar.
    factor=(int )Math.pow(2, m_imagePanel.m_pyramidLevel);
    // The bar values come from the origin the inner overview left, divided by the factor of the
    // level now in use.
    x=m_imagePanel.m_oriPixX/factor;
    y=m_imagePanel.m_oriPixY/factor;
    m_scrollPane.getHorizontalScrollBar().setValue(x);
    m_scrollPane.getVerticalScrollBar().setValue(y);
    //redisplay
    m_scrollPane.repaint();
    m_isZoom = false;
    m_isScroll = true;
  }
  
  /**
   * Switches to showing a whole in-memory image and scrolls back to the top-left corner.
   */
  public void setImageFile(RenderedImage img)
  {
    m_imagePanel.setImageFile(img);
    // These setValue calls go through the clamping branch of the models because m_isZoom is false.
    m_scrollPane.getHorizontalScrollBar().setValue(0);
    m_scrollPane.getVerticalScrollBar().setValue(0);
  }
  
  /**
   * Forces a fetch for the current scroll position; this panel's size is used as the window size.
   */
  public void updateImagePanel()
  {
    // isForce true makes the inner method fetch even when the window is inside the area already
    // loaded.
    m_imagePanel.updateImagePanel(m_scrollPane.getHorizontalScrollBar().getValue(),
                                         m_scrollPane.getVerticalScrollBar().getValue(),
                                         this.getSize().width,
                                         this.getSize().height,
                                         true);
  }
  
  /**
   * Loads a new raster, starting at pyramid level 0.
   */
  public void updateImagePanel(GeoRasterTool tool, Connection conn, JGeoRaster jgeor,
                               String table, String column, String rasterID, String rdt,
                               GeoCellValuePanel cellValuePanel,
                               GeoLayerMappingPanel layerMappingPanel,
                               JTextArea statusArea,
                               int imageUpperLeftX, int imageUpperLeftY)
  {
    // Suppresses fetches from the scroll-bar resets below, since the inner method already starts
    // its own fetch when it is needed.
    m_isScroll=false;
    m_imagePanel.updateImagePanel(tool, conn, jgeor, table, column, rasterID, rdt, cellValuePanel,
                                  layerMappingPanel, statusArea, imageUpperLeftX, imageUpperLeftY);
    // The layer mapping panel gets this panel and the raster so it can list the layers.
    layerMappingPanel.setList(this, jgeor);
    // A new raster always opens scrolled to the top-left corner.
    m_scrollPane.getHorizontalScrollBar().setValue(0);
    m_scrollPane.getVerticalScrollBar().setValue(0);
    m_isScroll=true;
  }
  
  /**
   * To make the tracking changes in the scrollbar.
   */
  public void adjustmentValueChanged(AdjustmentEvent e)
  {
    // While suspended, the new state is still recorded, so the first user event afterwards is
    // compared against it and not against stale values.
    if (!m_isScroll)
    {
      m_oldH=m_scrollPane.getHorizontalScrollBar().getValue();
      m_oldV=m_scrollPane.getVerticalScrollBar().getValue();
      m_isHScroll=m_scrollPane.getHorizontalScrollBar().getValueIsAdjusting();
      m_isVScroll=m_scrollPane.getVerticalScrollBar().getValueIsAdjusting();
      return;
    }
    // Swing can report several events for one change; when neither value nor adjusting flag has
    // moved, nothing is done.
    if (m_scrollPane.getHorizontalScrollBar().getValue()==m_oldH &&
        m_scrollPane.getVerticalScrollBar().getValue()==m_oldV &&
        m_isHScroll==m_scrollPane.getHorizontalScrollBar().getValueIsAdjusting() &&
        m_isVScroll==m_scrollPane.getVerticalScrollBar().getValueIsAdjusting())
      return;
    // The new state is recorded before the adjusting check, so the event that ends a thumb drag
    // differs in its adjusting flag and gets through.
    m_oldH=m_scrollPane.getHorizontalScrollBar().getValue();
    m_oldV=m_scrollPane.getVerticalScrollBar().getValue();
    m_isHScroll=m_scrollPane.getHorizontalScrollBar().getValueIsAdjusting();
    m_isVScroll=m_scrollPane.getVerticalScrollBar().getValueIsAdjusting();
    // While the thumb is being dragged, fetching waits until it is released.
    if (m_scrollPane.getHorizontalScrollBar().getValueIsAdjusting() ||
        m_scrollPane.getVerticalScrollBar().getValueIsAdjusting())
      return;
    // An in-memory image is drawn whole, so only database rasters are refetched; with isForce
    // false, the fetch happens only if the view has left the loaded area.
    if (!m_imagePanel.isImageFile())  
      m_imagePanel.updateImagePanel(m_scrollPane.getHorizontalScrollBar().getModel().getValue(),
                                         m_scrollPane.getVerticalScrollBar().getModel().getValue(),
                                         this.getSize().width,
                                         this.getSize().height,
                                         false);
  }
  /**
   * Resize the image if the window is resized
   */
  public void componentResized(ComponentEvent e)
  {
    // Nothing to adjust before a raster has been loaded.
    if(m_imagePanel.m_jgeor == null)
      return;     
    // Set to 1 when the origin has to change, which triggers a forced fetch at the end.
    int isOk = 0;
    int factor=(int )Math.pow(2, m_imagePanel.m_pyramidLevel);
    // A hidden scroll bar means the whole width fits, so a non-zero origin is reset to 0.
    if(!m_scrollPane.getHorizontalScrollBar().isVisible())
    {
       if(m_imagePanel.m_oriPixX != 0)
      {
        m_imagePanel.m_oriPixX = 0; 
        isOk = 1;
      }
    }
   if(!m_scrollPane.getVerticalScrollBar().isVisible())
   {
     if(m_imagePanel.m_oriPixY != 0)
     {
       m_imagePanel.m_oriPixY = 0; 
       isOk = 1;
     }
   }
    
   // The check is done in panel pixels: image width/factor minus viewport width is the largest
   // allowed offset.
   if(m_scrollPane.getHorizontalScrollBar().isVisible())
   {
      // Example: factor 2, image width 4000 (2000 panel pixels), viewport 800 and origin 2800
      // (1400): 2000-800=1200 < 1400, so the origin is moved.
      if((m_imagePanel.m_jgeor.getGeometricDimension().getWidth()/factor - m_scrollPane.getViewport().getSize().getWidth())< (m_imagePanel.m_oriPixX/factor))
      {
        isOk = 1;
        // Aligns the right edge of the viewport with the image edge: 4000-800*2=2400
        // full-resolution pixels, that is a bar value of 1200.
        m_imagePanel.m_oriPixX = (int)(m_imagePanel.m_jgeor.getGeometricDimension().getWidth()-m_scrollPane.getViewport().getSize().getWidth()*factor);
        m_scrollPane.getHorizontalScrollBar().getModel().setValue(m_imagePanel.m_oriPixX/factor);
      } 
    }
    // Same rule for the bottom edge.
    if(m_scrollPane.getVerticalScrollBar().isVisible())
    {
      if((m_imagePanel.m_jgeor.getGeometricDimension().getHeight()/factor - m_scrollPane.getViewport().getSize().getHeight())<(m_imagePanel.m_oriPixY/factor))
      {
          isOk = 1;
          m_imagePanel.m_oriPixY = (int)(m_imagePanel.m_jgeor.getGeometricDimension().getHeight()-m_scrollPane.getViewport().getSize().getHeight()*factor);
          m_scrollPane.getVerticalScrollBar().getModel().setValue(m_imagePanel.m_oriPixY/factor);
        } 
      }
      
    // The new bar state is recorded first, so the adjustment events caused by the setValue calls
    // above are treated as duplicates.
    if(isOk == 1){
       m_oldH=m_scrollPane.getHorizontalScrollBar().getValue();
       m_oldV=m_scrollPane.getVerticalScrollBar().getValue();
       m_isHScroll=m_scrollPane.getHorizontalScrollBar().getValueIsAdjusting();
      m_isVScroll=m_scrollPane.getVerticalScrollBar().getValueIsAdjusting();
      // The fetch starts from the corrected origin converted to panel pixels.
      m_imagePanel.updateImagePanel(m_imagePanel.m_oriPixX/factor, m_imagePanel.m_oriPixY/factor, this.getSize().width, 
              this.getSize().height, true);
       }
      
  }
  
  /**
   * Only resizing affects the view; moves, hides and shows need no action.
   */
  public void componentMoved(ComponentEvent e)
  {
  }
  public void componentHidden(ComponentEvent e)
  {
  }
  public void componentShown(ComponentEvent e) 
  {       
  }
  
  /**
   * Replaces the displayed raster image; the next redraw takes it as the new original.
   */
  protected void setGeoRasterImage(RenderedImage src)
  {
    m_imagePanel.setGeoRasterImage(src);
  }
  
  /**
   * Automatic stretch: redraw then ignores the range set here and scales each band by its own
   * extrema.
   */
  public boolean amplitudeRescaling()
  {
    m_imagePanel.setLinearStretch(0, 255, true);
    return m_imagePanel.setOperation(LINEAR_STRECH);
  }
  
  /**
   * Manual stretch: each band is scaled from the given input range instead of its extrema.
   */
  public boolean amplitudeRescaling(double rangeStartValue, double rangeEndValue)
  {
    m_imagePanel.setLinearStretch(rangeStartValue,rangeEndValue,false);
    return m_imagePanel.setOperation(LINEAR_STRECH);
  }

  /**
   * Returns false when there is no image or it is pseudocolor; the same holds for equalize and
   * piecewise.
   */
  public boolean normalize()
  {
    return m_imagePanel.setOperation(NORMALIZED);
  }
  
  public boolean equalize()
  {
    return m_imagePanel.setOperation(EQUALIZED);
  }
  
  public boolean piecewise()
  {
    return m_imagePanel.setOperation(PIECEWISE_MATCH);
  }
  
  /**
   * RESET is accepted for pseudocolor images too, and it clears brightness, contrast and
   * threshold.
   */
  public boolean reset()
  {
    return m_imagePanel.setOperation(RESET);
  }
  
  /**
   * Brightness can be changed.
   * @param brightness
   * @return
   */
  public boolean setBrightness(int brightness)
  {
    // Allowed for pseudocolor images too; changeBrightness then rescales the color map instead of
    // the pixels.
    return m_imagePanel.setBrightness(brightness);
  }
  
  public int getBrightness()
  {
    return m_imagePanel.getBrightness();
  }
  
  /**
   * The contrast is truncated toward zero before it is stored; 256 leaves the image unchanged.
   */
  public boolean setContrast(double contrast, double minSignificant)
  {
    return m_imagePanel.setContrast((int )contrast);
  }
  
  public int getContrast()
  {
    return m_imagePanel.getContrast();
  }
  
  /**
   * Truncated to an int before it is stored.
   */
  public boolean setThreshold(double threshold)
  {
    return m_imagePanel.setThreshold((int )threshold);
  }
  
  public int getThreshold()
  {
    return m_imagePanel.getThreshold();
  }
  
  void setPopupMenu(JPopupMenu popupMenu)
  {
    m_imagePanel.setPopupMenu(popupMenu);
  }
  
  /**
   * Corners of the drag rectangle in panel pixels at the current level, truncated to int; they are
   * 0 after any zoom or load.
   */
  int getWindowStartX() {
    return (int)m_imagePanel.r_startX;
  }
  int getWindowStartY() {
    return (int)m_imagePanel.r_startY;
  }
  int getWindowEndX(){
    return (int)m_imagePanel.r_endX;
  }
  int getWindowEndY(){
    return (int)m_imagePanel.r_endY;
  }
  /**
   * 0 is full resolution; each level up halves the width and height.
   */
  int getPLevel(){
    return m_imagePanel.m_pyramidLevel;
  }
  /**
   * Holds the fetched image, the view origin, the pyramid level and the enhancement settings, and
   * paints them. Mouse drags draw a selection rectangle; fetching runs on a worker thread through
   * run().
   */
  static class ImagePanel extends JPanel implements Runnable, MouseListener, MouseMotionListener
  {
    /**
     * Screen size bounds the window that is fetched, so the view can scroll within one screen's
     * worth of pixels without a new fetch.
     */
    private int m_screenWidth;
    private int m_screenHeight;
    
    /**
     * Full-resolution pixel at the top-left of the fetched image; dividing by 2^m_pyramidLevel
     * gives its panel position.
     */
    int m_oriPixX;
    int m_oriPixY;
    int m_pyramidLevel;
    private GeoRasterTool m_tool;
    private JGeoRaster m_jgeor;
    private Connection m_conn;
    private String m_tableName;
    private String m_columnName;
    private String m_rasterID;
    private String m_rdt;

    /**
     * m_image is the image as displayed, with enhancements; m_originalImage is the fetched image
     * that redraw starts again from.
     */
    private RenderedImage m_image;
    private RenderedImage m_originalImage;
    private RenderedImage m_originalBrightnessImage;
    
    /**
     * The in-memory image counterparts; m_isFile decides which set every operation reads and
     * writes.
     */
    private RenderedImage m_fileImage;
    private RenderedImage m_originalFileImage;
    private RenderedImage m_originalBrightnessFileImage;
    /**
     * One of the GeoImagePanel operation codes; redraw applies it before the brightness, contrast
     * and threshold adjustments.
     */
    private int m_operation_status;
    
    /**
     * When m_linearstretch_auto is false, LINEAR_STRECH maps m_low..m_high instead of the band
     * extrema.
     */
    private boolean m_linearstretch_auto;
    private double m_low;
    private double m_high;
    /**
     * Added to every byte value through a lookup table; 0 leaves the image unchanged.
     */
    private int m_brightness;
    private int m_contrast;//[0-256]
    /**
     * Pixels from 0 up to this value are set to 0; 0 affects only pixels that are already 0.
     */
    private int m_threshold;
    private GeoCellValuePanel m_cellValuePanel;
    
    /**
     * True after setImageFile, false again once fetchImage succeeds.
     */
    private boolean m_isFile;
    
    /**
     * Grid lines are drawn only over database rasters, in the block colour m_gridColor.
     */
    private boolean m_gridOn;
    private Color m_gridColor;
    private Line2D[] m_gridLinesX;
    private Line2D[] m_gridLinesY;
    /**
     * Three-band brightness table, refilled on every changeBrightness call.
     */
    private byte [][] m_lutData;
    
    /**
     * Hand-off fields for the worker thread; they are written before Thread.start, which makes
     * them visible to the thread.
     */
    private Connection t_conn;
    private JGeoRaster t_jgeor;
    private int t_oriX;
    private int t_oriY;
    /**
     * Result of the last fetch, read by run to decide whether to resize the panel.
     */
    private boolean t_return;
    private GeoProgressWindow t_progressDialog;
    /**
     * Newest worker thread; volatile so that run and fetchImage see the latest assignment when
     * they compare it with Thread.currentThread().
     */
    private volatile Thread t_thread;
    
    private JTextArea t_statusArea;
    /* Place for zoom in into a rectangular region.
     * The region is drawn by mouse dragging.
     * Zoom into this rectangle.
     */    
    boolean r_isTrack; 
    /**
     * Selection rectangle corners in panel pixels; start equal to end means no rectangle.
     */
    double r_startX;
    double r_startY;
    double r_endX;
    double r_endY;
    private JPopupMenu m_popupMenu;
    /**
     * Gives access to the outer scroll pane for zoomOut and auto-scrolling during drags.
     */
    private final GeoImagePanel geoPanel;
    
    /**
     * Initial state is level 0, no raster, no enhancements and no rectangle.
     */
    ImagePanel(GeoImagePanel panel)
    {
      geoPanel = panel; 
      m_oriPixX=0;
      m_oriPixY=0;
      m_pyramidLevel=0;
      m_jgeor=null;
      m_conn=null;
      m_tableName="";
      m_columnName="";
      m_rasterID="";
      m_rdt="";

      m_image=null;
      m_originalImage=null;
      m_originalBrightnessImage=null;
      
      m_fileImage=null;
      m_originalFileImage=null;
      m_originalBrightnessFileImage=null;
      
      m_operation_status=NONE;
      m_linearstretch_auto=true;
      m_low=0.0;
      m_high=100.0;
      m_brightness=0;
      // 256 is the neutral contrast: with level 128 the window is 0..256, so the table slope is 1
      // and the offset 0.
      m_contrast=256;
      m_threshold=0;
      
      m_isFile=false;
      
      m_gridOn=false;
      m_gridColor=new Color(255,255,255);
      
      // Sized for three bands of 256 byte values.
      m_lutData=new byte[3][256];
      
      /* handle zoom by dragging rectangles. */
        r_isTrack = false;
        r_startX = 0.0;
        r_startY = 0.0;
        r_endX = 0.0;
        r_endY = 0.0;
      m_popupMenu=null;
      // Placeholder size until an image is loaded; updateImagePanel also reads it as the window
      // size for its first reload check.
      this.setPreferredSize(new Dimension(680, 560));
      // The screen size is taken once, at construction.
      m_screenHeight=(int )Toolkit.getDefaultToolkit().getScreenSize().getHeight();
      m_screenWidth=(int )Toolkit.getDefaultToolkit().getScreenSize().getWidth();
      this.setBackground(new Color(204, 204, 204));
      
      // The panel listens to its own mouse to track the selection rectangle and the popup menu.
      this.addMouseListener(this);
      this.addMouseMotionListener(this);  
       
    }
    
     
    void setPopupMenu(JPopupMenu popupMenu)
    {
      m_popupMenu=popupMenu;
    }
    
    /**
     * Records an enhancement and redraws. Every code other than NONE and RESET is refused, with a
     * dialog, for pseudocolor images, because those have palette indices rather than intensities.
     */
    boolean setOperation(int op)
    {
      RenderedImage img=null;
      if (m_isFile)
        img=m_fileImage;
      else
        img=m_image;
        
      if (img==null)
        return false;
      
      // NONE and RESET pass for every image because they add no operation.
      if (op!=NONE &&
          op!=RESET &&
          img.getColorModel() instanceof IndexColorModel)
      {
        JOptionPane.showConfirmDialog(m_tool, PSEUDOCOLOR_ERROR, "Warning!", JOptionPane.DEFAULT_OPTION);
        return false;
      }
      // The status is kept, so later brightness or contrast changes reapply this operation in
      // redraw.
      m_operation_status=op;
      
      redraw();
      return true;
    }
    //parameters of the linear stretch.
    void setLinearStretch(double r1,double r2,boolean isAuto)
    {
      // Only used by redraw when the status is LINEAR_STRECH.
      m_linearstretch_auto=isAuto;
      m_low=r1;
      m_high=r2;
    }
    
    
    /**
     * Stores the brightness and rebuilds the image; returns false only when there is no image.
     */
    boolean setBrightness(int brightness)
    {
      RenderedImage img=null;
      if (m_isFile)
        img=m_fileImage;
      else
        img=m_image;
        
      if (img==null)
        return false;
      // The offset is applied in redraw, on top of the original and the current operation.
      m_brightness=brightness;
     
      redraw();
      return true;
    }
    
    /**
     * Same pattern as setBrightness; the value becomes the contrast window in changeContrast.
     */
    boolean setContrast(int contrast)
    {
      RenderedImage img=null;
      if (m_isFile)
        img=m_fileImage;
      else
        img=m_image;
        
      if (img==null)
        return false;
      m_contrast=contrast;
      redraw();
      return true;
    }
    
    /**
     * Unlike brightness and contrast, threshold is refused for pseudocolor images.
     */
    boolean setThreshold(int threshold)
    {
      RenderedImage img=null;
      if (m_isFile)
        img=m_fileImage;
      else
        img=m_image;
        
      if (img==null)
        return false;
          
      
      // Thresholding palette indices would change colours arbitrarily, so a dialog is shown
      // instead.
      if (img.getColorModel() instanceof IndexColorModel)
      {
        JOptionPane.showConfirmDialog(m_tool, PSEUDOCOLOR_ERROR, "Warning!", JOptionPane.DEFAULT_OPTION);
        return false;
      
      }
      m_threshold=threshold;
      redraw();
      return true;
    }

   /**
    * Rebuilds the displayed image from the unenhanced original, applying the operation and then
    * brightness, contrast and threshold. Starting from the original each time keeps repeated
    * changes from stacking.
    */
   void redraw()
    {
      RenderedImage img;
      if(m_isFile)
      {
        // The first redraw after a new image saves the current image as the original.
        if(m_originalFileImage == null)
          m_originalFileImage = m_fileImage;
        m_fileImage  = m_originalFileImage;
        img = m_fileImage;
      }
      else
      {
        if(m_originalImage == null)
          m_originalImage = m_image; 
        // Every operation below reads m_image, so it is reset to the original first.
        m_image = m_originalImage;
        img = m_image;
      }
     
      // Each operation, except piecewise, first stretches to bytes; if that fails (no image,
      // pseudocolor, no extrema), the status falls back to NONE.
      switch(m_operation_status)
      {
        // Clears the adjustments and returns before they are applied, so the plain original is
        // shown.
        case RESET:
          m_brightness=0;
          m_contrast=256;
          m_threshold=0;
          m_operation_status = NONE;
          repaint();
          return;
        // Normalisation after the stretch: the histogram is matched to a bell-shaped target.
        case NORMALIZED:
          if (this.amplitudeRescaling(0, 256))
            this.normalize(256);
          else
            m_operation_status=NONE;
          break;
        // Equalisation after the stretch: the histogram is matched to a uniform target.
        case EQUALIZED:
          if (this.amplitudeRescaling(0, 256))
            this.equalize(256);
          else
            m_operation_status=NONE;
          break;
        // The auto branch stretches each band's extrema to 0..256; the manual branch maps
        // m_low..m_high.
        case LINEAR_STRECH:
          if(m_linearstretch_auto){
              if(!this.amplitudeRescaling(0,256))
                  m_operation_status=NONE;
              break;
          }
          if(!this.amplitudeRescaling(0,256,m_low,m_high,false))
              m_operation_status =NONE;
          break;
        // The piecewise mapping is applied to the stretched bytes.
        case PIECEWISE_MATCH:
          if (this.amplitudeRescaling(0, 256))
            this.piecewise();
          else
            m_operation_status=NONE;
          break;
      
        default:
          break;
      }
      // With all three at their neutral values the chain is skipped. The order matters: brightness
      // turns the image into bytes, contrast uses the byte table, threshold works on the result.
      if(m_brightness != 0 || m_contrast != 256|| m_threshold != 0)
      {
        this.changeBrightness(m_brightness);
        this.changeContrast(m_contrast,128);
        this.changeThreshold(m_threshold);
      }
      repaint();
      
    }
    
    int getBrightness() {
      return m_brightness;
    }
    
    int getContrast() {
      return m_contrast;
    }
    
    int getThreshold() {
      return m_threshold;
    }
    
    
    public void run()
    {
      // Runs on the worker thread started by runFetchImageThread. The panel is only resized after
      // a successful fetch, and only by the newest fetch.
      t_return=fetchImage(t_conn, t_jgeor, t_oriX, t_oriY);
      // A newer fetch has replaced t_thread; this stale one neither resizes the panel nor touches
      // the status.
      if (Thread.currentThread()!=t_thread)
        return;
      // Resizes to the full raster at the current level so the scroll range covers the whole
      // image.
      if (t_return)
      {
        setImagePanelSize();
        this.revalidate();
      }
      
      // The dialog exists only after runFetchImageThread has run at least once.
      if (t_progressDialog!=null)
      {
        t_progressDialog.stop();
        // Restores the plain font that runFetchImageThread made bold during retrieval. A failed
        // fetch leaves the status empty.
        t_statusArea.setFont(new Font(t_statusArea.getFont().getFamily(), Font.PLAIN, t_statusArea.getFont().getSize()));
        t_statusArea.setText(t_return ? "    [pyramid level = "+m_pyramidLevel+"]"+"\t"+"[col = 0, row = 0]"+"\t"+"[x = 0, y = 0]" : "");
      }
    }
 
    /**
     * Clearing m_originalImage makes the next redraw save this image as the base.
     */
    void setGeoRasterImage(RenderedImage image)
    {
      m_image=image;
      m_originalImage=null;
      repaint();
    }
    
    /**
     * Starts a fetch of the window at (oriX, oriY), given in full-resolution pixels. t_statusArea
     * must already be set; updateImagePanel assigns it before its first fetch.
     */
    private void runFetchImageThread(Connection conn, JGeoRaster jgeor, int oriX, int oriY)
    {
      // Later calls overwrite these fields; an older worker finds t_thread changed and drops its
      // result.
      t_conn=conn;
      t_jgeor=jgeor;
      t_oriX=oriX;
      t_oriY=oriY;
      t_return=false;
      // The progress window is shown before the thread starts, so a fast fetch stops a window that
      // is already running. This method returns at once and the fetch finishes in run().
      if (t_progressDialog==null)
        t_progressDialog=new GeoProgressWindow("      Retrieving from database", t_statusArea);
      // The status text is made bold while the fetch runs; run restores the plain font.
      t_progressDialog.start();
      t_statusArea.setFont(new Font(t_statusArea.getFont().getFamily(), Font.BOLD, t_statusArea.getFont().getSize()));
      // The new thread becomes the only one whose result is applied.
      t_thread=new Thread(this);
      t_thread.start();
    }
  
    void setGridOn(boolean flag)
    {
      m_gridOn=flag;
      repaint();
    }
    
    boolean isGridOn()
    {
      return m_gridOn;
    }
    
    void setGridColor(Color c)
    {
      m_gridColor=c;
      repaint();
    }
    
    Color getGridColor()
    {
      return m_gridColor;
    }
    
    /**
     * Level 0 is the finest, so zooming in is possible only above it.
     */
    boolean isZoomInable()
    {
      if (m_pyramidLevel>0)
        return true;
      else
        return false;
    }
    
    /**
     * False with no raster loaded or when already at the coarsest level.
     */
    boolean isZoomOutable()
    {
      if (m_jgeor!=null)
        if (m_pyramidLevel<m_jgeor.getMaxPyramidLevel())
          return true;
      return false;
    }
    /** 
     * Zoom out to view the whole image. 
     */
    void overview()
    {
      // Does nothing if already at the coarsest level; the caller has set the origin before
      // calling.
      if(m_pyramidLevel < m_jgeor.getMaxPyramidLevel())
      {
        // The cell value panel, the grid and the panel size all follow the new level.
        m_pyramidLevel = m_jgeor.getMaxPyramidLevel();
        m_cellValuePanel.setPyramid(m_pyramidLevel);
        this.calculateGridLine();
        // The preferred size is set before the fetch, so the scroll range is already correct when
        // the image arrives.
        setImagePanelSize();
        // The fetch uses the origin that the outer overview computed.
        this.runFetchImageThread(m_conn, m_jgeor, m_oriPixX, m_oriPixY);
        t_statusArea.setText("    [pyramid level = "+m_pyramidLevel+"]"+"\t"+"[col = 0,, row = 0]"+"\t"+"[x = 0, y = 0]");
        r_startX =0.0;
        r_endX = 0.0;
        r_startY = 0.0;
        r_endY = 0.0;
        this.revalidate();
      }
    }

    /**
     * Moves one level finer, fetching from the origin the caller has already set.
     */
    void zoomIn()
    {
      if (isZoomInable())
      {
        // A smaller level means factor 2^level halves, so the panel becomes twice as large.
        m_pyramidLevel--;
        m_cellValuePanel.setPyramid(m_pyramidLevel);
        this.calculateGridLine();
        setImagePanelSize();
        // The status line is reset to the new level with zero position; run sets it again when the
        // fetch finishes.
        this.runFetchImageThread(m_conn, m_jgeor, m_oriPixX, m_oriPixY);
        t_statusArea.setText("    [pyramid level = "+m_pyramidLevel+"]"+"\t"+"[col = 0,, row = 0]"+"\t"+"[x = 0, y = 0]");
        r_startX =0.0;
        r_endX = 0.0;
        r_startY = 0.0;
        r_endY = 0.0;
        this.revalidate();
      }
    }

    /**
     * Moves one level coarser and fixes the origin so the view stays inside the smaller image.
     */
    void zoomOut()
    {
      if (isZoomOutable())
      {
        m_pyramidLevel++;
        m_cellValuePanel.setPyramid(m_pyramidLevel);
        this.calculateGridLine();
        // factor is taken after the increment, so the checks below use the new level.
        int factor= (int )Math.pow(2, m_pyramidLevel);
        
        // When the image at the new level is narrower than the scroll pane, the view starts at 0.
        if ((int )(m_jgeor.getGeometricDimension().getWidth()/factor) < geoPanel.m_scrollPane.getSize().width )
        {
          m_oriPixX=0;
          geoPanel.m_scrollPane.getHorizontalScrollBar().setValue(0);
        }
        if ((int )(m_jgeor.getGeometricDimension().getHeight()/factor) < geoPanel.m_scrollPane.getSize().height )
        {
          m_oriPixY=0;
          geoPanel.m_scrollPane.getVerticalScrollBar().setValue(0);
        }
        // If the view would pass the right edge, it is pulled back to end one pixel inside.
        // Example: factor 4, width 8000 (2000 panel pixels), pane 800, origin 6000 (1500):
        // 1500+800 > 2000, so the origin becomes max(2000-800-1,0)*4=4796.
        if ((m_oriPixX/factor + geoPanel.m_scrollPane.getSize().width) > (int )(m_jgeor.getGeometricDimension().getWidth()/factor))
          m_oriPixX = Math.max((int )(m_jgeor.getGeometricDimension().getWidth()/factor)-geoPanel.m_scrollPane.getSize().width-1, 0)*factor;
        if ((m_oriPixY/factor + geoPanel.m_scrollPane.getSize().height) > (int )(m_jgeor.getGeometricDimension().getHeight()/factor))
          m_oriPixY = Math.max((int )(m_jgeor.getGeometricDimension().getHeight()/factor)-geoPanel.m_scrollPane.getSize().height-1, 0)*factor;
        // The size is updated before the fetch, as in zoomIn.
        setImagePanelSize();
        t_statusArea.repaint();
        this.runFetchImageThread(m_conn, m_jgeor, m_oriPixX, m_oriPixY);
        t_statusArea.setText("    [pyramid level = "+m_pyramidLevel+"]"+"\t"+"[col = 0,, row = 0]"+"\t"+"[x = 0, y = 0]");
         r_startX =0.0;
        r_endX = 0.0;
        r_startY = 0.0;
        r_endY = 0.0;
        this.revalidate();
      }
    }
    
    boolean isImageFile()
    {
      return m_isFile;
    }
     
    /**
     * Switches to an in-memory image: clears the raster images, detaches the database-driven
     * listeners and resets all enhancements.
     */
    void setImageFile(RenderedImage img)
    {
      // Clearing m_originalFileImage makes the next redraw save this image as the base.
      m_fileImage=img;
      m_originalFileImage=null;
      
      m_image=null;
      m_originalImage=null;
      
      m_isFile=true;
      // The cell value panel stops following the mouse and drops its image, since the pixels no
      // longer come from the raster.
      if (m_cellValuePanel!=null)
      {
        removeMouseMotionListener(m_cellValuePanel);
        m_cellValuePanel.setImage(null);
      }
      // Only the tool's mouse listener is removed; updateImagePanel adds it back.
      if (m_tool!=null)
        removeMouseListener(m_tool.m_imagePanelMouseAdapter);
      
      // A new image starts with no operation and neutral brightness, contrast and threshold.
      m_operation_status=NONE;
      m_brightness=0;
      m_contrast=256;
      m_threshold=0;
      r_startX =0.0;
        r_endX = 0.0;
        r_startY = 0.0;
        r_endY = 0.0; 
      // The panel takes the image's size minus one pixel in each direction.
      setImagePanelSize();
      if (t_statusArea!=null)
        t_statusArea.setText("    ");
      this.revalidate();
      
    }
    
    /**
     * x, y, width and height are in panel pixels at the current level. A fetch starts only when
     * forced or when the view leaves the screen-sized area loaded from m_oriPixX/m_oriPixY.
     */
    void updateImagePanel(int x, int y, int width, int height, boolean isForce)
    {
      // Example: factor 2, origin 1000 (500 panel pixels), screen width 1920, x 600, width 800
      // gives 1400 ≤ 2420, so no fetch.
      int factor= (int )Math.pow(2, m_pyramidLevel);
      
      // The new origin is x*factor, which moves the loaded area to the view's top-left.
      if (isForce ||
          x<(m_oriPixX/factor) ||
          (x+width)>((m_oriPixX/factor)+m_screenWidth) ||
          y<(m_oriPixY/factor) ||
          (y+height)>((m_oriPixY/factor)+m_screenHeight))
        runFetchImageThread(m_conn, m_jgeor, x*factor, y*factor);
      
      repaint();
    }
    
    /**
     * Loads a raster at level 0, resetting enhancements, listeners, grid and selection.
     */
    void updateImagePanel(GeoRasterTool tool, Connection conn, JGeoRaster jgeor,
                          String table, String column, String rasterID, String rdt, 
                          GeoCellValuePanel cellValuePanel,
                          GeoLayerMappingPanel layerMappingPanel,
                          JTextArea statusArea,
                          int imageUpperLeftX, int imageUpperLeftY)
    {
      // A new raster starts without enhancements; contrast 256 is neutral.
      m_brightness=0;
      m_operation_status=NONE;
      m_contrast=256;//[0-256]
      m_threshold=0;
      
      // The window size is the current preferred size, which still belongs to the previous image
      // at this point.
      int width=(int )this.getPreferredSize().getWidth();
      int height=(int )this.getPreferredSize().getHeight();
      
      // The level is set before the fetch so fetchImage reads level 0.
      m_pyramidLevel=0;
      // Set before runFetchImageThread, which writes to the status area.
      t_statusArea = statusArea;
      // A fetch is needed when the connection or raster changed or the requested window lies
      // outside the loaded area.
      if (m_conn != conn ||
          m_jgeor != jgeor ||
          imageUpperLeftX<m_oriPixX ||
          (imageUpperLeftX+width) > (m_oriPixX+m_screenWidth) ||
          imageUpperLeftY<m_oriPixY ||
          (imageUpperLeftY+height) > (m_oriPixY+m_screenHeight))
        this.runFetchImageThread(conn, jgeor, imageUpperLeftX, imageUpperLeftY);
      
      // The old connection is closed when replaced; on the first call m_conn is null and the
      // resulting exception is caught.
      if (m_conn != conn)
      {
        try
        {
          m_conn.close();
        }
        catch (Exception e) {}
        
        m_conn=conn;
 
      }
      m_tool=tool;
      // Removing before adding keeps the tool's listener registered once across repeated loads.
      removeMouseListener(m_tool.m_imagePanelMouseAdapter);
      addMouseListener(m_tool.m_imagePanelMouseAdapter);
      
      m_cellValuePanel=cellValuePanel;
     
      // The cell value panel follows both motion and clicks; remove-then-add again avoids
      // duplicates.
      removeMouseMotionListener(m_cellValuePanel);
      addMouseMotionListener(m_cellValuePanel);
      removeMouseListener(m_cellValuePanel);
      addMouseListener(m_cellValuePanel);
      
      m_tableName=table;
      m_columnName=column;
      m_rasterID = rasterID;
      m_rdt=rdt;
      r_startX =0.0;
        r_endX = 0.0;
        r_startY = 0.0;
        r_endY = 0.0; 
      
      // m_image may still be the earlier image here; fetchImage passes the new one to the cell
      // value panel when it finishes.
      m_cellValuePanel.setConn(conn, jgeor, m_tableName, m_columnName, m_rasterID, m_rdt,
          0, m_image, statusArea);
      m_cellValuePanel.setPyramid(0);
      
      // Assigned after the fetch has started; the worker uses t_jgeor, while calculateGridLine and
      // setImagePanelSize below need m_jgeor.
      m_jgeor=jgeor;
      
      // The grid is rebuilt for the new raster's block sizes at level 0.
      this.calculateGridLine();
      
      m_gridOn=false;
      m_gridColor=new Color(255,255,255);
      
      // Sized to the whole raster at level 0 so the scroll range covers it.
      setImagePanelSize();
      
      this.revalidate();
     
    }

    /**
     * Draws the current image, the grid and the selection rectangle.
     */
    public void paint(Graphics g) {
      try {
        super.paint(g);
        
        // An in-memory image is drawn at the panel's top-left.
        if (m_isFile &&
            m_fileImage!=null)
        {
          Graphics2D g2d = (Graphics2D)g;
          g2d.drawRenderedImage(m_fileImage,AffineTransform.getTranslateInstance(0,0));
        }
        
        // The fetched window is placed at its origin in panel pixels, so panel coordinates match
        // raster coordinates at the current level.
        if (!m_isFile &&
            m_image!=null)
        {
          Graphics2D g2d = (Graphics2D)g;
          int factor=(int )Math.pow(2, m_pyramidLevel);
          g2d.drawRenderedImage(m_image,AffineTransform.getTranslateInstance(m_oriPixX/factor,m_oriPixY/factor));
          
          // Grid lines are in level coordinates too, so they line up with the translated image.
          if (m_gridOn)
          {
            for (int i=0;i<m_gridLinesX.length;i++)
            {
              g.setColor(m_gridColor);
              g2d.draw(m_gridLinesX[i]);
            }
            
            for (int i=0;i<m_gridLinesY.length;i++)
            {
              g.setColor(m_gridColor);
              g2d.draw(m_gridLinesY[i]);
            }
          }
        }
          // The rectangle is drawn in both modes, on top of the image.
          rubberRect(g,(int)r_startX, (int)r_startY, (int)r_endX, (int)r_endY);
      }
      catch (Exception e) {}
    }
   /* Place for zoom in into a rectangular region.
     * The region is drawn by mouse dragging.
     * Zoom into this rectangle.
     */    
    private void rubberRect(Graphics g, 
                             int startX, int startY, 
                             int endX, int endY)
    {
        // A rectangle that was started but not yet dragged has equal corners and is skipped.
        if(startX == endX && startY == endY)
            return; //empty rectangle, nothing to draw. 
        // mx and my are the corners sorted so the loops run from low to high whatever the drag
        // direction.
        int mx1,my1,mx2,my2;
        mx1 = startX;
        mx2 = endX;
        if(endX < startX){
            mx1 = endX;
            mx2 = startX;
        }
        my1 = startY;
        my2 = endY;
        if(endY < startY){
            my1 = endY;
            my2 = startY;
        }
        // The colour is saved and restored so the grid colour is not lost.
        Color c= g.getColor();
        g.setColor(Color.white);
        // XOR mode makes the dashes stand out from any underlying pixel.
        g.setXORMode(Color.black);
        // 5-pixel dashes every 8 pixels; for example from 10 to 40, dashes start at 10, 18, 26 and
        // 34.
        for (int x = mx1; x < mx2 - 3; x+=8){
            //drawing the first two edges
            g.drawLine(x, startY, x+4, startY);
            g.drawLine(x, endY, x+4, endY);
        }
        // Vertical dashes on the left and right edges, over the sorted y range.
        for(int y = my1; y < my2 - 3; y+=8){
            g.drawLine(startX, y,startX, y+4);
            g.drawLine(endX, y,endX, y+4);
        }
        g.setColor(c);
    }
    /**
     * The preferred size drives the scroll range: the file image size minus one, or the whole
     * raster divided by 2^level.
     */
    private void setImagePanelSize()
    {
      Dimension dimension=null;
      if (m_isFile)
        dimension=new Dimension(m_fileImage.getWidth()-1, m_fileImage.getHeight()-1);
      else
      {
        if(m_jgeor==null)
          return;
        int factor=(int )Math.pow(2, m_pyramidLevel);
        // Example: width 4000 at level 2 gives a panel 1000 pixels wide.
        int width=(int )(m_jgeor.getGeometricDimension().getWidth()/factor);
        int height=(int )(m_jgeor.getGeometricDimension().getHeight()/factor);
        dimension=new Dimension(width, height);//geometrical setting.
      }
      this.setPreferredSize(dimension);
    }
    
    /**
     * Fetches the window starting at full-resolution (oriX, oriY) on the worker thread and
     * rebuilds the display. synchronized so two workers never replace the image at the same time.
     */
    private synchronized boolean fetchImage(Connection conn, JGeoRaster jgeor, int oriX, int oriY)
    {
      // A fetch that a newer one has replaced leaves the panel to the newer one.
      if (Thread.currentThread()!=t_thread)
        return false;
      try
      {
        int factor= (int )Math.pow(2, m_pyramidLevel);
       
        // Start is the origin at this level; the end is capped by the screen size and the last
        // pixel at this level. Example: factor 2, oriX 1000, screen 1920, width 4000 gives
        // min(500+1920, 1999)=1999.
        RenderedImage renderImage= jgeor.getRasterImage(conn, m_pyramidLevel,
                                                        oriX/factor,
                                                        oriY/factor,
                                                        (int )Math.min(oriX/factor+m_screenWidth, jgeor.getGeometricDimension().getWidth()/factor-1),
                                                        (int )Math.min(oriY/factor+m_screenHeight, jgeor.getGeometricDimension().getHeight()/factor-1));
        
        // A null result leaves the current image and origin as they were.
        if (renderImage==null)
          return false;
        
        // The new fetch becomes the base that redraw saves as the original.
        m_originalImage=null;
        
        m_fileImage=null;
        m_originalFileImage=null;
        // A successful fetch always switches back to raster mode.
        m_isFile=false;
        
        m_oriPixX = oriX;
        m_oriPixY = oriY;
        
        m_image = renderImage;
        // The current enhancement settings are applied to the new window.
        redraw();
        
        
        // The cell value panel reads pixel values from the displayed image.
        if (m_cellValuePanel!=null)
          m_cellValuePanel.setImage(m_image);
        return true;
      } 
      
      catch (Exception e)
      {
        // On any failure the image is cleared and the fetch reports false, so run does not resize
        // the panel.
        JOptionPane.showConfirmDialog(m_tool, "Can't retrieve GeoRaster object from DB", "Error!", JOptionPane.DEFAULT_OPTION);
        
        m_image=null;
        m_originalImage=null;
        repaint();
        return false;
      }
    }
   
    /**
     * Builds one vertical line per column block and one horizontal line per row block at the
     * current level, each placed at the end of its block.
     */
    private void calculateGridLine()
    {
      if(m_jgeor!=null)
      {
          // Block sizes come for the current level, block counts for the whole raster.
          int columnBlockSize=m_jgeor.getColumnBlockSize(m_pyramidLevel);
          int rowBlockSize=m_jgeor.getRowBlockSize(m_pyramidLevel);
          int numX=m_jgeor.getTotalColumnBlocks();
          int numY=m_jgeor.getTotalRowBlocks();

          m_gridLinesX=new Line2D.Float[numX];
          m_gridLinesY=new Line2D.Float[numY];

          for (int i=0;i<m_gridLinesX.length;i++)
          {
            // Line i is at column (i+1)*blockSize and spans the full grid height; for block size
            // 512 the first line is at 512.
            m_gridLinesX[i]=new Line2D.Float(columnBlockSize*(i+1), 0, columnBlockSize*(i+1), rowBlockSize*numY);
          }

          for (int i=0;i<m_gridLinesY.length;i++)
          {
            // Horizontal lines likewise span the full grid width.
            m_gridLinesY[i]=new Line2D.Float(0, rowBlockSize*(i+1), columnBlockSize*numX, rowBlockSize*(i+1));
          }
      }
    }
    
  /**
   * Extends the selection rectangle while the left button is held and auto-scrolls when the
   * pointer leaves the view.
   */
  public void mouseDragged(MouseEvent e) {
       if(!r_isTrack)
            return; 
       int factor= (int )Math.pow(2, m_pyramidLevel);
          // The end corner follows the pointer only while it stays strictly inside the image at
          // the current level.
          if ((m_isFile && e.getX()>0 && e.getX()<m_fileImage.getWidth()) ||
              (m_jgeor!=null && e.getX()<m_jgeor.getGeometricDimension().getWidth()/factor && e.getX()>0))
            r_endX = e.getX();
          if ((m_isFile && e.getY()>0 && e.getY()<m_fileImage.getHeight()) ||
              (m_jgeor!=null && e.getY()<m_jgeor.getGeometricDimension().getHeight()/factor && e.getY()>0))
              r_endY = e.getY();
      
          // Past the right edge of the visible part, the view scrolls 5 pixels and the corner is
          // pinned to the new visible edge.
          if (e.getX()>geoPanel.m_scrollPane.getHorizontalScrollBar().getValue()+geoPanel.m_scrollPane.getSize().getWidth()){
              geoPanel.m_scrollPane.getHorizontalScrollBar().setValue(geoPanel.m_scrollPane.getHorizontalScrollBar().getValue()+5);
            r_endX = geoPanel.m_scrollPane.getHorizontalScrollBar().getValue()+geoPanel.m_scrollPane.getSize().getWidth();
          }
          // Past the left edge, it scrolls 5 pixels back and pins the corner there.
          if (e.getX()<geoPanel.m_scrollPane.getHorizontalScrollBar().getValue()){
              geoPanel.m_scrollPane.getHorizontalScrollBar().setValue(geoPanel.m_scrollPane.getHorizontalScrollBar().getValue()-5);
            r_endX = geoPanel.m_scrollPane.getHorizontalScrollBar().getValue();
          }
          if (e.getY()>geoPanel.m_scrollPane.getVerticalScrollBar().getValue()+geoPanel.m_scrollPane.getSize().getHeight()){
              geoPanel.m_scrollPane.getVerticalScrollBar().setValue(geoPanel.m_scrollPane.getVerticalScrollBar().getValue()+5);
            r_endY = geoPanel.m_scrollPane.getVerticalScrollBar().getValue()+geoPanel.m_scrollPane.getSize().getHeight();
          }
          if (e.getY()<geoPanel.m_scrollPane.getVerticalScrollBar().getValue()){
              geoPanel.m_scrollPane.getVerticalScrollBar().setValue(geoPanel.m_scrollPane.getVerticalScrollBar().getValue()-5);
            r_endY = geoPanel.m_scrollPane.getVerticalScrollBar().getValue();
          }
          // Repainting shows the rectangle in its new place.
          requestFocus();
          repaint();

  }
  
  public void mouseMoved(MouseEvent e) {

  }
  
  public void mouseClicked(MouseEvent e) {
    
  }
  
  public void mouseEntered(MouseEvent e) {
  }
  
  public void mouseExited(MouseEvent e) {
    
  }
  
  /**
   * A double click is ignored, so it neither opens the menu nor restarts the rectangle.
   */
  public void mousePressed(MouseEvent e) {
    // Only the first click of a series gets here.
    if (e.getClickCount()>1)
      return;
    
    //Right click, pop up menu
    if (e.getButton()==MouseEvent.BUTTON3)
    {
      if (m_popupMenu!=null)
      m_popupMenu.show(e.getComponent(), e.getX(), e.getY());
    }
        
    //Left click starts the selection rectangle.
    if (e.getButton()==MouseEvent.BUTTON1){
      // The rectangle starts collapsed at the press point, so nothing is drawn until a drag.
      r_isTrack = true;
      r_startX = e.getX();
      r_endX = e.getX();
      r_startY = e.getY();
      r_endY = e.getY();
     
      repaint();
      }
  }
  
  /**
   * Stops tracking; the rectangle stays for getWindowStartX and the related methods.
   */
  public void mouseReleased(MouseEvent e) {
      r_isTrack = false;
  }
    
  /**
   * Stretches each band from its own extrema; the input range arguments are ignored when isAuto is
   * true.
   */
  public boolean amplitudeRescaling(double outputRangeStart, double outputRangeEnd)
    {
        return this.amplitudeRescaling(outputRangeStart,outputRangeEnd,0,0,true);
    }

  /**
   * Linearly maps each band from its input range to 0..outputRangeEnd and converts to bytes.
   * Returns false for no image, a pseudocolor image or missing extrema, which makes redraw drop
   * the operation.
   */
  public boolean amplitudeRescaling(double outputRangeStart,double outputRangeEnd,double inputRangeStart,double inputRangeEnd,boolean isAuto)
  {
      RenderedImage img;
      if (m_isFile)
        img=m_fileImage;
      else
        img=m_image;
        
      if (img==null)
        return false;
      
      // Refused silently here; redraw sets the status back to NONE.
      if (img.getColorModel() instanceof IndexColorModel)
      {
      
        return false;
      }
            
      ParameterBlock pb=new ParameterBlock();
      pb.addSource(img);
      pb.add(null);//ROI
      pb.add(1);//XPeriod
      pb.add(1);//YPeriod
      
      // The JAI extrema operation computes per-band minimum (row 0) and maximum (row 1) over every
      // pixel.
      RenderedOp pOP=JAI.create("extrema", pb, null);//extrema from JAI
     
      double[][] extrema;
  
      try
      {
        // Reading the property can fail or yield another type; any exception ends the stretch with
        // false.
        extrema=(double[][])pOP.getProperty("extrema");
      }
      catch (Exception e)
      {
        return false;
      }
      
      // One scale and one offset per band.
      double[] m=new double[extrema[0].length];
      double[] n=new double[extrema[0].length];
      for(int i=0;i<extrema[0].length;i++)
      {
        if(!isAuto)
        {
          extrema[0][i]=inputRangeStart;
          extrema[1][i]=inputRangeEnd;
        }
        // Scale out/(max-min) and offset -scale*min map min to 0 and max to out. Example: min 50,
        // max 150, out 256 give m=2.56, n=-128, so 50 becomes 0 and 150 becomes 256.
        m[i]=outputRangeEnd/(extrema[1][i]-extrema[0][i]);
        // Equivalent to -m*min, written with the operands swapped so both come straight from the
        // extrema.
        n[i]=(outputRangeEnd*extrema[0][i])/(extrema[0][i]-extrema[1][i]);
        // A band without a range would divide by zero, so it keeps its values.
        if (extrema[1][i]==extrema[0][i])
        {
          m[i]=1;
          n[i]=0;
        }
      }
      ParameterBlock pb1=new ParameterBlock();
      pb1.addSource(img);
      pb1.add(m).add(n);

      
      // The pre-stretch image is saved as the original if none is saved yet.
      if (m_isFile)
      {
        if (m_originalFileImage==null)
          m_originalFileImage=m_fileImage;
        m_fileImage=JAI.create("rescale", pb1);
        ParameterBlock pb11=new ParameterBlock();
        pb11.addSource(m_fileImage);
        // The rescale result is converted to bytes so the lookup tables later in redraw can be
        // applied.
        pb11.add(DataBuffer.TYPE_BYTE);
        m_fileImage = JAI.create("format", pb11, null);
     
      }
      else
      {
        if (m_originalImage==null)
          m_originalImage=m_image;
        m_image=JAI.create("rescale", pb1);
        ParameterBlock pb11=new ParameterBlock();
        pb11.addSource(m_image);
        pb11.add(DataBuffer.TYPE_BYTE);
        m_image = JAI.create("format", pb11, null);
     }
     
      return true;
  }

    /**
     * Matches the histogram to a bell-shaped target centred at 128 with spread 64, built as a
     * normalised cumulative table with one entry per bin.
     */
    void normalize(int bins) //Normalization of the image by using its histogram.
    {
      
      
      RenderedImage img;
      if (m_isFile)
        img=m_fileImage;
      else
        img=m_image;
     
      // One target table per band.
      int bands = img.getSampleModel().getNumBands();
      
      //get the histogram of original image.
        ParameterBlock pb= new ParameterBlock();
        pb.addSource(img);
        pb.add(null);//roi
        pb.add(1);//xperiod
        pb.add(1);//yperiod
        // The histogram operation passes the image through and attaches the histogram property
        // that matchcdf reads.
        RenderedOp histImg = JAI.create("histogram", pb, null);
        // One mean and one deviation for every band.
        double a = 128;
        double b = 64;
        float lookupTable[][] = new float[bands][];
        
        for(int i=0;i< bands;i++)
        {
          lookupTable[i] = new float[bins];
          double bb = 2*b*b;
          // Bin 0 starts with the Gaussian weight at 0.
          lookupTable[i][0] =(float)Math.exp(-a*a/bb);
          for(int k =1;k < bins; k++)
          {
            // Each entry adds bin k's weight, so the table is cumulative and increasing; bin 128
            // adds exp(0)=1, its largest weight.
            lookupTable[i][k]=lookupTable[i][k-1]+(float)Math.exp(-(k-a)*(k -a)/bb);
          }
        }
        for(int m=0;m< bands;m++)
        {
            // Dividing by the last entry makes the table end at exactly 1, as a cumulative
            // distribution must.
            double s= lookupTable[m][bins-1];
            for(int n = 0;n< bins;n++)
            {
              lookupTable[m][n]/=s;
            }
         }
        if (m_isFile)
      {
        if (m_originalFileImage==null)
          m_originalFileImage=m_fileImage;
        
         // matchcdf remaps values so the image's histogram follows the target table.
         m_fileImage = JAI.create("matchcdf", histImg, lookupTable);
        
      }
      else
      {
        if (m_originalImage==null)
          m_originalImage=m_image;
        m_image = JAI.create("matchcdf", histImg, lookupTable);
   }
   }

    /**
     * Remaps intensities through fixed breakpoints, leaving pseudocolor images unchanged.
     */
    void piecewise()
    {      
      RenderedImage img;
      if (m_isFile)
      {
        img=m_fileImage;
        if (img.getColorModel() instanceof IndexColorModel)
      {      
        return;
      }
      }
      else
      {
        img=m_image;
        if (img.getColorModel() instanceof IndexColorModel)
      {      
        return;
      }

      }
    
      
      if (img==null)
        return;
              
       // A single set of breakpoints: row 0 holds the inputs, row 1 the outputs.
       float m[][][] = new float[1][2][];
      float C1 = 255;
      float C2 = 255;
      // Between breakpoints the mapping is linear; for example input 16 gives 64 and input 48
      // gives 120.
      m[0][0] = new float[] {0, 32, 64, C1};
      m[0][1] = new float[] {0, 128, 112, C2};
      
       if (m_isFile)
      {
        if (m_originalFileImage==null)
          m_originalFileImage=m_fileImage;
          // The pre-mapping image is saved as the original if none is saved yet.
          m_fileImage = JAI.create("piecewise", img, m);
     
      }
      else
      {
        if (m_originalImage==null)
          m_originalImage=m_image;
        m_image = JAI.create("piecewise", img, m);    
   }
   }
   
    
    //equalized data
    void equalize(int bins)
    {
            
      // Matches the histogram to a uniform target so intensities spread evenly over the bins.
      RenderedImage img;
      if (m_isFile)
        img=m_fileImage;
      else
        img=m_image;
      
      int bands = img.getSampleModel().getNumBands();
        ParameterBlock pb= new ParameterBlock();
        pb.addSource(img);
        pb.add(null);
        pb.add(1);
        pb.add(1);
        // Same pass-through histogram image as in normalize, which matchcdf needs as its source.
        RenderedOp histImg = JAI.create("histogram", pb, null);
        float[][] lookupTable = new float[bands][];
        for (int index1=0; index1 <bands; index1++){ 
            lookupTable[index1] = new float[bins];
            
            // Entry count is (count+1)/bins, rising evenly to 1; with 256 bins entry 127 is 0.5.
            for (int count= 0; count < bins; count++)
            {   
                //lookupTable has a range between 0 and 1.
                lookupTable[index1][count] = (float)(count+1)/bins;//run through all bins.
            }
        }
       
      if (m_isFile)
      {
        if (m_originalFileImage==null)
          m_originalFileImage=m_fileImage;
        
         // The pre-equalisation image is saved as the original if none is saved yet.
         m_fileImage = JAI.create("matchcdf", histImg, lookupTable);
        
      }
      else
      {
        if (m_originalImage==null)
          m_originalImage=m_image;
        m_image = JAI.create("matchcdf", histImg, lookupTable);
     }
   
    }    
    
    

  /**Brightness: related with Contrast.
     This function can be used for brightness enhancement **/
  void changeBrightness(int brightness) {
    
   // Each table entry is i plus the offset clamped to 0..255; with brightness 40, 10 becomes 50
   // and 230 becomes 255.
   for (int i=0; i<256; i++) {
            m_lutData[0][i] = clampByte(i+brightness);
            m_lutData[1][i] = clampByte(i+brightness);
            m_lutData[2][i] = clampByte(i+brightness);
        }   
       // One table per band for the three bands.
       LookupTableJAI lut = new LookupTableJAI(m_lutData);
     if (m_isFile)
      { if (m_fileImage==null)
             return;
        // A JAI chain is rendered into a BufferedImage so its color model can be checked and
        // rescaled directly.
        if(m_fileImage instanceof RenderedOp)
                m_fileImage= ((RenderedOp)m_fileImage).createInstance().getAsBufferedImage();
        // Images that are not BufferedImage after that step are left unchanged.
        if(!(m_fileImage instanceof BufferedImage))
               return;
        // For a palette image only the color map is shifted, since its pixels are indices.
        if(m_fileImage.getColorModel() instanceof IndexColorModel)
        {
            m_fileImage= rescale((BufferedImage)m_fileImage, 1.0f,brightness);
            repaint();
            return;
            
        }
         try{  
            // The byte lookup table needs byte samples, so other types are converted first.
            if(m_fileImage.getData().getDataBuffer().getDataType() != DataBuffer.TYPE_BYTE){
                ParameterBlock pbb = new ParameterBlock();
                pbb.addSource(m_fileImage);
                pbb.add(DataBuffer.TYPE_BYTE);
                m_fileImage= JAI.create("format", pbb, null);
            }
            ParameterBlock pbb= new ParameterBlock();
            pbb.addSource(m_fileImage);
            pbb.add(lut);
            // Each sample is replaced by its table entry.
            m_fileImage =  JAI.create("lookup",pbb,null);             
          }   
         catch(Exception ioe) {
       }
     }
        
     else
     {  if(m_image== null)
           return;
        // Same steps for the database raster as for the file image above.
        if(m_image instanceof RenderedOp)
         m_image= ((RenderedOp)m_image).createInstance().getAsBufferedImage();
        if(!(m_image instanceof BufferedImage))
               return;
        // The palette branch returns without repainting; redraw repaints afterwards.
        if(m_image.getColorModel() instanceof IndexColorModel)
        {
             m_image= rescale((BufferedImage)m_image,1.0f,brightness);
            return;
        }
        
         try{  
           if(m_image.getData().getDataBuffer().getDataType() != DataBuffer.TYPE_BYTE){
                ParameterBlock pbb = new ParameterBlock();
                pbb.addSource(m_image);
                pbb.add(DataBuffer.TYPE_BYTE);
                m_image= JAI.create("format", pbb, null);
            }
             ParameterBlock pbb= new ParameterBlock();
            pbb.addSource(m_image);
            pbb.add(lut);
            m_image =  JAI.create("lookup",pbb,null);             
          }   
         catch(Exception ioe) {
       }  
      } 
  }
  /** Clamps a value to the unsigned byte range.
    **/
    private byte clampByte(int i){
        // Returns the byte pattern of 0..255; 255 is stored as (byte)255 and read back unsigned by
        // the lookup.
        if(i > 255)
            return (byte)255;
        else if(i < 0)
            return 0;
        else
            return (byte)i;     
    }
   
  /** this is the rescaling function for indexcolormodel color map based function II-IndexColorModel
     */
    IndexColorModel rescale(IndexColorModel icm, float scaleFactor, float offset)
    {
        // Scales the red, green and blue entries of the map and keeps alpha, giving a new 8-bit
        // IndexColorModel of the same size.
        int mapSize = icm.getMapSize();
        byte reds[] = new byte[mapSize]; 
        byte greens[] = new byte[mapSize]; 
        byte blues[] = new byte[mapSize];
        byte alphas[] = new byte[mapSize];
        icm.getReds(reds);
        icm.getGreens(greens);
        icm.getBlues(blues);
        icm.getAlphas(alphas);
        
        rescale(reds,scaleFactor,offset);
        rescale(greens,scaleFactor,offset);
        rescale(blues,scaleFactor,offset);
        // Alpha stays as read, so transparency does not change.
        return new IndexColorModel(8, mapSize, reds, greens, blues, alphas);
        
    }
   /** This is the rescaling function for indexcolormodel color map based function II-rescale    
     */
   void rescale(byte[] colorarray, float scaleFactor, float offset)
    {
       // Rescales the array in place, each entry read as unsigned and clamped to 0..255.
       int a, i;
       int b=0;
         
       for(i=0;i<colorarray.length;i++)
       { 
          // Masking with 0xFF reads the signed byte as 0..255; scale 1 with offset -30 turns 20
          // into 0.
          a = colorarray[i] & 0xFF;
          a = Math.round(a*scaleFactor+offset);
          if(a < 0)
             b = 0;
          else if ( a > 255)
             b = 255;
           else
             b = a;
          colorarray[i] = (byte)b;
       }
       return;
        
    }         
   /**This is the rescaling function for indexcolormodel color map based function I-rescale
     */
   BufferedImage rescale(BufferedImage bImg, float scaleFactor, float offset)
    {
      
        /** If the BufferedImage is an indexed image then rescale the color map and construct non-indexed image **/
       IndexColorModel icm = (IndexColorModel)bImg.getColorModel();
       // The new image uses the same raster with the rescaled map, so only the colours change; the
       // caller must pass a palette image or the cast fails.
       return new BufferedImage(rescale(icm, scaleFactor,offset), 
                                            bImg.getRaster(), false, null);
       
    }     
   
    /**Threshold.
     * add other thresholds as needed
     **/
    void changeThreshold(double threshold)
    {
        // Low bound 0, high bound threshold, replacement 0: with threshold 40, 35 becomes 0 while
        // 41 is unchanged.
        double[] t = new double[] {0.0};
        double[] max = new double[] {threshold};
       RenderedImage img;
       if (m_isFile)
        { if(m_fileImage == null)
               return;
          img=m_fileImage;
          
        }
       else
      {  if(m_image == null)
           return;
        img=m_image;
      }
        // Source, low bounds, high bounds and replacement values are added in the order JAI
        // threshold expects.
        ParameterBlock pb= new ParameterBlock();
        pb.addSource(img); 
        pb.add(t);
        pb.add(max);
        pb.add(t);
      
        // The result replaces the image of the current mode.
        if(m_isFile)
            m_fileImage =  JAI.create("threshold",pb,null); 
        else
          m_image = JAI.create("threshold", pb,null);
    }
   /**Contrast.
     * This function can be used for contrast enhancement **/
  void changeContrast(double window, double level)
  {
      // Window/level mapping: values from level-window/2 to level+window/2 spread over 0..255.
      // Example: window 128, level 128 gives 64..192, so 64 becomes 0, 128 becomes 128 and 192
      // clamps to 255.
      double min= level-(window/2);//window -- contrast
      double max =level+(window/2);
      //get the image as rendered image
      RenderedImage img;
       if (m_isFile)
        { if(m_fileImage == null)
               return;
          img=m_fileImage;
          
        }
       else
      {  if(m_image == null)
           return;
        img=m_image;
      }
      
      RenderedOp result = null;
      
      // Every band gets the same mapping; the data type picks how it is applied.
      int numBands = img.getSampleModel().getNumBands();
      int dataType = img.getSampleModel().getDataType();
      
      // Byte images use a 256-entry lookup table.
      if (dataType==DataBuffer.TYPE_BYTE)
      {          
          //-------------------- Lookup Table -----------------------------
          double m;
          double c;

          if (max != min)
          {
             // m=256/(max-min), c=256-max*m; for 64..192, m=2 and c=-128. Equal bounds give a
             // table of zeros.
             m = 256.0 / (max - min);
             c = 256.0 - max * m;
          }
          else
          {
             m = 0.0;
             c = 0.0;
          }

          // Each entry is the mapped value clamped to 0..255.
          byte lut[][] = new byte[numBands][256];

          for(int i = 0; i < 256; i++)
          {
             for(int d = 0; d < numBands; d++)
             {
                int v = (int) (i * m + c);

                int y;

                if (v< 0)
                  y=0;
                else
                if (v> 255)
                  y= 255;//MAXBYTE =255
                else
                  y=v & 0xFF;
                
                lut[d][i] = (byte) y;
             }
          }
          LookupTableJAI jailut = new LookupTableJAI(lut);
          
          //------------- Apply Lookup Table to source image ---------------  
          result = JAI.create("lookup", img, jailut);
      }
      else
      if (dataType==DataBuffer.TYPE_USHORT ||
          dataType==DataBuffer.TYPE_SHORT)
      {
           //-------------------- Lookup Table -----------------------------
          double m;
          double c;

          if (max != min)
          {
             m = 256.0 / (max - min);
             c = 256.0 - max * m;
          }
          else
          {
             m = 0.0;
             c = 0.0;
          }

          // 16-bit images need 65536 entries so that every sample value has one.
          byte lut[][] = new byte[numBands][65536];

          for(int i = 0; i < 65536; i++)
          {
             for(int d = 0; d < numBands; d++)
             {
                int v = (int) (i * m + c);

                int y;
                // For unsigned shorts the mapped value is masked to 16 bits before clamping.
                if (dataType==DataBuffer.TYPE_USHORT)
                  v=v&0xFFFF;
                
                if (v< 0)
                  y=0;
                else
                if (v> 255)
                  y= 255;//MAXBYTE =255
                else
                  y=v & 0xFF;
                
                lut[d][i] = (byte) y;
             }
          }
          LookupTableJAI jailut = new LookupTableJAI(lut);
          
          //------------- Apply Lookup Table to source image ---------------  
          result = JAI.create("lookup", img, jailut);
          
      }
      else
      if (dataType==DataBuffer.TYPE_INT ||
          dataType==DataBuffer.TYPE_FLOAT||
          dataType==DataBuffer.TYPE_DOUBLE)
      {
          
          //-------------------- Lookup Table -----------------------------
          double m;
          double c;

          if (max != min)
          {
             m = 256.0 / (max - min);
             c = 256.0 - max * m;
          }
          else
          {
             m = 0.0;
             c = 0.0;
          }
          
          // Types too wide for a table are rescaled with the same slope and offset.
          ParameterBlock pb_r=new ParameterBlock();
          pb_r.addSource(img); 
          pb_r.add(m);
          pb_r.add(c);
          
          RenderedOp rescaleImage = JAI.create("rescale", pb_r, null);
          
          ParameterBlock pb_format = new ParameterBlock();
          pb_format.addSource(rescaleImage);
          pb_format.add(DataBuffer.TYPE_BYTE);
          
          // The rescaled values are converted to bytes.
          result = JAI.create("format", pb_format, null);// put outputs into "byte" image
      }
      // The result replaces the image of the current mode.
      if (m_isFile)
      {
        m_fileImage=result;
      }
      else{
        m_image=result;
      }
    }
    
    
  }
}
