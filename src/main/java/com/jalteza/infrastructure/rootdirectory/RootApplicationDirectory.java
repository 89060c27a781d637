package com.jalteza.infrastructure.rootdirectory;

import java.io.File;

/**
 * Interface to a class that is a repository for the root application
 * directory. This object has no functional purpose other than a
 * placeholder for a configured directory string.
 */

public interface RootApplicationDirectory {

   public File getDirectory();

}
