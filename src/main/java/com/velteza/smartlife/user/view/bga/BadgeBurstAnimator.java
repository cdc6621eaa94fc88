/*
 * Turns a badge bitmap into a short particle burst: the constructor gives each particle a pixel
 * colour sampled from a 15 by 15 grid, plus a random size, arc and timing window. The animator
 * runs a value from 0 to 1.4 over 300 ms on an accelerating curve. DragBadgeView must call draw
 * each frame, and draw posts another invalidate so frames keep coming while the animator is
 * started.
 */
package com.velteza.smartlife.user.view.bga;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import java.util.Random;

public class BadgeBurstAnimator extends ValueAnimator {
	public static final int ANIM_DURATION = 300;
	private Rect bounds;
	private Rect invalidateRect;
	private Paint paint;
	private Particle[] particles;
	private DragBadgeView badgeView;

	private static final Interpolator accelerateInterpolator = new AccelerateInterpolator(0.6f);
	/**
	 * These are static, so every instance shares them, and each constructor overwrites them with
	 * dp values converted for its own view's context.
	 */
	private static float maxRadius ;
	private static float spread;
	private static float minRadius  ;
	private static float tinyRadius  ;

	public BadgeBurstAnimator(final DragBadgeView badgeView, Rect bounds, Bitmap bitmap) {
		super();
		setFloatValues(0, 1.4f);
		setDuration(ANIM_DURATION);
		setInterpolator(accelerateInterpolator);

		maxRadius = DensityUtils.dp2px(badgeView.getContext(), 5);
		spread = DensityUtils.dp2px(badgeView.getContext(), 20);
		minRadius = DensityUtils.dp2px(badgeView.getContext(), 2);
		tinyRadius = DensityUtils.dp2px(badgeView.getContext(), 1);

		paint = new Paint();
		this.badgeView = badgeView;
		this.bounds = bounds;
		// The repaint region grows the bounds by three times their width and height on each side,
		// so a 20 by 20 badge repaints a 140 by 140 area.
		invalidateRect = new Rect (
				this.bounds.left - this.bounds.width () * 3, this.bounds.top - this.bounds.height() * 3,
				this.bounds.right + this.bounds.width() * 3, this.bounds.bottom + this.bounds.height() * 3
		);

		int partLen = 15;
		particles = new Particle[partLen * partLen];
		Random random = new Random(System.currentTimeMillis());

		// Dividing by partLen + 2 and sampling from index 1 skips the outer strip: a 34 px wide
		// bitmap gives partWidth 2 and sampled columns 2 to 30, while a bitmap narrower than 17 px
		// gives 0, so every sample reads column 0.
		int partWidth = bitmap.getWidth() / (partLen + 2);
		int partHeight = bitmap.getHeight() / (partLen + 2);
		for (int row = 0; row < partLen; ++row) {
			for (int col = 0; col < partLen; ++col) {
				particles[row * partLen + col] = createParticle(
						bitmap.getPixel((col + 1) * partWidth, (row + 1) * partHeight),
						random
				);
			}
		}
	}

	private Particle createParticle(int color, Random random) {
		Particle particle = new Particle();

		particle.color = color;
		particle.radius = minRadius;

		// About one particle in five ends between minRadius and maxRadius, and the rest end
		// between tinyRadius and minRadius, so they shrink as they fly.
		if (random.nextFloat() < 0.2f) {
			particle.maxRadius = minRadius + (maxRadius - minRadius) * random.nextFloat();
		} else {
			particle.maxRadius = tinyRadius + (minRadius - tinyRadius) * random.nextFloat();
		}

		float rand = random.nextFloat();
		particle.peakHeight = bounds.height() * (0.2f + 0.18f * random.nextFloat());
		particle.peakHeight = rand < 0.2f ? particle.peakHeight : particle.peakHeight + particle.peakHeight * 0.2f *
				random.nextFloat();

		particle.spanX = bounds.height() * (random.nextFloat() - 0.5f) * 1.8f;
		// The same rand picks a band: below 0.2 keeps the full span and an unraised peak, 0.2 to
		// 0.8 uses 60 percent of the span, and above 0.8 uses 30 percent.
		particle.spanX = (rand < 0.2f ? particle.spanX : rand < 0.8f ? particle.spanX * 0.6f : particle.spanX * 0.3f);

		particle.linearCoeff = 4 * particle.peakHeight / particle.spanX;
		particle.quadCoeff = -particle.linearCoeff / particle.spanX;

		// The jitter of up to half of spread either way is centred half the badge width right of
		// its centre, which is its right edge.
		particle.originX = bounds.centerX() + spread * (random.nextFloat() - 0.5f) + bounds.width() / 2;
		particle.x = particle.originX;
		particle.originY = bounds.centerY() + spread * (random.nextFloat() - 0.5f);
		particle.y = particle.originY;

		particle.startOffset = 0.14f * random.nextFloat();
		particle.endOffset = 0.4f * random.nextFloat();
		particle.alpha = 1.0f;

		return particle;
	}

	public void draw(Canvas canvas) {
		if (isStarted()) {
			for (Particle particle : particles) {
				particle.advance((Float) getAnimatedValue());
				if (particle.alpha > 0f) {
					paint.setColor(particle.color);
					// The sampled pixel's own alpha is scaled by the fade, and setAlpha must come
					// after setColor because setColor replaces the alpha.
					paint.setAlpha((int) (Color.alpha(particle.color) * particle.alpha));
					canvas.drawCircle(particle.x, particle.y, particle.radius, paint);
				}
			}
			invalidateBadge();
		}
	}

	@Override
	public void start() {
		super.start();
		invalidateBadge();
	}

	private void invalidateBadge() {
		badgeView.postInvalidate(invalidateRect.left, invalidateRect.top, invalidateRect.right, invalidateRect.bottom);
	}

	private class Particle {
		float radius;
		float alpha;
		float originX;
		float originY;
		float x;
		float y;
		int color;

		float spanX;
		float peakHeight;
		float quadCoeff;
		float linearCoeff;

		float maxRadius;

		float startOffset;
		float endOffset;

		public void advance(float value) {
			float normalizedYScale = 1.4f;
			float normalizedValue = value / normalizedYScale;

			// The value is mapped back to 0..1, and outside the particle's window, which opens up
			// to 0.14 late and closes up to 0.4 early, the particle is hidden.
			if (normalizedValue < startOffset || normalizedValue > 1f - endOffset) {
				alpha = 0f;
				return;
			}

			normalizedValue = (normalizedValue - startOffset) / (1f - startOffset - endOffset);
			float realValue = normalizedValue * normalizedYScale;

			float alphaNormalizedValue = (normalizedValue - 0.7f) / 0.3f;
			alpha = 1f - (normalizedValue < 0.7f ? 0f : alphaNormalizedValue);
			x = originX + spanX * realValue;
			// parabolic flight path relative to the horizontal offset
			y = (float) (originY - quadCoeff * Math.pow(spanX * realValue, 2)) - linearCoeff * (spanX * realValue);
			radius = minRadius + (maxRadius - minRadius) * realValue;
		}
	}
}
