/*
 * Provides debug-console views of the lifecycle services in a context tree. `find` walks the root
 * context and every sub-context recursively, keeps the `ManagedLifeCycle` services whose
 * unqualified class name matches a wildcard, and returns them sorted case-insensitively by that
 * name. The `toString*` methods render services as a short name, a full state dump, or a table.
 * The table form also binds the array to `s` in the BeanShell interpreter, so the `s[i]` row
 * labels can be used directly there.
 */
package com.jalteza.debug;

import bsh.EvalError;
import bsh.Interpreter;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycle;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

public class DebugServices extends DebugCollection {

    /**
     * Orders services by unqualified class name, ignoring case, so `Foo` and `foo` compare equal;
     * services of the same class also compare equal.
     */
    public static final Comparator COMPARATOR = new MyComparator();

    /**
     * Zero-length array passed to `toArray` so the result is typed `ManagedLifeCycle[]` and sized
     * to the collection.
     */
    private static final ManagedLifeCycle[] EMPTY_SERVICE_ARRAY = new ManagedLifeCycle[0];

    public DebugServices(Context context, Interpreter beanShell) {
        super(context, beanShell);
    }

    public static ManagedLifeCycle[] sort(Collection serviceCollection) {
        // `toArray` throws `ArrayStoreException` if any element is not a `ManagedLifeCycle`.
        ManagedLifeCycle[] services = (ManagedLifeCycle[]) serviceCollection.toArray(
                EMPTY_SERVICE_ARRAY);
        // Object sorting in `Arrays.sort` is stable, so equal names keep the collection's
        // iteration order.
        Arrays.sort(services, COMPARATOR);
        return services;
    }

    public Object[] find() {
        // The `*` wildcard is handed to `wildcardToRegex` in place of a caller's pattern.
        return find("*");
    }

    public Object find(Identifier id) {
        return null;
    }

    public Object[] find(String wildcard) {
        Pattern namePattern = wildcardToRegex(wildcard);
        // A set, so a service reachable from several contexts appears only once in the result.
        Set matchingServices = new HashSet();
        findServices(namePattern, context, matchingServices);
        return sort(matchingServices);
    }

    private static void findServices(Pattern namePattern, Context parentContext,
            Collection matchingServices) {
        // Depth-first walk: this context's own services are checked before recursing into each
        // sub-context.
        for (Iterator serviceIterator = parentContext.getServices()
                .iterator(); serviceIterator.hasNext();) {
            Object object = serviceIterator.next();
            // Entries that are not `ManagedLifeCycle` are skipped, since they cannot be named or
            // sorted here.
            if (object instanceof ManagedLifeCycle) {
                ManagedLifeCycle service = (ManagedLifeCycle) object;
                String name = getUnqualifiedClassName(service);
                // `matches` needs the whole simple name to fit the pattern, not just a substring.
                if (namePattern.matcher(name)
                        .matches()) {
                    matchingServices.add(service);
                }
            }
        }
        for (Iterator subContextIterator = parentContext.getSubContexts()
                .iterator(); subContextIterator.hasNext();) {
            Context subContext = (Context) subContextIterator.next();
            findServices(namePattern, subContext, matchingServices);
        }
    }

    protected Object[] getArrayPrototype() {
        return EMPTY_SERVICE_ARRAY;
    }

    public String toStringBrief(ManagedLifeCycle service) {
        // A null service prints as the literal `null` instead of failing on `getClass`.
        if (service == null) {
            return "null";
        }
        return getUnqualifiedClassName(service);
    }

    public String toStringRaw(ManagedLifeCycle service) {
        StringBuffer sb = new StringBuffer(200);
        sb.append("Service:");
        sb.append("\n   className:       ")
                .append(getUnqualifiedClassName(service));
        sb.append("\n   isDisposed:      ")
                .append(service.isDisposed());
        sb.append("\n   isInitialized:   ")
                .append(service.isInitialized());
        sb.append("\n   isOperational:   ")
                .append(service.isOperational());
        sb.append("\n   isStarted:       ")
                .append(service.isStarted());
        // The `isStarting` label reports `isPreStarted`, and `isStopping` below reports
        // `isPreStopped`.
        sb.append("\n   isStarting:      ")
                .append(service.isPreStarted());
        sb.append("\n   isStopped:       ")
                .append(service.isStopped());
        sb.append("\n   isStopping:      ")
                .append(service.isPreStopped());
        sb.append("\n   isUninitialized: ")
                .append(service.isUninitialized());
        sb.append("\n   packageName:     ")
                .append(getPackageName(service));
        sb.append("\n   registrationKey: ")
                .append(service.getRegistrationKey());
        sb.append("\n   stackName:       ")
                .append(service.getStackName());
        return sb.toString();
    }

    public String toStringRaw(ManagedLifeCycle[] services) {
        StringBuffer sb = new StringBuffer(200);
        // Dumps are separated by one newline, with no trailing newline after the last one.
        for (int i = 0; i < services.length; i++) {
            if (i > 0) {
                sb.append('\n');
            }
            sb.append(toStringRaw(services[i]));
        }
        return sb.toString();
    }

    public String toStringSynopsis(ManagedLifeCycle service) throws EvalError {
        return toStringSynopsis(new ManagedLifeCycle[] {service });
    }

    public String toStringSynopsis(ManagedLifeCycle[] services) throws EvalError {
        if (beanShell != null) {
            // Binding to `s` lets the user type `s[0]`, `s[1]`, … in the shell to reach the rows
            // printed below.
            beanShell.set("s", services);
        }

        StringBuffer sb = new StringBuffer(200);
        sb.append("       Class Name                             Package\n");
        sb.append(
                "       -------------------------------------- --------------------------------------------------------------");

        if (services.length == 0) {
            sb.append("\n       <none>");
        }
        else {
            for (int i = 0; i < services.length; i++) {
                ManagedLifeCycle service = services[i];
                // Each row begins with its index label, such as `s[3]`, padded to width 6 to line
                // up under the header.
                sb.append('\n').append(padLeft("s[" + i + ']', 6))
                        .append(' ');
                if (service == null) {
                    sb.append("<none>");
                }
                else {
                    sb.append(padRight(getUnqualifiedClassName(service), 38));
                    // Widths 38 and 62 match the dash runs in the header; `trim` drops the
                    // trailing padding on the last column.
                    sb.append(' ').append(padRight(getPackageName(service), 62)
                            .trim());
                }
            }
        }
        return sb.toString();
    }

    private static String getPackageName(ManagedLifeCycle service) {
        String fqn = service.getClass()
                .getName();
        int lastDot = fqn.lastIndexOf('.');
        // `a.b.Foo` gives `a.b`; a class in the default package has no dot and gives an empty
        // string.
        return (lastDot < 0) ? "" : fqn.substring(0, lastDot);
    }

    private static String getUnqualifiedClassName(ManagedLifeCycle service) {
        String fqn = service.getClass()
                .getName();
        // `lastIndexOf` returns -1 when there is no dot, so +1 keeps the whole name;
        // `a.b.Outer$Inner` gives `Outer$Inner`.
        return fqn.substring(fqn.lastIndexOf('.') + 1);
    }

    private static class MyComparator implements Comparator {

        public int compare(Object o1, Object o2) {
            String name1 = getUnqualifiedClassName((ManagedLifeCycle) o1);
            String name2 = getUnqualifiedClassName((ManagedLifeCycle) o2);
            return name1.compareToIgnoreCase(name2);
        }
    }
}
