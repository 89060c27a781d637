/*
 * Gives callers access to a VersionGraph through a registered service.
 */
package com.jalteza.ui.widget.versiongraph;

import com.jalteza.ui.widget.VersionGraph;

public interface VersionGraphService 
{
  public VersionGraph getVersionGraph();
}
