package com.lanviza.helpers.window;

import com.lanviza.utils.WindowManagerHelper;

/**
 * The touch listener's name for {@link WindowManagerHelper}.
 */
public class ViewUtils extends WindowManagerHelper {
}
