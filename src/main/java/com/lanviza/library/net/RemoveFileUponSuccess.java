/*
 * Response handler that runs the base success handling and then deletes each local file named at
 * construction, ignoring failed deletions and missing files.
 */
package com.lanviza.library.net;

import com.lanviza.library.http.AsyncHttpResponseHandler;

import java.io.File;

public class RemoveFileUponSuccess extends AsyncHttpResponseHandler {
  private String[] filenames;

  public RemoveFileUponSuccess(String... filenames) {
    this.filenames = filenames;
  }

  @Override
  public void onSuccess(String content) {
    super.onSuccess(content);
    
    // A null or empty name list leaves nothing to delete.
    if (this.filenames == null || this.filenames.length == 0) {
      return;
    }

    for (String filename : filenames) {
      try {
        new File(filename).delete();
      } catch (Exception e) {
      }
    }
  }
}
