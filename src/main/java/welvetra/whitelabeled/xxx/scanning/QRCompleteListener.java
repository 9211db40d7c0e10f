/*
 * Contract for registering the QRCompleteHandler that receives QR completion callbacks.
 */
package welvetra.whitelabeled.xxx.scanning;

public interface QRCompleteListener {

	public void addCallbackListener(QRCompleteHandler qRCompleteHandler);
}
