package com.jalteza.infrastructure.event;

import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.identifier.IdentifierImpl;

import java.util.Arrays;

/**
 * EventIdentifier extends {@link IdentifierImpl} and adds the class of the
 * identified event.
 *
 */
public class EventIdentifier extends IdentifierImpl {
    Class eventClass;

    public EventIdentifier(Class eventClass, Identifier id) {
        super(id);
        this.eventClass = eventClass;
    }

    /**
     * Always throws {@link UnsupportedOperationException}.
     * 
     * @see com.jalteza.infrastructure.identifier.IdentifierImpl#getFileName()
     */
    public String getFileName() {
        throw new UnsupportedOperationException();
    }

    /**
     * Two identifiers are equal when both their event classes and their
     * identifier bytes match.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        EventIdentifier id = (EventIdentifier) obj;
        // Event classes are compared by identity. Identifier bytes are compared by content, not by
        // array reference.
        if (eventClass == id.eventClass && Arrays.equals(bytes, id.bytes)) {
            return true;
        }
        return false;
    }
    
    /**
     * This implementation overrides {@link IdentifierImpl#hashCode()}
     * and XOR's the eventClass with the identifier.
     */
    @Override
    public int hashCode() {
    	// This needs a non-null eventClass, which the constructor does not check. It stays
    	// consistent with equals(), since equal identifiers share both the class and the bytes.
    	return super.hashCode() ^ eventClass.hashCode();
    }
}
