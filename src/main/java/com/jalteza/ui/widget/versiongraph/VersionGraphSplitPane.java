/*
 * Builds and wires the version graph view: a status window stacked above a graph canvas in one
 * zero-margin column, both sharing one VGModel. The constructor creates the pieces in a fixed
 * order: the model first, then the status window and canvas, then the controller that needs both
 * canvas and model, which is finally handed to the canvas and the status window. The local
 * identity's display name is passed to the status window, or null if the lookup fails. Pressing F5
 * on this pane refreshes the model.
 */
package com.jalteza.ui.widget.versiongraph;

import com.jalteza.application.ApplicationContext;
import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.DocumentEntityRepository;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.ui.util.ImageCache;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

//TODO: attach a menu listener and turn off items when the menu pops up
public class VersionGraphSplitPane extends Canvas
{

  private static final Logger logger = Logger.getLogger(VersionGraphSplitPane.class);

  private VGModel model;
  
  private VersionGraphController vgController;
  
  private VersionGraphStatusWindow vgStatusWindow;

  private VGCanvas vgCanvas;
  
  private IdentityEntity me;

  public VersionGraphSplitPane(final Composite parent,
                               final DocumentEntity document,
                               final ImageCache imageCache,
                               final Context context)
  {
    super(parent, SWT.NONE);

    try
    {
      // A lookup failure is logged and leaves me null, so construction continues without a local
      // user.
      me = (IdentityEntity)((ApplicationContext)context.getContext(ApplicationContext.class))
        .getCommandLibrary().getFindLocalIdentityCommand().execute();
    }
    catch (ApplicationException e)
    {
      logger.error("Exception looking up the local user: ", e);
      me = null;
    }
    setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_BOTH));
    // One column with no margins or spacing, so children fill the pane edge to edge.
    GridLayout layout = new GridLayout(1, true);
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    layout.verticalSpacing = 0;
    layout.horizontalSpacing = 0;
    setLayout(layout);
    setBackground(parent.getBackground());
    
    ApplicationContext applicationContext = 
      (ApplicationContext)context.getContext(ApplicationContext.class);
    
    //TODO: This should probably be acquired from a commandLibrary so
    //that they dont pass this statefull itme around to whomever wants it.
    model = new VGModel((DocumentEntityRepository) applicationContext.getService(DocumentEntityRepository.class), 
                        document, imageCache, applicationContext);
    
    String meDisplayName = null;
    if (null != me)
    {
      meDisplayName = me.getDisplayName();
    }
    
    
    // Created before the canvas, so GridLayout, which places children in creation order, puts it
    // above the graph.
    vgStatusWindow = new VersionGraphStatusWindow(this,
                                                  imageCache,
                                                  meDisplayName,
                                                  context);

    vgCanvas = new VGCanvas(this, model, imageCache);
    vgCanvas.setLayoutData(new GridData(GridData.FILL_BOTH));

    // The status window is given the canvas only after the canvas exists.
    vgStatusWindow.setVgCanvas(this.vgCanvas);
    
    // Refreshes the version graph data from the database on F5.
    addKeyListener(new KeyAdapter()
    {
      public void keyReleased(final KeyEvent e)
      {
        // The listener is on the pane itself, so F5 triggers a refresh only while the pane has
        // keyboard focus.
        if(SWT.F5 == e.keyCode)
        {
          logger.debug("F5 keypress detected.");
          model.refresh();
        }
 
        super.keyReleased(e);
 
      }

    });
    
    // The controller needs the canvas and the model, so it is created last and then handed back to
    // both views.
    vgController = new VersionGraphController(vgCanvas, model, context);

    vgCanvas.setController(vgController);
    
    vgStatusWindow.setVersionGraphController(vgController);

  }

  public VersionGraphStatusWindow getVGStatusWindow()
  {
    return vgStatusWindow;
  }

  public VGCanvas getVGCanvas()
  {
    return vgCanvas;
  }
  
  public VersionGraphController getVGController()
  {
    return vgController;
  }
  
  public VGModel getModel()
  {
    return model;
  }
}
