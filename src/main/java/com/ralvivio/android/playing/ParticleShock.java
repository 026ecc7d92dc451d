/*
 * Falling particle: each tick its velocity gains 0.005 downward and is damped by 0.98.
 */
package com.ralvivio.android.playing;

public class ParticleShock extends ParticleBase {
	public void set(ParticleBase val) {
		super.set(val);
	}

	@Override
	public void updateSub() {
		vel.add(0.f, -0.005f, 0.f);
		vel.mul(0.98f);
	}

	@Override
	public void getColor(float[] col) {
		super.getColor(col);
		float p = lifeRatio();
		final float RATIO = 0.5f;
		// Full alpha for the first half of life, then a linear fade, so at a ratio of 0.75 alpha
		// is halved.
		if (p > RATIO) {
			col[3] *= (1.0f - (p - RATIO)/(1.f - RATIO));
		}
	}

	@Override
	public float getSize() {
		return super.getSize();
	}

	@Override
	public ParticleBase clone() {
		ParticleShock clon = new ParticleShock();
		clon.set(this);
		return clon;
	}

}
