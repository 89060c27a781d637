package com.jalteza.ui.event;

import com.jalteza.ui.widget.versiongraph.VGModel;

/**
 * Events that are specific to a version graph, which is modeled using the VGModel class.
 *
 * WARNING!  When adding new event types remember to update the MAX_EVENT_TYPE_VALUE
 */
public class VersionGraphEvent
{
    /**
     * The assert compares against decimal 20, which equals SELECTION_CHANGED (0x14). Asserts only
     * run when enabled with -ea; otherwise any int is accepted.
     */
    private static final int MAX_EVENT_TYPE_VALUE = 20;

    /**
     * Event fired if the version graph is updated
     */
    public static final int GRAPH_UPDATED = 0x1;

    /**
     * Event fired if the underlying file was changed.
     */
    public static final int FILE_CHANGED = 0x2;


    /**
     * Event fired if a document error occurred.
     */
    public static final int DOCUMENT_ERROR = 0x4;

    /**
     * Event fired if the version graph was refreshed.
     */
    public static final int GRAPH_REFRESHED = 0x10;

    /**
     * Event fired if the infobar message has been updated
     */
    public static final int INFOBAR_MESSAGE_UPDATED = 0x12;


    /**
     * Event fired if the selection has changed
     */
    public static final int SELECTION_CHANGED = 0x14;

    private int type = 0x0;
    private VGModel source = null;

    public VersionGraphEvent(VGModel src, int type)
    {
        super();
        assert (type <= MAX_EVENT_TYPE_VALUE) : "Invalid event type: " + type;
        this.type = type;
        this.source = src;
    }

    /**
     * Gets the source. This event can only originate from a VGModel.
     * 
     * @return Returns the source as an VGModel
     */
    public VGModel getSource()
    {
        return this.source;
    }


    /**
     * Gets the integer type of this event.
     * @return Returns int
     */
    public int getType()
    {
        return this.type;
    }

    /**
     * Gets the string representation of this event
     * @return Returns String
     */
    public String getTypeAsString()
    {
        // Types are compared as whole values, not tested as bits. INFOBAR_MESSAGE_UPDATED is 0x12
        // (18) and SELECTION_CHANGED is 0x14 (20). A type not listed here falls through to the
        // default text.
        switch (type)
        {
            case GRAPH_UPDATED:
                return "GRAPH_UPDATED";

            case FILE_CHANGED:
                return "FILE_CHANGED";

            case DOCUMENT_ERROR:
                return "DOCUMENT_ERROR";

            case GRAPH_REFRESHED:
                return "GRAPH_REFRESHED";

            case INFOBAR_MESSAGE_UPDATED:
                return "INFOBAR_MESSAGE_UPDATED";

            case SELECTION_CHANGED:
                return "SELECTION_CHANGED";

            default:
                return "UNKNOWN TYPE: " + type + ", WHO FORGOT TO ADD THEIR EVENT TYPE TO THE getTypeAsString METHOD?";
        }
    }
}
