/*
 * Builds the application's menus and the Action objects behind them. The add-in menus for the
 * editor and the file-explorer context menu come back as lists of descriptor objects (MenuItem,
 * CheckMenuItem, ToolbarItem, MenuSeparator). Each descriptor copies its action's name,
 * description, icon and enabled state. The version-graph, dashboard and system-tray menus are
 * built directly as SWT widgets. Every entry gets its action from the createAction overloads,
 * which choose a class from a string key and the argument's type and pass it the services fetched
 * from the Context in the constructor; for the dashboard, the inner DashboardTable decides from
 * the adapter type which entries appear in the context menu and which are live in the action menu.
 */
package com.jalteza.ui;

import com.jalteza.application.ApplicationContext;
import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.DocumentManager;
import com.jalteza.domain.document.EmailEntity;
import com.jalteza.domain.document.FileActivityEntity;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.VersionNode;
import com.jalteza.domain.group.ProjectManager;
import com.jalteza.domain.resource.Resources;
import com.jalteza.domain.status.StatusIndicatorLocation;
import com.jalteza.domain.status.StatusManager;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.integration.IntegrationService;
import com.jalteza.infrastructure.integration.internal.AIException;
import com.jalteza.infrastructure.integration.internal.DisconnectedEditor;
import com.jalteza.infrastructure.integration.ui.CheckMenuItem;
import com.jalteza.infrastructure.integration.ui.MenuItem;
import com.jalteza.infrastructure.integration.ui.MenuSeparator;
import com.jalteza.infrastructure.integration.ui.RadioMenuItem;
import com.jalteza.infrastructure.integration.ui.Selectable;
import com.jalteza.infrastructure.integration.ui.ToolbarItem;
import com.jalteza.infrastructure.preference.PreferenceManager;
import com.jalteza.infrastructure.preference.UserPreferenceManager;
import com.jalteza.infrastructure.ui.IconConstants;
import com.jalteza.infrastructure.ui.Viewable;
import com.jalteza.infrastructure.ui.util.Icon;
import com.jalteza.infrastructure.ui.util.ImageCache;
import com.jalteza.infrastructure.ui.widget.AbstractAction;
import com.jalteza.infrastructure.ui.widget.Action;
import com.jalteza.infrastructure.ui.widget.NMenuItem;
import com.jalteza.infrastructure.ui.widget.tree.TreePath;
import com.jalteza.infrastructure.work.UnitOfWorkException;
import com.jalteza.ui.action.AddDocumentsToGroupAction;
import com.jalteza.ui.action.BeanShellAction;
import com.jalteza.ui.action.BrowseToURLAction;
import com.jalteza.ui.action.CheckForUpdateAction;
import com.jalteza.ui.action.ClearHistoryAction;
import com.jalteza.ui.action.ClearRecentActivityAction;
import com.jalteza.ui.action.CollapseDashboardWatchTreeAction;
import com.jalteza.ui.action.CompareAction;
import com.jalteza.ui.action.CompareToAction;
import com.jalteza.ui.action.ControlStatusIndicatorAction;
import com.jalteza.ui.action.CreateGroupAction;
import com.jalteza.ui.action.CurrentDocumentStatusAction;
import com.jalteza.ui.action.DashboardAlwaysOnTopAction;
import com.jalteza.ui.action.DashboardMakeMasterAction;
import com.jalteza.ui.action.EveryoneCanEditAction;
import com.jalteza.ui.action.ExitAction;
import com.jalteza.ui.action.ExpandDashboardWatchTreeAction;
import com.jalteza.ui.action.GraftFileAction;
import com.jalteza.ui.action.IncorporateAlternateIntoMasterAction;
import com.jalteza.ui.action.MailtoAction;
import com.jalteza.ui.action.MakeAlternateAction;
import com.jalteza.ui.action.MakeMasterAction;
import com.jalteza.ui.action.ManageAlternates;
import com.jalteza.ui.action.NotifyOnServerNode;
import com.jalteza.ui.action.OnlyICanEditAction;
import com.jalteza.ui.action.OnlySomeoneElseCanEditAction;
import com.jalteza.ui.action.OpenFileAction;
import com.jalteza.ui.action.OpenInWindowsExplorerAction;
import com.jalteza.ui.action.OpenVersionAction;
import com.jalteza.ui.action.PostponeUpdateAction;
import com.jalteza.ui.action.PreserveUnpreserveAction;
import com.jalteza.ui.action.RefreshWatchTreeAction;
import com.jalteza.ui.action.RemoveDocumentFromGroupAction;
import com.jalteza.ui.action.RemoveGroupAction;
import com.jalteza.ui.action.RenameDashboardGroupAction;
import com.jalteza.ui.action.SaveAsAlternateAction;
import com.jalteza.ui.action.SaveAsMasterAction;
import com.jalteza.ui.action.SaveAsUnrelatedAction;
import com.jalteza.ui.action.SendMailAttachmentAction;
import com.jalteza.ui.action.SetGroupNameAction;
import com.jalteza.ui.action.ShowAboutDialogAction;
import com.jalteza.ui.action.ShowDashboardAction;
import com.jalteza.ui.action.ShowOverviewAction;
import com.jalteza.ui.action.ShowPreferenceDialogAction;
import com.jalteza.ui.action.ShowRegistrationDialogAction;
import com.jalteza.ui.action.StaticShowDashboardAction;
import com.jalteza.ui.action.StaticStatusIndicatorAction;
import com.jalteza.ui.action.StaticViewVersionGraphAction;
import com.jalteza.ui.action.StatusIndicatorAction;
import com.jalteza.ui.action.SupressFirstTrackNotificationAction;
import com.jalteza.ui.action.TrackUntrackFileAction;
import com.jalteza.ui.action.UntrackFileAction;
import com.jalteza.ui.action.VGIncorporateAlternateIntoMasterAction;
import com.jalteza.ui.action.VGMakeMasterAction;
import com.jalteza.ui.action.VGSwapSelectionsAction;
import com.jalteza.ui.action.VGTakeReleaseControlAction;
import com.jalteza.ui.action.ViewAlternateToDosAction;
import com.jalteza.ui.action.ViewRelatedEmailAction;
import com.jalteza.ui.action.ViewVersionGraphAction;
import com.jalteza.ui.action.ViewVersionGraphGraftFileAction;
import com.jalteza.ui.action.ViewVersionHistoryForCompareAction;
import com.jalteza.ui.widget.dashboard.Dashboard;
import com.jalteza.ui.widget.dashboard.DashboardController;
import com.jalteza.ui.widget.dashboard.DashboardUtility;
import com.jalteza.ui.widget.dashboard.DisplayAdapter;
import com.jalteza.ui.widget.dashboard.adapters.ActivityAdapter;
import com.jalteza.ui.widget.dashboard.adapters.GroupAdapter;
import com.jalteza.ui.widget.dashboard.adapters.ItemAdapter;
import com.jalteza.ui.widget.dashboard.adapters.MRUAdapter;
import com.jalteza.ui.widget.dashboard.adapters.TempItemAdapter;
import com.jalteza.ui.widget.dashboard.adapters.TempMRUAdapter;
import com.jalteza.ui.widget.dashboard.tree.WatchGroupPath;
import com.jalteza.ui.widget.dashboard.tree.WatchItemPath;
import com.jalteza.ui.widget.dashboard.tree.WatchTreeModel;
import com.jalteza.ui.widget.versiongraph.VGModel;
import com.jalteza.ui.widget.versiongraph.VersionGraphService;
import com.jalteza.util.IoUtils;
import com.jalteza.util.Verify;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;

/**
 * All builders share the services fetched once in the constructor. Beyond those, the only state
 * kept between calls is the last tray menu and the lazily fetched DocumentManager, so every other
 * build reflects the actions' state at the moment it runs.
 */
public class MenuFactoryImpl implements MenuFactory
{
  private static final Logger logger = Logger.getLogger(MenuFactoryImpl.class);
  /**
   * Timing messages go to their own "com.jalteza.menu" category, so they can be switched on
   * separately from the class logger.
   */
  private static final Logger menuLogger = Logger.getLogger("com.jalteza.menu");
  /**
   * Shared by every instance and, being protected, by subclasses. It is filled once, when the
   * class loads, by the static block below with three link-menu keys.
   */
  protected static ArrayList menuKeys = new ArrayList();
  public static final int AICONTEXT_MENU_ITEM_COUNT = 15;
  public static final int AI_MENU_ITEM_COUNT = 23;
  /**
   * Non-null after construction, since the constructor checks it. Nearly every action built here
   * is handed this library.
   */
  private CommandLibrary library = null;
  private ApplicationContext appContext;
  private IntegrationService integrationService;
  private ImageCache imageCache;
  private Shell shell;
  private Context context;
  private StatusManager statusManager;
  /**
   * When true, buildAIContextMenu runs the immediate register command on the file before reading
   * its entity. The constructor clears it when the TESTING system property is set to true.
   */
  private boolean shouldRegister = true;
  /**
   * Left null until getDocumentManager first needs it; read it through that accessor rather than
   * directly.
   */
  private DocumentManager documentManager;
  /**
   * Holds the most recent tray menu so the next buildSystemTrayMenu call can dispose it before
   * building a new one.
   */
  private Menu systemTrayMenu;
  private VersionGraphService versionGraphService;
  private ProjectManager projectManager;
  /**
   * Built once in the constructor and consulted by populateDashboardActionMenu; its two tables are
   * never changed after the DashboardTable constructor fills them.
   */
  private DashboardTable table;
  /**
   * Fetched under the UserPreferenceManager key; the show.preferences branch of the key-only
   * factory casts it back to that type.
   */
  private PreferenceManager userPrefManager;
  /**
   * Built once from the cache's application.ico file and handed to the actions that open dialogs.
   */
  private Icon dialogIcon;

  static {
    menuKeys.add("file.link.menu");
    menuKeys.add("folder.link.menu");
    menuKeys.add("invitation.link.menu");
  }

