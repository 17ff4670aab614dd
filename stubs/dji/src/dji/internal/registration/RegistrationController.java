// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.internal.registration;

import android.content.Context;

import dji.common.error.DJIError;

/**
 * The app registration is a licence check with the maker's servers. The stand-in has none to
 * ask, so it always refuses: RegistrationState.value stays as it is.
 */
public class RegistrationController {
    public interface RegistrationResultListener {
        void onRegisteredStateChanged(boolean registered, DJIError error);
    }

    public static final DJIError REFUSED = new DJIError("Registration refused: the SDK stand-in has no licence server");
    private RegistrationResultListener listener;

    public void init(Context context, RegistrationResultListener listener) { this.listener = listener; }
    public void register() { if (listener != null) listener.onRegisteredStateChanged(false, REFUSED); }
}
