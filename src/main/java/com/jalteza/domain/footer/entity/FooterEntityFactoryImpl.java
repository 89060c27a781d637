/*
 * Builds footer entities for the entity framework. The class-returning methods tell the base
 * factory which DTO factory, entity and repository types go together, and the key it is registered
 * under. Each create call wraps a DTO in a FooterEntityImpl that shares this factory's context.
 * Fresh DTOs come from the footer DTO factory, which is looked up once and cached, and entities
 * built from them are marked not persistent.
 */
package com.jalteza.domain.footer.entity;

import com.jalteza.domain.entity.Entity;
import com.jalteza.domain.entity.EntityContext;
import com.jalteza.domain.entity.EntityFactoryImpl;
import com.jalteza.domain.footer.FooterEntity;
import com.jalteza.domain.footer.FooterEntityFactory;
import com.jalteza.domain.footer.FooterEntityRepository;
import com.jalteza.domain.footer.dto.FooterDTOFactory;
import com.jalteza.infrastructure.dto.DataTransferObject;

import org.apache.log4j.Logger;

/**
 * Factory for creating FooterEntity objects.
 */
public class FooterEntityFactoryImpl extends EntityFactoryImpl implements FooterEntityFactory {
    private static final Logger logger = Logger.getLogger(FooterEntityFactoryImpl.class);

    /**
     * Null until the first call to getFooterDTOFactory, which fills it.
     */
    private FooterDTOFactory dtoFactory;

	public FooterEntityFactoryImpl( final EntityContext context )
	{
		super( context );
	}

    public Class getDTOFactoryClass() {
        return FooterDTOFactory.class;
    }

    public Class getEntityClass() {
        return FooterEntity.class;
    }

    public Class getRepositoryClass() {
        return FooterEntityRepository.class;
    }
    
    /**
     * The factory is registered under the FooterEntityFactory interface, not under this
     * implementation class.
     */
    public Class getRegistrationKey() {
        return FooterEntityFactory.class;
    }

    public void doStart() {
        super.doStart();
    }

    /**
     * Fetches the base class's DTO factory only once and casts it to the footer type. The cast
     * throws ClassCastException if that factory is of another type.
     */
    private FooterDTOFactory getFooterDTOFactory() {
        if ( this.dtoFactory == null ) {
            this.dtoFactory = ( FooterDTOFactory ) getDTOFactory();
        }

        return this.dtoFactory;
    }

    public Entity create() {
        return new FooterEntityImpl(getContext(), getFooterDTOFactory().create(), false);
    }

    /**
     * Unlike the other overloads, this uses the caller's DTO unchanged and passes on the caller's
     * persistence flag.
     */
    public Entity create(DataTransferObject dto, boolean isPersistent) {
        return new FooterEntityImpl(getContext(), dto, isPersistent);
    }

    public FooterEntity create(int sequence, String label, long timestamp, String category, String payload) {
        return new FooterEntityImpl(getContext(),
                getFooterDTOFactory().create(sequence, label, timestamp, category, payload), false);
    }

}