  /**
   * Each argument is checked with Verify.argument before use, so a null fails here rather than
   * during a later menu build. The version graph service comes from the given Context. The
   * integration, status, project and preference services come from the ApplicationContext that
   * this Context holds, and the DocumentManager is not fetched here at all.
   */
  public MenuFactoryImpl(Context context, CommandLibrary library, ImageCache imageCache, Shell parent)
  {
    Verify.argument(context != null, "Context cannot be null.");
    Verify.argument(imageCache != null, "Image cache cannot be null.");
    Verify.argument(parent != null, "parent cannot be null.");
    Verify.argument(library != null, "Library cannot be null.");

    this.context = context;
    this.imageCache = imageCache;
    this.shell = parent;
    this.table = new DashboardTable();

    // The assert only fires when assertions are enabled with -ea; without them a missing
    // application context surfaces as a NullPointerException at the service lookups below.
    this.appContext = ((ApplicationContext)context.getContext(ApplicationContext.class));
    assert (this.appContext != null) : "Do not have an application context";
    this.library = library;
    this.versionGraphService = ((VersionGraphService)context.getService(VersionGraphService.class));

    this.integrationService = ((IntegrationService)this.appContext.getService(IntegrationService.class));

    this.statusManager = ((StatusManager)this.appContext.getService(StatusManager.class));

    this.projectManager = ((ProjectManager)this.appContext.getService(ProjectManager.class));

    this.userPrefManager = ((PreferenceManager)this.appContext.getService(UserPreferenceManager.class));

    // The Icon constructor takes a path string, so the cached image file is resolved to its
    // absolute path first.
    File dialogIconFile = imageCache.getFile("application.ico");

    this.dialogIcon = new Icon(dialogIconFile.getAbsolutePath());

    // Boolean.getBoolean reads a JVM system property, not an environment variable. It is true only
    // when -DTESTING=true (case ignored) was given; any other value, or no property, leaves
    // registration on.
    boolean testing = Boolean.getBoolean("TESTING");

    if (testing) {
      this.shouldRegister = false;
    }
  }

  /**
   * The service is looked up on first use and cached in the field. While the lookup yields null
   * the field stays null, and the next call looks it up again.
   */
  private DocumentManager getDocumentManager()
  {
    if (this.documentManager == null) {
      this.documentManager = ((DocumentManager)this.context.getService(DocumentManager.class));
    }

    return this.documentManager;
  }

  /**
   * Returns an empty list, never null, for folders and for paths that do not exist. For an
   * existing file it registers the file if allowed and builds every candidate action from the
   * file's entity up front. It adds the document entries only when the file is tracked, and adds
   * the track toggle, invite and online-help entries in every case.
   */
  public List buildAIContextMenu(File document, boolean isFolder)
    throws UnitOfWorkException
  {
    Verify.argument(this.context != null, "context cannot be null");
    Verify.argument(document != null, "file cannot be null");

    long start = System.currentTimeMillis();

    ArrayList menuItems = new ArrayList();

    // Example: an untracked existing file yields four entries: the track check item, a separator,
    // invite and online help. A tracked Word file whose status, version graph and preserve actions
    // are all viewable yields nineteen entries, and a tracked non-Word file yields seventeen,
    // since the compare entry and its separator are left out.
    if ((!isFolder) && (document.exists())) {
      if (this.shouldRegister) {
        try {
          // Registration runs before the entity lookup below, so the lookup sees the file after it
          // was registered. An ApplicationException is only logged, and the menu is still built
          // from whatever findFile then returns.
          this.appContext.getCommandLibrary().getImmediateRegisterCommand(document).execute();
        } catch (ApplicationException e) {
          logger.error("Failed trying to register file " + document.getAbsolutePath(), e);
        }
      }

      // This one entity backs every document action below; only the track toggle is built from the
      // raw File.
      FileEntity osFileEntity = getDocumentManager().findFile(document);

      CurrentDocumentStatusAction currentStatus = (CurrentDocumentStatusAction)createAction("current.document.status.timestamp", osFileEntity);

      ViewVersionGraphAction viewVersionGraphAction = (ViewVersionGraphAction)createAction("show.version.graph", osFileEntity);

      ShowDashboardAction showDashboardAction = (ShowDashboardAction)createAction("show.dashboard", osFileEntity);

      PreserveUnpreserveAction preserveAction = (PreserveUnpreserveAction)createAction("preserve.unpreserve", osFileEntity);

      TrackUntrackFileAction trackUntrackAction = (TrackUntrackFileAction)this.createAction("track.untrack.file", document);

      ControlStatusIndicatorAction controlAction = (ControlStatusIndicatorAction)this.createAction("vg.control.status.indicator", osFileEntity);

      ViewVersionHistoryForCompareAction viewVersionHistoryForCompareAction = (ViewVersionHistoryForCompareAction)createAction("show.compare", osFileEntity);

      CurrentDocumentStatusAction refreshAction = (CurrentDocumentStatusAction)createAction("refresh.document.state", osFileEntity);

      // If asking the editor fails, the file counts as not open, which leaves the track toggle
      // enabled. The editor is asked about the canonical path, with links and relative parts
      // resolved; an IOException from resolving that path is caught by the first handler.
      boolean bFileIsOpen = false;
      try {
        bFileIsOpen = this.integrationService.getEditor().isFileOpen(document.getCanonicalPath());
      }
      catch (IOException ioe)
      {
        logger.error("Caught IOException in call to isFileOpen", ioe);
      }
      catch (AIException ee)
      {
        logger.error("Caught AIException in call to isFileOpen", ee);
      }

      // The track action's selection state decides the whole layout. When it reports unselected,
      // none of the entries between here and the track toggle are added, even though their actions
      // were already built above.
      boolean tracked = trackUntrackAction.isSelected();

      if (tracked) {
        // Viewable-gated entries (status, version graph and preserve) are skipped outright rather
        // than shown disabled.
        if (currentStatus.isViewable()) {
          menuItems.add(createMenuItem("current.document.status.timestamp", currentStatus));
        }

        // The refresh entry is the only one built without an icon: passing false leaves its icon
        // id as the empty string.
        menuItems.add(createMenuItem("refresh.document.state", refreshAction, false));

        menuItems.add(createMenuSeparator());

        if (viewVersionGraphAction.isViewable()) {
          menuItems.add(createMenuItem("show.version.graph", viewVersionGraphAction));
        }

        menuItems.add(createMenuItem("show.dashboard", showDashboardAction));

        // The compare entry and its separator appear only for files whose extension equals the
        // editor's Word extension, compared ignoring case.
        if (DisconnectedEditor.getWordExtension().equalsIgnoreCase(IoUtils.getFileExtension(document)))
        {
          menuItems.add(createMenuSeparator());
          menuItems.add(createMenuItem("show.compare", viewVersionHistoryForCompareAction));
        }

        menuItems.add(createMenuSeparator());

        menuItems.add(createMenuItem("vg.control.status.indicator", controlAction));

        menuItems.add(createMenuSeparator());

        menuItems.add(createMenuItem("clear.history", createAction("clear.history", osFileEntity)));

        menuItems.add(createMenuItem("make.master", createAction("make.master", osFileEntity)));
        menuItems.add(createMenuItem("make.alternate", createAction("make.alternate", osFileEntity)));

        menuItems.add(createMenuSeparator());

        if (preserveAction.isViewable()) {
          menuItems.add(createCheckMenuItem("preserve.unpreserve", preserveAction));
        }
      }
      // The track toggle comes after the tracked block so it sits below the document entries. It
      // is disabled whenever isFileOpen reported the file as open in the editor.
      CheckMenuItem trackUntrackMenuItem = this.createCheckMenuItem("track.untrack.file", trackUntrackAction);
      trackUntrackMenuItem.setIsEnabled(!bFileIsOpen);

      menuItems.add(trackUntrackMenuItem);

      menuItems.add(createMenuSeparator());

      menuItems.add(createMenuItem("expmenu.invite", createAction("expmenu.invite")));
      menuItems.add(createMenuItem("goto.help.online", createAction("goto.help.online")));
    }

    long elapsed = System.currentTimeMillis() - start;
    menuLogger.debug("MenuFactoryImpl.buildAIContextMenu(\"" + document.getAbsolutePath() + "\")" + elapsed + "ms");
    return menuItems;
  }

