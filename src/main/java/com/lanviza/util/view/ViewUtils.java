package com.lanviza.util.view;

import com.lanviza.utils.WindowManagerHelper;

/**
 * The touch task's name for {@link WindowManagerHelper}.
 */
public class ViewUtils extends WindowManagerHelper {
}
