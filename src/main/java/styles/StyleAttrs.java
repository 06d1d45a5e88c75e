package styles;

import tek.games.net.jigsawpuzzle.R;

/**
 * Attribute arrays of the app's custom views and theme, read with obtainStyledAttributes. Each
 * reader takes the values by index, so the order of each array is fixed here (attrs in
 * res/values/frame.xml).
 */
public final class StyleAttrs {

    private StyleAttrs() {
    }

    /** LabelView: shimmer colour, delay, duration, minimum loops. */
    public static final int[] label_view = {
            R.attr.shimmerColor, R.attr.shimmerDelay, R.attr.shimmerDuration, R.attr.shimmerMinLoops};

    /** CompositeButton: frame, frame bounds, image, image height and width, shimmer colour, text, text size, label width. */
    public static final int[] button_CompositeLayout = {
            R.attr.buttonFrame, R.attr.buttonFrameBounds, R.attr.buttonImage, R.attr.buttonImageHeight,
            R.attr.buttonImageWidth, R.attr.shimmerColor, R.attr.buttonText, R.attr.buttonTextSize,
            R.attr.buttonLabelWidth};

    /** LoadingView: indicator height and width, lower text and size, upper text and size. */
    public static final int[] loading_view = {
            R.attr.indicatorHeight, R.attr.indicatorWidth, R.attr.lowerText, R.attr.lowerTextSize,
            R.attr.upperText, R.attr.upperTextSize};

    /** Views that mirror for left-handed play. */
    public static final int[] custom_layout = {R.attr.leftHanded};

    /** Theme dimensions of the puzzle screens, read by index; no reader takes the unusedDimen slots. */
    public static final int[] puzzle_play = {
            R.attr.unusedDimen, R.attr.unusedDimen, R.attr.unusedDimen, R.attr.unusedDimen,
            R.attr.unusedDimen, R.attr.unusedDimen, R.attr.shopItemHeight, R.attr.shopItemWidth,
            R.attr.unusedDimen, R.attr.unusedDimen, R.attr.boughtIconHeight, R.attr.boughtIconWidth,
            R.attr.categoryThumbnailHeight, R.attr.categoryHeaderHeight, R.attr.buyNowWeight,
            R.attr.categoryHeaderPadding, R.attr.unusedDimen, R.attr.minValidAdWidth,
            R.attr.unusedDimen, R.attr.unusedDimen, R.attr.bannerAdHeight, R.attr.unusedDimen,
            R.attr.unusedDimen, R.attr.unusedDimen, R.attr.safePadding, R.attr.unusedDimen,
            R.attr.unusedDimen, R.attr.inventoryHeightDiff, R.attr.unusedDimen, R.attr.unusedDimen,
            R.attr.leftHandedPadding, R.attr.unusedDimen, R.attr.unusedDimen, R.attr.unusedDimen,
            R.attr.unusedDimen, R.attr.unusedDimen, R.attr.unusedDimen, R.attr.unusedDimen,
            R.attr.categoryHeaderTopSpacer};
}
