/*
 * Persistence contract for option choices: attach a context, save an option, return its stored
 * value.
 */
package com.torrofen.printhand.rendering.options;

import android.content.Context;
import android.os.Parcelable;

public interface OptionStore extends Parcelable {

    void attach(Context context);
    void saveOption(Option option);
    String getValue(Option option);
}
