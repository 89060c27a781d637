package com.jalteza.domain.group.dto;

import com.jalteza.domain.dto.CategoryDTOImpl;
import com.jalteza.infrastructure.dto.FieldDescriptor;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Unmarshaler;

import java.io.IOException;

/**
 * Group DTO with a sequence and an expanded flag on top of the category data. Marshaling is not
 * supported.
 */
public class GroupDTOImpl extends CategoryDTOImpl implements GroupDTO {

    /**initialization constructor
     * @param id identifier of entity to create
     */
    public GroupDTOImpl(Identifier id) {
        super(id);
    }

    /**
     * Initialization constructor using parameters
     * @param id id
     * @param title label
     * @param category category
     */
    public GroupDTOImpl(Identifier id, String title, String category) {
        // The title becomes the label; the category is set only after the superclass has stored
        // the id and label.
        super(id, title);
        setCategory(category);
    }

    /**
     * Used by the unmarshaling constructor.
     */
    private GroupDTOImpl() {
        // The id is null here, but the only caller throws straight away, so no instance built this
        // way is ever returned.
        super(null);
    }

    /**
     * Unmarshaling is not supported; always throws UnsupportedOperationException.
     * @param unmarshaler unmarshaler to use
     * @param fieldDescriptors field descriptors to use
     */
    public GroupDTOImpl(Unmarshaler unmarshaler, FieldDescriptor[] fieldDescriptors) throws IOException {
        this();
        throw new UnsupportedOperationException();
    }

    /**
     * return debug String
     * @return debug String
     */
    public String toDebugString() {
        // Example: the superclass text followed by " (LABEL: Reports)" for a group labelled
        // Reports.
        return new StringBuffer().append(super.toDebugString()).append(" (LABEL: ").append(getLabel()).append(")").toString();
    }

    /**
     * Like marshal below, this always throws, so this DTO cannot be sent through a Marshaler.
     */
    public int getMarshalingType() {
        throw new UnsupportedOperationException();
    }

    public void marshal(Marshaler marshaler) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the standalone core member attribute _sequence.
     * @return attribute sequence standalone
     */
    public int getSequence() {
        return _sequence;
    }

    /**
     * Sets attribute sequence standalone core part.
     * @param _sequence attribute sequence vlue
     */
    public void setSequence(int _sequence) {
        this._sequence = _sequence;
    }

    /**
     * Returns the standalone added member attribute isExpanded.
     * @return attribute isExpanded standalone
     */
    public boolean isExpanded() {
        return _isExpanded;
    }

    /**
     * Sets attribute isExpanded standalone added part.
     * @param _isExpanded attribute isExpanded value
     */
    public void setIsExpanded(boolean _isExpanded) {
        this._isExpanded = _isExpanded;
    }

    /**
     * Defaults are 0 and false until set.
     */
    private int _sequence;
    private boolean _isExpanded;

}