  /**
   * Unlike the context menu, this builds a fixed layout for any file. It does not check whether
   * the file exists, is tracked or is registered, and it applies no viewability checks. The main
   * entries come first, then up to three toolbar items when the toolbar preference is on, then
   * three File-menu copies of the save entries. All of them share one list and are told apart by
   * item type and menu id.
   */
  public List buildAIMenu(File file)
    throws UnitOfWorkException
  {
    Verify.argument(file != null, "file cannot be null");

    if (logger.isDebugEnabled()) {
      logger.debug("buildAIMenu for " + file.getAbsolutePath());
    }

    long start = System.currentTimeMillis();

    ArrayList menuItems = new ArrayList();

    // If findFile returns no entity, that null is handed to each action constructor. The static
    // FileEntity type routes every two-argument createAction call below to the FileEntity
    // overload.
    FileEntity osFileEntity = getDocumentManager().findFile(file);

    CurrentDocumentStatusAction currentStatus = (CurrentDocumentStatusAction)createAction("current.document.status", osFileEntity);

    menuItems.add(createMenuItem("current.document.status", currentStatus));

    menuItems.add(createMenuSeparator());

    ViewVersionGraphAction vgAction = (ViewVersionGraphAction)createAction("show.version.graph", osFileEntity);

    menuItems.add(createMenuItem("show.version.graph", vgAction));

    ShowDashboardAction showDashboardAction = (ShowDashboardAction)createAction("show.dashboard", osFileEntity);

    // The menu key and the action differ here. The entry is published under static.show.dashboard
    // but carries the plain ShowDashboardAction, because the FileEntity overload falls back to the
    // key-only factory for show.dashboard.
    menuItems.add(createMenuItem("static.show.dashboard", showDashboardAction));

    menuItems.add(createMenuSeparator());

    ViewVersionHistoryForCompareAction viewVersionHistoryForCompareAction = (ViewVersionHistoryForCompareAction)createAction("show.compare", osFileEntity);

    menuItems.add(createMenuItem("show.compare", viewVersionHistoryForCompareAction));

    menuItems.add(createMenuSeparator());

    menuItems.add(createMenuItem("static.status.control", createAction("static.status.control", osFileEntity)));

    menuItems.add(createMenuSeparator());

    Action saveAsUnrelatedAction = createAction("create.unrelated.document", osFileEntity);

    menuItems.add(createMenuItem("create.unrelated.document", saveAsUnrelatedAction));

    Action saveAsAlternateAction = createAction("create.related.document", osFileEntity);

    menuItems.add(createMenuItem("create.related.document", saveAsAlternateAction));

    SaveAsMasterAction saveAsMasterAction = (SaveAsMasterAction)createAction("save.as.master", osFileEntity);

    MenuItem saveAsMasterMenuItem = createMenuItem("save.as.master", saveAsMasterAction);
    // The master document sequence number rides on the item as its parameter. The File-menu copy
    // built further down reuses the same action but gets no parameter.
    saveAsMasterMenuItem.setParameter(saveAsMasterAction.getMasterDocSequenceNumber());

    menuItems.add(saveAsMasterMenuItem);

    menuItems.add(createMenuSeparator());

    PreserveUnpreserveAction preserveAction = (PreserveUnpreserveAction)createAction("preserve.unpreserve", osFileEntity);

    menuItems.add(createCheckMenuItem("preserve.unpreserve", preserveAction));

    TrackUntrackFileAction trackUntrackAction = (TrackUntrackFileAction)this.createAction("track.untrack.file", file);

    menuItems.add(createCheckMenuItem("track.untrack.file", trackUntrackAction));

    menuItems.add(createMenuSeparator());

    menuItems.add(createMenuItem("appmenu.invite", createAction("appmenu.invite")));
    menuItems.add(createMenuItem("goto.help.online", createAction("goto.help.online")));

    // Toolbar items are built with fresh actions under the static keys, so they share no action
    // objects with the menu entries above. The preference is read anew on every build.
    if (showToolbar())
    {
      menuItems.add(createToolBarItem("static.show.dashboard", createAction("static.show.dashboard", osFileEntity)));

      menuItems.add(createToolBarItem("static.show.version.graph", createAction("static.show.version.graph", osFileEntity)));

      menuItems.add(createToolBarItem("static.status.control", createAction("static.status.control", osFileEntity)));
    }

    // These File-menu copies reuse the menu entries' action objects, so their names, descriptions
    // and enabled flags match the entries above at build time.
    menuItems.add(createFileMenuItem("save.as.master", saveAsMasterAction));

    menuItems.add(createFileMenuItem("create.related.document", saveAsAlternateAction));
    menuItems.add(createFileMenuItem("create.unrelated.document", saveAsUnrelatedAction));

    long elapsed = System.currentTimeMillis() - start;
    menuLogger.debug("MenuFactoryImpl.buildAIMenu(\"" + file.getAbsolutePath() + "\") - " + elapsed + "ms");
    return menuItems;
  }

  private boolean showToolbar()
  {
    return this.userPrefManager.getBoolean("application.toolbar");
  }

  /**
   * Walks the action list in order. A null entry becomes a separator, the preserve action becomes
   * a check item, a Viewable action is added only when viewable, and any other action is added as
   * a plain item. An empty list yields an empty menu.
   */
  public Menu buildVGMenu(Composite parent, List actions)
  {
    long start = System.currentTimeMillis();

    Menu popupMenu = new Menu(parent);
    Iterator iterator = actions.iterator();
    while (iterator.hasNext()) {
      Action action = (Action)iterator.next();
      // Example: the list [A, null, B] gives A, a separator, then B, with A or B left out when it
      // is Viewable and reports not viewable.
      if (null == action) {
        new org.eclipse.swt.widgets.MenuItem(popupMenu, SWT.SEPARATOR);
      }
      else if ((action instanceof PreserveUnpreserveAction))
      {
        // Preserve/unpreserve always appears, as a check item ticked from
        // the action's current state. It is tested before Viewable, so its visibility is never
        // consulted.
        NMenuItem menuItem = new NMenuItem(popupMenu, SWT.CHECK, action);

        if (((PreserveUnpreserveAction)action).isSelected()) {
          menuItem.setSelection(true);
        }
      } else {
        if ((action instanceof Viewable)) {
          Viewable viewable = (Viewable)action;
          if (viewable.isViewable()) {
            // SWT.NONE sets no style bit, which SWT treats as a push item.
            new NMenuItem(popupMenu, SWT.NONE, action);
          }
        } else {
          new NMenuItem(popupMenu, SWT.NONE, action);
        }
      }
    }

    long elapsed = System.currentTimeMillis() - start;
    menuLogger.debug("MenuFactoryImpl.buildVGMenu " + elapsed + "ms");

    return popupMenu;
  }

  /**
   * Shows an entry only where the context table's cell for the adapter type is true, and only when
   * the data its action needs can be found. Hidden entries leave no disabled placeholder, and no
   * separators are added. The table is built anew for each call rather than taken from the field.
   */
  public Menu buildDashboardContextMenu(DashboardController controller, DisplayAdapter adapter)
  {
    DashboardTable table = new DashboardTable();

    Menu popupMenu = new Menu(controller.getFocusWidget());

    // MRU rows carry a FileEntity and get Open File. Every other row gets Open Version only when
    // its data is a DocumentEntity, so an activity row holding a FileActivityEntity gets no open
    // entry even though its cell is true.
    if ((adapter instanceof MRUAdapter))
    {
      if (table.isContextMenuItemViewable("open.file", adapter)) {
        FileEntity fileEntity = (FileEntity)adapter.getData();
        new NMenuItem(popupMenu, SWT.PUSH, createAction("open.file", fileEntity));
      }

    }
    else if (table.isContextMenuItemViewable("open.version", adapter)) {
      DocumentEntity document = null;
      Object data = adapter.getData();
      if ((data instanceof DocumentEntity)) {
        document = (DocumentEntity)data;
      }
      if (document != null)
        new NMenuItem(popupMenu, SWT.PUSH, createAction("open.version", document));
    }

    // The version graph opens on the document's latest known version when there is one, otherwise
    // on the document itself. Rows without a document, such as MRU rows, fall back to their file
    // entity.
    if (table.isContextMenuItemViewable("show.version.graph", adapter)) {
      DocumentEntity document = getDocument(adapter);

      if (null != document) {
        VersionEntity version = document.getLatestKnownVersion();
        if (null != version) {
          new NMenuItem(popupMenu, SWT.PUSH, createAction("show.version.graph", version));
        } else {
          new NMenuItem(popupMenu, SWT.PUSH, createAction("show.version.graph", document));
        }

      }
      else
      {
        FileEntity fileEntity = getFileEntity(adapter);

        if (null != fileEntity) {
          ViewVersionGraphAction viewVGAction = (ViewVersionGraphAction)createAction("show.version.graph", fileEntity);

          document = fileEntity.getDocument();
          if (null != document) {
            Set docsInProjects = this.projectManager.getProjectsDocuments();

            // Example: an MRU file whose document's master is not among the documents of any
            // project gets its action flagged to show the Chromie help dialog. A file with no
            // document, or whose master is in a project, is not flagged.
            if (!docsInProjects.contains(document.getMaster())) {
              viewVGAction.setShowChromieHelpDialog(true);
            }
          }

          new NMenuItem(popupMenu, SWT.PUSH, viewVGAction);
        }

      }

    }

    if (table.isContextMenuItemViewable("dashboard.send.email", adapter)) {
      DocumentEntity document = getDocument(adapter);
      if (null != document) {
        new NMenuItem(popupMenu, SWT.PUSH, createAction("dashboard.send.email", document));
      }
      else
      {
        FileEntity file = getFileEntity(adapter);
        if (null != file) {
          new NMenuItem(popupMenu, SWT.PUSH, createAction("dashboard.send.email", file));
        }
      }
    }

    if (table.isContextMenuItemViewable("show.compare", adapter)) {
      Action action = createAction("show.compare", getFileEntity(adapter));

      // The compare entry is dropped when its action is Viewable and reports not viewable; actions
      // that are not Viewable are always added.
      if ((!(action instanceof Viewable)) || (((Viewable)action).isViewable()))
      {
        new NMenuItem(popupMenu, SWT.PUSH, action);
      }
    }
    if (table.isContextMenuItemViewable("vg.control.status.indicator", adapter)) {
      new NMenuItem(popupMenu, SWT.PUSH, createAction("vg.control.status.indicator", getDocument(adapter).getMaster().getReferenceVersion()));
    }

    if (table.isActionMenuItemEnabled("show.version.graph.graft.file", adapter)) {
      DocumentEntity document = getDocument(adapter);

      if (null != document) {
        VersionEntity version = document.getLatestKnownVersion();
        if (null != version) {
          new NMenuItem(popupMenu, SWT.PUSH, createAction("show.version.graph.graft.file", version));
        } else {
          new NMenuItem(popupMenu, SWT.PUSH, createAction("show.version.graph.graft.file", document));
        }

      }

    }

    if (table.isContextMenuItemViewable("make.master", adapter)) {
      DocumentEntity document = getDocument(adapter);
      if (null != document)
        new NMenuItem(popupMenu, SWT.PUSH, createAction("dashboard.make.master", document));
    }

    // Adding a document targets the group selected in the controller's tree, not the clicked row.
    // The path's data must be a DisplayAdapter, or the cast throws ClassCastException.
    if (table.isContextMenuItemViewable("add.document.to.group", adapter)) {
      TreePath path = controller.getTreeSelectionGroupPath();
      DisplayAdapter displayAdapter = (DisplayAdapter)path.getData();
      new NMenuItem(popupMenu, SWT.PUSH, createAction("add.document.to.group", displayAdapter));
    }

    if (table.isContextMenuItemViewable("remove.document.from.group", adapter)) {
      new NMenuItem(popupMenu, SWT.PUSH, createAction("remove.document.from.group", controller, adapter));
    }

    if (table.isContextMenuItemViewable("rename.dashboard.watch.group", adapter)) {
      new NMenuItem(popupMenu, SWT.PUSH, createAction("rename.dashboard.watch.group", controller, adapter));
    }

    if (table.isContextMenuItemViewable("remove.group", adapter)) {
      new NMenuItem(popupMenu, SWT.PUSH, createAction("remove.group", controller, adapter));
    }

    return popupMenu;
  }

