package com.torrofen.printhand.rendering;

/**
 * Receives the errors a renderer meets while it works.
 */
public interface RenderCallback {

	void reportError(Throwable error);

}
