/*
 * Repository for footer entities, built on the generic entity repository. It names the footer DTO
 * repository and factory types that the base class uses, and it registers under the
 * FooterEntityRepository interface. Lookups by identifier go through the base findById, and the
 * result is cast to FooterEntity. The four event hooks are overridden with empty bodies, so
 * creating, changing or deleting a footer fires no event from this class.
 */
package com.jalteza.domain.footer.entity;

import com.jalteza.domain.entity.EntityContext;
import com.jalteza.domain.entity.EntityRepositoryImpl;
import com.jalteza.domain.footer.FooterEntity;
import com.jalteza.domain.footer.FooterEntityFactory;
import com.jalteza.domain.footer.FooterEntityRepository;
import com.jalteza.domain.footer.dto.FooterDTORepository;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.work.Workable;
import com.jalteza.util.CompositeException;

import org.apache.log4j.Logger;

/**
 * Repository Implementation used to hold a group of FooterEntitys, with some limited Finder capabilities.
 */
public class FooterEntityRepositoryImpl extends EntityRepositoryImpl implements FooterEntityRepository {
    private static final Logger logger = Logger.getLogger(FooterEntityRepositoryImpl.class);

	/** Store the Context. */
	private final EntityContext context;

	public FooterEntityRepositoryImpl( final EntityContext context )
	{
		super( context );

		// Kept here as well as passed to super.
		this.context = context;
	}
	
    public Class getDTORepositoryClass() {
        return FooterDTORepository.class;
    }

	public Class getFactoryClass() {
		return FooterEntityFactory.class;
	}

    protected void fireEntityCreatedEvent(final Workable workable) {
    }

    protected void fireEntityChangedEvent(final Workable workable) {
    }

    protected void fireEntityDeletedEvent(final Workable workable) {
    }

    protected void fireRepositoryModifiedEvent(final Workable workable) throws CompositeException {
    }

    /**
     * Returns whatever the base findById gives for the id. A result that is not a footer entity
     * makes the cast throw ClassCastException.
     */
    public FooterEntity find( Identifier id ) {
        return ((FooterEntity) findById(id));
    }

    public Class getRegistrationKey() {
        return FooterEntityRepository.class;
    }

}
