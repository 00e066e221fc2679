// Stand-in for com.android.vending.billing.IMarketBillingService, the AIDL interface of the
// Android Market's in-app billing (v1) service, as aidl generates it but for a binder in this
// process only (no cross-process proxy).
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface {

    /** Base of a service implementation; asInterface turns a bound binder back into it. */
    public static abstract class Stub extends Binder implements IMarketBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The interface of a bound binder, or null when the binder holds none. */
        public static IMarketBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IMarketBillingService) {
                return (IMarketBillingService) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /** Sends one billing request; the answer bundle carries RESPONSE_CODE and, per method, more. */
    Bundle sendBillingRequest(Bundle bundle) throws RemoteException;
}
