/*
 * Stand-in for Google Play's in-app billing v3 AIDL interface
 * com.android.vending.billing.IInAppBillingService and its generated Stub. Only the methods the app
 * calls, under their AIDL names. There is no Play process to talk to: asInterface returns the
 * binder's own local service (the host binds one in-process) and nothing for any other binder.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
  int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

  Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
      throws RemoteException;

  public static abstract class Stub extends Binder implements IInAppBillingService {
    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static IInAppBillingService asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // A remote binder gives null here; the real Stub wraps it in a proxy.
      return iin instanceof IInAppBillingService ? (IInAppBillingService) iin : null;
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
