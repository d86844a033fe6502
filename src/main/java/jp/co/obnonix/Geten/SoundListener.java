package jp.co.obnonix.Geten;

/**
 * サウンドのリスナー
 *
 */
public interface SoundListener {
	
	/**
	 * サウンドが終了したときの処理
	 * @param soundHandle
	 */
	 public void soundDidFinishPlaying(final int soundHandle);
	
	 /**
	  *　アラームサウンドのフェードイン開始
	  * @param soundHandle
	  */
	public void soundInToSound(int soundHandle);
	/**
	 * アラームサウンドのフェードアウト開始
	 * @param soundHandle
	 */
	public void soundOutOfSound(int soundHandle);
	

}
