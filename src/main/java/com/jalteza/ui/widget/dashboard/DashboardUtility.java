/*
 * Static helpers that turn document, version, file and activity entities into what the dashboard
 * shows: an integer state code, an icon, a label and a tooltip. calculateStateForDocument and
 * calculateStateForFileActivity derive a state code from the entities. getDisplayNameForAdapter,
 * getToolTipForAdapter, getIconForAdapter and getIconStateForAdapter then map that code to
 * resource strings, cached images or a short icon-state word. The file-icon helpers pick a
 * version's file, trying the OS file first and then the display file, and choose an image from the
 * file extension and whether an email file is involved. No data is kept between calls beyond the
 * constants.
 */
package com.jalteza.ui.widget.dashboard;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.FileActivityEntity;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.entity.DocumentFamilyStatus;
import com.jalteza.domain.resource.Resources;
import com.jalteza.infrastructure.ui.util.ImageCache;
import com.jalteza.ui.widget.dashboard.adapters.ActivityAdapter;
import com.jalteza.ui.widget.dashboard.adapters.ItemAdapter;
import com.jalteza.util.Verify;

import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.graphics.Image;

public class DashboardUtility {
    /**
     * Compared against the lowercased text after the last dot, so "Report.DOC" matches but
     * "report.docx" does not.
     */
    private static final String EXT_WORD = "doc";
    private static final String EXT_EXCEL = "xls";
    private static final String EXT_POWERPOINT = "ppt";

    /**
     * State codes produced by the two calculate methods and consumed by the four mapping switches.
     * A new code needs a case in each switch, otherwise labels and tooltips fall back to the
     * unknown-file string, getIconForAdapter reaches its default and getIconStateForAdapter
     * returns "chromie".
     */
    public static final int STATE_UNKNOWN                   = -1;
    public static final int STATE_LV_EQUALS_LK_MASTER       = 0;
    public static final int STATE_LV_NO_MASTER_KNOWN        = 1;
    public static final int STATE_LV_EQUALS_LK_ALTERNATE_TODO = 2;
    public static final int STATE_LV_EQUALS_LK_ALTERNATE_DONE = 3;
    public static final int STATE_LK_NOT_SEEN_SOME_SEEN     = 4;
    public static final int STATE_LK_NOT_SEEN_NONE_SEEN     = 5;
    public static final int STATE_LK_SEEN_NO_FILE           = 6;
    public static final int STATE_LK_SEEN_DELETED           = 7;
    public static final int STATE_LK_SEEN_PRESERVED         = 8;
    public static final int STATE_LK_SEEN_TEMP              = 9;
    public static final int STATE_OPEN_LATEST_MASTER_NO_INFO = 10;
    public static final int STATE_OPEN_LATEST_MASTER_HAVE_INFO = 11;
    public static final int STATE_OPEN_OTHER_MASTER_NO_INFO = 12;
    public static final int STATE_OPEN_OTHER_MASTER_HAVE_INFO = 13;

    /**
     * Starts from the document's reference version and prefers getOSFileEntityForDisplay, falling
     * back to getFileEntityForDisplay. Returns null when the document, the version or both lookups
     * are null.
     */
    public static FileEntity getFileEntityForMasterDocument(DocumentEntity document) {
        FileEntity fileEntity = null;
        if (null != document) {
            VersionEntity version = document.getReferenceVersion();
            if (null != version) {
                fileEntity = version.getOSFileEntityForDisplay();
                if (null == fileEntity) {
                    fileEntity = version.getFileEntityForDisplay();
                }
            }
        }
        return fileEntity;
    }

    /**
     * Same lookup as getFileEntityForMasterDocument, but starting from the latest reachable
     * version instead of the reference version.
     */
    public static FileEntity getFileEntityForDocument(DocumentEntity document) {
        FileEntity fileEntity = null;
        if (null != document) {
            VersionEntity version = document.getLatestReachableVersion();
            if (null != version) {
                fileEntity = version.getOSFileEntityForDisplay();
                if (null == fileEntity) {
                    fileEntity = version.getFileEntityForDisplay();
                }
            }
        }

        return fileEntity;
    }

    /**
     * Returns null rather than an empty list when there is no document or no latest reachable
     * version, so callers must check for null before iterating.
     */
    public static List getLatestReachableFiles(DocumentEntity document) {
        if (null != document) {
            VersionEntity version = document.getLatestReachableVersion();
            if (null != version) {
                return version.getFiles();
            }
        }
        return null;
    }

