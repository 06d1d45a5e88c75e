/*
 * A popup menu container that draws a rounded speech-bubble background, with a small pointer aimed
 * at an anchor view and a blurred drop shadow. showNear measures the anchor against the parent and
 * picks the vertical side and horizontal direction. It fills anchorRect, menuRect and pointerRect
 * and passes the position to showAt. showAt sets the inner holder's margins and posts show after a
 * delay. dispatchDraw reads those rectangles to paint the bubble under the menu items. A touch
 * down outside the inner holder fades the menu out.
 */
package tek.games.net.jigsawpuzzle.ui.components.menuLayout;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import app.util.Utility;

import tek.games.net.jigsawpuzzle.R;

import analytics.Analytics;

public class MenuLayout extends FrameLayout {

	private FrameLayout outerHolder;
	private RelativeLayout innerHolder;

	/**
	 * Runs delayed show calls; its queue is cleared in onDetachedFromWindow.
	 */
	private Handler handler = new Handler();

	/**
	 * These dip defaults are replaced by pixel values in initPaints, which showNear calls before
	 * positioning.
	 */
	private int pointerSize = 20; // dips

	private int cornerRadius = 11; // dips

	private int strokeWidth = 2; // dips

	private int shadowOffset = 5; // dips

	private Paint fillPaint = new Paint();

	private Paint strokePaint = new Paint();

	private Paint shadowPaint = new Paint();

	/**
	 * True when the anchor's centre is in the upper half of the parent; the menu then opens below
	 * it with the pointer on its top edge.
	 */
	private boolean showBelow = false;

	/**
	 * True when the anchor's centre is in the left half of the parent; the shadow then falls to
	 * the right.
	 */
	private boolean openRight = false;

	/**
	 * Set by showNear in parent-relative pixels and read by dispatchDraw; while anchorRect is
	 * empty, no bubble is drawn.
	 */
	private Rect anchorRect = new Rect();

	private Rect menuRect = new Rect();

	private Rect pointerRect = new Rect();

