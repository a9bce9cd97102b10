/*
 * Callback interface that receives a byte buffer and the count of bytes it holds.
 */
package cn.braverex.ucmap;

interface PageFinishedListener {
	public void getPageFinished(byte[] polling_data, int data_len);
}
