/*
 * Particle that keeps the base motion and size but fades alpha linearly to zero over the last
 * three quarters of its life, so at a life ratio of 0.625 alpha is halved.
 */
package com.ralvivio.android.playing;

public class ParticleAir extends ParticleBase {
	public void set(ParticleBase val) {
		super.set(val);
	}

	@Override
	public void getColor(float[] col) {
		super.getColor(col);
		float p = lifeRatio();
		if (p > 0.25f) {
			col[3] *= (1.0f - (p - 0.25f)/0.75f);
		}
	}

	@Override
	public float getSize() {
		return super.getSize();
	}

	@Override
	public ParticleBase clone() {
		ParticleAir clon = new ParticleAir();
		clon.set(this);
		return clon;
	}
}
