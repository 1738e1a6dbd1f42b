/*
 * Stand-in for the imaging library's lookup table (javax.media.jai.LookupTableJAI), which no
 * package registry serves: one byte table per band, indexed by the source sample.
 */
package javax.media.jai;

public class LookupTableJAI
{
  private final byte[][] m_data;

  public LookupTableJAI(byte[][] data)
  {
    m_data = data;
  }

  public byte[][] getByteData()
  {
    return m_data;
  }
}
