package com.jalteza.domain.entity;

import com.jalteza.domain.dto.DTOContext;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.util.Verify;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class that helps us work between the DTO and Entity layers.
 * Clients of this class provide a reference to a context in the constructor,
 * from which the DTOContext and EntityContext are obtained.
 */
public class EntityUtils {

    /**
     * instance state
     */
    private Context context;
    private DTOContext dtoContext;
    private EntityContext entityContext;

    /**
     * Constructor
     *
     * @param context
     */
    public EntityUtils(Context context) {
        Verify.argument((context != null),
            "Cannot instantiate " + this + " with a null context.");
        this.context = context;
        // Both sub-contexts are resolved once here and reused by every call.
        this.dtoContext = (DTOContext)context.getContext(DTOContext.class);
        this.entityContext = (EntityContext)context.getContext(EntityContext.class);
    }

    /**
     * Take the argumented dto and wrap it in its associated entity.
     * @param dto
     * @return entity
     */
    public Entity wrap(DataTransferObject dto) {
        if (dto == null) return null;
        // The factory is chosen by the DTO's runtime class.
        EntityFactory factory = entityContext.getFactory(dto.getClass());
        return factory.wrap(dto);
    }

    /**
     * @param dtos
     * @return list of entities
     */
    public List wrap(List dtos) {
        assert dtos != null;
        // This new list is returned only when the input is empty. Otherwise the factory's own list
        // is returned.
        List entities = new ArrayList(dtos.size());
        if (dtos.isEmpty()) return entities;
        DataTransferObject dto = (DataTransferObject)dtos.get(0);
        // Only the first element picks the factory, so every DTO in the list is taken to be of
        // that element's type.
        EntityFactory factory = entityContext.getFactory(dto.getClass());
        return factory.wrap(dtos);
    }

    /**
     * @param entities
     * @return list of dtos
     */
    public List unwrap(List entities) {
        assert entities != null;
        List dtos = new ArrayList(entities.size());
        if (entities.isEmpty()) return dtos;
        Entity entity = (Entity)entities.get(0);
        // Only the first entity's factory is used, so the list is taken to hold entities of one
        // type.
        EntityFactory factory = entity.getFactory();
        return factory.unwrap(entities);
    }

    /**
     * Returns the dto associated with the given entity.
     * @param entity
     * @return dto
     */
    public DataTransferObject unwrap(Entity entity) {
        // A null entity maps to a null DTO.
        if (entity == null) return null;
        return entity.getFactory().unwrap(entity);
    }
}
