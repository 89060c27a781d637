/*
 * Callback that receives byte counts as an FTP transfer writes and reads data.
 */
package com.jalteza.infrastructure.network.ftp;

public interface FtpObserver {
  void byteWrite(int bytes);
  void byteRead(int bytes);
}
