/*
 * Smoke-like particle whose velocity gains 0.002 upward and is then damped by 0.9 each tick. It
 * fades after the first quarter of its life.
 */
package com.ralvivio.android.playing;

public class ParticleBomb extends ParticleBase {
	public void set(ParticleBase val) {
		super.set(val);
	}
	
	@Override
	public void updateSub() {
		vel.add(0.f, 0.002f, 0.f);
		vel.mul(0.9f);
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
		float fSize = super.getSize();
		float p = lifeRatio();
		// Size grows linearly from half the base size to 1.5 times it: a ratio of 0 gives 0.5×,
		// 0.5 gives 1.0× and 1 gives 1.5×.
		return fSize * 0.5f * (2.f * p + 1.f);
	}

	@Override
	public ParticleBase clone() {
		ParticleBomb clon = new ParticleBomb();
		clon.set(this);
		return clon;
	}

}
