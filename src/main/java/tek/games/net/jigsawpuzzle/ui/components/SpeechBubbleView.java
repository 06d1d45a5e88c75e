/*
 * Shows a timed speech bubble: a holder frame with a text label whose size, margins, padding,
 * rotation and background drawable are set on each call. show converts dp values to pixels and
 * lays out the holder. It then posts a delayed showBubble and, when the dismiss time is later, a
 * delayed hideBubble on a handler that each new call replaces. showAnchoredTo works out dp margins
 * from another view's window position and hands off to show. Visibility of this whole view marks
 * the state: showBubble and hideBubble return early when already in their target state, a touch
 * inside the bubble closes it, and opens and closes can be logged to Analytics.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import analytics.Analytics;
import app.util.Utility;
import tek.games.net.jigsawpuzzle.R;

public class SpeechBubbleView extends FrameLayout {

    private LabelView bubbleLabel;
    private FrameLayout bubbleHolder;
    /**
     * Created afresh by each show call and cleared on detach; null until the first show.
     */
    private Handler dismissHandler = null;

    public SpeechBubbleView(Context c, AttributeSet attrs)
    {
        this(c, attrs, 0);
    }

    public SpeechBubbleView(Context c, AttributeSet attrs, int defStyle)
    {
        super(c, attrs, defStyle);
        init(c, attrs, defStyle, 0);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (dismissHandler != null)
            dismissHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Starts hidden: setting the view GONE here also lets later showBubble calls pass their
     * visibility check.
     */
    protected void init(Context c, AttributeSet attrs, int defStyle, int defStyleRes)
    {
        inflate(c, R.layout.speech_bubble_layout, this);
        bubbleHolder = findViewById(R.id.speech_bubble_holder);
        bubbleLabel = findViewById(R.id.speech_bubble_text);
        hideBubble(false, false);
    }

    /**
     * Compares screen coordinates, matching the raw touch coordinates passed in; the edges count
     * as inside, so x equal to viewX + width still hits.
     */
    private boolean isPointInView(View view, int x, int y)
    {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int viewX = location[0];
        int viewY = location[1];

        // point is inside view bounds
        return !((x < viewX) || (x > viewX + view.getWidth())) && !((y < viewY) || (y > viewY + view.getHeight()));
    }

    /**
     * Size, margin and padding arguments are in dp; milliseconds and dismissAnimationMs are both
     * delays from this call, not from when the bubble appears. The holder's layout params must be
     * FrameLayout.LayoutParams for the cast below.
     */
    public void show(int messageId, int width, int height, int leftMargin, int topMargin, int padding,
                     int rotation, long milliseconds, long dismissAnimationMs, boolean animate, boolean logEvent, int resId)
    {
        try
        {
            // Hides any bubble already shown so showBubble's visibility check lets the new one
            // appear.
            hideBubble(false, false);
            Resources res = getContext().getResources();
            String msg = res.getString(messageId);

            int w = Utility.dpToPx(getContext(), width);
            int h = Utility.dpToPx(getContext(), height);
            int l = Utility.dpToPx(getContext(), leftMargin);
            int t = Utility.dpToPx(getContext(), topMargin);
            int p = Utility.dpToPx(getContext(), padding);

            bubbleLabel.setText(msg);
            bubbleHolder.setBackgroundResource(resId);
            bubbleHolder.setPadding(p, p, p, p);
            bubbleHolder.setRotation(rotation);
            LayoutParams lp = (LayoutParams)bubbleHolder.getLayoutParams();
            lp.width = w;
            lp.height = h;
            lp.setMargins(l, t, 0, 0);
            bubbleHolder.setLayoutParams(lp);

            // Cancels timers from an earlier call so an old dismissal cannot hide this bubble.
            if (dismissHandler != null)
                dismissHandler.removeCallbacksAndMessages(null);
            // A Handler made with no arguments binds to the calling thread's looper, so show has
            // to run on a thread that has one, such as the UI thread.
            dismissHandler = new Handler();
            dismissHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    showBubble(animate, logEvent);
                }
            }, milliseconds);
            // Auto-dismiss happens only when it falls after the show delay: with 500 and 3000 the
            // bubble is up for about 2.5 s; with 3000 and 500 no hide is posted, and it stays
            // until touched or hidden.
            if (dismissAnimationMs > milliseconds)
            {
                dismissHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        hideBubble(animate, logEvent);
                    }
                }, dismissAnimationMs);
            }
        }
        catch (Exception ex)
        {
            Utility.reportException(ex);
        }
    }

    /**
     * Pixel positions are measured against this view's parent in window coordinates, using the
     * anchor's visible rectangle; resId chooses the side, and any other drawable leaves both
     * offsets at 0.
     */
    public void showAnchoredTo(int messageId, int width, int height, View anchor, int padding,
                               int rotation, long milliseconds, long dismissAnimationMs, boolean animate, boolean logEvent, int resId)
    {
        int top = 0;
        int left = 0;
        int bubbleWidth = Utility.dpToPx(getContext(), width);
        int bubbleHeight = Utility.dpToPx(getContext(), height);
        int[] anchorPos = new int[]{0, 0};
        int[] myPos = new int[]{0, 0};
        Rect vr = new Rect();
        anchor.getLocalVisibleRect(vr);
        anchor.getLocationInWindow(anchorPos);
        ((View)getParent()).getLocationInWindow(myPos);

        if (resId == R.drawable.speech_bubble_right)
        {
            // Right-pointing bubble: top is the anchor top minus 90% of the bubble height, so its
            // bottom tenth overlaps the anchor, and its right edge lines up with the anchor's
            // horizontal centre.
            top = (int) ((int)(anchorPos[1] - myPos[1] - bubbleHeight * 0.9));
            left = (anchorPos[0] - myPos[0]) - (bubbleWidth - vr.width() / 2);
        }
        else if (resId == R.drawable.speech_bubble_left)
        {
            top = (int) ((int)(anchorPos[1] - myPos[1] - bubbleHeight * 0.9));
            // Left-pointing bubble shares the anchor's left edge.
            left = (anchorPos[0] - myPos[0]);
        }
        else if (resId == R.drawable.speech_bubble_up_right)
        {
            // Up-pointing bubble starts at the anchor's vertical centre, with its right edge again
            // at the anchor's horizontal centre.
            top = (anchorPos[1] - myPos[1]) + vr.height() / 2;
            left = (anchorPos[0] - myPos[0]) - (bubbleWidth - vr.width() / 2);
        }

        // convert pixel offsets back to dp
        top = top * 10 / Utility.dpToPx(getContext(), 10);
        // If dpToPx(10) returns 30, a 300 px offset becomes 300 * 10 / 30 = 100 dp; integer
        // division drops any remainder.
        left = left * 10 / Utility.dpToPx(getContext(), 10);

        // Negative offsets, from an anchor near the top or left, are clamped to 0 so the margins
        // never go negative.
        left = left >= 0 ? left : 0;
        top = top >= 0 ? top : 0;

        show(messageId, width, height, left, top, padding, rotation, milliseconds, dismissAnimationMs, animate, logEvent, resId);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // A bubble shown under the old configuration is removed at once, without animation or
        // logging, since its pixel margins came from the old layout.
        if (isShowing())
        {
            hideBubble(false, false);
        }
    }

    /**
     * Reached from show's delayed post; returning early when already visible keeps a repeat call
     * from restarting the animation or logging twice.
     */
    private void showBubble(boolean animate, final boolean logEvent)
    {
        try
        {
            if (getVisibility() == VISIBLE)
                return;

            if (bubbleHolder != null)
            {
                if (animate)
                {
                    setVisibility(VISIBLE);
                    // The pop-in animation runs on the holder only, while visibility is set on
                    // this whole view.
                    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.game_video_bonus_anim);
                    bubbleHolder.startAnimation(animation);
                }
                else
                {
                    setVisibility(VISIBLE);
                }

                if (logEvent)
                {
                    // Opening is logged with value 25, closing with 0.
                    logEvent(25, "speech_bubble_open");
                }
            }
            else
            {
                hideBubble(false, false);
            }
        }
        catch (Exception ex)
        {
            Utility.reportException(ex);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int action = event.getAction();
        // Only the press that starts a gesture is checked, with pointer bits masked out; a tap
        // outside the bubble does nothing.
        if ((getVisibility() == VISIBLE) && (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)
        {
            if (bubbleHolder != null)
            {
                if (isPointInView(bubbleHolder, (int)event.getRawX(), (int)event.getRawY()))
                {
                    // A tap inside closes the bubble without animation but logs the close.
                    hideBubble(false, true);
                }
            }
        }
        // Returning false leaves the event unconsumed, so this view gets no further events of that
        // gesture and the touch can reach views beneath it.
        return false;
    }

    /**
     * Returns early when already GONE. With animate, the view stays VISIBLE during the fade, and
     * the end listener calls back without animation to set it GONE; the close is logged at the
     * start, not when the fade ends.
     */
    public void hideBubble(boolean animate, final boolean logEvent)
    {
        try
        {
            if (getVisibility() == GONE)
                return;

            if (bubbleHolder != null)
            {
                if (animate)
                {
                    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
                    bubbleHolder.startAnimation(animation);
                    animation.setAnimationListener(new Animation.AnimationListener()
                    {
                        @Override
                        public void onAnimationStart(Animation animation)
                        {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            hideBubble(false, false);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation)
                        {

                        }
                    });
                }
                else
                {
                    setVisibility(GONE);
                    clearAnimation();
                }

                if (logEvent)
                {
                    logEvent(0, "speech_bubble_close");
                }
            }
            else
            {
                // Without a holder there is nothing to animate, so the view is simply hidden.
                setVisibility(GONE);
                clearAnimation();
            }
        }
        catch (Exception ex)
        {
            Utility.reportException(ex);
        }
    }

    /**
     * INVISIBLE counts as not showing; only VISIBLE does.
     */
    public boolean isShowing()
    {
        return getVisibility() == VISIBLE;
    }

    /**
     * Sends the event name and numeric value to the Analytics instance for this context.
     */
    private void logEvent(long value, String eventName)
    {
        Analytics.getInstance(getContext())
                .logEvent(eventName, value);
    }
}
