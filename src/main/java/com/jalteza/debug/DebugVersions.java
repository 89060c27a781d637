/*
 * Provides debug-console access to document versions held by the context's
 * `VersionEntityRepository`. The constructor resolves the repository once. `find` fetches all
 * versions or one by identifier, and `sort` orders them by document, then sequence, then sort
 * timestamp. The `toString*` methods render versions as `id.sequence` tokens, as full field dumps
 * that delegate related entities to the shared `Debug` helpers, or as a table whose array is bound
 * to `v` in the BeanShell interpreter. `flagsToString` condenses a version's current, preferred
 * and ratification state into three characters.
 */
package com.jalteza.debug;

import bsh.EvalError;
import bsh.Interpreter;

import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.VersionEntityRepository;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.identifier.Identifier;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class DebugVersions extends DebugCollection {

    /**
     * Compares two versions by:
     * <ol>
     * <li>Document</li>
     * <li>Sequence number</li>
     * <li>Sort timestamp</li>
     * </ol>
     */
    private static class MyComparator implements Comparator {

        /**
         * Null versions skip the field comparisons entirely and are ordered only by
         * `compareEntity`.
         */
        public int compare(Object o1, Object o2) {
            VersionEntity e1 = (VersionEntity) o1;
            VersionEntity e2 = (VersionEntity) o2;
            int result = 0;

            if (e1 != null && e2 != null) {
                // Document order comes first, so versions of the same document end up next to each
                // other.
                result = DebugDocuments.COMPARATOR.compare(e1.getDocument(), e2.getDocument());
                if (result == 0) {
                    result = compareLong(e1.getSequence(), e2.getSequence());
                }
                if (result == 0) {
                    result = compareLong(e1.getSortTimestamp(), e2.getSortTimestamp());
                }
            }
            // `compareEntity` breaks every remaining tie, including the cases where either side is
            // null.
            if (result == 0) {
                result = compareEntity(e1, e2);
            }

            return result;
        }
    }

    /**
     * Shared by `sort` and available to other debug classes that need the same version order.
     */
    public static final Comparator COMPARATOR = new MyComparator();

    private static final VersionEntity[] EMPTY_VERSION_ENTITY_ARRAY = new VersionEntity[0];

    private final VersionEntityRepository versionRepository;

    public DebugVersions(Context context, Interpreter beanShell) {
        super(context, beanShell);
        // The repository class is resolved by name on first use and cached in
        // `versionRepositoryClass`; later constructions reuse the cached `Class`.
        this.versionRepository =
                (VersionEntityRepository) context.getService(
                        versionRepositoryClass == null
                                ? (versionRepositoryClass =
                                        loadClass("com.jalteza.domain.document.VersionEntityRepository"))
                                : versionRepositoryClass);
        // A missing repository is reported only when a shell is available to print to;
        // construction still succeeds.
        if (this.versionRepository == null && beanShell != null) {
            beanShell.println("Context does not contain a VersionEntityRepository; debug functionality will be impaired.");
        }
    }

    public static VersionEntity[] sort(Collection versionCollection) {
        VersionEntity[] versions = (VersionEntity[]) versionCollection.toArray(EMPTY_VERSION_ENTITY_ARRAY);
        Arrays.sort(versions, COMPARATOR);
        return versions;
    }

    public Object[] find() {
        // With no repository, `find` yields an empty typed array instead of failing.
        return versionRepository == null
                ? EMPTY_VERSION_ENTITY_ARRAY
                : sort(versionRepository.find());
    }

    public Object find(Identifier id) {
        return versionRepository.find(id);
    }

    protected Object[] getArrayPrototype() {
        return EMPTY_VERSION_ENTITY_ARRAY;
    }

    public String toStringBrief(Identifier versionId) {
        if (versionId == null) {
            return "null";
        }
        // Falls back to the identifier's own text when no version with that id exists.
        VersionEntity version = versionRepository.find(versionId);
        return version == null ? versionId.toString() : toStringBrief(version);
    }

    public String toStringBrief(VersionEntity version) {
        if (version == null) {
            return "null";
        }
        // Builds `id.sequence`, e.g. an id printing as `42` with sequence 3 gives `42.3`.
        return new StringBuffer().append(version.getId())
                .append(".")
                .append(version.getSequence())
                .toString();
    }

    public String toStringBrief(List versionList) {
        if (versionList == null || versionList.isEmpty()) {
            return "<none>";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < versionList.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            // Each element is cast to `VersionEntity`, so the list must contain only versions.
            sb.append(toStringBrief((VersionEntity) versionList.get(i)));
        }
        return sb.toString();
    }

    public String toStringRaw(VersionEntity version) {
        StringBuffer sb = new StringBuffer(200);
        sb.append("Version:");
        sb.append("\n   versionId:                  ").append(version.getId());
        // Related entities go through the static `Debug` helpers and are shown in brief form, so
        // one version's dump does not expand into the full dumps of its relatives.
        sb.append("\n   author:                     ").append(Debug.identities.toStringBrief(version.getAuthorId()));
        sb.append("\n   children:                   ").append(Debug.versions.toStringBrief(version.getChildren()));
        // Related-version lists are sorted before printing so the dump order is repeatable.
        sb.append("\n   contributorRelatedVersions: ")
                .append(entitiesToString(DebugRelatedVersions.sort(version.getContributorRelatedVersions())));
        sb.append("\n   contributorVersions:        ")
                .append(Debug.versions.toStringBrief(version.getContributorVersions()));
        sb.append("\n   derivedRelatedVersions:     ")
                .append(entitiesToString(DebugRelatedVersions.sort(version.getDerivedRelatedVersions())));
        sb.append("\n   derivedVersions:            ")
                .append(Debug.versions.toStringBrief(version.getDerivedVersions()));
        sb.append("\n   document:                   ").append(Debug.documents.toStringBrief(version.getDocumentId()));
        sb.append("\n   emails                      ").append(Debug.emails.toStringBrief(version.getEmails()));
        sb.append("\n   hasBeenSeen:                ").append(version.hasBeenSeen());
        sb.append("\n   isAcknowledged:             ").append(version.isAcknowledged());
        sb.append("\n   isAcknowledgedAvailable:    ").append(version.isAcknowledgedAvailable());
        sb.append("\n   isPeripheralVisionNode:     ").append(version.isPeripheralVisionNode());
        sb.append("\n   isPreferred:                ").append(version.isPreferred());
        sb.append("\n   isPreserved:                ").append(version.isPreserved());
        sb.append("\n   label:                      ").append(version.getLabel());
        sb.append("\n   osFiles:                    ").append(Debug.files.toStringBrief(version.getOsFiles()));
        // Parent and predecessor are identifiers, so they resolve through the repository lookup in
        // `toStringBrief(Identifier)`.
        sb.append("\n   parent:                     ").append(Debug.versions.toStringBrief(version.getParentId()));
        sb.append("\n   predecessor:                ").append(Debug.versions.toStringBrief(version.getPredecessorId()));
        sb.append("\n   preferredChild:             ").append(Debug.versions.toStringBrief(version.getPreferredChild()));
        sb.append("\n   ratificationstatus:         ").append(version.getRatificationStatus());
        sb.append("\n   sequence:                   ").append(version.getSequence());
        // The sort timestamp is treated as epoch milliseconds and printed as a `Date`.
        sb.append("\n   sortTimestamp:              ").append(new Date(version.getSortTimestamp()));
        sb.append("\n   status:                     ").append(version.getStatus());
        return sb.toString();
    }

    public String toStringRaw(VersionEntity[] versions) {
        StringBuffer sb = new StringBuffer(200);
        for (int i = 0; i < versions.length; i++) {
            if (i > 0) {
                sb.append('\n');
            }
            sb.append(toStringRaw(versions[i]));
        }
        return sb.toString();
    }

    public String toStringSynopsis(VersionEntity version) throws EvalError {
        return toStringSynopsis(new VersionEntity[] {version });
    }

    public String toStringSynopsis(VersionEntity[] versions) throws EvalError {
        if (beanShell != null) {
            // Binds the array to `v` so the `v[i]` row labels can be used as shell expressions.
            beanShell.set("v", versions);
        }
        StringBuffer sb = new StringBuffer(200);
        sb.append("       Version ID.Seq Num         Document               Author                 # Files\n");
        sb.append("       -------------------------- ---------------------- ---------------------- -------");

        if (versions.length == 0) {
            sb.append("\n       <none>");
        }
        else {
            for (int i = 0; i < versions.length; i++) {
                VersionEntity version = versions[i];
                // The index label takes 6 characters, followed by columns of 26, 22 and 22 that
                // match the header dashes.
                sb.append('\n').append(padLeft("v[" + i + ']', 6));
                if (version == null) {
                    // A null slot prints its own leading space, since the non-null branch adds a
                    // space before each column.
                    sb.append(" <none>");
                }
                else {
                    sb.append(' ').append(padRight(toStringBrief(version), 26));
                    sb.append(' ').append(padRight(Debug.documents.toStringBrief(version.getDocumentId()), 22));
                    sb.append(' ')
                            .append(padRight(Debug.identities.toStringBrief(version.getAuthorId()), 22));
                    // The last column is the file count, left unpadded.
                    sb.append(' ').append(version.getFiles().size());
                }
            }
        }
        return sb.toString();
    }

    public static String flagsToString(VersionEntity version, Identifier serverRatifiedVersionId,
            Identifier currentVersionId) {
        char[] chars = new char[3];
        // Position 0 is `c` when this is the current version; position 1 is `p` when the version
        // is preferred.
        chars[0] = version.getId().equals(currentVersionId) ? 'c' : '-';
        chars[1] = version.isPreferred() ? 'p' : '-';
        // Ratification letters are checked in priority order: `R` if this is the server-ratified
        // version, else `r` if ratified by the server, else `f` if ratified by file, else `-`. A
        // current, preferred, server-ratified version that is not the designated one gives `cpr`.
        chars[2] = version.getId().equals(serverRatifiedVersionId)
                ? 'R'
                : version.isRatifiedByServer()
                        ? 'r'
                        : version.isRatifiedByFile() ? 'f' : '-';
        return new String(chars);
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException ex) {
            // The checked lookup failure becomes an unchecked `NoClassDefFoundError`, keeping the
            // original exception as its cause, so callers such as the constructor need not declare
            // it.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }

    // Lazily resolved and cached repository class used for the service lookup
    static Class versionRepositoryClass;
}