  /**
   * Adds a greyed-out item, labelled from the resource bundle, with no action behind it. The
   * action menu uses these so that its entries keep their positions when an action is unavailable.
   */
  private void addDisabledMenuItem(Menu menu, String resourceKey)
  {
    org.eclipse.swt.widgets.MenuItem item = new org.eclipse.swt.widgets.MenuItem(menu, SWT.PUSH);
    item.setEnabled(false);
    item.setText(Resources.getString(resourceKey));
  }

  /**
   * Group, MRU and temporary-item rows never yield a document here, whatever their data holds. For
   * any other row a DocumentEntity is returned as is, a FileActivityEntity yields its document,
   * and any other data yields null.
   */
  private DocumentEntity getDocument(DisplayAdapter adapter)
  {
    assert (adapter != null);

    if (((adapter instanceof GroupAdapter)) || ((adapter instanceof MRUAdapter)) || ((adapter instanceof TempItemAdapter)))
    {
      return null;
    }

    Object obj = adapter.getData();

    if ((obj instanceof DocumentEntity)) {
      return (DocumentEntity)adapter.getData();
    }

    if ((obj instanceof FileActivityEntity)) {
      return ((FileActivityEntity)obj).getDocument();
    }

    return null;
  }

  /**
   * Item and activity rows go through their document, so they depend on what getDocument and
   * DashboardUtility return. MRU rows return their data cast to FileEntity. Group, temporary-item
   * and temporary-MRU rows yield null.
   */
  private FileEntity getFileEntity(DisplayAdapter adapter) {
    FileEntity fileEntity = null;

    if (((adapter instanceof GroupAdapter)) || ((adapter instanceof TempItemAdapter)))
    {
      fileEntity = null;
    }
    else if (((adapter instanceof ItemAdapter)) || ((adapter instanceof ActivityAdapter)))
    {
      fileEntity = DashboardUtility.getFileEntityForDocument(getDocument(adapter));
    }
    else if ((adapter instanceof MRUAdapter)) {
      fileEntity = (FileEntity)adapter.getData();
    }
    return fileEntity;
  }

  /**
   * An unknown button id throws IllegalArgumentException, but a known id whose row lacks the
   * needed data returns null, so callers must expect null. For the version-graph button, a
   * FileEntity row gets the file-based action with the same Chromie help flag rule as the context
   * menu. A DocumentEntity row prefers its latest known version, and a FileActivityEntity row
   * always opens on the document, never on a version.
   */
  public Action createDashboardButtonAction(DashboardController controller, String buttonId, DisplayAdapter adapter)
  {
    if ("btnViewVG".equals(buttonId)) {
      Object data = adapter.getData();

      DocumentEntity document = null;
      VersionEntity version = null;

      if ((data instanceof FileEntity))
      {
        ViewVersionGraphAction viewVGAction = (ViewVersionGraphAction)createAction("show.version.graph", (FileEntity)data);

        document = ((FileEntity)data).getDocument();
        if (null != document) {
          Set docsInProjects = this.projectManager.getProjectsDocuments();

          if (!docsInProjects.contains(document.getMaster())) {
            viewVGAction.setShowChromieHelpDialog(true);
          }
        }

        return viewVGAction;
      }

      if ((data instanceof DocumentEntity)) {
        document = (DocumentEntity)data;
        version = document.getLatestKnownVersion();
      }
      else if ((data instanceof FileActivityEntity)) {
        document = ((FileActivityEntity)data).getDocument();
      }

      if (null != version)
        return createAction("show.version.graph", version);
      if (null != document) {
        return createAction("show.version.graph", document);
      }

    }
    else if ("addDocumentButton".equals(buttonId)) {
      // MRU rows get no add-document action. For other rows the target group comes from the tree
      // selection, not from the row itself.
      if (!(adapter instanceof MRUAdapter)) {
        TreePath path = controller.getTreeSelectionGroupPath();
        DisplayAdapter displayAdapter = (DisplayAdapter)path.getData();
        return createAction("add.document.to.group", displayAdapter);
      }
    }
    else {
      // The send button prefers the row's document and falls back to its file entity; with
      // neither, the method falls through to the null return at the end.
      if ("btnSendDocument".equals(buttonId)) {
        DocumentEntity document = getDocument(adapter);
        if (null != document) {
          return createAction("dashboard.send.email", document);
        }

        FileEntity file = getFileEntity(adapter);
        if (null != file) {
          return createAction("dashboard.send.email", file);
        }
      }
      else
      {
        if ("btnInvite".equals(buttonId)) {
          return createAction("expmenu.invite");
        }

        throw new IllegalArgumentException("Invalid button id: " + buttonId);
      }

    }

    return null;
  }

  /**
   * Lays out a fixed sequence of slots. Each enabled cell of the action table gives a live item,
   * and most disabled cells give a greyed placeholder, so positions stay stable from one row type
   * to the next. The email and status-indicator slots get no placeholder. An enabled slot whose
   * data is missing adds nothing, except Open Version, which then adds its own placeholder.
   */
  public void populateDashboardActionMenu(Menu parentMenu, DashboardController controller, DisplayAdapter adapter)
  {
    if ((adapter instanceof MRUAdapter)) {
      FileEntity fileEntity = (FileEntity)adapter.getData();
      if (table.isActionMenuItemEnabled("open.file", adapter))
        new NMenuItem(parentMenu, SWT.PUSH, createAction("open.file", fileEntity));
      else
        addDisabledMenuItem(parentMenu, "openfileaction.action.name");
    }
    else if (table.isActionMenuItemEnabled("open.version", adapter)) {
      DocumentEntity document = null;
      Object data = adapter.getData();
      if ((data instanceof DocumentEntity)) {
        document = (DocumentEntity)data;
      }
      // Example: an activity row holds a FileActivityEntity, so although its open cell is enabled
      // it gets the disabled latest-known placeholder instead of Open Version.
      if (document != null)
        new NMenuItem(parentMenu, SWT.PUSH, createAction("open.version", document));
      else {
        addDisabledMenuItem(parentMenu, "dashboard.menu.open-version.latestKnown");
      }

    }

    // Example for a group row: this cell is false, so the version-history placeholder is added.
    // Further down, Add Document, Create Group, Rename Group, Delete Group and Exit are live,
    // email and status indicator are absent, and every other slot is a placeholder.
    if (table.isActionMenuItemEnabled("show.version.graph", adapter)) {
      DocumentEntity document = getDocument(adapter);

      if (null != document) {
        VersionEntity version = document.getLatestKnownVersion();
        if (null != version) {
          new NMenuItem(parentMenu, SWT.PUSH, createAction("show.version.graph", version));
        } else {
          new NMenuItem(parentMenu, SWT.PUSH, createAction("show.version.graph", document));
        }

      }
      else
      {
        FileEntity file = getFileEntity(adapter);

        if (null != file) {
          ViewVersionGraphAction viewVGAction = (ViewVersionGraphAction)createAction("show.version.graph", file);

          document = file.getDocument();
          if (null != document) {
            Set docsInProjects = this.projectManager.getProjectsDocuments();

            if (!docsInProjects.contains(document.getMaster())) {
              viewVGAction.setShowChromieHelpDialog(true);
            }
          }

          new NMenuItem(parentMenu, SWT.PUSH, viewVGAction);
        }

      }

    }
    else
    {
      addDisabledMenuItem(parentMenu, "nextpagemenu.versionhistory");
    }

    if (table.isActionMenuItemEnabled("dashboard.send.email", adapter)) {
      DocumentEntity document = getDocument(adapter);
      if (null != document) {
        new NMenuItem(parentMenu, SWT.PUSH, createAction("dashboard.send.email", document));
      }
      else
      {
        FileEntity file = getFileEntity(adapter);
        if (null != file) {
          new NMenuItem(parentMenu, SWT.PUSH, createAction("dashboard.send.email", file));
        }
      }
    }

    if (table.isActionMenuItemEnabled("make.master", adapter)) {
      DocumentEntity document = getDocument(adapter);
      if (null != document)
        new NMenuItem(parentMenu, SWT.PUSH, createAction("dashboard.make.master", document));
    }
    else
    {
      addDisabledMenuItem(parentMenu, "docrelationship.savemaster");
    }

    // Separators sit at fixed positions whatever items are enabled.
    new org.eclipse.swt.widgets.MenuItem(parentMenu, SWT.SEPARATOR);

    if (table.isActionMenuItemEnabled("show.compare", adapter)) {
      Action action = createAction("show.compare", getFileEntity(adapter));

      if ((!(action instanceof Viewable)) || (((Viewable)action).isViewable()))
      {
        new NMenuItem(parentMenu, SWT.PUSH, action);
      }
    }
    else {
      addDisabledMenuItem(parentMenu, "nextpagemenu.showcompare");
    }

    if (table.isActionMenuItemEnabled("show.version.graph.graft.file", adapter)) {
      DocumentEntity document = getDocument(adapter);

      if (null != document) {
        VersionEntity version = document.getLatestKnownVersion();
        if (null != version) {
          new NMenuItem(parentMenu, SWT.PUSH, createAction("show.version.graph.graft.file", version));
        } else {
          new NMenuItem(parentMenu, SWT.PUSH, createAction("show.version.graph.graft.file", document));
        }

      }

    }
    else
    {
      addDisabledMenuItem(parentMenu, "dashboard.menu.graft-file");
    }
    if (table.isActionMenuItemEnabled("vg.control.status.indicator", adapter)) {
      new NMenuItem(parentMenu, SWT.PUSH, createAction("vg.control.status.indicator", getDocument(adapter).getMaster().getReferenceVersion()));
    }

    new org.eclipse.swt.widgets.MenuItem(parentMenu, SWT.SEPARATOR);

    if (table.isActionMenuItemEnabled("add.document.to.group", adapter)) {
      TreePath path = controller.getTreeSelectionGroupPath();
      DisplayAdapter displayAdapter = (DisplayAdapter)path.getData();
      new NMenuItem(parentMenu, SWT.PUSH, createAction("add.document.to.group", displayAdapter));
    }
    else {
      addDisabledMenuItem(parentMenu, "dashboard.action.add.document");
    }

    if (table.isActionMenuItemEnabled("remove.document.from.group", adapter))
      new NMenuItem(parentMenu, SWT.PUSH, createAction("remove.document.from.group", controller, adapter));
    else {
      addDisabledMenuItem(parentMenu, "dashboard.action.remove.document");
    }

    // Create Group is live for group, item, activity and temporary-item rows, and greyed for MRU
    // and temporary-MRU rows.
    if (table.isActionMenuItemEnabled("create.group", adapter))
      new NMenuItem(parentMenu, SWT.PUSH, createAction("create.group", adapter.getId()));
    else {
      addDisabledMenuItem(parentMenu, "dashboard.action.add.group");
    }

    if (table.isActionMenuItemEnabled("rename.dashboard.watch.group", adapter))
      new NMenuItem(parentMenu, SWT.PUSH, createAction("rename.dashboard.watch.group", controller, adapter));
    else {
      addDisabledMenuItem(parentMenu, "dashboard.action.rename.group");
    }

    if (table.isActionMenuItemEnabled("remove.group", adapter))
      new NMenuItem(parentMenu, SWT.PUSH, createAction("remove.group", controller, adapter));
    else {
      addDisabledMenuItem(parentMenu, "dashboard.action.delete.group");
    }

    new org.eclipse.swt.widgets.MenuItem(parentMenu, SWT.SEPARATOR);

    // Cell 11 is true in every row of the action table, so as the tables stand, Exit is always
    // live here.
    if (table.isActionMenuItemEnabled("exit.chrome", adapter))
      new NMenuItem(parentMenu, SWT.PUSH, createAction("exit.chrome"));
    else
      addDisabledMenuItem(parentMenu, "systraymenu.exit");
  }

