package effects;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Random;

/**
 * Small particle system: copies of one drawable fly out of a view's centre over the activity's
 * content, each with a random scale, speed, direction, rotation and acceleration, and fade out
 * before their time to live ends. startFrom emits a number of particles per second for a while;
 * startAt bursts a number of them at once. The second naming set (setScaleRange, setAlphaRange,
 * setRotationRange, setTiming, emit) is the same settings under the names its other callers use.
 */
public class FlareEffect {

    private final Activity activity;
    private final int maxParticles;
    private final Drawable drawable;
    private final long timeToLive;
    private final Random random = new Random();
    private final ArrayList<Particle> particles = new ArrayList<>();

    private float minScale = 1f, maxScale = 1f;
    private float minSpeed = 0f, maxSpeed = 0f;
    private int minAngle = 0, maxAngle = 360;
    private int minRotation = 0, maxRotation = 0;
    private float acceleration = 0f;
    private int accelerationAngle = 90;
    private long fadeOutDuration = 0;
    private Interpolator fadeOutInterpolator = new LinearInterpolator();

    private ParticleField field;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            update(SystemClock.uptimeMillis() - startTime);
            if (field != null) {
                handler.postDelayed(this, 16);
            }
        }
    };
    private long startTime;
    private float originX, originY;
    private long emitEnd;
    private float perMillisecond;
    private float emitted;
    private long lastTime;

    public FlareEffect(Activity activity, int maxParticles, int drawableResId, long timeToLive) {
        this.activity = activity;
        this.maxParticles = Math.max(0, maxParticles);
        this.drawable = ContextCompat.getDrawable(activity, drawableResId);
        this.timeToLive = Math.max(1, timeToLive);
    }

    public void setScale(float min, float max) { minScale = min; maxScale = max; }

    /**
     * Speed range in pixels per millisecond.
     */
    public void setSpeed(float min, float max) { minSpeed = min; maxSpeed = max; }

    /**
     * Speed range and the range of directions, in degrees clockwise from the right.
     */
    public void setOffsets(float minSpeed, float maxSpeed, int minAngle, int maxAngle) {
        setSpeed(minSpeed, maxSpeed);
        this.minAngle = minAngle;
        this.maxAngle = maxAngle;
    }

    /**
     * Range of the initial rotation, in degrees.
     */
    public void setRotation(int min, int max) { minRotation = min; maxRotation = max; }

    /**
     * Acceleration in pixels per square millisecond, toward the given angle.
     */
    public void setJitter(float value, int angle) { acceleration = value; accelerationAngle = angle; }

    /**
     * Particles fade out over the last duration milliseconds of their life.
     */
    public void setDuration(long duration, Interpolator interpolator) {
        fadeOutDuration = duration;
        fadeOutInterpolator = interpolator;
    }

    public void setScaleRange(float min, float max) { setScale(min, max); }

    public void setAlphaRange(float min, float max) { setSpeed(min, max); }

    public void setRotationRange(int min, int max) { setRotation(min, max); }

    public void setTiming(long duration, Interpolator interpolator) { setDuration(duration, interpolator); }

    /**
     * Emits particlesPerSecond from the view's centre for emittingTime milliseconds.
     */
    public void startFrom(View view, int particlesPerSecond, int emittingTime) {
        start(view, particlesPerSecond / 1000f, emittingTime, 0);
    }

    /**
     * Bursts numParticles from the view's centre at once.
     */
    public void startAt(View view, int numParticles) {
        start(view, 0, 0, numParticles);
    }

    public void emit(View view, int numParticles) { startAt(view, numParticles); }

    /**
     * Stops emitting; the particles in flight live on.
     */
    public void stop() { emitEnd = 0; }

    private void start(View view, float perMs, long emittingTime, int burst) {
        ViewGroup root = activity.findViewById(android.R.id.content);
        int[] location = new int[2], rootLocation = new int[2];
        view.getLocationInWindow(location);
        root.getLocationInWindow(rootLocation);
        originX = location[0] - rootLocation[0] + view.getWidth() / 2f;
        originY = location[1] - rootLocation[1] + view.getHeight() / 2f;
        perMillisecond = perMs;
        emitted = 0;
        if (field == null) {
            field = new ParticleField(activity);
            root.addView(field, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        handler.removeCallbacks(frame);
        startTime = SystemClock.uptimeMillis();
        lastTime = 0;
        emitEnd = emittingTime;
        particles.clear();
        for (int i = 0; i < burst && particles.size() < maxParticles; i++) {
            addParticle(0);
        }
        frame.run();
    }

    private void addParticle(long now) {
        Particle p = new Particle();
        double angle = Math.toRadians(minAngle + random.nextFloat() * (maxAngle - minAngle));
        float speed = minSpeed + random.nextFloat() * (maxSpeed - minSpeed);
        p.vx = (float) (speed * Math.cos(angle));
        p.vy = (float) (speed * Math.sin(angle));
        p.scale = minScale + random.nextFloat() * (maxScale - minScale);
        p.rotation = minRotation + random.nextFloat() * (maxRotation - minRotation);
        p.born = now;
        particles.add(p);
    }

    private void update(long now) {
        if (now < emitEnd && perMillisecond > 0) {
            emitted += (now - lastTime) * perMillisecond;
            while (emitted >= 1 && particles.size() < maxParticles) {
                addParticle(now);
                emitted--;
            }
        }
        lastTime = now;
        double ax = acceleration * Math.cos(Math.toRadians(accelerationAngle));
        double ay = acceleration * Math.sin(Math.toRadians(accelerationAngle));
        for (int i = particles.size() - 1; i >= 0; i--) {
            Particle p = particles.get(i);
            long age = now - p.born;
            if (age >= timeToLive) {
                particles.remove(i);
                continue;
            }
            p.x = (float) (originX + p.vx * age + ax * age * age / 2);
            p.y = (float) (originY + p.vy * age + ay * age * age / 2);
            long fadeStart = timeToLive - fadeOutDuration;
            p.alpha = age <= fadeStart ? 1f : 1f - fadeOutInterpolator.getInterpolation((age - fadeStart) / (float) Math.max(1, fadeOutDuration));
        }
        field.invalidate();
        if (particles.isEmpty() && now >= emitEnd) {
            finish();
        }
    }

    private void finish() {
        handler.removeCallbacks(frame);
        if (field != null && field.getParent() instanceof ViewGroup) {
            ((ViewGroup) field.getParent()).removeView(field);
        }
        field = null;
    }

    private static class Particle {
        float x, y, vx, vy, scale, rotation, alpha = 1f;
        long born;
    }

    /**
     * Transparent view over the content on which the particles are drawn.
     */
    private class ParticleField extends View {
        ParticleField(Activity activity) {
            super(activity);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (drawable == null) return;
            int w = drawable.getIntrinsicWidth(), h = drawable.getIntrinsicHeight();
            for (Particle p : particles) {
                canvas.save();
                canvas.translate(p.x, p.y);
                canvas.rotate(p.rotation);
                canvas.scale(p.scale, p.scale);
                drawable.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
                drawable.setAlpha((int) (255 * p.alpha));
                drawable.draw(canvas);
                canvas.restore();
            }
        }
    }
}
