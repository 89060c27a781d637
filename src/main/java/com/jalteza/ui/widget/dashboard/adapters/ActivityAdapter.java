package com.jalteza.ui.widget.dashboard.adapters;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.DocumentEntityRepository;
import com.jalteza.domain.document.FileActivityEntity;
import com.jalteza.domain.document.FileActivityEntityRepository;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.service.FileActivityManagerImpl;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.ui.util.ImageCache;
import com.jalteza.ui.MenuFactory;
import com.jalteza.ui.widget.dashboard.DashboardController;
import com.jalteza.ui.widget.dashboard.DashboardUtility;
import com.jalteza.ui.widget.dashboard.DisplayAdapter;
import com.jalteza.util.Verify;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;

/**
 * Dashboard row backed by either a document or a file activity. It keeps identifiers and
 * repositories rather than the entities, so getData, getDocument and getActivity read from the
 * repository on every call. After setDocument or setActivity, exactly one of documentId and
 * activityId is set.
 */
public class ActivityAdapter implements DisplayAdapter, Comparable {

    private Identifier id;
    private int state;

    private Identifier documentId;
    private Identifier activityId;
    private VersionEntity refVersion;

    private DocumentEntityRepository docRepository = null;
    private FileActivityEntityRepository activityRepository = null;

    /**
     * Stays -1 when the Object constructor receives neither a document nor an activity, because no
     * setter runs.
     */
    private long timestamp = -1;

    /**
     * Builds an adapter from either a document or a file activity; other
     * objects leave the adapter unset.
     * 
     */
    public ActivityAdapter(Object object) {
        super();

        // Any other type leaves every field at its default, including a null id and a null
        // repository.
        if (object instanceof DocumentEntity) {
            setDocument((DocumentEntity) object);
        }
        else if (object instanceof FileActivityEntity) {
            setActivity((FileActivityEntity) object);
        }
    }

    /**
     * Constructor to build adapter from watched item activity
     * 
     * @param activity
     */
    public ActivityAdapter(FileActivityEntity activity) {
        Verify.argumentNotNull(activity);
        setActivity(activity);
    }

    /**
     * Constructor to build an adapter from a new document
     * 
     * @param document
     */
    public ActivityAdapter(DocumentEntity document) {
        Verify.argumentNotNull(document);
        setDocument(document);
    }

    /**
     * Returns the identifier of the document or activity represented by the
     * adapter
     * 
     * @see com.jalteza.ui.widget.dashboard.DisplayAdapter#getId()
     */
    public Identifier getId() {
        return id;
    }

    /**
     * Generates the to-be-displayed string for the object
     * 
     * @return
     */
    public String getDisplayName() {

        // Label and tooltip keys share this third-level prefix. ItemAdapter uses the second-level
        // prefix for its rows.
        String preferenceKeyPrefix = "dashboard.tree.third.";

        return DashboardUtility.getDisplayNameForAdapter(state,
                getEvalArg(), preferenceKeyPrefix);
    }

    /**
     * Generates the tooltip string for the object
     * 
     * @see com.jalteza.ui.widget.dashboard.DisplayAdapter#getToolTip()
     */
    public String getToolTip() {

        String preferenceKeyPrefix = "dashboard.tree.third.";

        return DashboardUtility.getToolTipForAdapter(state,
                getEvalArg(), preferenceKeyPrefix);
    }

    /**
     * Generates the to-be-displayed icon for the object
     * 
     * @param imgCache
     * @return
     */
    public Image getIcon(ImageCache imgCache) {

        return DashboardUtility.getIconForAdapter(imgCache, state,
                getEvalArg());
    }

    /**
     * A document adapter passes the version captured in setDocument. An activity adapter passes
     * its activity, read again by id each time it is displayed.
     */
    private Object getEvalArg() {
        return refVersion != null ? refVersion : activityRepository
                .find(activityId);
    }

    /**
     * Uses the first non-null of the reference, latest available and latest known versions. If the
     * document has none of these, its last ratified timestamp is used.
     */
    private void setTimestamp(DocumentEntity document) {

        // new
        VersionEntity version = document.getReferenceVersion();

        // unknown (first chance)
        if (null == version) {
            version = document.getLatestAvailableVersion();
        }

        // unknown (second chance)
        if (null == version) {
            version = document.getLatestKnownVersion();
        }

        if (null != version) { // known
            this.timestamp = version.getSortTimestamp();
        }
        else { // non-existant
            this.timestamp = document.getLastRatifiedTimestamp();
        }
    }

    private void setTimestamp(FileActivityEntity activity) {
        this.timestamp = activity.getActivityTimestamp();
    }

    /**
     * @see com.jalteza.ui.widget.dashboard.DisplayAdapter#getTimestamp()
     */
    public long getTimestamp() {
        return this.timestamp;
    }

    /**
     * Calls are ignored.
     * 
     * @see com.jalteza.ui.widget.dashboard.DisplayAdapter#setExpanded(boolean)
     */
    public void setExpanded(boolean isExpanded) {
        // do nothing
    }

    /**
     * There are no child elements under a ActivityAdapter.
     * 
     * @return false
     * 
     * @see com.jalteza.ui.widget.dashboard.DisplayAdapter#isExpanded()
     */
    public boolean isExpanded() {
        return false;
    }

