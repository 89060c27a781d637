/*
 * Offers a fixed set of shared index kinds, each of which switches on its flags by overriding the
 * all-false base methods. NONE has no flags. NON_UNIQUE is indexed, UNIQUE is indexed and unique,
 * CLUSTERED is indexed and clustered, and CLUSTERED_UNIQUE is all three.
 */
package com.jalteza.infrastructure.dto;

public class IndexDescriptor {
    
    /** No index */ 
    public static final None          NONE        = new None();
    /** Non Unique Index */ 
    public static final NonUnique     NON_UNIQUE  = new NonUnique();
    /** Unique Index */ 
    public static final Unique        UNIQUE      = new Unique();
    /** Clustered Index */ 
    public static final Clustered     CLUSTERED   = new Clustered();
    /** Unique Clustered Index */
    public static final ClusteredUnique 
            CLUSTERED_UNIQUE  = new ClusteredUnique();
    
    /**
     * Being private, this constructor leaves only the nested classes able to extend the type.
     */
    private IndexDescriptor() {
        super();
    }

    public boolean isIndexed() {
        return false;
    }

    public boolean isUnique() {
        return false;
    }

    public boolean isClustered() {
        return false;
    }
    
    public final static class None extends IndexDescriptor {
        protected None() {
            super();
        }
    }
    public static class NonUnique extends IndexDescriptor {
        protected NonUnique() {
            super();
        }

        public boolean isIndexed() {
            return true;
        }
    }
    
    public static class Unique extends IndexDescriptor.NonUnique {
        protected Unique() {
            super();
        }
        public boolean isUnique() {
            return true;
        }
    }
    
    /**
     * Has no unique flag. It inherits indexed from NonUnique.
     */
    protected static class Clustered extends IndexDescriptor.NonUnique {
        public boolean isClustered() {
            return true;
        }
    }
    
    protected static class ClusteredUnique extends IndexDescriptor.Unique {
        public boolean isClustered() {
            return true;
        }
    }
}
