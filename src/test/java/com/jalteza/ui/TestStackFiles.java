package com.jalteza.ui;
public class TestStackFiles {
  public static void word(java.io.File file) throws Exception {
    org.apache.poi.poifs.filesystem.POIFSFileSystem fs = new org.apache.poi.poifs.filesystem.POIFSFileSystem();
    fs.createDocument(new java.io.ByteArrayInputStream(new byte[512]), "WordDocument");
    try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) { fs.writeFilesystem(out); }
    fs.close();
  }
}
