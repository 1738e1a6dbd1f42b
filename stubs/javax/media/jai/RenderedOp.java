/*
 * Stand-in for the imaging library's deferred operation (javax.media.jai.RenderedOp), which no
 * package registry serves. It computes its operation from the source's pixels when it is first
 * used, and then acts as the computed image. Operations: fileload (javax.imageio), extrema,
 * histogram (passes its source on), rescale, format, matchcdf, piecewise, lookup, threshold.
 */
package javax.media.jai;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * Computes its operation in one pass over the source's pixels on first use, caches the result and
 * then answers as that single image; unlike JAI, createInstance returns this same object rather
 * than a new rendering, and getSources gives null instead of the node's sources.
 */
public class RenderedOp implements RenderedImage
{
  private final String        m_name;
  private final ParameterBlock m_pb;
  private BufferedImage       m_image;

  RenderedOp(String name, ParameterBlock pb)
  {
    m_name = name.toLowerCase();
    m_pb = pb;
  }

  public RenderedOp createInstance()
  {
    return this;
  }

  public synchronized BufferedImage getAsBufferedImage()
  {
    if (m_image == null)
      m_image = compute();
    return m_image;
  }

  /**
   * "extrema" gives the per-band minimum and maximum of the source as double[2][bands].
   */
  public Object getProperty(String name)
  {
    // Only extrema is answered, read from source 0 over every pixel; JAI's extrema operation
    // honours its region and sampling periods, and its histogram node carries a histogram
    // property, which here comes back undefined.
    if (!name.equalsIgnoreCase("extrema"))
      return Image.UndefinedProperty;

    Raster in = ((RenderedImage)m_pb.getSource(0)).getData();
    double[][] extrema = new double[2][in.getNumBands()];
    for (int b = 0; b < in.getNumBands(); b++)
    {
      extrema[0][b] = Double.POSITIVE_INFINITY;
      extrema[1][b] = Double.NEGATIVE_INFINITY;
      for (int y = 0; y < in.getHeight(); y++)
        for (int x = 0; x < in.getWidth(); x++)
        {
          double v = in.getSampleDouble(in.getMinX() + x, in.getMinY() + y, b);
          extrema[0][b] = Math.min(extrema[0][b], v);
          extrema[1][b] = Math.max(extrema[1][b], v);
        }
    }
    return extrema;
  }

  /**
   * An empty image of the given type and bands. The colour model is kept when it fits the new
   * raster; otherwise it is grey for one or two bands and RGB for three or four.
   */
  public static BufferedImage createImage(ColorModel cm, int type, int bands, int width, int height)
  {
    int[] offsets = new int[bands];
    for (int i = 0; i < bands; i++)
      offsets[i] = i;
    WritableRaster raster = Raster.createWritableRaster(
        new PixelInterleavedSampleModel(type, width, height, bands, width * bands, offsets), null);
    if (cm == null || !cm.isCompatibleRaster(raster))
    {
      boolean alpha = bands == 2 || bands == 4;
      cm = new ComponentColorModel(ColorSpace.getInstance(bands < 3 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB),
                                   alpha, false, alpha ? Transparency.TRANSLUCENT : Transparency.OPAQUE, type);
    }
    return new BufferedImage(cm, raster, false, null);
  }

  private BufferedImage compute()
  {
    if (m_name.equals("fileload"))
    {
      Object file = m_pb.getObjectParameter(0);
      try
      {
        BufferedImage image = ImageIO.read(new File(file.toString()));
        if (image != null)
          return image;
      }
      catch (IOException e)
      {
      }
      throw new IllegalArgumentException("Can't read image " + file);
    }

    RenderedImage src = (RenderedImage)m_pb.getSource(0);
    if (m_name.equals("histogram") || m_name.equals("extrema"))
      return src instanceof BufferedImage ? (BufferedImage)src
                                          : new BufferedImage(src.getColorModel(), src.copyData(null), false, null);

    Raster in = src.getData();
    int bands = in.getNumBands();
    int type = in.getSampleModel().getDataType();
    Object p0 = m_pb.getNumParameters() > 0 ? m_pb.getObjectParameter(0) : null;
    byte[][] table = null;
    double[][] cdfMap = null;

    if (m_name.equals("format"))
      type = ((Number)p0).intValue();
    else if (m_name.equals("lookup"))
    {
      table = ((LookupTableJAI)p0).getByteData();
      type = DataBuffer.TYPE_BYTE;
    }
    else if (m_name.equals("matchcdf"))
      cdfMap = matchCdf(in, (float[][])p0);
    else if (!m_name.equals("rescale") && !m_name.equals("piecewise") && !m_name.equals("threshold"))
      throw new IllegalArgumentException("Unknown operation " + m_name);

    int outBands = (table != null && bands == 1) ? table.length : bands;
    BufferedImage out = createImage(src.getColorModel(), type, outBands, in.getWidth(), in.getHeight());
    WritableRaster raster = out.getRaster();

    for (int y = 0; y < in.getHeight(); y++)
      for (int x = 0; x < in.getWidth(); x++)
        for (int b = 0; b < outBands; b++)
        {
          double v = in.getSampleDouble(in.getMinX() + x, in.getMinY() + y, Math.min(b, bands - 1));
          if (m_name.equals("rescale"))
            v = v * at(p0, b) + at(m_pb.getObjectParameter(1), b);
          else if (table != null)
          {
            byte[] t = table[Math.min(b, table.length - 1)];
            // The table's offset is ignored here, while JAI subtracts it from each sample before
            // the lookup.
            v = t[Math.max(0, Math.min(t.length - 1, (int)v))] & 0xff;
          }
          else if (cdfMap != null)
            v = cdfMap[b][bin(v, cdfMap[b].length)];
          else if (m_name.equals("piecewise"))
          {
            float[][][] sets = (float[][][])p0;
            v = piecewise(sets[Math.min(b, sets.length - 1)], v);
          }
          else if (m_name.equals("threshold"))
          {
            if (v >= at(p0, b) && v <= at(m_pb.getObjectParameter(1), b))
              v = at(m_pb.getObjectParameter(2), b);
          }
          raster.setSample(x, y, b, clamp(v, type));
        }
    return out;
  }