  /**
   * Collapse and expand are live only for group, item and activity rows and greyed for all others.
   * Clear recent activity, the always-on-top check item and refresh are added for every row. The
   * controller-driven actions come from the four-argument createAction overload, called with null
   * paths.
   */
  public void populateDashboardViewMenu(Menu viewSubmenu, Dashboard dashboard, DashboardController controller, DisplayAdapter adapter)
  {
    if (((adapter instanceof GroupAdapter)) || ((adapter instanceof ItemAdapter)) || ((adapter instanceof ActivityAdapter)))
    {
      new NMenuItem(viewSubmenu, SWT.PUSH, createAction("collapse.dashboard.watch.tree", controller, null, null));

      new NMenuItem(viewSubmenu, SWT.PUSH, createAction("expand.dashboard.watch.tree", controller, null, null));
    }
    else {
      addDisabledMenuItem(viewSubmenu, "dashboard.action.collapse.tree");
      addDisabledMenuItem(viewSubmenu, "dashboard.action.expand.tree");
    }

    new NMenuItem(viewSubmenu, SWT.PUSH, createAction("clear.dashboard.recent.activity", controller, null, null));

    new org.eclipse.swt.widgets.MenuItem(viewSubmenu, SWT.SEPARATOR);

    DashboardAlwaysOnTopAction onTopAction = (DashboardAlwaysOnTopAction)createAction("dashboard.always.on.top", controller, null, null);

    org.eclipse.swt.widgets.MenuItem onTop = new NMenuItem(viewSubmenu, SWT.CHECK, onTopAction);

    // The check mark is copied from the action's selection state at build time.
    onTop.setSelection(onTopAction.isSelected());

    new org.eclipse.swt.widgets.MenuItem(viewSubmenu, SWT.SEPARATOR);

    new NMenuItem(viewSubmenu, SWT.PUSH, createAction("dashboard.refresh", controller, null, null));
  }

  /**
   * A fixed list built from the key-only factory, appended in this order.
   */
  public void populateDashboardToolsMenu(Menu toolsSubmenu, DashboardController controller)
  {
    new NMenuItem(toolsSubmenu, SWT.PUSH, createAction("update.checkfor"));
    new NMenuItem(toolsSubmenu, SWT.PUSH, createAction("register.nextpage"));
    new NMenuItem(toolsSubmenu, SWT.PUSH, createAction("show.preferences"));
    new NMenuItem(toolsSubmenu, SWT.PUSH, createAction("systraymenu.invite"));
  }

  /**
   * A fixed list of online help followed by the about dialog, both from the key-only factory.
   */
  public void populateDashboardHelpMenu(Menu helpSubmenu, DashboardController controller)
  {
    new NMenuItem(helpSubmenu, SWT.PUSH, createAction("goto.help.online"));
    new NMenuItem(helpSubmenu, SWT.PUSH, createAction("show.about.dialog"));
  }

  /**
   * Dispatches the controller-driven dashboard actions by key; any other key throws
   * IllegalArgumentException, with the controller's class name in the message.
   */
  public Action createAction(String actionKey, DashboardController controller, WatchGroupPath path, WatchItemPath itemPath) {
    if (actionKey.equals("create.group"))
      return new CreateGroupAction(this.shell, this.projectManager);
    if (actionKey.equals("clear.dashboard.recent.activity"))
      return new ClearRecentActivityAction(this.shell, controller);
    if (actionKey.equals("collapse.dashboard.watch.tree"))
      return new CollapseDashboardWatchTreeAction(controller);
    if (actionKey.equals("expand.dashboard.watch.tree"))
      return new ExpandDashboardWatchTreeAction(controller);
    if (actionKey.equals("dashboard.always.on.top"))
      return new DashboardAlwaysOnTopAction(controller);
    if (actionKey.equals("dashboard.refresh")) {
      return new RefreshWatchTreeAction(this.context, controller);
    }
    throw new IllegalArgumentException("Invalid actionKey/actionArg pair. Key =" + actionKey + " argument =" + controller.getClass().getName());
  }

  /**
   * Routes by the argument's runtime type, which lets callers holding a plain Object reach the
   * typed overloads. Null goes to the key-only factory, File and FileEntity go to their own
   * overloads, and the remaining types are handled inline. A key the matched type does not
   * support, or an unlisted type, throws IllegalArgumentException.
   */
  public Action createAction(String actionKey, Object obj)
  {
    if (obj == null) {
      return createAction(actionKey);
    }

    if ((obj instanceof File)) {
      return createAction(actionKey, (File)obj);
    }

    // An array of file entities is accepted only to open several files at once; the VersionNode
    // branch below builds such an array for that purpose.
    if ((obj instanceof FileEntity[]))
    {
      if (actionKey.equals("open.file")) {
        return new OpenFileAction(this.shell, this.library, (FileEntity[])obj, this.dialogIcon);
      }

      throw new IllegalArgumentException("Do not pass an array of file entities. Action key =" + actionKey);
    }if ((obj instanceof File[]))
    {
      throw new IllegalArgumentException("Do not pass an array of files. Action key =" + actionKey);
    }if ((obj instanceof FileEntity)) {
      return createAction(actionKey, (FileEntity)obj);
    }

    if ((obj instanceof String))
    {
      if (actionKey.equals("browse.to.url")) {
        return new BrowseToURLAction((String)obj);
      }

      if (actionKey.equals("mail.to")) {
        return new MailtoAction((String)obj);
      }
      throw new IllegalArgumentException("Invalid actionKey/actionArg pair. Key =" + actionKey + " argument =" + obj.getClass().getName());
    }

    if ((obj instanceof String[]))
    {
      if (actionKey.equals("mail.to")) {
        return new MailtoAction((String[])obj);
      }
      throw new IllegalArgumentException("Invalid actionKey/actionArg pair. Key =" + actionKey + " argument =" + obj.getClass().getName());
    }

    // Document-based actions. Here show.version.graph and the graft-file key open on the document
    // as a whole, while the same keys in the VersionEntity branch below open on one version.
    if ((obj instanceof DocumentEntity))
    {
      if (actionKey.equals("only.I.can.edit")) {
        return new OnlyICanEditAction(this.library, (DocumentEntity)obj, (UICommandEventConsumer)this.context.getService(UICommandEventConsumer.class));
      }

      if (actionKey.equals("anyone.can.edit")) {
        return new EveryoneCanEditAction(this.library, (DocumentEntity)obj, (UICommandEventConsumer)this.context.getService(UICommandEventConsumer.class));
      }

      if (actionKey.equals("show.version.graph")) {
        return new ViewVersionGraphAction(this.library, this.versionGraphService, this.integrationService, (DocumentEntity)obj, this.userPrefManager, this.imageCache);
      }

      if (actionKey.equals("show.version.graph.graft.file")) {
        return new ViewVersionGraphGraftFileAction(this.library, this.versionGraphService, this.integrationService, (DocumentEntity)obj, this.userPrefManager, this.imageCache);
      }

      if (actionKey.equals("manage alternates")) {
        return new ManageAlternates(this.library, this.versionGraphService, this.integrationService, (DocumentEntity)obj, this.userPrefManager, this.imageCache);
      }

      if (actionKey.equals("open.version"))
      {
        return new OpenVersionAction(this.shell, this.dialogIcon, this.library, this.userPrefManager, this, (DocumentEntity)obj);
      }

      if (actionKey.equals("dashboard.make.master")) {
        return new DashboardMakeMasterAction(this.shell, this.library, this.dialogIcon, (DocumentEntity)obj);
      }

      if (actionKey.equals("dashboard.send.email"))
      {
        return new SendMailAttachmentAction(this.context, (DocumentEntity)obj);
      }

      throw new IllegalArgumentException("Invalid actionKey/actionArg pair. Key =" + actionKey + " argument =" + obj.getClass().getName());
    }

    if ((obj instanceof VersionEntity))
    {
      if (actionKey.equals("show.version.graph")) {
        return new ViewVersionGraphAction(this.library, this.versionGraphService, this.integrationService, (VersionEntity)obj, this.userPrefManager, this.imageCache);
      }

      if (actionKey.equals("vg.control.status.indicator")) {
        return new ControlStatusIndicatorAction(this.library, this.statusManager, (VersionEntity)obj);
      }
      if (actionKey.equals("show.version.graph.graft.file")) {
        return new ViewVersionGraphGraftFileAction(this.library, this.versionGraphService, this.integrationService, (VersionEntity)obj, this.userPrefManager, this.imageCache);
      }

      if (actionKey.equals("incorporate.into.master")) {
        return new IncorporateAlternateIntoMasterAction(this.dialogIcon, this.library, (VersionEntity)obj, this, this.versionGraphService, this.integrationService, this.userPrefManager, this.imageCache);
      }

      if (actionKey.equals("manage alternates")) {
        return new ManageAlternates(this.library, this.versionGraphService, this.integrationService, (VersionEntity)obj, this.userPrefManager, this.imageCache);
      }

      if (actionKey.equals("vg.take.release.control")) {
        return new VGTakeReleaseControlAction(this.appContext, (VersionEntity)obj);
      }
      if (actionKey.equals("graft.file")) {
        return new GraftFileAction(this.context, this.shell, this.library, (VersionEntity)obj);
      }
      if (actionKey.equals("incorporate.into.master")) {
        return new IncorporateAlternateIntoMasterAction(this.dialogIcon, this.library, (VersionEntity)obj, this, this.versionGraphService, this.integrationService, this.userPrefManager, this.imageCache);
      }

      if (actionKey.equals("vg.incorporate.into.master")) {
        return new VGIncorporateAlternateIntoMasterAction(this.dialogIcon, this.library, (VersionEntity)obj, this, this.versionGraphService, this.integrationService, this.userPrefManager, this.imageCache);
      }

      if (actionKey.equals("vg.make.master")) {
        return new VGMakeMasterAction(this.shell, this.appContext, this.dialogIcon, (VersionEntity)obj);
      }
      if (actionKey.equals("status.freshness")) {
        return new StatusIndicatorAction(this.library, this.statusManager, StatusIndicatorLocation.FRESHNESS_INDICATOR, (VersionEntity)obj);
      }
      if (actionKey.equals("dashboard.send.email"))
      {
        return new SendMailAttachmentAction(this.context, (VersionEntity)obj);
      }
      if (actionKey.equals("vg.server.node.info")) {
        return new NotifyOnServerNode(this.shell, (VersionEntity)obj);
      }

      if (actionKey.equals("dashboard.make.master")) {
        return new DashboardMakeMasterAction(this.shell, this.library, this.dialogIcon, (VersionEntity)obj);
      }

      throw new IllegalArgumentException("Invalid actionKey/actionArg pair. Key =" + actionKey + " argument =" + obj.getClass().getName());
    }

    if ((obj instanceof VersionNode))
    {
      // Emails are added before files, so OpenFileAction receives them in that order. Example: a
      // node with two emails and three files yields a five-element array, with the emails at
      // indexes 0 and 1. Storing the emails in a FileEntity array works only because each
      // EmailEntity is a FileEntity; otherwise toArray would throw ArrayStoreException.
      if (actionKey.equals("open.file")) {
        ArrayList filesToOpen = new ArrayList();
        VersionNode version = (VersionNode)obj;
        EmailEntity[] emails = version.getEmails();
        FileEntity[] files = version.getFiles();

        for (int i = 0; i < emails.length; i++) {
          filesToOpen.add(emails[i]);
        }

        for (int i = 0; i < files.length; i++) {
          filesToOpen.add(files[i]);
        }

        // The recursive call lands in the FileEntity[] branch above, because an array is never
        // null here.
        return createAction(actionKey, (FileEntity[])filesToOpen.toArray(new FileEntity[filesToOpen.size()]));
      }

      throw new IllegalArgumentException("Invalid actionKey/actionArg pair. Key =" + actionKey + " argument =" + obj.getClass().getName());
    }

    if ((obj instanceof VGModel))
    {
      if (actionKey.equals("compare.to")) {
        return new CompareToAction((VGModel)obj);
      }

      throw new IllegalArgumentException("Invalid actionKey/actionArg pair. Key =" + actionKey + " argument =" + obj.getClass().getName());
    }

    if ((obj instanceof List))
    {
      // The list must hold, in order, the VGModel and two VersionEntity values. A shorter list
      // throws IndexOutOfBoundsException, and other element types throw ClassCastException.
      if (actionKey.equals("do.compare")) {
        List argList = (List)obj;
        return new CompareAction((VGModel)argList.get(0), (VersionEntity)argList.get(1), (VersionEntity)argList.get(2), this.library, this.dialogIcon);
      }

      throw new IllegalArgumentException("Invalid actionKey/actionArg pair. Key =" + actionKey + " argument =" + obj.getClass().getName());
    }

    if ((obj instanceof WatchTreeModel))
    {
      if (actionKey.equals("dashboard.refresh")) {
        return new RefreshWatchTreeAction(this.context, (WatchTreeModel)obj);
      }

      throw new IllegalArgumentException("Invalid actionKey/actionArg pair. Key =" + actionKey + " argument =" + obj.getClass().getName());
    }

    throw new IllegalArgumentException("Invalid actionKey/actionArg pair. Key =" + actionKey + " argument =" + obj.getClass().getName());
  }

