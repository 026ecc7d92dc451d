/*
 * Particle with position, velocity, size, RGBA colour and a lifetime counted in update calls. Each
 * update runs the subclass hook updateSub to adjust velocity, then moves by it, until count
 * reaches span. set copies another particle's state but restarts its age, and subclasses reshape
 * fading and size via getColor and getSize.
 */
package com.ralvivio.android.playing;

public class ParticleBase {
	protected Vector3 pos = new Vector3();//位置
	protected Vector3 vel = new Vector3();//速度
	protected float size = 1.f;
	protected float r = 1.f;
	protected float g = 1.f;
	protected float b = 1.f;
	protected float a = 1.f;
	/**
	 * span is the lifetime in update calls and count is the number of updates done so far.
	 */
	protected int span = 0;
	protected int count = 0;
	
	public void init(float px, float py, float pz, 
			float vx, float vy, float vz, 
			float size,
			float r, float g, float b, float a, 
			int sp) {
		pos.set(px, py, pz);
		vel.set(vx, vy, vz);
		this.size = size;
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
		this.span = sp;
		this.count = 0;
	}
	
	public void update() {
		if (isEnable()) {
			// The hook runs before moving, so a velocity change takes effect in the same tick.
			updateSub();
			pos.add(vel);
			
			++count;
		}
	}
	
	public void updateSub() {
		
	}
	
	/**
	 * Alive while count < span, so a span of 0 never moves.
	 */
	public boolean isEnable() {
		if (span > count) {
			return true;
		}
		return false;
	}
	
	public void remove() {
		// Ends the life at once by making span equal count.
		span = count = 0;
	}
	
	/**
	 * Float division giving age as a fraction of life, e.g. count 15 of span 60 gives 0.25.
	 */
	public float lifeRatio() {
		return (float)count / span;
	}
	
	public void set(ParticleBase val) {
		pos.set(val.pos);
		vel.set(val.vel);
		size = val.size;
		r = val.r;
		g = val.g;
		b = val.b;
		a = val.a;
		span = val.span;
		count = 0;//0秒目になる
	}
	
	/**
	 * col must hold at least four entries: red, green, blue, alpha.
	 */
	public void getColor(float[] col) {
		col[0] = r;
		col[1] = g;
		col[2] = b;
		col[3] = a;
	}
	
	public float getSize() {
		return this.size;
	}

	public ParticleBase clone() {
		ParticleBase clon = new ParticleBase();
		clon.set(this);
		return clon;
	}
}
