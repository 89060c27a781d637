/*
 * Service that lazily builds a single VersionGraph from context services and disposes it when its
 * lifecycle stops.
 */
package com.jalteza.ui.widget.versiongraph;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.infrastructure.ui.util.Icon;
import com.jalteza.infrastructure.ui.util.ImageCache;
import com.jalteza.ui.widget.VersionGraph;
import com.jalteza.util.Verify;

import org.apache.log4j.Logger;

public class VersionGraphServiceImpl extends ManagedLifeCycleImpl 
                                     implements VersionGraphService
{
  private static final Logger logger = Logger.getLogger(VersionGraphServiceImpl.class);
  
  private VersionGraph versionGraph;
  
  private Context context;

  public VersionGraphServiceImpl(final Context context)
  {
    Verify.argument(null != context);
    this.context = context;
  }

  /**
   * Built on the first call from the ImageCache service and the title bar icon stored in the
   * context, then the same instance is returned on every later call.
   */
  public VersionGraph getVersionGraph()
  {
    if (null == versionGraph)
    {
      ImageCache imageCache = (ImageCache)context.getService(ImageCache.class);

      Icon titleBarIcon = (Icon)context.get("title.bar.icon");

      versionGraph = new VersionGraph(imageCache, context,
                                      titleBarIcon);
    }
    return versionGraph;
  }

  /**
   * Dispose failures are logged, so the parent's stop still runs.
   */
  protected void doStop()
  {
    if(versionGraph != null && !versionGraph.isDisposed())
    {
      try
      {
        versionGraph.dispose();
      }
      catch(Exception ex)
      {
        logger.error("Could not dispose version graph", ex);
      }
    }
    super.doStop();
  }

  /**
   * The key is the interface type rather than this implementation class.
   */
  public Class getRegistrationKey()
  {
    return VersionGraphService.class;
  }
}