    /**
     * The email flag is true if any file of the latest reachable version is an email, even when
     * the file chosen for display is not. For example, a version holding a .xls file and an email
     * file gets the excel email icon.
     */
    public static Image getIconForFile(ImageCache imgCache, DocumentEntity document) {
        boolean email = false;

        List files = getLatestReachableFiles(document);
        if (null != files) {
            // The loop stops at the first email file, since one is enough to set the flag.
            for (Iterator it = files.iterator(); it.hasNext();) {
                FileEntity entity = (FileEntity) it.next();
                if (entity.isEmail()) {
                    email = true;
                    break;
                }
            }
        }

        FileEntity fileEntity = getFileEntityForDocument(document);

        return getIconForFile(imgCache, fileEntity, email);
    }

    /**
     * Uses the file's own email flag; a null file returns null without touching the cache.
     */
    public static Image getIconForFile(ImageCache imgCache, FileEntity fileEntity) {
        if (null != fileEntity) {
            return getIconForFile(imgCache, fileEntity, fileEntity.isEmail());
        }
        return null;
    }

    /**
     * The extension is taken after the last dot, so "a.b.xls" gives "xls". A name with no dot, a
     * trailing dot (empty extension) or any other extension falls through to null.
     */
    private static Image getIconForFile(ImageCache imgCache, FileEntity fileEntity, boolean isInEmail) {
        String filename = null;

        if (null != fileEntity) {
            filename = fileEntity.getName();

            int idxExtension = filename.lastIndexOf('.');
            if (idxExtension >= 0) {
                String extension = filename.substring(idxExtension + 1).toLowerCase();
                if (EXT_WORD.equals(extension)) {
                    if (isInEmail) {
                        return imgCache.getImage("dashboard_list_word_email.gif");
                    } else {
                        return imgCache.getImage("dashboard_list_word.gif");
                    }
                } else if (EXT_EXCEL.equals(extension)) {
                    if (isInEmail) {
                        return imgCache.getImage("dashboard_list_excel_email.gif");
                    } else {
                        return imgCache.getImage("dashboard_list_excel.gif");
                    }
                } else if (EXT_POWERPOINT.equals(extension)) {
                    if (isInEmail) {
                        return imgCache.getImage("dashboard_list_ppt_email.gif");
                    } else {
                        return imgCache.getImage("dashboard_list_ppt.gif");
                    }
                }
            }
        }

        return null;
    }

    /**
     * Verify.state rejects a null activity. The activity's version is compared with its document's
     * latest known master version: a match gives the LATEST codes, anything else the OTHER codes,
     * and hasFiles chooses HAVE_INFO over NO_INFO.
     */
    public static int calculateStateForFileActivity(FileActivityEntity activity) {
            Verify.state(activity != null);
            final int adapterState;
            VersionEntity version = activity.getVersion();
            //We could run into this
        assert (version != null);
        // The null guard keeps this line from dereferencing a null version when assertions are
        // disabled; a null version then ends in STATE_OPEN_OTHER_MASTER_NO_INFO.
        if (version != null && version.getDocument().getLatestKnownMasterVersion().equals(version)) {
            if (version.hasFiles()) {
                adapterState = STATE_OPEN_LATEST_MASTER_HAVE_INFO;
            } else {
                adapterState = STATE_OPEN_LATEST_MASTER_NO_INFO;
            }
        } else {
            if (version != null && version.hasFiles()) {
                adapterState = STATE_OPEN_OTHER_MASTER_HAVE_INFO;
            } else {
                adapterState = STATE_OPEN_OTHER_MASTER_NO_INFO;
            }
        }
        return adapterState;
    }