	/**
	 * Rebuilt on every showNear. The stroke gets one pixel more than 2 dips, and the shadow is
	 * black at alpha 75 of 255 with a blur radius of 10.
	 */
	private void initPaints(){
		try{
			pointerSize = Utility.dpToPx
					(this.getContext(), 20);
			cornerRadius = Utility.dpToPx
					(this.getContext(), 11);
			strokeWidth = Utility.dpToPx
					(this.getContext(), 2)+1;
			shadowOffset = Utility.dpToPx
					(this.getContext(), 5);

			fillPaint = new Paint();
			fillPaint.setAntiAlias(true);
			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setColor(ContextCompat.getColor
					(this.getContext(), R.color.floating_frame_end_color_darker));

			strokePaint = new Paint();
			strokePaint.setAntiAlias(true);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setColor(ContextCompat.getColor
					(this.getContext(), R.color.floating_frame_stroke_color_darker));
			strokePaint.setStrokeWidth(strokeWidth);

			shadowPaint = new Paint();
			shadowPaint.setAntiAlias(true);
			shadowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			shadowPaint.setColor(Color.argb(75,0,0,0));
			shadowPaint.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL));
		}catch(Exception e){
			Utility.reportException(e);
		}

	}

	/**
	 * Compares raw screen coordinates against the view's on-screen bounds, with the edges counted
	 * as inside.
	 */
	private boolean isTouchInside(View anchorView, int evtX, int evtY){
		int[] anchorLocation = new int[2];
		anchorView.getLocationOnScreen(anchorLocation);

		int x = anchorLocation[0];
		int y = anchorLocation[1];
		int w = anchorView.getWidth();
		int h = anchorView.getHeight();

		boolean touchInsideV = evtX >= x && evtX <= x + w;
		boolean touchInsideH = evtY >= y && evtY <= y + h;

		return touchInsideV && touchInsideH;
	}

	/**
	 * Logs the event through Analytics at once; delay is only passed along as the logged value,
	 * and nothing is scheduled.
	 */
	private void postVisibilityEvent(long delay, final String eventName){
		Analytics.getInstance(this.getContext())
        .logEvent(eventName, delay);
	}

	public MenuLayout(Context context, AttributeSet attrs) {
	    this(context, attrs, 0);
	}

	public MenuLayout(Context context, AttributeSet attrs, int defStyle){
	    super(context, attrs, defStyle);
	    init(context, attrs, defStyle, 0);
	}

	/**
	 * innerHolder is null while init inflates the layout, so the inflated views land in this
	 * frame. Once it is found, every later child, including those declared inside this view in
	 * XML, goes into innerHolder.
	 */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params){
		if(innerHolder == null){
			super.addView(child, index, params);
		}else{ // contain menu items in inner container
			innerHolder.addView(child, index, params);
		}
	}

	/**
	 * Does nothing if already visible. Without outerHolder it hides instead of showing. The
	 * fade-in runs on outerHolder for 200 ms.
	 */
	private void show(
			final boolean animate,
			final boolean postEvent){
		try{
			if(this.getVisibility() == View.VISIBLE){
				return;
			}
			if(outerHolder != null){
				if(animate){
					this.setVisibility(View.VISIBLE);
					AlphaAnimation ani = new AlphaAnimation(0f,1f);
					ani.setDuration(200);
					outerHolder.startAnimation(ani);
				}else{
					this.setVisibility(View.VISIBLE);
				}
				if(postEvent){
					postVisibilityEvent(25l, "arc_menu_visibility_changed");
				}
			}else{
				hide(false,false);
			}
		}catch(Exception ex){
			Utility.reportException(ex);
		}
	}

	/**
	 * Does nothing if already gone. The animated path leaves the view visible during the 150 ms
	 * fade, then calls itself without animation, which sets GONE and clears animations. The event
	 * is logged when the fade starts.
	 */
	public void hide(
			final boolean animate,
			final boolean postEvent){
		try{
			if(this.getVisibility() == View.GONE){
				return;
			}
			if(outerHolder != null){
				if(animate){
					AlphaAnimation ani = new AlphaAnimation(1f,0f);
					ani.setDuration(150);
					outerHolder.startAnimation(ani);
					ani.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {

						}
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						@Override
						public void onAnimationEnd(Animation animation) {
							hide(false,false);
						}
					});
				}else{
					this.setVisibility(View.GONE);
					outerHolder.clearAnimation();
					this.clearAnimation();
				}
				if(postEvent){
					postVisibilityEvent(0l, "arc_menu_visibility_changed");
				}
			}else{
				this.setVisibility(View.GONE);
				this.clearAnimation();
			}
		}catch(Exception ex){
			Utility.reportException(ex);
		}
	}

	/**
	 * Inflates menu_layout before looking up both holders, so they exist before addView reroutes
	 * children. The view starts hidden and appears only through showAt or showNear.
	 */
	protected void init(Context context, AttributeSet attrs, int defStyle, int defaultLayout) {
		// Inflate the view from the layout resource.
		inflate(context, R.layout.menu_layout, this);

		outerHolder = findViewById(R.id.outer_menu_holder);
		innerHolder = findViewById(R.id.inner_menu_holder);
		// shadowPaint relies on BlurMaskFilter, which older hardware-accelerated canvases ignore.
		try {
			// use a software layer for drawing
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} catch (Exception e) {
			Utility.reportException(e);
		}

		this.hide(false,false);
	}

	@Override
	protected void dispatchDraw(Canvas canvas){
		try {
			if (getVisibility() == View.VISIBLE
					&& anchorRect != null && anchorRect.width() > 0) {

				Path path = new Path();
				path.setFillType(Path.FillType.EVEN_ODD);
				if (showBelow) {
					// begin menu's top right corner, going clockwise.
					Point topRightStart = new Point(
							menuRect.right - cornerRadius, // x
							menuRect.top // y
							);

					Point topRightEnd = new Point(
							menuRect.right, // x
							menuRect.top + cornerRadius // y
							);

					Point bottomRightStart = new Point(
							menuRect.right, // x
							menuRect.bottom - cornerRadius // y
							);

					Point bottomRightEnd = new Point(
							menuRect.right - cornerRadius, // x
							menuRect.bottom // y
							);
					Point bottomLeftStart = new Point(
							menuRect.left + cornerRadius, // x
							menuRect.bottom // y
							);

					Point bottomLeftEnd = new Point(
							menuRect.left, // x
							menuRect.bottom - cornerRadius // y
							);

					Point topLeftStart = new Point(
							menuRect.left, // x
							menuRect.top + cornerRadius // y
							);

					Point topLeftEnd = new Point(
							menuRect.left + cornerRadius, // x
							menuRect.top // y
							);

					// Along the top edge, the outline detours from pointerRect.left up to the tip
					// and back down at pointerRect.right before closing at the top-right corner.
					Point pointerStart = new Point(
							pointerRect.left, // x
							menuRect.top // y
							);

					Point pointerLeft = new Point(
							pointerRect.centerX() - (cornerRadius / 3), // x
							pointerRect.top + (cornerRadius / 5) // y
							);

					Point pointerTop = new Point(
							pointerRect.centerX(), // x
							pointerRect.top // y
							);

					Point pointerRight = new Point(
							pointerRect.centerX() + (cornerRadius / 3), // x
							pointerRect.top + (cornerRadius / 5) // y
							);

					Point pointerEnd = new Point(
							pointerRect.right, // x
							menuRect.top // y
							);

					path.moveTo(topRightStart.x, topRightStart.y);
					///////////// top right corner start ////////////////
					path.arcTo(
							new RectF(
									topRightStart.x, // left
									topRightStart.y, // top
									topRightEnd.x, // right
									topRightEnd.y), // bottom
							-90f, 90f);
					///////////// top right corner end //////////////////

					path.lineTo(bottomRightStart.x, bottomRightStart.y);
					///////////// bottom right corner start /////////////
					path.arcTo(
							new RectF(
									bottomRightEnd.x, // left
									bottomRightStart.y, // top
									bottomRightStart.x, // right
									bottomRightEnd.y), // bottom
							0f, 90f);
					///////////// bottom right corner end ///////////////

					path.lineTo(bottomLeftStart.x, bottomLeftStart.y);
					///////////// bottom left corner start //////////////
					path.arcTo(
							new RectF(
									bottomLeftEnd.x, // left
									bottomLeftEnd.y, // top
									bottomLeftStart.x, // right
									bottomLeftStart.y), // bottom
							90f, 90f);
					///////////// get bottom left corner end ////////////

					path.lineTo(topLeftStart.x, topLeftStart.y);
					///////////// top left corner start /////////////////
					path.arcTo(
							new RectF(
									topLeftStart.x, // left
									topLeftEnd.y, // top
									topLeftEnd.x, // right
									topLeftStart.y), // bottom
							180f, 90f);
					///////////// top left corner end ///////////////////
					path.lineTo(pointerStart.x, pointerStart.y);

					path.lineTo(pointerLeft.x, pointerLeft.y);

					// The 245 to 290 degree sweep crosses the top of an ellipse that is 2 times
					// cornerRadius/3 wide, rounding the upward tip.
					path.arcTo(
							new RectF(
									pointerLeft.x,
									pointerTop.y,
									pointerRight.x,
									pointerRight.y),
							245f, 45f);

					path.lineTo(pointerRight.x, pointerRight.y);

					path.lineTo(pointerEnd.x, pointerEnd.y);

					path.lineTo(topRightStart.x, topRightStart.y);
					path.close();
				} else { // draw to top direction
					// begin menu's bottom left corner, going clockwise.
					Point bottomLeftStart = new Point(
							menuRect.left + cornerRadius, // x
							menuRect.bottom // y
							);

					Point bottomLeftEnd = new Point(
							menuRect.left, // x
							menuRect.bottom - cornerRadius // y
							);

					Point topLeftStart = new Point(
							menuRect.left, // x
							menuRect.top + cornerRadius // y
							);

					Point topLeftEnd = new Point(
							menuRect.left + cornerRadius, // x
							menuRect.top // y
							);
					Point topRightStart = new Point(
							menuRect.right - cornerRadius, // x
							menuRect.top // y
							);

					Point topRightEnd = new Point(
							menuRect.right, // x
							menuRect.top + cornerRadius // y
							);

					Point bottomRightStart = new Point(
							menuRect.right, // x
							menuRect.bottom - cornerRadius // y
							);

					Point bottomRightEnd = new Point(
							menuRect.right - cornerRadius, // x
							menuRect.bottom // y
							);

					// Going clockwise, the bottom edge runs right to left, so the notch starts at
					// pointerRect.right; pointerTop is the lowest point, at pointerRect.bottom.
					Point pointerStart = new Point(
							pointerRect.right, // x
							menuRect.bottom // y
							);

					Point pointerLeft = new Point(
							pointerRect.centerX() + (cornerRadius / 3), // x
							pointerRect.bottom - (cornerRadius / 5) // y
							);

					Point pointerTop = new Point(
							pointerRect.centerX(), // x
							pointerRect.bottom // y
							);

					Point pointerRight = new Point(
							pointerRect.centerX() - (cornerRadius / 3), // x
							pointerRect.bottom - (cornerRadius / 5) // y
							);

					Point pointerEnd = new Point(
							pointerRect.left, // x
							menuRect.bottom // y
							);

					path.moveTo(bottomLeftStart.x, bottomLeftStart.y);

					///////////// bottom left corner start //////////////
					path.arcTo(
							new RectF(
									bottomLeftEnd.x, // left
									bottomLeftEnd.y, // top
									bottomLeftStart.x, // right
									bottomLeftStart.y), // bottom
							90f, 90f);
					///////////// get bottom left corner end ////////////

					path.lineTo(topLeftStart.x, topLeftStart.y);
					///////////// top left corner start /////////////////
					path.arcTo(
							new RectF(
									topLeftStart.x, // left
									topLeftEnd.y, // top
									topLeftEnd.x, // right
									topLeftStart.y), // bottom
							180f, 90f);
					///////////// top left corner end ///////////////////

					path.lineTo(topRightStart.x, topRightStart.y);
					///////////// top right corner start /////////////////
					path.arcTo(
							new RectF(
									topRightStart.x, // left
									topRightStart.y, // top
									topRightEnd.x, // right
									topRightEnd.y), // bottom
							-90f, 90f);
					///////////// top right corner end ///////////////////

					path.lineTo(bottomRightStart.x, bottomRightStart.y);
					///////////// bottom right corner start /////////////
					path.arcTo(
							new RectF(
									bottomRightEnd.x, // left
									bottomRightStart.y, // top
									bottomRightStart.x, // right
									bottomRightEnd.y), // bottom
							0f, 90f);
					///////////// bottom right corner end /////////////


					path.lineTo(pointerStart.x, pointerStart.y);

					path.lineTo(pointerLeft.x, pointerLeft.y);

					// The 65 to 110 degree sweep crosses the bottom of its ellipse, rounding the
					// downward tip.
					path.arcTo(
							new RectF(
									pointerRight.x,
									pointerLeft.y,
									pointerLeft.x,
									pointerTop.y),
							65f, 45f);

					path.lineTo(pointerRight.x, pointerRight.y);

					path.lineTo(pointerEnd.x, pointerEnd.y);

					path.lineTo(bottomLeftStart.x, bottomLeftStart.y);
					path.close();
				}
				// The shadow shifts down and toward the side the menu opens to; the path is
				// shifted back before fill and stroke.
				int x = shadowOffset;
				int y = shadowOffset;
				if (!openRight) {
					x *= -1;
				} else {
					x *= 1;
				}
				path.offset(x, y);
				canvas.drawPath(path, shadowPaint);
				path.offset(x * -1, y * -1);
				canvas.drawPath(path, fillPaint);
				canvas.drawPath(path, strokePaint);
			}
			super.dispatchDraw(canvas);
		} catch (Exception ex) {
			Utility.reportException(ex);
		}
	}

	/**
	 * Returns silently unless the view has a parent and innerHolder has a first child. The menu
	 * size is that child's declared layout width and height plus 5 dp padding on each side. The
	 * child therefore needs fixed pixel sizes, since MATCH_PARENT and WRAP_CONTENT are negative
	 * constants.
	 */
	public void showNear(final View anchor, long delay, final boolean animate, final boolean postEvent){
		if(this.getParent() == null){
			return;
		}
		if(innerHolder == null){
			return;
		}
		if(innerHolder.getChildAt(0) == null){
			return;
		}

		initPaints();
		int padding = Utility.dpToPx(this.getContext(), 5);
		final int menuWidth = innerHolder.getChildAt(0).getLayoutParams().width + padding * 2;
		final int menuHeight = innerHolder.getChildAt(0).getLayoutParams().height + padding * 2;
		int x = 0, y = 0;
		Rect parentRect = new Rect();
		anchor.getGlobalVisibleRect(anchorRect);
		((View) this.getParent()).getGlobalVisibleRect(parentRect);
		// Both rects move into parent-relative coordinates with the parent starting at 0,0, so
		// menuRect and pointerRect share that origin.
		anchorRect.offset(-parentRect.left, -parentRect.top);
		parentRect.offset(-parentRect.left, -parentRect.top);

		showBelow = anchorRect.centerY() < parentRect.centerY();
		openRight = anchorRect.centerX() < parentRect.centerX();
		if (showBelow && !openRight) {
			// show at bottom-left
			y = anchorRect.bottom + padding;
			x = anchorRect.right - menuWidth - padding;

			// A menu left of the right-flush position moves halfway toward it: parent 1000, menu
			// 400, padding 10 and anchor right 700 give x 290 and limit 590, so x becomes 440.
			if (x < parentRect.right - menuWidth - padding) {
				x = ((parentRect.right - menuWidth - padding) + x) / 2;
			}
		} else if (showBelow && openRight) {
			// show at bottom-right
			y = anchorRect.bottom + padding;
			// Start at the parent's left padding and move halfway toward anchorRect.left +
			// padding: anchor left 100 with padding 10 gives (10 + 110) / 2 = 60.
			x = parentRect.left + padding;

			if (x < anchorRect.left + padding){
				x = (x + (anchorRect.left + padding))/2;
			}
		}else if(!showBelow && !openRight){
			// show at top-left
			y = anchorRect.top - menuHeight - padding;
			x = anchorRect.right - menuWidth - padding;

			// Same horizontal rule as bottom-left, with the menu placed above the anchor.
			if (x < parentRect.right - menuWidth - padding){
				x = (x + (parentRect.right - menuWidth - padding)) / 2;
			}

		}else if(!showBelow && openRight){
			// show at top-right
			y = anchorRect.top - menuHeight - padding;
			x = parentRect.left + padding;

			if (x < anchorRect.left + padding){
				x = (x + (anchorRect.left + padding)) / 2;
			}
		}
		menuRect = new Rect(
				x,
				y,
				menuWidth+x,
				menuHeight+y);

		// The pointer starts centred on the anchor. When opening right, it moves to maxXLimit if
		// px is below menuRect.left - pointerSize/2 + 2 * cornerRadius. When opening left, it
		// moves to minXLimit if px + cornerRadius passes maxXLimit.
		int px = anchorRect.centerX() - pointerSize / 2;
		int py = menuRect.top - pointerSize / 2;

		if (openRight) {
			int minXLimit = (menuRect.left - (pointerSize / 2));
			int maxXLimit = ((anchorRect.right - (pointerSize / 2)) - cornerRadius);
			if (px - cornerRadius < minXLimit + cornerRadius) {
				px = maxXLimit;
			}
		} else {
			int minXLimit = (anchorRect.left - (pointerSize / 2)) + cornerRadius;
			int maxXLimit = (menuRect.right - (pointerSize / 2)) - cornerRadius;
			if (px + cornerRadius > maxXLimit) {
				px = minXLimit;
			}
		}
		// Above the anchor, the pointer straddles the menu's bottom edge instead.
		if (!showBelow) {
			py = menuRect.bottom - pointerSize / 2;
		}
		pointerRect = new Rect(
				px,
				py,
				px + pointerSize,
				py + pointerSize);
		showAt(x,y,delay,animate,postEvent);
	}

	/**
	 * Hides first without animation so show's already-visible check does not skip it.
	 * innerHolder's layout params must be FrameLayout.LayoutParams, otherwise the cast fails into
	 * the catch. show then runs after delay milliseconds.
	 */
	public void showAt(int x, int y, long delay, final boolean animate, final boolean postEvent){
		try{
			hide(false,false);
			FrameLayout.LayoutParams params =
							(FrameLayout.LayoutParams) innerHolder.getLayoutParams();
			params.setMargins(x,y,0,0);
			innerHolder.setLayoutParams(params);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					show(animate,postEvent);
				}
			}, delay);
		}catch(Exception ex){
			Utility.reportException(ex);
		}
	}

	/**
	 * Drops pending show callbacks so a delayed show cannot run after detachment.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if(handler != null){
			handler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * Acts only while visible. A press outside innerHolder starts the animated hide and is
	 * consumed. Any other event is consumed only when it falls inside innerHolder, using the same
	 * raw screen coordinates.
	 */
	@Override
    public boolean onTouchEvent(MotionEvent event){
		if(this.getVisibility() == VISIBLE){
			if( (event.getAction()&MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN){
				if(innerHolder != null && !isTouchInside(
							innerHolder,
							(int)event.getRawX(),
							(int)event.getRawY())){

					hide(true,true);
					// we have done our job, consume everything

					return true;
				}
			}
			if(innerHolder != null){
				if(isTouchInside(innerHolder, (int)event.getRawX(), (int)event.getRawY())){
					return true;
				}else{
					return false;
				}
			}
		}
		return false;
	}
}