  /**
   * Builds file-based actions. Most keys cast the entity to OsFileEntity, so passing another
   * FileEntity subtype for those keys throws ClassCastException; the keys without the cast accept
   * any FileEntity. A key not listed falls back to the key-only factory, which throws
   * IllegalArgumentException for keys it does not know either.
   */
  public Action createAction(String actionKey, FileEntity fileEntity)
  {
    Action action = null;
    // The three current-status keys build the same action class and differ only in its two boolean
    // flags and its context. current.document.status passes true and false, the timestamp variant
    // passes true and true, and refresh.document.state passes false and false with the application
    // context instead of the plain one.
    if (actionKey.equals("open.file"))
      action = new OpenFileAction(this.shell, this.library, fileEntity, this.dialogIcon);
    else if (actionKey.equals("show.alternates"))
      action = new ViewAlternateToDosAction(this.library, this.statusManager, (OsFileEntity)fileEntity);
    else if (actionKey.equals("create.unrelated.document"))
      action = new SaveAsUnrelatedAction(this.library, (OsFileEntity)fileEntity);
    else if (actionKey.equals("create.related.document"))
      action = new SaveAsAlternateAction(this.library, (OsFileEntity)fileEntity);
    else if (actionKey.equals("save.as.master"))
      action = new SaveAsMasterAction(this.library, (OsFileEntity)fileEntity);
    else if (actionKey.equals("someone.else.can.edit"))
      action = new OnlySomeoneElseCanEditAction(this.library, (OsFileEntity)fileEntity);
    else if (actionKey.equals("only.I.can.edit"))
      action = new OnlyICanEditAction(this.library, (OsFileEntity)fileEntity, (UICommandEventConsumer)this.context.getService(UICommandEventConsumer.class));
    else if (actionKey.equals("make.master"))
      action = new MakeMasterAction(this.library, (OsFileEntity)fileEntity);
    else if (actionKey.equals("make.alternate"))
      action = new MakeAlternateAction(this.library, (OsFileEntity)fileEntity);
    else if (actionKey.equals("anyone.can.edit"))
      action = new EveryoneCanEditAction(this.library, (OsFileEntity)fileEntity, (UICommandEventConsumer)this.context.getService(UICommandEventConsumer.class));
    else if (actionKey.equals("current.document.status"))
      action = new CurrentDocumentStatusAction(this.context, this.library, this.statusManager, true, false, (OsFileEntity)fileEntity);
    else if (actionKey.equals("current.document.status.timestamp"))
      action = new CurrentDocumentStatusAction(this.context, this.library, this.statusManager, true, true, (OsFileEntity)fileEntity);
    else if (actionKey.equals("refresh.document.state"))
      action = new CurrentDocumentStatusAction(this.appContext, this.library, this.statusManager, false, false, (OsFileEntity)fileEntity);
    else if (actionKey.equals("clear.history"))
      action = new ClearHistoryAction(this.library, (OsFileEntity)fileEntity);
    else if (actionKey.equals("show.compare"))
      action = new ViewVersionHistoryForCompareAction(this.library, this.versionGraphService, this.integrationService, fileEntity, this.userPrefManager, this.imageCache);
    else if (actionKey.equals("status.freshness"))
      action = new StatusIndicatorAction(this.library, this.statusManager, StatusIndicatorLocation.FRESHNESS_INDICATOR, fileEntity);
    else if (actionKey.equals("status.control"))
      action = new StatusIndicatorAction(this.library, this.statusManager, StatusIndicatorLocation.CONTROL_INDICATOR, fileEntity);
    else if (actionKey.equals("vg.control.status.indicator"))
      action = new ControlStatusIndicatorAction(this.library, this.statusManager, fileEntity);
    else if (actionKey.equals("static.status.control"))
      action = new StaticStatusIndicatorAction(this.library, this.statusManager, StatusIndicatorLocation.CONTROL_INDICATOR, fileEntity);
    else if (actionKey.equals("status.branching"))
      action = new StatusIndicatorAction(this.library, this.statusManager, StatusIndicatorLocation.BRANCHING_INDICATOR, fileEntity);
    else if (actionKey.equals("preserve.unpreserve"))
      action = new PreserveUnpreserveAction(this.library, fileEntity, this.dialogIcon);
    else if (actionKey.equals("preserve.unpreserve"))
      action = new PreserveUnpreserveAction(this.library, fileEntity, this.dialogIcon);
    else if (actionKey.equals("show.version.graph"))
      action = new ViewVersionGraphAction(this.library, this.versionGraphService, this.integrationService, fileEntity, this.userPrefManager, this.imageCache);
    else if (actionKey.equals("static.show.version.graph"))
      action = new StaticViewVersionGraphAction(this.library, this.versionGraphService, this.integrationService, fileEntity, this.userPrefManager, this.imageCache);
    else if (actionKey.equals("view.related.email"))
      action = new ViewRelatedEmailAction(this.library, fileEntity);
    else if (actionKey.equals("open.in.explorer"))
      action = new OpenInWindowsExplorerAction(this.library, (OsFileEntity)fileEntity);
    else if (actionKey.equals("show.version.graph"))
      action = new ViewVersionGraphAction(this.library, this.versionGraphService, this.integrationService, fileEntity, this.userPrefManager, this.imageCache);
    else if (actionKey.equals("dashboard.send.email"))
    {
      return new SendMailAttachmentAction(this.context, fileEntity);
    }
    else if (actionKey.equals("file.track.off")) {
      action = new UntrackFileAction(this.library, fileEntity);
    } else {
      // This fallback is how keys such as show.dashboard and goto.help.online still work when
      // given a file entity: the entity is simply not passed on.
      action = createAction(actionKey);
    }

    return action;
  }

  /**
   * Only the track toggle is built from the raw File. Every other key resolves the file to its
   * entity through findFile and delegates, and a null result still goes to the FileEntity
   * overload.
   */
  public Action createAction(String actionKey, File file)
  {
    if (actionKey.equals("track.untrack.file")) {
      return new TrackUntrackFileAction(this.library, file);
    }
    FileEntity osFileEntity = getDocumentManager().findFile(file);

    return createAction(actionKey, osFileEntity);
  }