    /**
     * Verify.argument requires a document with a latest known version. The tests run in order:
     * latest visible equals latest known, then whether the latest known version is unseen, then
     * what kind of backup file a seen version has.
     */
    public static int calculateStateForDocument(DocumentEntity document) {
        FileEntity       fileEntity;

        Verify.argument(document != null && document.getLatestKnownVersion() != null);

        VersionEntity latestVisible = document.getLatestVisibleVersion();
        VersionEntity latestKnown   = document.getLatestKnownVersion();
        int           state         = STATE_UNKNOWN;

        if (latestVisible != null && latestVisible.equals(latestKnown)) {
            // Either master doc information or alternative document

            DocumentFamilyStatus familyStatus = document.getFamilyStatus();

            // MASTER gives 0, ALTERNATE_DONE gives 3, and any other family status, null included,
            // gives 2.
            if (DocumentFamilyStatus.MASTER == familyStatus) {
                state = STATE_LV_EQUALS_LK_MASTER;
            } else {
                // Assumption: this is alternate doc
                if (DocumentFamilyStatus.ALTERNATE_DONE == familyStatus) {
                    state = STATE_LV_EQUALS_LK_ALTERNATE_DONE;
                } else {
                    state = STATE_LV_EQUALS_LK_ALTERNATE_TODO;
                }
            }
        } else if (latestKnown == null) {
            state = STATE_LV_NO_MASTER_KNOWN;
        } else if (!latestKnown.hasBeenSeen()) {
            // Example: if version 3 is the latest known and unseen but version 2 was seen, the
            // result is STATE_LK_NOT_SEEN_SOME_SEEN (4); if no version was ever seen,
            // STATE_LK_NOT_SEEN_NONE_SEEN (5).
            if (latestKnown.getDocument().getLatestSeenVersion() != null) {
                state = STATE_LK_NOT_SEEN_SOME_SEEN;
            } else {
                state = STATE_LK_NOT_SEEN_NONE_SEEN;
            }
        } else {
            //selectBackup() may return null, so always test for it.
            fileEntity = latestKnown.selectBackup();
            // The order of these tests decides the result when a file has several flags, so
            // reordering changes states.
            if (fileEntity == null) {
                //No known file.
                state = STATE_LK_SEEN_NO_FILE;
            } else if (fileEntity.isEmail() && fileEntity.isInDeletedFolder()) {
                state = STATE_LK_SEEN_DELETED;
            } else if (fileEntity.isCategoryArchived()) {
                state = STATE_LK_SEEN_PRESERVED;
            } else if (fileEntity.isInDeletedFolder()) {
                // Example: a non-email file that is both archived and in a deleted folder is
                // PRESERVED (8), while an email file with the same flags was already caught as
                // DELETED (7).
                state = STATE_LK_SEEN_DELETED;
            } else if (fileEntity.isTemporary()) {
                state = STATE_LK_SEEN_TEMP;
            }
        }

        // Stays STATE_UNKNOWN when a seen version's backup file matches none of the tests above.
        return state;
    }

    public static String getDisplayNameForAdapter(int state, Object evalArg, String prefKeyPrefix) {
        Verify.argument(prefKeyPrefix != null);

        String returnValue = null;
        switch (state) {
        case STATE_LV_EQUALS_LK_MASTER:
            returnValue = Resources.getString(prefKeyPrefix + "have-latest.label", evalArg);
            break;
        case STATE_LV_EQUALS_LK_ALTERNATE_TODO:
            returnValue = Resources.getString(prefKeyPrefix + "todo.label", evalArg);
            break;
        case STATE_LV_EQUALS_LK_ALTERNATE_DONE:
            returnValue = Resources.getString(prefKeyPrefix + "done.label", evalArg);
            break;
        case STATE_LK_NOT_SEEN_SOME_SEEN:
            returnValue = Resources.getString(prefKeyPrefix + "seen-past.label", evalArg);
            break;
        case STATE_LK_NOT_SEEN_NONE_SEEN:
            returnValue = Resources.getString(prefKeyPrefix + "never-seen.label", evalArg);
            break;
        case STATE_LK_SEEN_NO_FILE:
            returnValue = Resources.getString(prefKeyPrefix + "overwritten.label", evalArg);
            break;
        case STATE_LK_SEEN_DELETED:
            returnValue = Resources.getString(prefKeyPrefix + "deleted.label", evalArg);
            break;
        case STATE_LK_SEEN_PRESERVED:
            returnValue = Resources.getString(prefKeyPrefix + "preserved.label", evalArg);
            break;
        case STATE_LK_SEEN_TEMP:
            returnValue = Resources.getString(prefKeyPrefix + "temp.label", evalArg);
            break;
        case STATE_OPEN_LATEST_MASTER_NO_INFO:
        case STATE_OPEN_LATEST_MASTER_HAVE_INFO:
            returnValue = Resources.getString(prefKeyPrefix + "open-latest.label", evalArg);
            break;
        case STATE_OPEN_OTHER_MASTER_NO_INFO:
        case STATE_OPEN_OTHER_MASTER_HAVE_INFO:
            returnValue = Resources.getString(prefKeyPrefix + "open-old.label", evalArg);
            break;
        case STATE_UNKNOWN:
        default:
            // Uses a fixed global key, ignoring both prefix and evalArg.
            returnValue = Resources.getString("global.unknown.file");
            break;
        }

        return returnValue;
    }


