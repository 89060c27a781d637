/*
 * A Swing table model listing the methods and fields of a class named by a string, for a code
 * completion popup. The constructor loads the class and collects declared methods, then fields,
 * from it and from each superclass. It sorts the whole list by member name, so methods and fields
 * interleave. Each row then yields four columns: a kind icon, an access icon, a display object
 * whose text is the member's name or signature, and the member's type name.
 */
package bsh.util;

import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

public class CodeCompletionModel extends AbstractTableModel
{
    private static final ImageIcon METHOD_ICON = new ImageIcon(CodeCompletionModel.class.getResource("/images/beanshell/method.png"));
    private static final ImageIcon FIELD_ICON  = new ImageIcon(CodeCompletionModel.class.getResource("/images/beanshell/field.png"));

    private static final ImageIcon PRIVATE_ICON   = new ImageIcon(CodeCompletionModel.class.getResource("/images/beanshell/c_private.png"));
    private static final ImageIcon PROTECTED_ICON = new ImageIcon(CodeCompletionModel.class.getResource("/images/beanshell/c_protected.png"));
    private static final ImageIcon PUBLIC_ICON    = new ImageIcon(CodeCompletionModel.class.getResource("/images/beanshell/c_public.png"));

    /**
     * Holds only Method and Field objects, in name order after construction; a table row index is
     * the list index.
     */
    private ArrayList classMembers;

    public CodeCompletionModel(String className) throws ClassNotFoundException {
        classMembers = new ArrayList();

        Class clazz = Class.forName(className);
        addMethods(clazz);
        addFields(clazz);
        // Only names are compared, so overloads end up in adjacent rows, and a member redeclared
        // in a superclass is listed once per declaring class.
        Collections.sort(classMembers, new Comparator() {
            public int compare(Object o1, Object o2) {
                Member member1 = (Member)o1;
                Member member2 = (Member)o2;
                return member1.getName().compareTo(member2.getName());
            }
        });
    }

    /**
     * Same superclass walk as addMethods, applied to fields.
     */
    private void addFields(Class clazz) {
        Field[] fields = clazz.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            classMembers.add(fields[i]);
        }
        Class superClass = clazz.getSuperclass();
        if (superClass != null) {
            addFields(superClass);
        }
    }

    /**
     * Walks only the superclass chain up to Object, adding every declared member of each class,
     * private ones included; interfaces are not visited.
     */
    private void addMethods(Class clazz) {
        Method[] methods = clazz.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            classMembers.add(methods[i]);
        }
        Class superClass = clazz.getSuperclass();
        if (superClass != null) {
            addMethods(superClass);
        }
    }

    public int getRowCount() {
        return classMembers.size();
    }

    public int getColumnCount() {
        return 4;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        // A negative row returns null rather than reaching the list.
        if (rowIndex < 0) {
            return null;
        }
        Object o = classMembers.get(rowIndex);
        if (o instanceof Method) {
            Method method = (Method)o;
            switch (columnIndex) {
                case 0: {
                    return METHOD_ICON;
                }
                case 1: {
                    return getModifierIcon(method);
                }
                case 2: {
                    // Column 2 wraps the member so that the wrapper's toString is what the table
                    // shows, what SelectionWindow's prefix search reads and what JConsoleX
                    // inserts.
                    return new MethodObject(method);
                }
                case 3: {
                    return getClassName(method.getReturnType());
                }
            }
        } else {
            Field field = (Field)o;
            switch (columnIndex) {
                case 0: {
                    return FIELD_ICON;
                }
                case 1: {
                    return getModifierIcon(field);
                }
                case 2: {
                    return new FieldObject(field);
                }
                case 3: {
                    return getClassName(field.getType());
                }
            }
        }
        return null;
    }

    /**
     * Package-private members match none of the three tests and get no icon.
     */
    private Icon getModifierIcon(Member member) {
        int modifier = member.getModifiers();
        if (Modifier.isPrivate(modifier)) {
            return PRIVATE_ICON;
        } else if (Modifier.isPublic(modifier)) {
            return PUBLIC_ICON;
        } else if (Modifier.isProtected(modifier)) {
            return PROTECTED_ICON;
        }
        return null;
    }

    /**
     * Turns a JVM array class name into source form; a non-array returns getName unchanged.
     */
    private static String getClassName(Class clazz) {
        if (!clazz.isArray()) {
            return clazz.getName();
        }
        String name = clazz.getName();
        StringBuffer buf = new StringBuffer();
        boolean done = false;
        int i = 0;
        // Each leading '[' adds one pair of brackets. The loop still increments i after the first
        // other character, so i ends one past it, hence i-1 below. For "[[I" the loop exits with i
        // = 3, substring(2) is "I", and the result is "int[][]".
        for (; !done && i < name.length(); i++) {
            if (name.charAt(i) == '[') {
                buf.append("[]");
            } else {
                done = true;
            }
        }
        name = name.substring(i-1);
        char c = name.charAt(0);
        String arrayName = null;
        switch (c) {
            // An object element is written 'L' name ';', so "[Ljava.lang.String;" yields
            // "java.lang.String[]".
            case 'L': {
                arrayName = name.substring(1, name.length()-1);
                break;
            }
            case 'Z': {
                arrayName = "boolean";
                break;
            }
            case 'I': {
                arrayName = "int";
                break;
            }
            case 'D': {
                arrayName = "double";
                break;
            }
            case 'F': {
                arrayName = "float";
                break;
            }
            case 'J': {
                arrayName = "long";
                break;
            }
            case 'B': {
                arrayName = "byte";
                break;
            }
            case 'S': {
                arrayName = "short";
                break;
            }
            case 'C': {
                arrayName = "char";
                break;
            }
        }
        return arrayName + buf.toString();
    }

    class MethodObject {
        private Method method;

        public MethodObject(Method method) {
            this.method = method;
        }

        /**
         * Builds the name plus the parameter type names, such as "setSize(int, int)", with array
         * types formatted by getClassName.
         */
        public String toString() {
            StringBuffer buf = new StringBuffer();
            buf.append(method.getName() + "(");
            Class[] params = method.getParameterTypes();
            for (int i = 0; i < params.length; i++) {
                if (i > 0) {
                    buf.append(", ");
                }
                buf.append(CodeCompletionModel.getClassName(params[i]));
            }
            buf.append(')');
            return buf.toString();
        }
    }

    class FieldObject {
        private Field field;

        public FieldObject(Field field) {
            this.field = field;
        }

        public String toString() {
            return field.getName();
        }
    }
}
