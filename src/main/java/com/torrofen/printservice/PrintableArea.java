/*
 * Gives the printable rectangle, the paper width and height, and the horizontal and vertical
 * resolution.
 */
package com.torrofen.printservice;

import android.graphics.Rect;

public interface PrintableArea {

    public Rect getRect();

    public int getPaperWidth();

    public int getPaperHeight();

    public int getResolutionX();

    public int getResolutionY();

}
