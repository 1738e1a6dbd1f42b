/*
 * Starts the viewer through its main method against a database folder named in a system property.
 * It gives tests ways to find components, press buttons and menu items, send mouse events, paint
 * the image panel and build test images. Component work runs on the event thread through edt,
 * while waits for windows poll from the test thread through waitFor and showing. Clicks are queued
 * with invokeLater and followed by an empty edt call, so a click that opens a modal dialog does
 * not block the test, which then answers it with answer or press. close must be called after each
 * test to dispose its windows.
 */
package oracle.spatial.georaster.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

/**
 * Drives the viewer as main starts it: menus, toolbar, dialogs, tree and mouse, on the event
 * thread, while modal dialogs are answered from the test thread.
 */
class Gui
{
  final GeoRasterTool tool;

  Gui(File db)
  {
    // The property is set before main runs, so it is in place when the viewer starts.
    System.setProperty("georaster.db", db.getPath());
    // Properties files left in the working directory are removed, so each start finds none.
    new File("GeoRasterTool.properties").delete();
    new File("GeoRasterToolImporter.properties").delete();
    edt(() -> GeoRasterTool.main(new String[0]));
    // main leaves the frame in a static field, which is read once main has returned on the event
    // thread.
    tool = (GeoRasterTool)GeoRasterTool.m_frame;
  }

  void close()
  {
    edt(() ->
    {
      // Every window is disposed, dialogs included, so none is found by the next test.
      for (Window w : Window.getWindows())
        w.dispose();
    });
  }

//------------------------------------------------------------------------------------------
// event thread
//------------------------------------------------------------------------------------------
  static void edt(Runnable r)
  {
    // Wraps the runnable as a callable that returns null.
    edt(() -> { r.run(); return null; });
  }

