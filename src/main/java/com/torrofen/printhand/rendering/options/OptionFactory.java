/*
 * Maps an option key to a new option instance. Each key here must equal that option's own key, so
 * stored values line up.
 */
package com.torrofen.printhand.rendering.options;

import android.content.Context;

public class OptionFactory {

    public static Option create(String key, Context ctx) {
        switch (key) {
            case "printableArea":
                return new PrintableAreaOption(ctx);
            case "show_pr_area_margins":
                return new MarginsOption(ctx);
            default:
                throw new IllegalArgumentException();
        }
    }
}
