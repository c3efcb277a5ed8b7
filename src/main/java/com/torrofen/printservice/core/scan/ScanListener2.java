/*
 * Declares a scan-package interface that adds no members beyond those inherited from Option.
 */
package com.torrofen.printservice.core.scan;

import com.torrofen.printservice.Option;

public interface ScanListener2 extends Option {
}
