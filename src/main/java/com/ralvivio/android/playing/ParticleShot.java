package com.ralvivio.android.playing;

/**
 * A shot particle that carries the id of the player who fired it.
 */
public class ParticleShot extends ParticleBase {
	private int id = 0;//撃ったプレイヤーのID
	
	public void setId(int id) {
		this.id = id;
	}
	
	public int getId() {
		return id;
	}
	
	@Override
	public void set(ParticleBase val) {
		super.set(val);
		if (val instanceof ParticleShot) {
			id = ((ParticleShot)val).id;
		}
	}

	@Override
	public ParticleBase clone() {
		ParticleShot clon = new ParticleShot();
		clon.set(this);
		return clon;
	}
}
