/*
 * Stand-in for the imaging library's operation factory (javax.media.jai.JAI), which no package
 * registry serves. Each call names an operation and hands its source and parameters to a
 * RenderedOp, which computes the result from the source's pixels when it is first used.
 */
package javax.media.jai;

import java.awt.RenderingHints;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;

public class JAI
{
  public static RenderedOp create(String name, ParameterBlock pb)
  {
    return new RenderedOp(name, pb);
  }

  public static RenderedOp create(String name, ParameterBlock pb, RenderingHints hints)
  {
    return new RenderedOp(name, pb);
  }

  public static RenderedOp create(String name, Object param)
  {
    return new RenderedOp(name, new ParameterBlock().add(param));
  }

  public static RenderedOp create(String name, RenderedImage source, Object param)
  {
    return new RenderedOp(name, new ParameterBlock().addSource(source).add(param));
  }
}