    /**
     * Same key scheme as getDisplayNameForAdapter with tooltip suffixes, except that each of the
     * four open codes gets its own key distinguishing no-info from have-info.
     */
    public static String getToolTipForAdapter(int state, Object evalArg, String prefKeyPrefix) {
        Verify.argument(prefKeyPrefix != null);

        String returnValue = null;
        switch (state) {
        case STATE_LV_EQUALS_LK_MASTER:
            returnValue = Resources.getString(prefKeyPrefix + "have-latest.tooltip", evalArg);
            break;
        case STATE_LV_EQUALS_LK_ALTERNATE_TODO:
            returnValue = Resources.getString(prefKeyPrefix + "todo.tooltip", evalArg);
            break;
        case STATE_LV_EQUALS_LK_ALTERNATE_DONE:
            returnValue = Resources.getString(prefKeyPrefix + "done.tooltip", evalArg);
            break;
        case STATE_LK_NOT_SEEN_SOME_SEEN:
            returnValue = Resources.getString(prefKeyPrefix + "seen-past.tooltip", evalArg);
            break;
        case STATE_LK_NOT_SEEN_NONE_SEEN:
            returnValue = Resources.getString(prefKeyPrefix + "never-seen.tooltip", evalArg);
            break;
        case STATE_LK_SEEN_NO_FILE:
            returnValue = Resources.getString(prefKeyPrefix + "overwritten.tooltip", evalArg);
            break;
        case STATE_LK_SEEN_DELETED:
            returnValue = Resources.getString(prefKeyPrefix + "deleted.tooltip", evalArg);
            break;
        case STATE_LK_SEEN_PRESERVED:
            returnValue = Resources.getString(prefKeyPrefix + "preserved.tooltip", evalArg);
            break;
        case STATE_LK_SEEN_TEMP:
            returnValue = Resources.getString(prefKeyPrefix + "temp.tooltip", evalArg);
            break;
        case STATE_OPEN_LATEST_MASTER_NO_INFO:
            returnValue = Resources.getString(prefKeyPrefix + "open-latest.no-info.tooltip", evalArg);
            break;
        case STATE_OPEN_LATEST_MASTER_HAVE_INFO:
            returnValue = Resources.getString(prefKeyPrefix + "open-latest.have-info.tooltip", evalArg);
            break;
        case STATE_OPEN_OTHER_MASTER_NO_INFO:
            returnValue = Resources.getString(prefKeyPrefix + "open-old.no-info.tooltip", evalArg);
            break;
        case STATE_OPEN_OTHER_MASTER_HAVE_INFO:
            returnValue = Resources.getString(prefKeyPrefix + "open-old.have-info.tooltip", evalArg);
            break;
        case STATE_UNKNOWN:
        default:
            returnValue = Resources.getString("global.unknown.file");
            break;
        }

        return returnValue;
    }


    /**
     * evalArg is read only for codes 0, 2 and 3, where it must be a VersionEntity, or the cast
     * fails. An unrecognised code fails the assertion when assertions are enabled and otherwise
     * returns null.
     */
    public static Image getIconForAdapter(ImageCache imgCache, int state, Object evalArg) {
        Verify.argument(imgCache != null);

        Image image = null;
        switch (state) {
        case STATE_LV_EQUALS_LK_MASTER:
        case STATE_LV_EQUALS_LK_ALTERNATE_TODO:
        case STATE_LV_EQUALS_LK_ALTERNATE_DONE: {
            Verify.argument(evalArg != null);
            // The version must have a display file, since its email flag is read without a null
            // check.
            FileEntity fileEntity = ((VersionEntity)evalArg).getFileEntityForDisplay();
            if (fileEntity.isEmail()) {
                image = imgCache.getImage("dashboard_normal_email.gif");
            } else {
                image = imgCache.getImage("dashboard_normal.gif");
            }
            break;
        }
        case STATE_LV_NO_MASTER_KNOWN:
        case STATE_LK_NOT_SEEN_SOME_SEEN:
        case STATE_LK_NOT_SEEN_NONE_SEEN:
            image = imgCache.getImage("dashboard_remote.gif");
            break;
        case STATE_LK_SEEN_NO_FILE:
        case STATE_LK_SEEN_DELETED:
        case STATE_UNKNOWN:
            image = imgCache.getImage("dashboard_gone.gif");
            break;
        // Preserved and temporary files reuse the plain normal icon, with no email variant.
        case STATE_LK_SEEN_PRESERVED:
        case STATE_LK_SEEN_TEMP:
            image = imgCache.getImage("dashboard_normal.gif");
            break;
        case STATE_OPEN_LATEST_MASTER_NO_INFO:
        case STATE_OPEN_LATEST_MASTER_HAVE_INFO:
        case STATE_OPEN_OTHER_MASTER_NO_INFO:
        case STATE_OPEN_OTHER_MASTER_HAVE_INFO:
            image = imgCache.getImage("dashboard_open.gif");
            break;
        default:
            assert (false);
            image = null;
            break;
        }

        return image;
    }