  static <T> T edt(Callable<T> c)
  {
    // A one-element array carries the result out of the lambda, which cannot assign a local
    // variable.
    Object[] result = new Object[1];
    try
    {
      // On the event thread the call runs directly, since invokeAndWait cannot be called from that
      // thread.
      if (SwingUtilities.isEventDispatchThread())
        return c.call();
      SwingUtilities.invokeAndWait(() ->
      {
        try
        {
          result[0] = c.call();
        }
        catch (Exception e)
        {
          // Checked exceptions are wrapped so the Runnable can throw them; invokeAndWait wraps
          // them again, and all failures leave as RuntimeException.
          throw new RuntimeException(e);
        }
      });
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
    @SuppressWarnings("unchecked")
    T t = (T)result[0];
    return t;
  }

  static void waitFor(String what, BooleanSupplier condition)
  {
    // Gives up after 20 seconds, polling every 50 ms, and evaluates the condition on the event
    // thread.
    long end = System.currentTimeMillis() + 20000;
    while (!edt(() -> condition.getAsBoolean()))
    {
      if (System.currentTimeMillis() > end)
        fail("timed out waiting for " + what);
      try
      {
        Thread.sleep(50);
      }
      catch (InterruptedException e)
      {
        throw new RuntimeException(e);
      }
    }
  }

//------------------------------------------------------------------------------------------
// components
//------------------------------------------------------------------------------------------
  static <T> T find(Component root, Class<T> type, Predicate<T> p)
  {
    // Searches depth-first with the root tested before its children, returning the first match or
    // null.
    if (type.isInstance(root) && p.test(type.cast(root)))
      return type.cast(root);
    // A menu's items live in its popup, so they are reached through getMenuComponents rather than
    // getComponents.
    Component[] children = root instanceof JMenu ? ((JMenu)root).getMenuComponents()
                         : root instanceof Container ? ((Container)root).getComponents() : new Component[0];
    for (Component c : children)
    {
      T t = find(c, type, p);
      if (t != null)
        return t;
    }
    return null;
  }

  <T> T find(Class<T> type)
  {
    return edt(() -> find(tool, type, x -> true));
  }

  /**
   * The newest showing window's component of that type, once there is one.
   */
  static <T> T showing(Class<T> type)
  {
    Object[] found = new Object[1];
    waitFor("a window with " + type.getSimpleName(), () ->
    {
      Window[] windows = Window.getWindows();
      // Windows are scanned from the end of the list backwards. Only showing windows and showing
      // components count, and types that are not components pass the showing test.
      for (int i = windows.length - 1; i >= 0 && found[0] == null; i--)
        if (windows[i].isShowing())
          found[0] = find(windows[i], type, c -> !(c instanceof Component) || ((Component)c).isShowing());
      return found[0] != null;
    });
    return type.cast(found[0]);
  }

  static void press(Component in, String label)
  {
    // The button is searched for in the component's window, by exact match of its trimmed text.
    AbstractButton b = edt(() -> find(in instanceof Window ? in : SwingUtilities.getWindowAncestor(in),
                                      AbstractButton.class, x -> label.equals(x.getText().trim())));
    // The click is queued instead of run through edt, because a click that opens a modal dialog
    // would not return until that dialog closed.
    SwingUtilities.invokeLater(b::doClick);
  }

  /**
   * Closes the message box that is showing with that button and returns its message.
   */
  static String answer(String button)
  {
    JOptionPane pane = showing(JOptionPane.class);
    String message = String.valueOf(pane.getMessage());
    press(pane, button);
    // Waiting for the pane to hide keeps a following showing call from finding this message again.
    waitFor("the message to close", () -> !pane.isShowing());
    return message;
  }

  JMenuItem menu(String text)
  {
    return edt(() -> find(tool.getJMenuBar(), JMenuItem.class, m -> text.equals(m.getText())));
  }

  void click(String menuText)
  {
    JMenuItem item = menu(menuText);
    SwingUtilities.invokeLater(item::doClick);
    // The empty edt call returns once the queued click has been handled, or once a modal dialog
    // the click opened is pumping events.
    edt(() -> {});
  }

  void toolbar(String tooltip)
  {
    JButton b = edt(() -> find(tool, JButton.class, x -> tooltip.equals(x.getToolTipText())));
    SwingUtilities.invokeLater(b::doClick);
    edt(() -> {});
  }

  /**
   * Right-clicks the component and picks the item of the popup menu that shows.
   */
  void popup(JComponent c, int x, int y, String item)
  {
    mouse(c, MouseEvent.MOUSE_PRESSED, x, y, 1, MouseEvent.BUTTON3);
    JPopupMenu menu = showing(JPopupMenu.class);
    JMenuItem mi = edt(() -> find(menu, JMenuItem.class, m -> item.equals(m.getText())));
    // The popup is hidden before the item fires, both in one queued step.
    SwingUtilities.invokeLater(() -> { menu.setVisible(false); mi.doClick(); });
    edt(() -> {});
  }

  static void mouse(Component c, int id, int x, int y, int clicks, int button)
  {
    // Both the old and the extended mask are set, so listeners reading either see the button;
    // buttons other than 1 and 3 get no mask.
    int mask = button == MouseEvent.BUTTON1 ? InputEvent.BUTTON1_MASK | InputEvent.BUTTON1_DOWN_MASK
             : button == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_MASK | InputEvent.BUTTON3_DOWN_MASK : 0;
    SwingUtilities.invokeLater(() -> c.dispatchEvent(
        new MouseEvent(c, id, System.currentTimeMillis(), mask, x, y, clicks, false, button)));
    edt(() -> {});
  }

  GeoImagePanel.ImagePanel image()
  {
    return find(GeoImagePanel.ImagePanel.class);
  }

  String status()
  {
    // The status area is taken to be the first non-editable text area in the frame.
    return edt(() -> find(tool, JTextArea.class, t -> !t.isEditable()).getText());
  }

  JTree tree()
  {
    return find(JTree.class);
  }

  /**
   * Waits until the image panel's last fetch from the database has ended.
   */
  void fetched() throws Exception
  {
    edt(() -> {});
    // The private fetch thread is read by reflection; when it is null there is nothing to join.
    Field f = GeoImagePanel.ImagePanel.class.getDeclaredField("t_thread");
    f.setAccessible(true);
    Thread t = (Thread)f.get(image());
    if (t != null)
      t.join(20000);
    edt(() -> {});
  }

  /**
   * What the image panel shows, as painted.
   */
  BufferedImage shot()
  {
    GeoImagePanel.ImagePanel panel = image();
    return edt(() ->
    {
      // paint is called directly into an off-screen image of the panel's current size.
      BufferedImage b = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
      Graphics2D g = b.createGraphics();
      panel.paint(g);
      g.dispose();
      return b;
    });
  }

  static int red(BufferedImage b, int x, int y)
  {
    return (b.getRGB(x, y) >> 16) & 0xff;
  }

  /**
   * Rows of a table as "a|b" strings.
   */
  static String rows(JTable t)
  {
    return edt(() ->
    {
      StringBuilder s = new StringBuilder();
      for (int r = 0; r < t.getRowCount(); r++)
      {
        for (int c = 0; c < t.getColumnCount(); c++)
          s.append(c == 0 ? "" : "|").append(t.getValueAt(r, c));
        s.append('\n');
      }
      return s.toString();
    });
  }

  TreePath path(Predicate<GeoRasterTreeNode> p)
  {
    return edt(() ->
    {
      JTree tree = tree();
      // depthFirstEnumeration visits children before their parent, and the first node in that
      // order to match is returned, or null.
      for (java.util.Enumeration<?> e = ((GeoRasterTreeNode)tree.getModel().getRoot()).depthFirstEnumeration(); e.hasMoreElements();)
      {
        GeoRasterTreeNode n = (GeoRasterTreeNode)e.nextElement();
        if (p.test(n))
          return new TreePath(n.getPath());
      }
      return null;
    });
  }

  void select(TreePath path)
  {
    JTree tree = tree();
    // Queued and then followed by an empty edt call, so selection listeners have run before this
    // returns.
    SwingUtilities.invokeLater(() -> tree.setSelectionPath(path));
    edt(() -> {});
  }

//------------------------------------------------------------------------------------------
// jobs
//------------------------------------------------------------------------------------------
  void openFile(File f)
  {
    click(GeoRasterTool.LOADFROMFILE);
    JFileChooser fc = showing(JFileChooser.class);
    // Setting the file and approving it run as one queued step, which also closes the chooser.
    SwingUtilities.invokeLater(() -> { fc.setSelectedFile(f); fc.approveSelection(); });
    edt(() -> {});
  }

  /**
   * Rasters > Retrieve from DB as that user.
   */
  void retrieve(String dbName, String user)
  {
    click(GeoRasterTool.LOADFROMDB);
    GeoDBDialog d = showing(GeoDBDialog.class);
    edt(() ->
    {
      d.m_DBName.setText(dbName);
      d.m_userId.setText(user);
      d.m_password.setText("tiger");
    });
    press(d, "OK");
  }

  /**
   * Tools > Import into DB of the file into object rid of rdt in the table, blocked when block
   * ("rows,columns" or one size for both) is given.
   */
  void importFile(String table, String rid, String rdt, File image, File world, String block)
  {
    click(GeoRasterTool.IMPORT2DB);
    GeoImporterDialog d = showing(GeoImporterDialog.class);
    edt(() ->
    {
      d.m_userId.setText("scott");
      d.m_password.setText("tiger");
      d.m_imageTable.setText(table);
      d.m_columnName.setText("raster");
      d.m_rasterID.setText(rid);
      d.m_rdtName.setText(rdt);
      d.m_rfileName.setText(image.getPath());
      // A null world file leaves the field blank.
      d.m_wfileName.setText(world == null ? "" : world.getPath());
      if (block != null)
      {
        // The control is clicked before the block sizes are filled in.
        d.m_sParameter.doClick();
        // Rows come from the first part and columns from the last, so "64" gives 64 for both.
        d.m_blockSizeX.setText(block.split(",")[0]);
        d.m_blockSizeY.setText(block.split(",")[block.split(",").length - 1]);
        // The band block size is always 1.
        d.m_blockSizeB.setText("1");
      }
    });
    press(d, "OK");
  }

  /**
   * Retrieves the user's rasters and selects the object of that table.
   */
  void show(String table) throws Exception
  {
    retrieve("ORCL", "scott");
    // The user node appears some time after the retrieval, so this polls for it before selecting.
    waitFor("the user node", () -> path(n -> n.getType() == GeoRasterTreeNode.DBUSER) != null);
    // The object node is matched on its table name, and fetched then waits for its image to load.
    select(path(n -> n.getType() == GeoRasterTreeNode.OBJECT && n.m_tableName.equals(table)));
    fetched();
  }

//------------------------------------------------------------------------------------------
// test data
//------------------------------------------------------------------------------------------
  static File db(File root, String... objects)
  {
    // Creates root/ORCL and, for each object string, a nested folder under ORCL/SCOTT, then
    // returns the root for the Gui constructor.
    new File(root, "ORCL").mkdirs();
    for (String o : objects)
      new File(root, "ORCL/SCOTT/" + o).mkdirs();
    return root;
  }

  /**
   * An RGB image: red 4*x, green 3*y, blue 200 - x.
   */
  static File rgb(File dir, String name, String format, int w, int h) throws IOException
  {
    BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++)
        b.getRaster().setPixel(x, y, new int[] {(4 * x) % 256, (3 * y) % 256, (200 - x + 256) % 256});
    return write(b, format, new File(dir, name));
  }

