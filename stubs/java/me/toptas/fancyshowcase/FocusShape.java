// Stand-in for FancyShowCaseView (me.toptas.fancyshowcase), written from the project's calls.
package me.toptas.fancyshowcase;

/**
 * Shape of the hole a showcase cuts around its focused view.
 */
public enum FocusShape {
    CIRCLE, ROUNDED_RECTANGLE
}
