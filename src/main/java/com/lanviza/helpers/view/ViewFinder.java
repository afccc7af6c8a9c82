package com.lanviza.helpers.view;

/**
 * The touch listener's name for {@link com.lanviza.util.views.ViewFinder}.
 */
public class ViewFinder extends com.lanviza.util.views.ViewFinder {
}
