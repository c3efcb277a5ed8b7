package com.torrofen.printservice;

/**
 * What kind of content a print job comes from; the preview screens set it on the printer.
 */
public enum ContextType {

	DEFAULT, FILES, IMAGES

}
