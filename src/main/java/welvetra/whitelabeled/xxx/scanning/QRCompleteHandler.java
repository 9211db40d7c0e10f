/*
 * Callback contract that receives a QR string together with a URL once a QR scan completes.
 */
package welvetra.whitelabeled.xxx.scanning;

public interface QRCompleteHandler {

	public void onQRComplete(final String qrString, final String url);

}