    /**
     * State and document come from an ItemAdapter or ActivityAdapter; any other adapter keeps
     * STATE_UNKNOWN and yields "chromie". Unlike getIconForAdapter, preserved and temporary states
     * map to "gone", and the file is taken from the document's latest reachable version.
     */
    public static String getIconStateForAdapter(DisplayAdapter adapter) {
        String strState = "chromie";
        int state = STATE_UNKNOWN;
        FileEntity fileEntity = null;
        if (adapter instanceof ItemAdapter) {
            ItemAdapter itemAdapter = (ItemAdapter)adapter;
            state = itemAdapter.getState();
            // An item adapter's data must be a DocumentEntity for this cast to succeed.
            DocumentEntity document = (DocumentEntity)itemAdapter.getData();
            fileEntity = getFileEntityForDocument(document);
        } else if (adapter instanceof ActivityAdapter) {
            ActivityAdapter activityAdapter = (ActivityAdapter)adapter;
            state = activityAdapter.getState();
            DocumentEntity document = activityAdapter.getDocument();
            if (null != document) {
                fileEntity = getFileEntityForDocument(document);
            }
        }
        switch (state) {
        case STATE_LV_EQUALS_LK_MASTER:
        case STATE_LV_EQUALS_LK_ALTERNATE_TODO:
        case STATE_LV_EQUALS_LK_ALTERNATE_DONE:
            // For these codes the document must resolve to a file, as fileEntity is used without a
            // null check.
            if (fileEntity.isEmail()) {
                strState = "email";
            } else {
                strState = "normal";
            }
            break;
        case STATE_LV_NO_MASTER_KNOWN:
        case STATE_LK_NOT_SEEN_SOME_SEEN:
        case STATE_LK_NOT_SEEN_NONE_SEEN:
            strState = "remote";
            break;
        case STATE_LK_SEEN_NO_FILE:
        case STATE_LK_SEEN_DELETED:
        case STATE_LK_SEEN_PRESERVED:
        case STATE_LK_SEEN_TEMP:
            strState = "gone";
            break;
        case STATE_OPEN_LATEST_MASTER_NO_INFO:
        case STATE_OPEN_LATEST_MASTER_HAVE_INFO:
        case STATE_OPEN_OTHER_MASTER_NO_INFO:
        case STATE_OPEN_OTHER_MASTER_HAVE_INFO:
            strState = "opened";
            break;
        default:
            strState = "chromie";
        }

        return strState;
    }

    private static final String BREAK    = "<br/>";
    private static final char   NEW_LINE = '\n';

    /**
     * Returns the literal "NO TOOLTIP" for null input. Each '\n' becomes "<br/>" and other
     * characters, '\r' included, are copied unchanged. Example: "a\nb\n" gives "a<br/>b<br/>".
     */
    public static String convertNewLineToBreak(String str) {
        if (null == str) {
            return "NO TOOLTIP";
        }

        int idxBegin = 0;
        int idxEnd;
        StringBuffer buffer = new StringBuffer(str.length() + 10);

        do {
            idxEnd = str.indexOf(NEW_LINE, idxBegin);
            if (idxEnd >= 0) {
                buffer.append(str.substring(idxBegin, idxEnd));
                buffer.append(BREAK);
                idxBegin = idxEnd + 1;
            }
        } while (idxEnd >= 0);

        // When the string ends with a newline, idxBegin equals the length and nothing remains to
        // append.
        if (idxBegin < str.length()) {
            buffer.append(str.substring(idxBegin));
        }

        return buffer.toString();
    }
}
