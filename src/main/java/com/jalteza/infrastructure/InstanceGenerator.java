/*
 * Builds sample objects by calling, through reflection, a randomly chosen public create method on
 * a factory service taken from a Context, and supplies a random value for each parameter. The
 * constructor looks up the factory and an IdentifierFactory and caches the factory's create
 * methods. createMinimalInstanceInternal then picks one of those methods, fills its arguments
 * through generateActualParameters and generateDatum, and invokes it. generateDatum maps each
 * parameter type to a generator for strings, email addresses, identifiers, numbers, booleans or
 * bytes. All instances and subclasses share one static Random, which subclasses reach through
 * getRandom.
 */
package com.jalteza.infrastructure;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.identifier.IdentifierFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public abstract class InstanceGenerator {
    /**
     * Length used for generated strings when a caller passes a negative maxLength, and for each of
     * the two parts of a generated email address.
     */
    private static int DEFAULT_MAX_LENGTH = 8;
    /**
     * Because this is static, every instance and subclass draws from one shared random sequence.
     */
    private static Random random = new Random();
    
    private Object factory;
    private IdentifierFactory idFactory;
    private Method[] createMethods;
    
    protected Random getRandom() {
        return random;
    }
    protected Object getFactory() {
        return factory;
    }
    protected Method[] getCreateMethods() {
        return createMethods;
    }
    
    protected InstanceGenerator(Context context, Class factoryClass) {
        // Both services must be resolved before derivePublicCreateMethods runs, because that
        // method reads the factory's runtime class.
        factory = context.getService(factoryClass);
        idFactory = (IdentifierFactory) context.getService(IdentifierFactory.class);
        derivePublicCreateMethods();
    }
    
    protected void derivePublicCreateMethods() {
        List results = new ArrayList();
        // getMethods lists public methods, including inherited ones, of the factory's runtime
        // class. Only those whose names start with create are kept.
        Method[] methods = factory.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            Method method = methods[i];
            if (Modifier.isPublic(method.getModifiers())) {
                if (!method.isAccessible()) {
                    if (method.getName().startsWith("create")) {
                        results.add(method);
                    }
                }
            }
        }
        createMethods = (Method[]) results.toArray(new Method[results.size()]);
    }
    
    protected Method chooseCreateMethod() {
        // Picks uniformly. With an empty array nextInt would throw, which is why
        // createMinimalInstanceInternal checks the length first.
        return createMethods[random.nextInt(createMethods.length)];
    }
    
    protected void generateActualParameters(Class[] formalParams, Object[] actualParams) {
        for (int i = 0; i < formalParams.length; i++) {
            Object datum = null;
            Class clazz = formalParams[i];
            // Parameters get no label, a length of -1 and no nullability. Strings therefore come
            // out 8 characters long, never shaped as an email and never null.
            datum = generateDatum(clazz, null, -1, false);
            actualParams[i] = datum;
        }
    }
    
    protected Object generateDatum(Class clazz, String label, int maxLength, boolean isNullable) {
        Object datum;
        
        //TODO: figure out how to do a switch on class
        if (clazz == String.class) {
            // A label containing EMAIL in any case yields an address and skips the null chance.
            // Other strings can become null only when isNullable is set.
            if (label != null && label.toUpperCase().indexOf("EMAIL") >= 0 ) {
                datum = generateEmailString();
            }
            else {
                datum = generateString(maxLength, label);
                if (isNullable) {
                    datum = randomlyReturnANull(datum);
                }
            }
        }
        else if (clazz == int.class && label != null && label.equalsIgnoreCase("contentType")) {
            // This branch comes before the general int case, so an int labelled contentType always
            // gets 0 instead of a random value.
            datum = new Integer(0);
        }
        else if (clazz == Identifier.class) {
            datum = generateIdentifier();
        }
        else if (clazz == Integer.class) {
            // Integers, boxed or primitive, come out as 0, 1 or 2.
            datum = generateInteger();
        }
        else if (clazz == int.class) {
            datum = generateInteger();
        }
        else if (clazz == Long.class) {
            datum = generateLong();
        }
        else if (clazz == long.class) {
            datum = generateLong();
        }
        else if (clazz == Boolean.class) {
            datum = generateBoolean();
        }
        else if (clazz == boolean.class) {
            datum = generateBoolean();
        }
        else if (clazz == byte[].class) {
            // Byte arrays reuse the string generator and return straight away, without the null
            // chance.
            String s = (String) generateString(maxLength, label);
            return s.getBytes();
        }
        else {
            // Any other type stops generation, so a chosen create method can only take the types
            // handled above.
            throw new RuntimeException("Missing type generator: " + clazz);
        }
        return datum;
    }
    private Object randomlyReturnANull(Object datum) {
        // Tests a single bit of a random int, so about half the calls return null.
        if ((random.nextInt() & 0x00000008) == 0x00000008) {
            return null;
        } else {
            return datum;
        }
    }
    private Object generateIdentifier() {
        return idFactory.create();
    }
    
    protected Boolean generateBoolean() {
        return random.nextBoolean() ? Boolean.TRUE : Boolean.FALSE;
    }
    
    protected byte[] generateByte() {
        return String.valueOf(random.nextLong()).getBytes();
    }
    
    protected Long generateLong() {
        Long temp = new Long(random.nextLong());
        // Values below 1 are negated, so -42 becomes 42 and zero stays zero.
        if (temp.longValue() < 1) {
            long posTemp = -1 * temp.longValue();
            temp = new Long(posTemp);
        }
        return temp;
    }
    
    protected Object generateInteger() {
        return new Integer(random.nextInt(3));
        
    }
    
    protected Object generateString() {
        return generateString(DEFAULT_MAX_LENGTH, "");
    }
    
    protected Object generateString(int maxLength, String label) {
        // Example: maxLength 8 with label contentType exceeds half the length, so it is cut to
        // cont and becomes cont:. Digits of random longs, possibly with a minus sign, then pad it,
        // and the result is cut to exactly 8 characters.
        if (maxLength < 0) maxLength = DEFAULT_MAX_LENGTH;
        String s = "";
        if (label != null) {
            s += label;
        }
        if (s.length() > maxLength / 2) {
            s = s.substring(0, maxLength / 2);
            s = s + ":";
        }
        while (s.length() < maxLength) {
            s += String.valueOf(random.nextLong());
        }
        return s.substring(0, maxLength);
    }
    
    protected Object generateEmailString() {
        return generateString() + "@" + generateString() + ".com";
    }
    
    
    protected Object createMinimalInstanceInternal() {
        
        // Fails early, naming the factory, when the factory exposes no create method.
        if (createMethods.length < 1) {
            throw new IllegalStateException("Unable to find create method for " + factory);
        }
        Method createMethod = chooseCreateMethod();
        Class[] formalParams = createMethod.getParameterTypes();
        Object[] actualParams = new Object[formalParams.length];
        
        generateActualParameters(formalParams, actualParams);
        
        try {
            // Both reflective failures are rethrown as unchecked exceptions. For
            // InvocationTargetException, the factory's own exception stays reachable inside the
            // wrapped exception.
            return createMethod.invoke(factory, actualParams);
        }
        catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
        
    }
}
