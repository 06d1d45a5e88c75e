// Stand-in for the Leonids particle library (com.plattysoft.leonids, not served): a small working
// ParticleSystem with the members the app calls, under the library's names.
package com.plattysoft.leonids;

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
 * Copies of one drawable fly out of a view's centre over the activity's content, each with a random
 * scale, speed, direction, rotation, rotation speed and acceleration, and fade out before their
 * time to live ends. emit sends a number of particles per second for a while; oneShot bursts a
 * number of them at once.
 */
public class ParticleSystem {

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
    private float minRotationSpeed = 0f, maxRotationSpeed = 0f;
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

    public ParticleSystem(Activity activity, int maxParticles, int drawableResId, long timeToLive) {
        this.activity = activity;
        this.maxParticles = Math.max(0, maxParticles);
        this.drawable = ContextCompat.getDrawable(activity, drawableResId);
        this.timeToLive = Math.max(1, timeToLive);
    }

    public ParticleSystem setScaleRange(float min, float max) { minScale = min; maxScale = max; return this; }

    /**
     * Speed range in pixels per millisecond.
     */
    public ParticleSystem setSpeedRange(float min, float max) { minSpeed = min; maxSpeed = max; return this; }

    /**
     * Speed range and the range of directions, in degrees clockwise from the right.
     */
    public ParticleSystem setSpeedModuleAndAngleRange(float minSpeed, float maxSpeed, int minAngle, int maxAngle) {
        setSpeedRange(minSpeed, maxSpeed);
        this.minAngle = minAngle;
        this.maxAngle = maxAngle;
        return this;
    }

    /**
     * Range of the initial rotation, in degrees.
     */
    public ParticleSystem setInitialRotationRange(int min, int max) { minRotation = min; maxRotation = max; return this; }

    /**
     * Range of the rotation speed, in degrees per second.
     */
    public ParticleSystem setRotationSpeedRange(float min, float max) { minRotationSpeed = min; maxRotationSpeed = max; return this; }

    /**
     * Acceleration in pixels per square millisecond, toward the given angle.
     */
    public ParticleSystem setAcceleration(float value, int angle) { acceleration = value; accelerationAngle = angle; return this; }

    /**
     * Particles fade out over the last duration milliseconds of their life.
     */
    public ParticleSystem setFadeOut(long duration, Interpolator interpolator) {
        fadeOutDuration = duration;
        fadeOutInterpolator = interpolator;
        return this;
    }

    /**
     * Emits particlesPerSecond from the view's centre for emittingTime milliseconds.
     */
    public void emit(View view, int particlesPerSecond, int emittingTime) {
        start(view, particlesPerSecond / 1000f, emittingTime, 0);
    }

    /**
     * Bursts numParticles from the view's centre at once.
     */
    public void oneShot(View view, int numParticles) {
        start(view, 0, 0, numParticles);
    }

    /**
     * Stops emitting; the particles in flight live on.
     */
    public void stopEmitting() { emitEnd = 0; }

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
        p.rotationSpeed = minRotationSpeed + random.nextFloat() * (maxRotationSpeed - minRotationSpeed);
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
            p.angle = p.rotation + p.rotationSpeed * age / 1000f;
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
        float x, y, vx, vy, scale, rotation, rotationSpeed, angle, alpha = 1f;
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
                canvas.rotate(p.angle);
                canvas.scale(p.scale, p.scale);
                drawable.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
                drawable.setAlpha((int) (255 * p.alpha));
                drawable.draw(canvas);
                canvas.restore();
            }
        }
    }
}
