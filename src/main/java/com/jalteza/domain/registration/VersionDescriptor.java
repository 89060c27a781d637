package com.jalteza.domain.registration;

import java.util.Iterator;

public interface VersionDescriptor {

   /**
    * write() stores this under the metadata-version key. read() picks the 1.3 reader for it.
    */
   public static final String METADATA_VERSION = "1.3";
   
   public DescriptorCurrentVersion getCurrentVersion();
      
   public Iterator getVersionIterator();

   public int getVersionCount();
   
   public Iterator getContributorIterator();

   public int getContributorCount();
   
   public Iterator getMergedVersionDescriptorIterator();
   
   public int getMergedDescriptorCount();
   
   /**
    * Identifies if this descriptor was generated from an excluded document.
    * 
    * @return true if the document was excluded.
    */
   public boolean isExcluded();

   
}
