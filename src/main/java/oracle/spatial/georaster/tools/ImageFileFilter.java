/*
 * Filters a file chooser by extension, ignoring case, and always accepts folders so the user can
 * browse. The kind indexes both the extension table and the descriptions, so only 0 and 1 are
 * valid; any other kind throws when a file or the description is checked.
 */
package oracle.spatial.georaster.tools;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter: kind 0 shows image files, kind 1 world files. Folders are always shown.
 */
public class ImageFileFilter extends FileFilter
{
  private static final String[][] EXTENSIONS = {
    {"tif", "tiff", "jpg", "jpeg", "png", "bmp", "gif"},
    {"tfw", "jgw", "pgw", "bpw", "gfw", "wld"}};
  private static final String[]   DESCRIPTIONS = {"Image files", "World files"};

  private final int m_kind;

  public ImageFileFilter(int kind)
  {
    m_kind = kind;
  }

  public boolean accept(File f)
  {
    if (f.isDirectory())
      return true;
    String name = f.getName().toLowerCase();
    for (String extension : EXTENSIONS[m_kind])
      if (name.endsWith("." + extension))
        return true;
    return false;
  }

  public String getDescription()
  {
    return DESCRIPTIONS[m_kind];
  }
}
