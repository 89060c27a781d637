package com.jalteza.infrastructure.integration;

import java.io.File;

/**
 * Finds the system hard drives through data from the win32 api.
 */
public interface DriveScanner
{
   /**
    * Returns the fixed drives.
    *
    * @return the fixed drives
    */
   File[] getFixedDrives();

   /**
    * Attempts to resolve the passed in path by following any mappings.
    *
    * @param path the path which needs to be resolved
    * @return the resolved path or the original path
    * @pre path != null
    * @post return != null
    */
   File resolvePath(File path);

}