    /**
     * @see com.jalteza.ui.widget.dashboard.DisplayAdapter#setExpandable(boolean)
     */
    public void setExpandable(boolean isExpandable) {
        // No Op
    }

    /**
     * There are no child elements.
     * 
     * @return false
     * 
     * @see com.jalteza.ui.widget.dashboard.DisplayAdapter#isExpandable()
     */
    public boolean isExpandable() {
        return false;
    }

    /**
     * Returns the contained domain object
     * 
     * @see com.jalteza.ui.widget.dashboard.DisplayAdapter#getData()
     */
    public Object getData() {
        // The document is checked before the activity. Null is returned only when neither id was
        // set.
        if (null != documentId)
            return docRepository.find(documentId);
        if (null != activityId)
            return activityRepository.find(activityId);
        return null;
    }

    public DocumentEntity getDocument() {
        if (null != documentId)
            return docRepository.find(documentId);
        return null;
    }

    /**
     * Clearing activityId keeps a document adapter from also answering as an activity in getData,
     * getActivity and compareTo.
     */
    private void setDocument(DocumentEntity document) {

        documentId = document.getId();
        docRepository = (DocumentEntityRepository) document.getRepository();

        activityId = null;

        // The display argument is the latest known version. The timestamp is taken first from the
        // reference version instead.
        refVersion = document.getLatestKnownVersion();

        state = DashboardUtility.calculateStateForDocument(document);

        // Documents in STATE_LV_EQUALS_LK_MASTER or any STATE_OPEN_* state fail this check. The check runs before id and
        // timestamp are assigned.
        Verify.argument(state != DashboardUtility.STATE_LV_EQUALS_LK_MASTER && state != DashboardUtility.STATE_OPEN_LATEST_MASTER_NO_INFO && state != DashboardUtility.STATE_OPEN_LATEST_MASTER_HAVE_INFO
                && state != DashboardUtility.STATE_OPEN_OTHER_MASTER_NO_INFO && state != DashboardUtility.STATE_OPEN_OTHER_MASTER_HAVE_INFO);

        id = document.getId();

        setTimestamp(document);
    }

    public FileActivityEntity getActivity() {
        if (null != activityId)
            return activityRepository.find(activityId);
        return null;
    }

    private void setActivity(FileActivityEntity activity) {

        documentId = null;

        activityId = activity.getId();
        activityRepository = (FileActivityEntityRepository) activity
                .getRepository();
        // A null refVersion makes getEvalArg fall through to reading the activity.
        refVersion = null;

        state = DashboardUtility.calculateStateForFileActivity(activity);

        id = activity.getId();

        setTimestamp(activity);
    }

    /**
     * @see com.jalteza.ui.widget.dashboard.DisplayAdapter#populateActionsMenu(org.eclipse.swt.widgets.Menu,
     *      com.jalteza.ui.widget.dashboard.DashboardController,
     *      com.jalteza.infrastructure.context.Context)
     */
    public void populateActionsMenu(Menu parent, DashboardController controller,
            Context context) {

        MenuFactory menuFactory = (MenuFactory) context.get("menu.factory");
        assert menuFactory != null;

        menuFactory.populateDashboardActionMenu(parent, controller, this);
    }

    /**
     * @see com.jalteza.ui.widget.dashboard.DisplayAdapter#getContextMenu(org.eclipse.swt.widgets.Composite,
     *      com.jalteza.infrastructure.context.Context,
     *      com.jalteza.ui.widget.dashboard.DashboardController)
     */
    public Menu getContextMenu(Composite parent, Context context,
            DashboardController controller) {

        // Only document adapters offer a context menu; activity adapters get null.
        if (null == documentId) {
            return null;
        }

        MenuFactory menuFactory = (MenuFactory) context.get("menu.factory");
        assert menuFactory != null;

        return menuFactory.buildDashboardContextMenu(controller, this);
    }

    public int getState() {
        return state;
    }

    /**
     * Compares this with another adapter. Two adapters are equal if the have
     * the same identifier.
     * 
     * @return true if the provided parameter is equal to this, else false
     */
    public boolean equals(Object obj) {
        // The classes must match exactly, so an instance of a subclass never equals an
        // ActivityAdapter.
        if (null == obj || !obj.getClass().equals(this.getClass()))
            return false;

        if (this.getId().equals(((ActivityAdapter) obj).getId()))
            return true;
        else
            return false;
    }

    /**
     * Hash code derived from the identifier, consistent with equals.
     */
    public int hashCode() {
        return (null == id) ? 0 : id.hashCode();
    }

    /**
     * Compares this with another adapter. Two adapters are compared by sort up
     * order {@link ActivityTimestampComparator}
     * 
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     * @return a negative value if this is less than the provided parameter, 0
     *         if they are equal, and a positive value if it is greater.
     */
    public int compareTo(Object arg0) {
        assert arg0 instanceof ActivityAdapter;
        ActivityAdapter other = (ActivityAdapter) arg0;

        // Ordering uses the current document or activity entities read from the repositories, not
        // the cached timestamp field.
        FileActivityManagerImpl.ActivityTimestampComparator comparator = new FileActivityManagerImpl.ActivityTimestampComparator();

        Object o1 = (this.getDocument() != null) ? this.getDocument() : this
                .getActivity();

        Object o2 = (other.getDocument() != null) ? other.getDocument()
                : other.getActivity();

        return comparator.compare(o1, o2);
    }
}
