/*
 * Builds a button from an inflated layout with three parts: a frame holder, an image view and a
 * shimmering label. The frame holder takes the background, the padding and all click handling.
 * Styled attributes are read once during construction and set the starting frame, image, sizes and
 * text. Afterwards callers swap the frame or the image by resource id, run frame or view
 * animations on the image, and play a shimmer with a frame cross-fade. The image and frame ids are
 * cached, so a repeated image id is skipped and the current frame id can be read back.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import styles.StyleAttrs;
import tek.games.net.jigsawpuzzle.R;
import app.util.Utility;

public class CompositeButton extends LinearLayout {
    private LinearLayout holder;
    private ImageView image;
    private LabelView label;

    /**
     * -1 means no image has been set through the setters. initialize does not record the styled
     * image here, so the first setter call with that same id still applies and fades.
     */
    private int imageResource = -1;
    /**
     * Holds the last frame id applied through attributes or setFrameDrawable. The cross-fade in
     * playTransition replaces the holder background without changing this value.
     */
    private int frameResource = -1;

    public CompositeButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CompositeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs, defStyleAttr, 0);
    }

    @Override
    public boolean performClick() {
        if (holder != null) {
            return holder.performClick();
        } else {
            return false;
        }
    }

    @Override
    public void setClickable(boolean enabled) {
        if (holder != null) {
            holder.setClickable(enabled);
        }
    }

    public void setFrameDrawable(int resID)
    {
        if (holder != null) {
            frameResource = resID;
            holder.setBackgroundResource(resID);
        }
    }

    /**
     * Skips the update when resID equals the cached id, so repeated calls do not restart the fade.
     * The 400 ms fade-in from transparent runs only when useTransition is true.
     */
    public void setImageDrawableAnimated(int resID, boolean useTransition)
    {
        if (image != null && (imageResource != resID)) {
            if (useTransition) {
                AlphaAnimation animation = new AlphaAnimation(0, 1);
                animation.setDuration(400);
                image.startAnimation(animation);
            }
            image.setBackgroundResource(resID);
            imageResource = resID;
        }
    }

    /**
     * Same as setImageDrawableAnimated with useTransition true: the fade always plays when the id
     * changes.
     */
    public void setImageDrawableResource(int resID)
    {
        if (image != null && (imageResource != resID)) {
            AlphaAnimation animation = new AlphaAnimation(0, 1);
            animation.setDuration(400);
            image.startAnimation(animation);
            image.setBackgroundResource(resID);
            imageResource = resID;
        }
    }

    /**
     * Acts only when the image background is an AnimationDrawable. A sequence that is already
     * running is not restarted.
     */
    public void startFrameAnimation()
    {
        if (image != null && image.getBackground() instanceof AnimationDrawable) {
            AnimationDrawable frameAnimation = (AnimationDrawable) image.getBackground();
            if (!frameAnimation.isRunning()) {
                frameAnimation.start();
            }
        }
    }

    /**
     * Plays a view animation loaded from the given resource on the image, and only while this
     * button is visible. Failures such as a bad id are reported instead of thrown.
     */
    public void startAnimationResource(int animatedResourceID)
    {
        try {
            if (CompositeButton.this.getVisibility() == View.VISIBLE) {
                Animation animation = AnimationUtils.loadAnimation(getContext(), animatedResourceID);
                image.startAnimation(animation);
            }
        } catch (Exception ex){
            Utility.reportException(ex);
        }
    }

    /**
     * Runs two independent effects: the label shimmer and a cross-fade of the holder frame.
     * withExit lets the shimmer run even when the button or label is hidden, but the frame fade
     * always needs the button visible.
     */
    public void playTransition(int minLoops, int shimmerDuration, int shimmerDelay, int shimmerColor, boolean withExit, boolean frameTransition)
    {
        try {
            if ((CompositeButton.this.getVisibility() == View.VISIBLE || withExit) &&
                    (CompositeButton.this.label.getVisibility() == View.VISIBLE || withExit)) {
                label.startShimmer(minLoops, shimmerDuration, shimmerDelay, shimmerColor);
            }
            if ((CompositeButton.this.getVisibility() == View.VISIBLE) && frameTransition) {
                Drawable[] transitionFrames = new Drawable[2];
                transitionFrames[0] = getContext().getDrawable(R.drawable.square_button_frame);
                transitionFrames[1] = getContext().getDrawable(R.drawable.square_button_frame_recommended);
                TransitionDrawable transition = new TransitionDrawable(transitionFrames);

                holder.setBackground(transition);

                transition.setCrossFadeEnabled(true);
                // Example: shimmerDuration 1000 fades to the highlighted frame over 500 ms. The
                // reverse is posted at 500 ms and fades back over another 500 ms, so the round
                // trip matches the shimmer length.
                transition.startTransition(shimmerDuration / 2);
                holder.postDelayed(() -> transition.reverseTransition(shimmerDuration / 2), shimmerDuration / 2);

            }
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }

    public void stopFrameAnimation()
    {
        if (image != null && image.getBackground() instanceof AnimationDrawable) {
            AnimationDrawable frameAnimation = (AnimationDrawable) image.getBackground();
            if (frameAnimation.isRunning()) {
                frameAnimation.stop();
            }
        }
    }

    public int getFrameDrawable()
    {
        return frameResource;
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        if (holder != null) {
            holder.setOnClickListener(listener);
        }
    }

    public void setText(int labelID)
    {
        if (label != null) {
            label.setText(labelID);
        }
    }

    public void setText(String text) {
        if (label != null) {
            label.setText(text);
        }
    }

    public void setTextColor(int color) {
        if (label != null) {
            label.setTextColor(color);
        }
    }

    public void setTextColorResource(int colorID) {
        if (label != null) {
            label.setTextColor(ContextCompat.getColor(getContext(),colorID));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Inflates the child layout first, since the views found below must exist before attributes
     * can be applied to them.
     */
    protected void initialize(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        LinearLayout.inflate(context, R.layout.composite_button_layout, this);
        holder = findViewById(R.id.compositeButtonHolder);
        image = findViewById(R.id.compositeButtonImage);
        label = findViewById(R.id.compositeButtonText);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, StyleAttrs.button_CompositeLayout, defStyleAttr, defStyleRes);

        // Every attribute is read with -1 as the absent marker, and each step below applies only
        // when its value differs from -1.
        int btImage = 0, btnFrame = 0;
        float frameBounds = 0, imgHeight = 0, imgWidth = 0, lblWidth = 0, lblTextSize = 0;
        int lblTextResource = 0, shimmerColor = 0;
        boolean hasShimmerColor = false;

        try {
            btnFrame = a.getResourceId(0, -1);
            frameBounds = a.getDimension(1, -1);
            btImage = a.getResourceId(2, -1);
            imgHeight = a.getDimension(3, -1);
            imgWidth = a.getDimension(4, -1);
            lblTextResource = a.getResourceId(6, -1);
            lblWidth = a.getDimension(8, -1);
            // The color is applied based on hasValue rather than the -1 marker, because -1 is a
            // real color value (opaque white).
            shimmerColor = a.getColor(5, -1);
            hasShimmerColor = a.hasValue(5);
            lblTextSize = a.getDimension(7, -1);

        } finally {
            a.recycle();
        }

        if (btnFrame != -1) {
            frameResource = btnFrame;
            holder.setBackgroundResource(btnFrame);
        }

        if (btImage != -1) {
            image.setBackgroundResource(btImage);
        }

        if (frameBounds != -1) {
            holder.setPadding((int) frameBounds, (int) frameBounds, (int) frameBounds, (int) frameBounds);
        }

        // An explicit image size replaces the layout params only when both width and height are
        // given.
        if (imgWidth != -1 && imgHeight != -1) {
            image.setLayoutParams(new LinearLayout.LayoutParams((int) imgWidth, (int) imgHeight));
        }

        if (lblWidth != -1) {
            label.setLayoutParams(new LinearLayout.LayoutParams((int) lblWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        // The label becomes visible only when a text resource is supplied; otherwise it keeps the
        // visibility from the layout file.
        if (lblTextResource != -1) {
            label.setVisibility(VISIBLE);
            label.setText(lblTextResource);
        }

        if (lblTextSize != -1) {
            // Dimensions come back already converted to pixels, so the size is set in px to avoid
            // scaling it twice.
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, lblTextSize);
        }

        if (hasShimmerColor) {
            label.setTextColor(shimmerColor);
        }

    }

}
