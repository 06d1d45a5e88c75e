/*
 * Animates a prize wheel as two image views turning in opposite directions: a pointer sweeping 0
 * to 359 degrees in under a second per lap, and a background face turning back over six seconds or
 * more per lap, both repeating until stopped. Each animation frame records its own angle and calls
 * updateSegment. That method takes the pointer's angle relative to the face, maps it into one of
 * six 60-degree sectors of the active reward table, and reports changes to the SpinListener.
 * startSpin must come first to set the listener and the spinning flag; stopSpin cancels both
 * animations and reports the final angle and reward. Failures are passed to
 * Utility.reportException rather than thrown.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Random;

import app.util.Utility;
import tek.games.net.jigsawpuzzle.R;

public class LuckySpinnerView extends FrameLayout {

    /**
     * Pointer animation; its frames update pointerAngle, and its listener relays start, repeat and
     * end to the SpinListener.
     */
    private RotateAnimation spinAnimation;
    /**
     * Wheel-face animation turning the other way; it has no listener and only feeds
     * backgroundAngle.
     */
    private RotateAnimation backgroundAnimation;
    private ImageView pointerView;
    private ImageView backgroundView;
    /**
     * Set by startSpin and kept afterwards; the animation callbacks check it for null because the
     * animations are built before any spin.
     */
    private SpinListener spinListener;
    private Handler uiHandler = new Handler();
    /**
     * Holds the pointer's angle relative to the face in whole degrees (0 to 359), not a sector
     * number; startSpin does not reset it.
     */
    private int segmentIndex = 0;
    /**
     * Face angle in degrees from the latest background frame, kept in 0 to 359 by the wrap in its
     * applyTransformation.
     */
    private int backgroundAngle = 0;
    private int pointerAngle = 0;
    /**
     * Start and end of the pointer sweep; the background animation uses the same pair reversed.
     */
    private float startAngle = 0;
    private float endAngle = 359;

    /**
     * Reward per sector for each wheel face, in the order rewardForAngle indexes them: index 0 is
     * centred on 0 degrees, index 1 on 60, and so on every 60 degrees.
     */
    private int[] rewardsFace40 = new int[]{30, 60, 20, 70, 40, 50};
    private int[] rewardsFace50 = new int[]{40, 70, 30, 80, 50, 60};
    private int[] rewardsFace60 = new int[]{50, 80, 40, 90, 60, 70};
    /**
     * Table read by rewardForAngle; setDefaultReward swaps it.
     */
    private int[] activeRewards = rewardsFace40;

    /**
     * True between startSpin and stopSpin; it blocks a second start and stops updateSegment from
     * changing segmentIndex once stopped.
     */
    private boolean spinning = false;

    public LuckySpinnerView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public LuckySpinnerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle, 0);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Drops anything still queued on this view's handler once the view leaves the window.
        if (uiHandler != null)
            uiHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Inflates the layout into this view and builds both animations once, so the random durations
     * chosen there stay the same for every spin of this instance.
     */
    protected void init(Context c, AttributeSet attrs, int defStyle, int defStyleRes)
    {
        inflate(c, R.layout.lucky_spinner_layout, this);

        // Get reference to background image view
        backgroundView = findViewById(R.id.imgSpinnerBackground);

        // Get reference to pointer image view
        pointerView = findViewById(R.id.imgSpinnerPointer);

        // Create spin and background animations
        createAnimations();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
    }

    private void createAnimations()
    {
        try
        {
            spinAnimation = new RotateAnimation(startAngle, endAngle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f) {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    super.applyTransformation(interpolatedTime, t);
                    // Converts the interpolated fraction into whole degrees along the sweep; with
                    // 0 to 359 and t = 0.5 this gives round(179.5) = 180. Adding 360 only matters
                    // for negative angles, which this sweep does not produce.
                    float totalRotation = endAngle - startAngle;
                    float currentRotation = totalRotation * interpolatedTime;
                    int angle = Math.round(startAngle + currentRotation);
                    int roundedAngle = angle + (angle < 0 ? 360 : 0);
                    pointerAngle = roundedAngle;
                    // Runs on every frame, so sector checks happen at the animation frame rate.
                    updateSegment();
                }
            };
            spinAnimation.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    if (spinListener != null)
                    {
                        // segmentIndex here is whatever angle the previous spin left behind, while
                        // onSpinBegin in startSpin reports 0.
                        spinListener.onSpinAnimationStart(segmentIndex, rewardForAngle(segmentIndex));
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    // Reports the final position, then writes the last angles into each view's own
                    // rotation so the wheel stays where it stopped once stopSpin resets the
                    // animations.
                    if (spinListener != null)
                    {
                        spinListener.onSpinEnd(segmentIndex, rewardForAngle(segmentIndex));
                    }
                    pointerView.setRotation(pointerAngle);
                    backgroundView.setRotation(backgroundAngle);
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                    // Fires once per completed pointer lap.
                    if (spinListener != null)
                    {
                        spinListener.onSpinRepeat(segmentIndex, rewardForAngle(segmentIndex));
                    }
                }
            });
            spinAnimation.setInterpolator(new LinearInterpolator());
            // Pointer lap length is 750 to 900 ms in 10 ms steps: nextInt(16) gives 0 to 15, plus
            // 75, times 10.
            int duration = (new Random().nextInt(16) + 75) * 10;
            spinAnimation.setDuration(duration);
            spinAnimation.setRepeatCount(Animation.INFINITE);
            // Infinite repeat keeps it going until stopSpin cancels it; fillAfter keeps the last
            // frame's rotation applied.
            spinAnimation.setFillAfter(true);

            // Swapped so the face turns from 359 back to 0, opposite to the pointer.
            final float toDegrees = startAngle;
            final float fromDegrees = endAngle;
            backgroundAnimation = new RotateAnimation(fromDegrees, toDegrees, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f) {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    super.applyTransformation(interpolatedTime, t);
                    // The sweep is -359 degrees, added to startAngle (0) and wrapped by adding 360
                    // when negative: at t = 0.5, round(-179.5) = -179, giving 181; at t = 0 the
                    // angle is 0.
                    float totalRotation = toDegrees - fromDegrees;
                    float currentRotation = totalRotation * interpolatedTime;
                    int roundedAngle = Math.round(startAngle + currentRotation);
                    roundedAngle = roundedAngle + (roundedAngle < 0 ? 360 : 0);
                    backgroundAngle = roundedAngle;
                    updateSegment();
                }
            };

            backgroundAnimation.setInterpolator(new LinearInterpolator());
            // Face lap length is 6000 to 6500 ms in 100 ms steps, so the face turns far slower
            // than the pointer and the relative angle drifts from lap to lap.
            duration = (new Random().nextInt(6) + 60) * 100;
            backgroundAnimation.setDuration(duration);
            backgroundAnimation.setRepeatCount(Animation.INFINITE);
            backgroundAnimation.setFillAfter(true);
        }
        catch (Exception ex)
        {
            Utility.reportException(ex);
        }
    }

    private void updateSegment()
    {
        try
        {
            int absPointerRotation = pointerAngle;
            int absBkgrRotation = backgroundAngle;
            // Relative angle of pointer over face, wrapped into 0 to 359: pointer 100 and face 250
            // give -150, plus 360 is 210, which rewardForAngle places in sector 3.
            int finalRotation = absPointerRotation - absBkgrRotation + (absPointerRotation - absBkgrRotation < 0 ? 360 : 0);

            // Both animations call this each frame, so skipping an unchanged angle avoids repeat
            // callbacks; nothing is reported once spinning is false.
            if (segmentIndex != finalRotation && spinning)
            {
                // The old reward is read before segmentIndex is overwritten so the two can be
                // compared.
                int oldReward = rewardForAngle(segmentIndex);
                int newReward = rewardForAngle(finalRotation);
                segmentIndex = finalRotation;

                if (spinListener != null)
                {
                    spinListener.onPositionUpdated(finalRotation, newReward);
                    // onPositionUpdated fires for every new angle, onSegmentChanged only when the
                    // sector's reward value differs from the previous one.
                    if (oldReward != newReward)
                    {
                        spinListener.onSegmentChanged(segmentIndex, newReward);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Utility.reportException(ex);
        }
    }

    /**
     * Maps an angle in degrees to one of six 60-degree sectors of activeRewards; sector 0 covers
     * above 330 and below 30, so any out-of-range value lands there too. Boundaries 30, 90, 150,
     * 210, 270 and 330 belong to sectors 1, 3 and 5: 90 gives activeRewards[1], 91 gives
     * activeRewards[2].
     */
    private int rewardForAngle(int rotation)
    {
        if (rotation > 330 || rotation < 30)
        {
            return activeRewards[0];
        }
        else if (rotation >= 30 && rotation <= 90)
        {
            return activeRewards[1];
        }
        else if (rotation > 90 && rotation < 150)
        {
            return activeRewards[2];
        }
        else if (rotation >= 150 && rotation <= 210)
        {
            return activeRewards[3];
        }
        else if (rotation > 210 && rotation < 270)
        {
            return activeRewards[4];
        }
        else if (rotation >= 270 && rotation <= 330)
        {
            return activeRewards[5];
        }
        return 0;
    }

    /**
     * Starts only when not already spinning and given a listener; a call during a spin is ignored
     * and keeps the existing listener. Both views are zeroed before their animations start, and
     * onSpinBegin reports angle 0 with its reward.
     */
    public void startSpin(SpinListener listener)
    {
        try
        {
            if (spinAnimation != null
                && listener != null
                && !spinning
                && backgroundAnimation != null)
            {
                spinning = true;
                spinListener = listener;
                pointerView.setRotation(0);
                pointerView.startAnimation(spinAnimation);
                backgroundView.setRotation(0);
                backgroundView.startAnimation(backgroundAnimation);
                spinListener.onSpinBegin(0, rewardForAngle(0));
            }
        }
        catch (Exception ex)
        {
            Utility.reportException(ex);
        }
    }

    /**
     * Does nothing unless a spin is running. Clearing spinning first keeps late frames from moving
     * segmentIndex; cancelling the pointer animation ends it, which runs its end listener
     * (onSpinEnd and the rotation hand-off) before onSpinStop reports the same final angle.
     */
    public void stopSpin()
    {
        try
        {
            if (spinAnimation != null
                && spinListener != null
                && spinning
                && backgroundAnimation != null)
            {
                spinning = false;
                spinAnimation.cancel();
                spinAnimation.reset();
                backgroundAnimation.cancel();
                backgroundAnimation.reset();
                spinListener.onSpinStop(segmentIndex, rewardForAngle(segmentIndex));
            }
        }
        catch (Exception ex)
        {
            Utility.reportException(ex);
        }
    }

    /**
     * Picks the wheel face image and matching reward table: 40 and any unlisted value use the 40
     * face, 60 the 60 face, 50 or 55 the 50 face. Called mid-spin, it changes the rewards reported
     * from the next frame on.
     */
    public void setDefaultReward(int defReward)
    {
        try
        {
            if (defReward == 40)
            {
                backgroundView.setImageResource(R.drawable.ic_lucky_wheel_face_40);
                activeRewards = rewardsFace40;
            }
            else if (defReward == 60)
            {
                backgroundView.setImageResource(R.drawable.ic_lucky_wheel_face_60);
                activeRewards = rewardsFace60;
            }
            else if (defReward == 50 || defReward == 55)
            {
                backgroundView.setImageResource(R.drawable.ic_lucky_wheel_face_50);
                activeRewards = rewardsFace50;
            }
            else
            {
                backgroundView.setImageResource(R.drawable.ic_lucky_wheel_face_40);
                activeRewards = rewardsFace40;
            }
        }
        catch (Exception ex)
        {
            Utility.reportException(ex);
        }
    }

    public boolean isSpinning()
    {
        return spinning;
    }

    /**
     * Callbacks receive the relative angle in degrees, named index, and the reward of the sector
     * that angle falls in.
     */
    public static interface SpinListener
    {
        void onSpinBegin(int index, int reward);

        void onSpinAnimationStart(int index, int reward);

        void onSegmentChanged(int index, int reward);

        void onPositionUpdated(int index, int reward);

        void onSpinRepeat(int index, int reward);

        void onSpinEnd(int index, int reward);

        void onSpinStop(int index, int reward);
    }
}
