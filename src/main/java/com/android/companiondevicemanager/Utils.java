/*
 * Shared static helper that formats a string resource with arguments and parses the result as HTML
 * for display.
 */
package com.android.companiondevicemanager;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

/** Helpers shared by the dialogs. */
final class Utils {

    /** The string resource formatted with the given arguments, read as HTML. */
    static Spanned getHtmlFromResources(Context context, int resId, Object... formatArgs) {
        // The arguments are inserted before parsing, so any markup inside them is parsed as HTML
        // too.
        return Html.fromHtml(context.getString(resId, formatArgs), Html.FROM_HTML_MODE_LEGACY);
    }

    private Utils() {}
}