  /**
   * A 16-bit grey image: 100*x + y.
   */
  static File grey16(File dir, int w, int h) throws IOException
  {
    BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_USHORT_GRAY);
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++)
        b.getRaster().setSample(x, y, 0, 100 * x + y);
    return write(b, "tiff", new File(dir, "grey16.tif"));
  }

  static File palette(File dir) throws IOException
  {
    // A 4-bit palette of 16 greys, entry i being i * 16 in all three channels.
    byte[] c = new byte[16];
    for (int i = 0; i < 16; i++)
      c[i] = (byte)(i * 16);
    BufferedImage b = new BufferedImage(40, 30, BufferedImage.TYPE_BYTE_INDEXED,
                                        new IndexColorModel(4, 16, c, c, c));
    WritableRaster r = b.getRaster();
    for (int y = 0; y < 30; y++)
      for (int x = 0; x < 40; x++)
        r.setSample(x, y, 0, (x + y) % 16);
    return write(b, "gif", new File(dir, "palette.gif"));
  }

  static File write(BufferedImage b, String format, File f) throws IOException
  {
    // ImageIO.write returns false when no writer handles the format, which fails the test.
    if (!ImageIO.write(b, format, f))
      fail("no writer for " + format);
    return f;
  }

  static File world(File dir, String name) throws IOException
  {
    File f = new File(dir, name);
    // Six lines: pixel size 2, no rotation, -2 down the rows, and the origin (1000, 5000).
    Files.write(f.toPath(), "2.0\n0.0\n0.0\n-2.0\n1000.0\n5000.0\n".getBytes());
    return f;
  }
}
