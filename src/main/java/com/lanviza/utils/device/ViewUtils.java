package com.lanviza.utils.device;

import com.lanviza.utils.WindowManagerHelper;

/**
 * The engine's name for {@link WindowManagerHelper}.
 */
public class ViewUtils extends WindowManagerHelper {
}
