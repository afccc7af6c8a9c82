package com.lanviza.util.windows;

import com.lanviza.utils.WindowManagerHelper;

/**
 * The capture code's name for {@link WindowManagerHelper}.
 */
public class ViewUtils extends WindowManagerHelper {
}
