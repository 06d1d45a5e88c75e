/*
 * Overlay that walks the player through a sequence of highlighted panels. A start method fills
 * layouts with the panels to show and calls showStep(0). showStep hides every panel, slides in the
 * chosen one, updates the step counter and swaps the navigation buttons, and an index past either
 * end finishes the tutorial. The next, previous, skip and start buttons move through the steps, as
 * does a tap on the overlay, which pulses the current panel's info view and then advances. Skip
 * and finish notify the TutorialListener and slide the overlay out, after which reset() hides
 * everything, and handedness read at construction picks the layout file and slide directions.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Date;

import styles.StyleAttrs;

import app.util.Utility;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.torchLayout.TorchLayout;

import analytics.Analytics;

public class PuzzleTutorialView extends FrameLayout {
    private ImageView handDragImage;
    private ImageView handZoomImage;
    private ImageView handRotateImage;
    private ImageView handClickOptionsImage;
    private ImageView handClickEdgeImage;
    private ImageView handClickSettingsImage;
    private ImageView handClickSettingsAltImage;
    private LabelView headerLabel;
    private LabelView stepLabel;
    private CompositeButton previousButton;
    private CompositeButton skipButton;
    private CompositeButton startButton;
    private CompositeButton nextButton;
    private TorchLayout dragPieceLayout;
    private TorchLayout zoomPanLayout;
    private TorchLayout tapRotateLayout;
    private TorchLayout modeOptionsLayout;
    private TorchLayout edgeFilterLayout;
    private TorchLayout appSettingsLayout;
    private TorchLayout puzzleSettingsLayout;
    private RelativeLayout puzzleAreaHelper;
    private TutorialListener listener;
    /**
     * Panels of the running tutorial in display order; each start method rebuilds it, and
     * currentStep indexes it.
     */
    private ArrayList<TorchLayout> layouts;
    /**
     * Epoch milliseconds of the last overlay press that triggered a pulse, used to throttle
     * presses.
     */
    private long lastTouchTime = 0;
    /**
     * Zero-based index into layouts of the panel on screen; showStep updates it only for in-range
     * steps.
     */
    private int currentStep = 0;
    /**
     * Overwritten in initViews from the style attribute, which defaults to false.
     */
    private boolean leftHanded = true;
    /**
     * Whether the overlay consumes presses; setTouchPassThrough(true) clears it.
     */
    private boolean touchEnabled = true;

    public PuzzleTutorialView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Sends one "PuzzleTutorial" event carrying the action and the step name produced by stepName.
     */
    private void trackEvent(String name, String step) {
        Bundle bundle = new Bundle();
        bundle.putString("step", step);
        bundle.putString("action", name);
        Utility.logEvent(getContext(), "PuzzleTutorial", bundle);
    }

    /**
     * One Animation instance is shared by all seven hand images, so they move together; reset()
     * clears it from each.
     */
    private void startHandAnimations() {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.tutorial_hand_pointer_anim);
        handDragImage.startAnimation(animation);
        handZoomImage.startAnimation(animation);
        handRotateImage.startAnimation(animation);
        handClickOptionsImage.startAnimation(animation);
        handClickEdgeImage.startAnimation(animation);
        handClickSettingsImage.startAnimation(animation);
        handClickSettingsAltImage.startAnimation(animation);
    }

    /**
     * Pulses the current panel's info view, and InfoAnimationListener advances the step when the
     * pulse ends. With no panel or info view, or on an exception, the step advances at once.
     */
    private void animateCurrentLayout() {
        try {
            TorchLayout activeLayout = layouts.get(currentStep);
            if (activeLayout != null) {
                View infoView = activeLayout.getInfoView();
                if (infoView != null) {
                    final Drawable originalBackground = infoView.getBackground();
                    Animation animation = new AlphaAnimation(0.5f, 1.0f);
                    animation.setDuration(250);
                    infoView.startAnimation(animation);
                    animation.setAnimationListener(new InfoAnimationListener(this, infoView, originalBackground));
                } else {
                    nextStep();
                }
            } else {
                nextStep();
            }
        } catch (Exception e) {
            Utility.reportException(e);
            nextStep();
        }
    }

    /**
     * showStep runs before tracking, so the event names the step now shown. On the last step
     * showStep finishes instead, and currentStep, and so the name, stays on the last panel.
     */
    final void nextStep() {
        logClick(50L, "button_click");
        showStep(currentStep + 1);
        trackEvent("NextStep", stepName(currentStep));
    }

    /**
     * Mirrors nextStep going back one step; an index below 0 reaches showStep's finish branch.
     */
    private void previousStep() {
        logClick(50L, "button_click");
        showStep(currentStep - 1);
        trackEvent("PreviousStep", stepName(currentStep));
    }

    /**
     * Without a listener the skip button does nothing. Otherwise the overlay slides out, and
     * reset() runs when that animation ends.
     */
    private void skipTutorial() {
        if (listener != null) {
            logClick(50L, "button_click");
            listener.onSkip();
            hideView(this, true);
            trackEvent("TutorialSkipped", stepName(currentStep));
        }
    }

    /**
     * showStep passes true when the index leaves the range, and the start button passes false;
     * only the button case logs a click.
     */
    private void finishTutorial(boolean triggerByTouch) {
        if (listener != null) {
            if (!triggerByTouch) {
                logClick(50L, "button_click");
            }
            listener.onFinish();
            hideView(this, true);
            trackEvent("TutorialFinished", stepName(currentStep));
        }
    }

    /**
     * Maps a step index to its panel's ID name for analytics. An unknown or null entry gives the
     * index as text, and an index out of range or a null list gives "NA".
     */
    private String stepName(int index) {
        String stepName = "NA";
        try {
            if (layouts != null && index >= 0 && index < layouts.size()) {
                TorchLayout entry = layouts.get(index);
                if (entry != null) {
                    stepName = entry == dragPieceLayout ? "pnlDragPieceToBoard" : entry == zoomPanLayout ? "pnlZoomOrPanBoard" :
                            entry == tapRotateLayout ? "pnlTapToRotate" : entry == modeOptionsLayout ? "pnlModeOptionsMenu" :
                                    entry == edgeFilterLayout ? "pnlEdgeFilter" : entry == appSettingsLayout ? "pnlAppSettingMenu" :
                                            entry == puzzleSettingsLayout ? "pnlPuzzleSettingMenu" : String.valueOf(index);
                } else {
                    stepName = String.valueOf(index);
                }
            }
        } catch (Exception e) {
            Utility.reportException(e);
        }
        return stepName;
    }

    /**
     * Only a visible view is hidden. It slides out toward the handed side and stays VISIBLE until
     * the 450 ms animation ends; if the view is this overlay, reset() runs then.
     */
    private void hideView(View view, boolean animate) {
        if (view.getVisibility() == VISIBLE) {
            if (animate) {
                Animation animation = AnimationUtils.loadAnimation(this.getContext(), leftHanded ? R.anim.slide_out_right : R.anim.slide_out_left);
                animation.setDuration(450);
                view.startAnimation(animation);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {
                        view.setVisibility(GONE);
                        if (view instanceof PuzzleTutorialView) {
                            reset();
                        }
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            } else {
                view.setVisibility(GONE);
            }
        }
    }

    /**
     * stepNumber becomes 1-based for the counter and the last-step test. With 3 panels,
     * showStep(2) becomes 3, which equals the size, so only the start button remains; showStep(1)
     * becomes 2 and shows next, skip and previous.
     */
    private void showStep(int stepNumber) {
        if (stepNumber >= 0 && stepNumber < layouts.size()) {
            // Only step 0 hides the previous button; steps after the first show it below.
            if (stepNumber == 0) {
                hideView(previousButton, true);
            }
            stepNumber++;
            if (stepNumber == layouts.size()) {
                hideView(nextButton, false);
                hideView(previousButton, false);
                hideView(skipButton, false);
                showView(startButton, true);
            } else {
                showView(nextButton, true);
                showView(skipButton, true);
                hideView(startButton, false);
                if (stepNumber > 1) {
                    showView(previousButton, true);
                }
            }
            // Every panel is asked to slide out, but hideView ignores those already hidden.
            for (RelativeLayout layout : layouts) {
                hideView(layout, true);
            }
            // A single-panel tutorial leaves the counter label unchanged.
            if (layouts.size() > 1) {
                // The XX and YY placeholders in this resource are replaced by the 1-based step and
                // the panel count.
                String stepsMessage = getContext().getResources().getString(R.string.XX_of_YY).replace("XX", String.valueOf(stepNumber));
                stepLabel.setText(stepsMessage.replace("YY", String.valueOf(layouts.size())));
            }
            showView(layouts.get(stepNumber - 1), true);
            trackEvent("showTutorialStep", stepName(stepNumber - 1));
            // Converted back to zero-based for currentStep.
            currentStep = stepNumber - 1;
        } else {
            finishTutorial(true);
        }
    }

    /**
     * Only a hidden view is shown; it becomes VISIBLE at once and slides in from the handed side
     * over 450 ms.
     */
    private void showView(View view, boolean animate) {
        if (view.getVisibility() != VISIBLE) {
            if (animate) {
                Animation animation = AnimationUtils.loadAnimation(this.getContext(), leftHanded ? R.anim.slide_in_left : R.anim.slide_in_right);
                animation.setDuration(450);
                view.startAnimation(animation);
                view.setVisibility(VISIBLE);
            } else {
                view.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Restores the header and start-button texts because the one-step tip methods replace them.
     */
    public void reset() {
        this.setVisibility(GONE);
        dragPieceLayout.setVisibility(GONE);
        zoomPanLayout.setVisibility(GONE);
        tapRotateLayout.setVisibility(GONE);
        modeOptionsLayout.setVisibility(GONE);
        edgeFilterLayout.setVisibility(GONE);
        appSettingsLayout.setVisibility(GONE);
        puzzleSettingsLayout.setVisibility(GONE);
        previousButton.setVisibility(GONE);
        skipButton.setVisibility(GONE);
        startButton.setVisibility(GONE);
        nextButton.setVisibility(GONE);
        handDragImage.clearAnimation();
        handZoomImage.clearAnimation();
        handRotateImage.clearAnimation();
        handClickOptionsImage.clearAnimation();
        handClickEdgeImage.clearAnimation();
        handClickSettingsImage.clearAnimation();
        handClickSettingsAltImage.clearAnimation();
        headerLabel.setText(R.string.tutorial);
        startButton.setText(R.string.finish_tutorial);
    }

    /**
     * Reads handedness from attribute index 0 of StyleAttrs.custom_layout (default false) and
     * inflates the matching layout. It then binds the views and ends hidden through reset(). The
     * other methods use the views bound here.
     */
    protected void initViews(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        final TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, StyleAttrs.custom_layout, defStyleAttr,
                defStyleRes);
        this.leftHanded = typedArray.getBoolean(0, false);
        typedArray.recycle();
        if (leftHanded) {
            inflate(context, R.layout.puzzle_tutorial_left_handed_view, this);
        } else {
            inflate(context, R.layout.puzzle_tutorial_view, this);
        }
        dragPieceLayout = findViewById(R.id.pnlDragPieceToBoard);
        zoomPanLayout = findViewById(R.id.pnlZoomOrPanBoard);
        tapRotateLayout = findViewById(R.id.pnlTapToRotate);
        modeOptionsLayout = findViewById(R.id.pnlModeOptionsMenu);
        edgeFilterLayout = findViewById(R.id.pnlEdgeFilter);
        appSettingsLayout = findViewById(R.id.pnlAppSettingMenu);
        puzzleSettingsLayout = findViewById(R.id.pnlPuzzleSettingMenu);
        puzzleAreaHelper = findViewById(R.id.pnlPuzzleAreaHelper);
        headerLabel = findViewById(R.id.lblHeader);
        previousButton = findViewById(R.id.btnPreviousStep);
        skipButton = findViewById(R.id.btnSkipTutorial);
        startButton = findViewById(R.id.btnStartPlaying);
        nextButton = findViewById(R.id.btnNextStep);
        handDragImage = findViewById(R.id.imgHandDrag);
        handZoomImage = findViewById(R.id.imgHandZoomIn);
        handRotateImage = findViewById(R.id.imgHandRotate);
        handClickOptionsImage = findViewById(R.id.imgHandClickOptions);
        handClickEdgeImage = findViewById(R.id.imgHandClickEdge);
        handClickSettingsImage = findViewById(R.id.imgHandClickSettings);
        handClickSettingsAltImage = findViewById(R.id.imgHandClickSettingsAlt);
        stepLabel = findViewById(R.id.txtTutorialStep);
        previousButton.setOnClickListener(v -> previousStep());
        skipButton.setOnClickListener(v -> skipTutorial());
        startButton.setOnClickListener(v -> finishTutorial(false));
        nextButton.setOnClickListener(v -> nextStep());
        reset();
    }

    /**
     * While visible, a press pulses the current panel and so advances the step, at most once per
     * 1500 ms, and is consumed unless pass-through is on. Other actions, and all events while
     * hidden, return false.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.getVisibility() == VISIBLE) {
            int action = event.getAction();
            int code = action & MotionEvent.ACTION_MASK;
            if ((code == MotionEvent.ACTION_DOWN)) {
                long delta	= 1500;
                if ((new Date().getTime()-lastTouchTime)>delta) {
                    animateCurrentLayout();
                    lastTouchTime = new Date().getTime();
                }
                return touchEnabled;
            }

        }
        return false;
    }

    /**
     * With drag enabled, the steps are drag, then rotate and zoom if enabled, then edge filter,
     * mode options, puzzle settings and app settings. Without drag, only the rotate panel is
     * added, if enabled. Drag and zoom without rotation gives 6 steps, and an empty list just
     * resets.
     */
    public void startTutorial(boolean dragEnbaled, boolean rotationEnabled, boolean zoomEnabled, TutorialListener listener) {
        layouts = new ArrayList<>();
        this.listener = listener;
        if (dragEnbaled) {
            layouts.add(dragPieceLayout);
            if (rotationEnabled) layouts.add(tapRotateLayout);
            if (zoomEnabled) layouts.add(zoomPanLayout);
            layouts.add(edgeFilterLayout);
            layouts.add(modeOptionsLayout);
            layouts.add(puzzleSettingsLayout);
            layouts.add(appSettingsLayout);
        } else {
            if (rotationEnabled) layouts.add(tapRotateLayout);
        }
        if (layouts.size() > 0) {
            this.setVisibility(VISIBLE);
            startHandAnimations();
            showStep(0);
        } else {
            reset();
        }
    }

    /**
     * One-step tip showing the drag-piece panel. With a single panel, showStep(0) takes the
     * last-step branch, so only the relabeled start button appears.
     */
    public void startTutorialWithZoomTip(TutorialListener listener) {
        layouts = new ArrayList<>();
        this.listener = listener;
        layouts.add(dragPieceLayout);
        if (layouts.size() > 0) {
            headerLabel.setText(R.string.tutorial_tip);
            startButton.setText(R.string.ok_with_space);
            this.setVisibility(VISIBLE);
            startHandAnimations();
            showStep(0);
        } else {
            reset();
        }
    }

    /**
     * Same one-step tip flow, using the app-settings panel.
     */
    public void startSettingsTutorial(TutorialListener listener) {
        layouts = new ArrayList<>();
        this.listener = listener;
        layouts.add(appSettingsLayout);
        if (layouts.size() > 0) {
            headerLabel.setText(R.string.tutorial_tip);
            startButton.setText(R.string.ok_with_space);
            this.setVisibility(VISIBLE);
            startHandAnimations();
            showStep(0);
        } else {
            reset();
        }
    }

    /**
     * Sizes the puzzle-area helper to the area minus 20 px on each side. The margin goes on the
     * left, or on the right when left-handed; an area at left 40 with width 600 gives width 560
     * and a 60 px margin.
     */
    public void setPuzzleAreaFrame(Rect area) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) puzzleAreaHelper.getLayoutParams();
        int handedOffset = 20;
        params.width = area.width() - 2 * handedOffset;
        params.height = area.height();
        if (leftHanded) {
            params.setMargins(0, 0, area.left + handedOffset, 0);
        } else {
            params.setMargins(area.left + handedOffset, 0, 0, 0);
        }
        puzzleAreaHelper.setLayoutParams(params);
    }

    /**
     * One-step tip with the mode-options panel.
     */
    public void startModeOptionsTutorial(TutorialListener listener) {
        layouts = new ArrayList<>();
        this.listener = listener;
        layouts.add(modeOptionsLayout);
        if (layouts.size() > 0) {
            headerLabel.setText(R.string.tutorial_tip);
            startButton.setText(R.string.ok_with_space);
            this.setVisibility(VISIBLE);
            startHandAnimations();
            showStep(0);
        } else {
            reset();
        }
    }

    /**
     * One-step tip with the tap-to-rotate panel.
     */
    public void startTapToRotateTutorial(TutorialListener listener) {
        layouts = new ArrayList<>();
        this.listener = listener;
        layouts.add(tapRotateLayout);
        if (layouts.size() > 0) {
            headerLabel.setText(R.string.tutorial_tip);
            startButton.setText(R.string.ok_with_space);
            this.setVisibility(VISIBLE);
            startHandAnimations();
            showStep(0);
        } else {
            reset();
        }
    }

    /**
     * One-step tip with the zoom/pan panel.
     */
    public void startZoomPanTutorial(TutorialListener listener) {
        layouts = new ArrayList<>();
        this.listener = listener;
        layouts.add(zoomPanLayout);
        if (layouts.size() > 0) {
            headerLabel.setText(R.string.tutorial_tip);
            startButton.setText(R.string.ok_with_space);
            this.setVisibility(VISIBLE);
            startHandAnimations();
            showStep(0);
        } else {
            reset();
        }
    }

    /**
     * Both public constructors end here, passing a default style resource of 0 to initViews.
     */
    public PuzzleTutorialView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs, defStyleAttr, 0);
    }

    /**
     * Logs a named analytics event with a numeric value; the navigation actions here record
     * "button_click" with 50.
     */
    private void logClick(long value, String eventName) {
        Analytics.getInstance(this.getContext())
                .logEvent(eventName, value);
    }

    /**
     * With pass-through on, presses still pulse the panel, but onTouchEvent returns false for
     * them.
     */
    public void setTouchPassThrough(boolean passtouch) {
        this.touchEnabled = !passtouch;
    }

    /**
     * Notified from skipTutorial and finishTutorial before the overlay slides out.
     */
    public interface TutorialListener {
        void onSkip();

        void onFinish();
    }
}
