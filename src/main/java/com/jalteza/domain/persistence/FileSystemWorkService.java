/*
 * Declares no members beyond those inherited from PersistenceService.
 */
package com.jalteza.domain.persistence;

public interface FileSystemWorkService extends PersistenceService {

}
