package com.ralvivio.android.playing;

import java.util.HashMap;

/**
 * Keeps the GL texture id made for each resource id.
 */
public class TextureManager {
	private static HashMap<Integer, Integer> textures = new HashMap<Integer, Integer>();
	
	public static final void addTexture(int resId, int texId) {
		textures.put(resId, texId);
	}
}