  // A parameter given per band (double[]) or for all bands (a number).
  private static double at(Object param, int band)
  {
    if (param instanceof double[])
    {
      double[] values = (double[])param;
      return values[Math.min(band, values.length - 1)];
    }
    return ((Number)param).doubleValue();
  }

  // Histogram bin of a value, with the bins spread over 0..256.
  private static int bin(double v, int bins)
  {
    return Math.max(0, Math.min(bins - 1, (int)(v * bins / 256.0)));
  }

  /**
   * Per band, maps each source bin to the first bin whose target cumulative share reaches the
   * source's.
   */
  private static double[][] matchCdf(Raster in, float[][] cdf)
  {
    double total = (double)in.getWidth() * in.getHeight();
    double[][] map = new double[in.getNumBands()][];
    for (int b = 0; b < map.length; b++)
    {
      float[] target = cdf[Math.min(b, cdf.length - 1)];
      long[] histogram = new long[target.length];
      for (int y = 0; y < in.getHeight(); y++)
        for (int x = 0; x < in.getWidth(); x++)
          histogram[bin(in.getSampleDouble(in.getMinX() + x, in.getMinY() + y, b), target.length)]++;

      map[b] = new double[target.length];
      long sum = 0;
      int k = 0;
      for (int i = 0; i < target.length; i++)
      {
        sum += histogram[i];
        while (k < target.length - 1 && target[k] < sum / total)
          k++;
        map[b][i] = k * 256.0 / target.length;
      }
    }
    return map;
  }

  // Linear between breakpoints, held at the end values outside them.
  private static double piecewise(float[][] points, double v)
  {
    float[] xs = points[0], ys = points[1];
    if (v <= xs[0])
      return ys[0];
    for (int i = 1; i < xs.length; i++)
      if (v <= xs[i])
        return ys[i - 1] + (v - xs[i - 1]) * (ys[i] - ys[i - 1]) / (xs[i] - xs[i - 1]);
    return ys[ys.length - 1];
  }

  private static double clamp(double v, int type)
  {
    switch (type)
    {
      case DataBuffer.TYPE_BYTE:   return Math.max(0, Math.min(255, Math.round(v)));
      case DataBuffer.TYPE_USHORT: return Math.max(0, Math.min(65535, Math.round(v)));
      case DataBuffer.TYPE_SHORT:  return Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(v)));
      case DataBuffer.TYPE_INT:    return Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, Math.round(v)));
      default:                     return v;
    }
  }

//------------------------------------------------------------------------------------------
// RenderedImage: the computed image
//------------------------------------------------------------------------------------------
  public Vector<RenderedImage> getSources()          { return null; }
  public String[] getPropertyNames()                 { return new String[] {"extrema"}; }
  public ColorModel getColorModel()                  { return getAsBufferedImage().getColorModel(); }
  public SampleModel getSampleModel()                { return getAsBufferedImage().getSampleModel(); }
  public int getWidth()                              { return getAsBufferedImage().getWidth(); }
  public int getHeight()                             { return getAsBufferedImage().getHeight(); }
  public int getMinX()                               { return 0; }
  public int getMinY()                               { return 0; }
  /**
   * The image is always one tile whatever its size, and getTile ignores its indices, while JAI can
   * split an image into many tiles.
   */
  public int getNumXTiles()                          { return 1; }
  public int getNumYTiles()                          { return 1; }
  public int getMinTileX()                           { return 0; }
  public int getMinTileY()                           { return 0; }
  public int getTileWidth()                          { return getWidth(); }
  public int getTileHeight()                         { return getHeight(); }
  public int getTileGridXOffset()                    { return 0; }
  public int getTileGridYOffset()                    { return 0; }
  public Raster getTile(int tileX, int tileY)        { return getAsBufferedImage().getRaster(); }
  public Raster getData()                            { return getAsBufferedImage().getData(); }
  public Raster getData(Rectangle rect)              { return getAsBufferedImage().getData(rect); }
  public WritableRaster copyData(WritableRaster out) { return getAsBufferedImage().copyData(out); }
}
