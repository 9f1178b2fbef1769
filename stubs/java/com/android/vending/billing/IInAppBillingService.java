// Stands in for the Play Store's in-app billing AIDL interface (API version 3), with only the calls the
// app makes. Stub.asInterface accepts the in-process PlayBillingService binder; there is no remote proxy.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder from another process gives null here, where generated AIDL code returns a
         * proxy.
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface w_local = obj.queryLocalInterface(DESCRIPTOR);
            return (w_local instanceof IInAppBillingService) ? (IInAppBillingService) w_local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