  /**
   * Accepts only add.document.to.group and builds the same action as the overload that takes just
   * a DisplayAdapter.
   */
  public Action createAction(String actionKey, Identifier groupId, DisplayAdapter adapter) {
    Action action = null;

    if (actionKey.equals("add.document.to.group")) {
      action = new AddDocumentsToGroupAction(this.shell, this.context, adapter);
    }
    else {
      throw new IllegalArgumentException("Invalid action key: " + actionKey);
    }

    return action;
  }

  /**
   * Accepts only set.group.name; the adapter's id and the given name are handed to
   * SetGroupNameAction along with the shell and project manager.
   */
  public Action createAction(String actionKey, DisplayAdapter adapter, String groupName)
  {
    Action action = null;

    if (actionKey.equals("set.group.name")) {
      action = new SetGroupNameAction(this.shell, this.projectManager, adapter.getId(), groupName);
    }
    else
    {
      throw new IllegalArgumentException("Invalid action key: " + actionKey);
    }

    return action;
  }

  /**
   * Accepts only add.document.to.group, and passes the file paths to add together with the target
   * group's adapter.
   */
  public Action createAction(String actionKey, DisplayAdapter adapter, String[] filesToAdd)
  {
    Action action = null;

    if (actionKey.equals("add.document.to.group")) {
      action = new AddDocumentsToGroupAction(this.shell, this.context, adapter, filesToAdd);
    }
    else {
      throw new IllegalArgumentException("Invalid action key: " + actionKey);
    }

    return action;
  }

  /**
   * The object must be a DocumentEntity or a FileEntity. Null or any other type throws
   * IllegalArgumentException, with a message that names only the key.
   */
  public Action createAction(String actionKey, DisplayAdapter groupAdapter, Object obj)
  {
    Action action = null;

    if (actionKey.equals("add.document.to.group"))
    {
      if ((obj instanceof DocumentEntity)) {
        action = new AddDocumentsToGroupAction(this.shell, this.context, groupAdapter, (DocumentEntity)obj);
      }
      else if ((obj instanceof FileEntity)) {
        action = new AddDocumentsToGroupAction(this.shell, this.context, groupAdapter, (FileEntity)obj);
      }
      else {
        throw new IllegalArgumentException("Invalid action key: " + actionKey);
      }
    }
    else
    {
      throw new IllegalArgumentException("Invalid action key: " + actionKey);
    }

    return action;
  }

  /**
   * Accepts only add.document.to.group; this is the overload the dashboard menus reach when they
   * pass the selected group's adapter.
   */
  public Action createAction(String actionKey, DisplayAdapter adapter)
  {
    Action action = null;

    if (actionKey.equals("add.document.to.group")) {
      action = new AddDocumentsToGroupAction(this.shell, this.context, adapter);
    }
    else
    {
      throw new IllegalArgumentException("Invalid action key: " + actionKey);
    }

    return action;
  }

  /**
   * Accepts only create.group; any other key throws IllegalArgumentException.
   */
  public Action createAction(String actionKey, Identifier projectId)
  {
    Action action = null;

    if (actionKey.equals("create.group")) {
      action = new CreateGroupAction(this.shell, this.projectManager);
    } else {
      throw new IllegalArgumentException("Invalid action key: " + actionKey);
    }

    return action;
  }

  /**
   * Builds the actions that need no argument, including the URL actions whose titles and addresses
   * come from the resource bundle. The about-dialog action receives a BeanShell action made by a
   * recursive call. Timing is logged only when the call took at least one millisecond as
   * System.currentTimeMillis measures it. An unknown key throws before any timing is logged.
   */
  public Action createAction(String actionKey) {
    long start = System.currentTimeMillis();

    AbstractAction abstractAction = null;

    if (actionKey.equals("vg.swap.selections"))
      abstractAction = new VGSwapSelectionsAction(this.versionGraphService);
    else if (actionKey.equals("show.dashboard"))
      abstractAction = new ShowDashboardAction((UIContext)this.context.getContext(UIContext.class), this.imageCache);
    else if (actionKey.equals("static.show.dashboard"))
      abstractAction = new StaticShowDashboardAction((UIContext)this.context.getContext(UIContext.class), this.imageCache);
    else if (actionKey.equals("exit.chrome")) abstractAction = new ExitAction();
    else if (actionKey.equals("show.about.dialog"))
      abstractAction = new ShowAboutDialogAction(this.shell, this.imageCache.getImage("about.gif"), createAction("show.beanshell"), this.integrationService);
    else if (actionKey.equals("show.beanshell")) abstractAction = new BeanShellAction(this.context);
    else if (actionKey.equals("show.overview")) abstractAction = new ShowOverviewAction();
    else if (actionKey.equals("goto.help.knowledgebase"))
      abstractAction = new BrowseToURLAction(Resources.getString("systraymenu.help.knowledgebase"), Resources.getString("systraymenu.help.knowledgebase.url"));
    else if (actionKey.equals("goto.help.online"))
      abstractAction = new BrowseToURLAction(Resources.getString("systraymenu.help.main"), Resources.getString("systraymenu.help.main.url"), Resources.getString("nextpagemenu.onlinehelp.help"));
    else if (actionKey.equals("systraymenu.invite"))
      abstractAction = new BrowseToURLAction(Resources.getString("systraymenu.invitation"), Resources.getString("systraymenu.invitation.url"), Resources.getString("systraymenu.invitation.description"));
    else if (actionKey.equals("appmenu.invite"))
      abstractAction = new BrowseToURLAction(Resources.getString("appmenu.invitation"), Resources.getString("appmenu.invitation.url"), Resources.getString("appmenu.invitation.description"));
    else if (actionKey.equals("expmenu.invite"))
      abstractAction = new BrowseToURLAction(Resources.getString("expmenu.invitation"), Resources.getString("expmenu.invitation.url"), Resources.getString("expmenu.invitation.description"));
    else if (actionKey.equals("show.preferences"))
      abstractAction = new ShowPreferenceDialogAction((UserPreferenceManager)this.userPrefManager, this.library, this.imageCache.getImage("computer.gif"), this.dialogIcon, this.imageCache.getImage("logo.gif"));
    else if (actionKey.equals("send.invitation"))
      abstractAction = new MailtoAction(Resources.getString("systraymenu.invitation"), null, Resources.getString("invitation.subject"), Resources.getString("invitation.body"));
    else if (actionKey.equals("register.nextpage"))
      abstractAction = new ShowRegistrationDialogAction(this.appContext, this.dialogIcon, this);
    else if (actionKey.equals("update.checkfor"))
      abstractAction = new CheckForUpdateAction(this.context, false);
    else if (actionKey.equals("update.nextpage"))
      abstractAction = new CheckForUpdateAction(this.context, true);
    else if (actionKey.equals("update.postpone"))
      abstractAction = new PostponeUpdateAction(this.appContext);
    else if (actionKey.equals("live.chat"))
      abstractAction = new BrowseToURLAction(Resources.getString("systraymenu.help.livechat"), Resources.getString("systraymenu.help.livechat.url"));
    else if (actionKey.equals("suppress.first.track.notification"))
      abstractAction = new SupressFirstTrackNotificationAction(this.userPrefManager);
    else {
      throw new IllegalArgumentException("Invalid action key: " + actionKey);
    }

    long elapsed = System.currentTimeMillis() - start;

    if (elapsed > 0L) {
      menuLogger.debug("MenuFactoryImpl.createAction(\"" + actionKey + "\") - " + elapsed + "ms");
    }

    return abstractAction;
  }

  /**
   * Group-management actions that need the controller or the clicked row's adapter; any other key
   * throws IllegalArgumentException.
   */
  public Action createAction(String actionKey, DashboardController controller, DisplayAdapter adapter) {
    AbstractAction abstractAction = null;

    if (actionKey.equals("rename.dashboard.watch.group"))
      abstractAction = new RenameDashboardGroupAction(controller, adapter);
    else if (actionKey.equals("remove.group"))
      abstractAction = new RemoveGroupAction(this.shell, this.projectManager, adapter);
    else if (actionKey.equals("remove.document.from.group"))
      abstractAction = new RemoveDocumentFromGroupAction(this.shell, this.projectManager, adapter);
    else {
      throw new IllegalArgumentException("Invalid action key: " + actionKey);
    }

    return abstractAction;
  }

  /**
   * The field always refers to the latest menu, built for the shell passed in. The entries are
   * fixed: dashboard, separator, update check, registration, online help, preferences, about,
   * separator, exit.
   */
  public Menu buildSystemTrayMenu(Shell shell) {
    // The tray menu is rebuilt on every call; the previous one is disposed first.
    if ((this.systemTrayMenu != null) && (!this.systemTrayMenu.isDisposed())) {
      this.systemTrayMenu.dispose();
      this.systemTrayMenu = null;
    }

    this.systemTrayMenu = new Menu(shell);

    new NMenuItem(this.systemTrayMenu, SWT.PUSH, createAction("show.dashboard"));

    new org.eclipse.swt.widgets.MenuItem(this.systemTrayMenu, SWT.SEPARATOR);

    new NMenuItem(this.systemTrayMenu, SWT.PUSH, createAction("update.checkfor"));

    new NMenuItem(this.systemTrayMenu, SWT.PUSH, createAction("register.nextpage"));

    new NMenuItem(this.systemTrayMenu, SWT.PUSH, createAction("goto.help.online"));

    new NMenuItem(this.systemTrayMenu, SWT.PUSH, createAction("show.preferences"));

    new NMenuItem(this.systemTrayMenu, SWT.PUSH, createAction("show.about.dialog"));

    new org.eclipse.swt.widgets.MenuItem(this.systemTrayMenu, SWT.SEPARATOR);

    new NMenuItem(this.systemTrayMenu, SWT.PUSH, createAction("exit.chrome"));

    return this.systemTrayMenu;
  }

  /**
   * Shorthand for an item that shows its action's icon.
   */
  private MenuItem createMenuItem(String actionKey, Action action) {
    return createMenuItem(actionKey, action, true);
  }

