package jp.co.obnonix.Geten;

/**
 * ムービー終了のリスナー
 * 
 */
public interface VideoListener {
	
	/**
	 * ムービー再生終了
	 */
	public void movieFinish();
	

}
