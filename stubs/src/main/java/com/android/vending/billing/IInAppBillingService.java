/*
 * STAND-IN for the Google Play in-app billing service interface (AIDL version 3, normally generated
 * from IInAppBillingService.aidl); only the calls this project makes. A real store is never
 * reached: a binder from another process gets a proxy that answers every call with
 * RESPONSE_CODE 3 (BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE), i.e. unpaid. A service in this
 * process (a test's own Stub subclass) is used as it is.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            return new Unavailable(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** Billing unavailable for every call. */
        private static final class Unavailable implements IInAppBillingService {
            private static final int BILLING_UNAVAILABLE = 3;
            private final IBinder remote;

            Unavailable(IBinder remote) {
                this.remote = remote;
            }

            private static Bundle unavailable() {
                Bundle b = new Bundle();
                b.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
                return b;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                return unavailable();
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                    String developerPayload) {
                return unavailable();
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type,
                    String continuationToken) {
                return unavailable();
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }
        }
    }
}
