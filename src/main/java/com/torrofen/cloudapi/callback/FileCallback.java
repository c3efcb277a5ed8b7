/*
 * Adds delivery of each entry found while listing a folder.
 */
package com.torrofen.cloudapi.callback;

import com.torrofen.cloudapi.CloudFile;

public interface FileCallback extends Callback {

	public void onFile(CloudFile file);

}
