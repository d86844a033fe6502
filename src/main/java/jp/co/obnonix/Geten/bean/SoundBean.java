package jp.co.obnonix.Geten.bean;

import java.io.Serializable;

import jp.co.obnonix.Geten.com.LogUtiles;

/**
 * サウンドBEAN
 * サウンドプール用の変数。（同期処理の変数）
 *
 */
public class SoundBean implements Serializable{
	
	/**
	 * Version ID
	 */
	private static final long serialVersionUID = 6280425365326441833L;
	
	/**
	 * サウンドプレイヤーのタイプ
	 * 0:ステート用
	 * 1:PN用
	 * 以下予備
	 * 2:SE用 
	 * 3:イベントボイス用 
	 * 4:メインシーン用 
	 * 5:その他１ 
	 * 6:その他２ 
	 * 7:その他３
	 */
	private int pType;
	
	/**
	 * BGMファイルパス
	 */
	private String path;
	
	/**
	 * 音の大きさ
	 */
	private float vol;
	
	/**
	 * フェード開始までの時間
	 */
	private float fadeTime;
	
	/**
	 * ループ開始点
	 */
	private long loopStartFrame;
	
	/**
	 * ループ終了点
	 */
	private long loopEndFrame;
	
	/**
	 * ループフラグ
	 */
	private boolean loop;
	
	/**
	 * バッファをフレーム単位で管理しているか
	 */
	private boolean buffer;

	
	/**
	 * Stores every argument as given: pType is not held to the documented 0..7, and loopStartFrame
	 * is not checked against loopEndFrame. Fields form the serialized shape under the fixed
	 * serialVersionUID, so renaming one drops its value from older streams and retyping one makes
	 * them unreadable.
	 */
	public SoundBean(int pType, String path, float vol, float fadeTime,
			long loopStartFrame, long loopEndFrame, boolean loop, boolean buffer) {
		super();
		this.pType = pType;
		this.path = path;
		this.vol = vol;
		this.fadeTime = fadeTime;
		this.loopStartFrame = loopStartFrame;
		this.loopEndFrame = loopEndFrame;
		this.loop = loop;
		this.buffer = buffer;
		// Only construction logs. The setters below change fields without logging, so the log
		// shows the initial values, path included.
		LogUtiles.d("SoundBean",
		"pType:"+pType+"\n path:"+path+"\n vol:"+vol+"\n fadeTime:"+fadeTime+"\n loopStartFrame:"+loopStartFrame+"\n loopEndFrame:"+loopEndFrame+"\n loop:"+loop+"\n buffer:"+buffer);
	}


	/**
	 * @return the pType
	 */
	public int getpType() {
		return pType;
	}


	/**
	 * @param pType the pType to set
	 */
	public void setpType(int pType) {
		this.pType = pType;
	}


	/**
	 * @return the path
	 */
	public String getPath() {
		return path;
	}


	/**
	 * @param path the path to set
	 */
	public void setPath(String path) {
		this.path = path;
	}


	/**
	 * @return the vol
	 */
	public float getVol() {
		return vol;
	}


	/**
	 * @param vol the vol to set
	 */
	public void setVol(float vol) {
		this.vol = vol;
	}


	/**
	 * @return the fadeTime
	 */
	public float getFadeTime() {
		return fadeTime;
	}


	/**
	 * @param fadeTime the fadeTime to set
	 */
	public void setFadeTime(float fadeTime) {
		this.fadeTime = fadeTime;
	}


	/**
	 * @return the loopStartFrame
	 */
	public long getLoopStartFrame() {
		return loopStartFrame;
	}


	/**
	 * @param loopStartFrame the loopStartFrame to set
	 */
	public void setLoopStartFrame(long loopStartFrame) {
		this.loopStartFrame = loopStartFrame;
	}


	/**
	 * @return the loopEndFrame
	 */
	public long getLoopEndFrame() {
		return loopEndFrame;
	}


	/**
	 * @param loopEndFrame the loopEndFrame to set
	 */
	public void setLoopEndFrame(long loopEndFrame) {
		this.loopEndFrame = loopEndFrame;
	}


	/**
	 * @return the loop
	 */
	public boolean isLoop() {
		return loop;
	}


	/**
	 * @param loop the loop to set
	 */
	public void setLoop(boolean loop) {
		this.loop = loop;
	}


	/**
	 * @return the buffer
	 */
	public boolean isBuffer() {
		return buffer;
	}


	/**
	 * @param buffer the buffer to set
	 */
	public void setBuffer(boolean buffer) {
		this.buffer = buffer;
	}
}
