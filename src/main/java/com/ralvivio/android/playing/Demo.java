/*
 * Records and replays per-frame demo input (two lever axes, a flag and a wind vector) through a
 * three-state mode. beginRecord and beginPlay only work from STOP. pushRecord adds frames while
 * recording, and endRecord writes them to a file and returns to STOP. beginPlay loads a file, from
 * the file system when Define.DEVELOP is set or from app assets otherwise, and popPlay then hands
 * out frames in order.
 */
package com.ralvivio.android.playing;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class Demo {
	/**
	 * Inner class. endRecord and beginPlay store its fields one by one, not the object as a whole.
	 */
	public class Frame implements Serializable {
		private static final long serialVersionUID = 1L;
		public float leverLX;
		public float leverLY;
		public float leverRX;
		public float leverRY;
		public boolean id_up;
		public float windX;
		public float windY;
		public float windZ;
		public Frame() {}
		public Frame(float leverLX,
				float leverLY,
				float leverRX,
				float leverRY,
				boolean id_up,
				Vector3 wind) {
			this.leverLX = leverLX;
			this.leverLY = leverLY;
			this.leverRX = leverRX;
			this.leverRY = leverRY;
			this.id_up = id_up;
			// The wind is copied into three floats, so the frame does not keep the caller's
			// vector.
			this.windX = wind._x;
			this.windY = wind._y;
			this.windZ = wind._z;
		}
		public Frame(float leverLX,
				float leverLY,
				float leverRX,
				float leverRY,
				boolean id_up,
				float windX,
				float windY,
				float windZ) {
			this.leverLX = leverLX;
			this.leverLY = leverLY;
			this.leverRX = leverRX;
			this.leverRY = leverRY;
			this.id_up = id_up;
			this.windX = windX;
			this.windY = windY;
			this.windZ = windZ;
		}
	}
	enum MODE {STOP, PLAY, RECORD};
	private MODE mode;
	private Context context;
	private ArrayList<Frame> frames;
	private int curFrame;
	private String filename;

	public Demo(Context context) {
		this.context = context;
		frames = new ArrayList<Frame>();
		mode = MODE.STOP;
		curFrame = 0;
		filename = "";
	}
	
	public boolean isPlay() {
		return mode == MODE.PLAY;
	}
	public boolean isRecord() {
		return mode == MODE.RECORD;
	}
	public boolean isStop() {
		return mode == MODE.STOP;
	}

	public boolean beginRecord(String filename) {
		boolean ret = false;
		if(isStop()) {
			// Starting a recording throws away any frames already loaded or recorded.
			frames.clear();
			curFrame = 0;
			mode = MODE.RECORD;
			this.filename = filename;
			ret = true;
		}
		return ret;
	}
	public boolean pushRecord(float leverLX,
			float leverLY,
			float leverRX,
			float leverRY,
			boolean id_up,
			Vector3 wind) {
		// Outside RECORD this returns false. Otherwise it returns the result of ArrayList.add.
		if(!isRecord()) {
			return false;
		}
		else {
			return frames.add(new Frame(
					leverLX,
					leverLY,
					leverRX,
					leverRY,
					id_up,
					wind
					));
		}
	}
	public boolean endRecord() {
		boolean ret = false;
		if(isRecord()) {
			// Passing false truncates any existing file.
			try (FileOutputStream outFile = new FileOutputStream(this.filename, false);
					ObjectOutputStream outObj = new ObjectOutputStream(outFile)) {
				
				int size = frames.size();
				// The count comes first so beginPlay knows how many frames to read. The field
				// order below must match the read order in beginPlay exactly.
				outObj.writeInt(size);
				for(int i = 0; i < size; ++ i) {
					Frame f = frames.get(i);
					outObj.writeFloat(f.leverLX);
					outObj.writeFloat(f.leverLY);
					outObj.writeFloat(f.leverRX);
					outObj.writeFloat(f.leverRY);
					outObj.writeBoolean(f.id_up);
					outObj.writeFloat(f.windX);
					outObj.writeFloat(f.windY);
					outObj.writeFloat(f.windZ);
				}
			}
			catch(IOException e) {
				// On failure the mode stays RECORD and the frames are kept, so endRecord can be
				// called again.
				return ret;
			}
			mode = MODE.STOP;
			ret =  true;
		}
		return ret;
	}
	public boolean beginPlay(String filename) {
		boolean ret = false;

		if(!isStop()) {
			return ret;
		}
		
		try {
			InputStream inFile;
			if(Define.DEVELOP) {
				inFile = new FileInputStream(filename);
			}
			else {
				inFile = context.getResources().getAssets().open(filename);
			}
			// Listing inFile in the resource header closes it along with the ObjectInputStream.
			try (inFile; ObjectInputStream inObj = new ObjectInputStream(inFile)) {
				frames.clear();
				int size = inObj.readInt();
				for(int i = 0; i < size; ++ i) {
					// Java evaluates arguments left to right, so the reads follow the write order:
					// four floats, a boolean, then three floats.
					frames.add(new Frame(
							inObj.readFloat(),
							inObj.readFloat(),
							inObj.readFloat(),
							inObj.readFloat(),
							inObj.readBoolean(),
							inObj.readFloat(),
							inObj.readFloat(),
							inObj.readFloat()
							));
				}
			}
		}
		catch(IOException e) {
			// On an IOException the mode stays STOP and false is returned.
			return ret;
		}
		
		mode = MODE.PLAY;
		curFrame = 0;
		this.filename = filename;
		ret =  true;
		return ret;
	}
	public Frame popPlay() {
		if(isPlay() && curFrame < frames.size()) {
			// Returns the current frame and then advances. It gives null once the list is used up,
			// but the mode stays PLAY until endPlay is called.
			return frames.get(curFrame ++);
		}
		else {
			return null;
		}
	}
	public void endPlay() {
		if(isPlay()) {
			mode = MODE.STOP;
		}
	}
	/**
	 * Stopping a recording also writes it to its file through endRecord.
	 */
	public void stop() {
		if(isPlay()) {
			endPlay();
		}
		else if(isRecord()) {
			endRecord();
		}
	}
}
