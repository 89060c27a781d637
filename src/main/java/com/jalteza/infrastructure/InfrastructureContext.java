package com.jalteza.infrastructure;

import com.jalteza.infrastructure.context.Context;

/**
 * The common context interface for all infrastructure context implementations.
 */
public interface InfrastructureContext
		extends Context
{
}
