/*
 * Callback pair through which GcmHelper reports a registration id or a failure.
 */
package welvetra.whitelabeled.xxx.gcm;

public interface OnGcmRegistrationListener {

	void onGcmRegistrationCompleted(String registrationId);

	void onGcmRegistrationFailed();
}