  /**
   * The item copies the action's name, description and enabled flag at this moment; the action
   * itself is not passed to the item. The icon id is the add-in id mapped from the action's image
   * id, or the empty string when useImage is false.
   */
  private MenuItem createMenuItem(String actionKey, Action action, boolean useImage) {
    long start = System.currentTimeMillis();

    MenuItem result = null;
    assert (actionKey != null);
    assert (action != null);

    String iconId = "";
    if (useImage) {
      iconId = IconConstants.getAddinId(action.getImageId());
    }

    result = new MenuItem(actionKey, iconId, action.getName(), action.getDescription(), action.isEnabled());

    long elapsed = System.currentTimeMillis() - start;

    if (elapsed > 0L) {
      menuLogger.debug("MenuFactoryImpl.createMenuItem(\"" + actionKey + "\") - " + elapsed + "ms");
    }

    return result;
  }

  /**
   * File-menu items carry no icon and are tagged with the menu.file menu id. That id is what
   * distinguishes them from the main-menu entries built under the same keys.
   */
  private MenuItem createFileMenuItem(String actionKey, Action action) {
    long start = System.currentTimeMillis();

    MenuItem result = null;
    assert (actionKey != null);
    assert (action != null);

    result = new MenuItem(actionKey, action.getName(), action.getDescription(), action.isEnabled());

    result.setMenuId("menu.file");

    long elapsed = System.currentTimeMillis() - start;

    if (elapsed > 0L) {
      menuLogger.debug("MenuFactoryImpl.createFileMenuItem(\"" + actionKey + "\") - " + elapsed + "ms");
    }

    return result;
  }

  /**
   * The action must implement Selectable, or the cast throws ClassCastException. Its checked state
   * is read once here, along with its name, description and enabled flag.
   */
  private CheckMenuItem createCheckMenuItem(String actionKey, Action action) {
    long start = System.currentTimeMillis();

    CheckMenuItem result = null;
    assert (actionKey != null);
    assert (action != null);

    result = new CheckMenuItem(actionKey, action.getName(), action.getDescription(), action.isEnabled(), ((Selectable)action).isSelected());

    long elapsed = System.currentTimeMillis() - start;

    if (elapsed > 0L) {
      menuLogger.debug("MenuFactoryImpl.createCheckMenuItem(\"" + actionKey + "\") - " + elapsed + "ms");
    }

    return result;
  }

  /**
   * Same contract as the check item: the action must be Selectable, and its state is copied at
   * build time.
   */
  private RadioMenuItem createRadioMenuItem(String actionKey, Action action) {
    long start = System.currentTimeMillis();

    RadioMenuItem result = null;
    assert (actionKey != null);
    assert (action != null);

    result = new RadioMenuItem(actionKey, action.getName(), action.getDescription(), action.isEnabled(), ((Selectable)action).isSelected());

    long elapsed = System.currentTimeMillis() - start;

    if (elapsed > 0L) {
      menuLogger.debug("MenuFactoryImpl.createRadioMenuItem(\"" + actionKey + "\") - " + elapsed + "ms");
    }

    return result;
  }

  private MenuSeparator createMenuSeparator() {
    return new MenuSeparator();
  }

  /**
   * Like an icon menu item, but produced as a ToolbarItem; the image id is always mapped, with no
   * option to leave it out.
   */
  private ToolbarItem createToolBarItem(String actionkey, Action action) {
    long start = System.currentTimeMillis();

    ToolbarItem result = null;
    assert (actionkey != null);
    assert (action != null);
    result = new ToolbarItem(actionkey, IconConstants.getAddinId(action.getImageId()), action.getName(), action.getDescription(), action.isEnabled());

    long elapsed = System.currentTimeMillis() - start;

    if (elapsed > 0L) {
      menuLogger.debug("MenuFactoryImpl.createToolbarItem(\"" + actionkey + "\") - " + elapsed + "ms");
    }

    return result;
  }

  /**
   * Lookup tables for the dashboard menus: one row per adapter type
   * (see getAdapterIndex), one column per action (see getActionIndex).
   */
  private class DashboardTable
  {
    /**
     * Row indexes into both tables. Every adapter type the dashboard shows must map to one of
     * these in getAdapterIndex, or lookups throw.
     */
    private static final int ADAPTER_GROUP = 0;
    private static final int ADAPTER_ITEM = 1;
    private static final int ADAPTER_ACTIVITY = 2;
    private static final int ADAPTER_MRU = 3;
    private static final int ADAPTER_TEMP_ITEM = 4;
    private static final int ADAPTER_TEMP_MRU = 5;
    private static final int NUM_ADAPTERS = 6;
    /**
     * Each row has thirteen cells, one for each index from 0 to 12 that getActionIndex returns.
     * Adding an action means adding a cell to all six rows of both tables.
     */
    private boolean[][] actionTable = new boolean[NUM_ADAPTERS][];

    private boolean[][] contextTable = new boolean[NUM_ADAPTERS][];

    /**
     * Both tables are filled here, before any lookup can run; a row left unfilled would be null,
     * and any lookup on it would throw NullPointerException.
     */
    DashboardTable()
    {
      populateActionTable();
      populateContextMenuTable();
    }

    private void populateActionTable() {
      // Example: in the group row, cells 6 and 8 to 11 are true, so Add Document, Create Group,
      // Rename Group, Delete Group and Exit are live in the action menu.
      this.actionTable[ADAPTER_GROUP] = new boolean[] { false, false, false, false, false, false, true, false, true, true, true, true, false };

      this.actionTable[ADAPTER_ITEM] = new boolean[] { true, true, true, true, true, false, true, true, true, false, false, true, true };

      this.actionTable[ADAPTER_ACTIVITY] = new boolean[] { true, true, true, true, true, true, true, false, true, false, false, true, true };

      this.actionTable[ADAPTER_TEMP_ITEM] = new boolean[] { false, false, false, false, false, false, true, false, true, false, false, true, false };

      // Rows are assigned by index constant, not by their order in this method, so the MRU row can
      // be filled after the temporary-item row. An MRU row enables only open, version graph, send
      // email, compare and exit.
      this.actionTable[ADAPTER_MRU] = new boolean[] { true, true, true, true, false, false, false, false, false, false, false, true, false };

      // A temporary MRU row enables only Exit.
      this.actionTable[ADAPTER_TEMP_MRU] = new boolean[] { false, false, false, false, false, false, false, false, false, false, false, true, false };
    }

    private void populateContextMenuTable()
    {
      // Each context row is a subset of the matching action row. For example, a group row shows
      // only Add Document, Rename Group and Remove Group in its context menu, and Exit (cell 11)
      // is false in every row, so the context menu never offers it.
      this.contextTable[ADAPTER_GROUP] = new boolean[] { false, false, false, false, false, false, true, false, false, true, true, false, false };

      this.contextTable[ADAPTER_ITEM] = new boolean[] { true, true, true, true, true, false, true, true, false, false, false, false, true };

      this.contextTable[ADAPTER_ACTIVITY] = new boolean[] { true, true, true, true, true, true, true, false, false, false, false, false, true };

      this.contextTable[ADAPTER_TEMP_ITEM] = new boolean[] { false, false, false, false, false, false, true, false, false, false, false, false, false };

      this.contextTable[ADAPTER_MRU] = new boolean[] { true, true, true, true, false, false, false, false, false, false, false, false, false };

      // Every cell is false, so a temporary MRU row gets an empty context menu.
      this.contextTable[ADAPTER_TEMP_MRU] = new boolean[] { false, false, false, false, false, false, false, false, false, false, false, false, false };
    }

    /**
     * Throws IllegalArgumentException for an adapter type or action id that the table does not
     * know.
     */
    public boolean isActionMenuItemEnabled(String actionId, DisplayAdapter adapter)
    {
      return this.actionTable[getAdapterIndex(adapter)][getActionIndex(actionId)];
    }

    public boolean isContextMenuItemViewable(String actionId, DisplayAdapter adapter) {
      return this.contextTable[getAdapterIndex(adapter)][getActionIndex(actionId)];
    }

    /**
     * The instanceof checks run in this order, so an adapter that is an instance of several of
     * these types gets the first matching row. A null adapter passes no check and then fails with
     * NullPointerException when the error message reads its class.
     */
    private int getAdapterIndex(DisplayAdapter adapter) {
      int adapterIndex = -1;

      if ((adapter instanceof GroupAdapter))
        adapterIndex = ADAPTER_GROUP;
      else if ((adapter instanceof ItemAdapter))
        adapterIndex = ADAPTER_ITEM;
      else if ((adapter instanceof ActivityAdapter))
        adapterIndex = ADAPTER_ACTIVITY;
      else if ((adapter instanceof MRUAdapter))
        adapterIndex = ADAPTER_MRU;
      else if ((adapter instanceof TempItemAdapter))
        adapterIndex = ADAPTER_TEMP_ITEM;
      else if ((adapter instanceof TempMRUAdapter)) {
        adapterIndex = ADAPTER_TEMP_MRU;
      }
      else throw new IllegalArgumentException("Invalid adapter: " + adapter.getClass().getName());

      return adapterIndex;
    }

    /**
     * Open File and Open Version share cell 0, because a row shows one or the other. Example:
     * show.compare maps to 3, so actionTable[ADAPTER_MRU][3] is true while
     * contextTable[ADAPTER_GROUP][3] is false.
     */
    private int getActionIndex(String actionId) {
      if (("open.file".equals(actionId)) || ("open.version".equals(actionId)))

        return 0;
      if ("show.version.graph".equals(actionId))
        return 1;
      if ("dashboard.send.email".equals(actionId))
        return 2;
      if ("show.compare".equals(actionId))
        return 3;
      if ("vg.control.status.indicator".equals(actionId))
        return 4;
      if ("make.master".equals(actionId))
        return 5;
      if ("add.document.to.group".equals(actionId))
        return 6;
      if ("remove.document.from.group".equals(actionId))
        return 7;
      if ("create.group".equals(actionId))
        return 8;
      if ("rename.dashboard.watch.group".equals(actionId))
        return 9;
      if ("remove.group".equals(actionId))
        return 10;
      if ("exit.chrome".equals(actionId))
        return 11;
      if ("show.version.graph.graft.file".equals(actionId)) {
        return 12;
      }
      throw new IllegalArgumentException("Invalid actionId: " + actionId);
    }
  }
}
