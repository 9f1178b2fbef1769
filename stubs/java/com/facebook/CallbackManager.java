// Stands in for the Facebook SDK's CallbackManager: hands an activity result to the callback registered for its request code.
package com.facebook;

import android.content.Intent;
import android.util.SparseArray;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    interface Callback {
        void onActivityResult(int resultCode, Intent data);
    }

    class Factory {
        public static CallbackManager create() {
            return new Registry();
        }
    }

    class Registry implements CallbackManager {
        private final SparseArray<Callback> m_callbacks = new SparseArray<Callback>();

        public void registerCallback(int requestCode, Callback callback) {
            m_callbacks.put(requestCode, callback);
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            Callback w_callback = m_callbacks.get(requestCode);
            if (w_callback == null) {
                return false;
            }
            w_callback.onActivityResult(resultCode, data);
            return true;
        }
    }
}
