/*
 * Mutable pair of float coordinates that prints as "[x,y]" and is equal to another point when both
 * coordinates match with ==.
 */
package com.adobe.creativesdk.foundation.storage;

public class FloatPoint {

    public float x;

    public float y;

    public FloatPoint(float x, float y){
        this.x = x;
        this.y =  y;
    }

    public String toString() {
        return "["+x+","+y+"]";
    }

    @Override
    public boolean equals(Object obj) {
        if ( !(obj instanceof FloatPoint) ) return false;

        FloatPoint rhs = (FloatPoint) obj;
        // Float == makes a NaN coordinate never equal and treats 0.0f and -0.0f as equal.
        if ( rhs.x == x && rhs.y == y ) return true;

        return false;
    }

    @Override
    public int hashCode() {
        assert false : "hashCode not designed";
        return 42;
    }
}
