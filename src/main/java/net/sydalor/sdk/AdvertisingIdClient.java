/*
 * Reads the device advertising ID by binding to the advertising ID service in the
 * com.google.android.gms package and calling it over a hand-written Binder interface. fetchClient
 * binds through bindAdService, blocks on AdServiceConnection until the binder arrives, and wraps
 * that binder with Req.ReqBinder.asInterface. It then makes two calls, getId and then
 * isLimitAdTracking, and unbinds in a finally block. Because binding callbacks arrive on the main
 * thread, fetchClient waits forever if called there; execute runs work on a single background
 * thread, and runOnMainThread posts results back once initMainHandler has been called. Any failure
 * yields null rather than an exception.
 */
package net.sydalor.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

class AdvertisingIdClient {
    /**
     * Null until initMainHandler runs, and runOnMainThread dereferences it without a check.
     */
    private static Handler mainHandler;
    /**
     * Created lazily by execute and replaced when stopped, so queued work runs one task at a time
     * on one thread.
     */
    private static ExecutorService executor;

    /**
     * Passes the binder from the binding callback to the thread that called fetchClient, through a
     * blocking queue.
     */
    static final class AdServiceConnection implements ServiceConnection {
        private final BlockingQueue<IBinder> binderQueue;
        private boolean connected;

        AdServiceConnection() {
            connected = false;
            binderQueue = new LinkedBlockingQueue<>();
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // put does not block on an unbounded LinkedBlockingQueue; the catch exists only for
            // the checked exception.
            try {
                binderQueue.put(service);
            } catch (InterruptedException ignored) {
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

        }

        /**
         * Blocks until onServiceConnected has queued the binder. The connected flag makes a second
         * call on the same connection throw IllegalStateException, so each connection gives up its
         * binder once.
         */
        final IBinder getId() throws InterruptedException {
            if (connected) {
                throw new IllegalStateException();
            } else {
                connected = true;
                return binderQueue.take();
            }
        }
    }

    /**
     * Mirrors the remote service's Binder protocol: codes 1 to 4 map to getId, isLimitAdTracking,
     * getIdForPackage and setLimitAdTracking, and every request parcel starts with the same
     * interface descriptor token.
     */
    interface Req extends IInterface {
        abstract class ReqBinder extends Binder implements Req {

            /**
             * Returns the local object when this process has one registered under the descriptor,
             * and otherwise wraps the remote binder in ServiceProxy. A null binder gives null.
             */
            static Req asInterface(IBinder binder) {
                if (binder == null) {
                    return null;
                } else {
                    IInterface iface = binder.queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                    return iface != null && iface instanceof Req ? (Req) iface : new ServiceProxy(binder);
                }
            }

            @Override
            public boolean onTransact(int code, Parcel income, Parcel output, int flags) throws RemoteException {
                // Server side of the protocol. Each case checks the descriptor token, reads
                // arguments in the order the proxy writes them, and writes a no-exception header
                // before the result so that the proxy's readException passes.
                switch (code) {
                    case 1:
                        income.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        String id = getId();
                        output.writeNoException();
                        output.writeString(id);
                        return true;

                    case 2:
                        income.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        boolean limitAdTracking = isLimitAdTracking(income.readInt() != 0);
                        output.writeNoException();
                        output.writeInt(limitAdTracking ? 1 : 0);
                        return true;

                    case 3:
                        income.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        String idForPackage = getIdForPackage(income.readString());
                        output.writeNoException();
                        output.writeString(idForPackage);
                        return true;

                    case 4:
                        income.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        setLimitAdTracking(income.readString(), income.readInt() != 0);
                        output.writeNoException();
                        return true;

                    // Answers the binder's descriptor query by writing the interface name.
                    case 1598968902:
                        output.writeString("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        return true;

                    default:
                        // Unknown codes go to Binder's default handling.
                        return super.onTransact(code, income, output, flags);
                }
            }

            /**
             * Client side. Each method obtains two parcels, writes the token and then the
             * arguments, and calls transact synchronously with flags 0. readException rethrows any
             * error the service reported, and then the reply is read. The finally blocks recycle
             * both parcels even when transact throws.
             */
            static final class ServiceProxy implements Req {
                private IBinder remote;

                ServiceProxy(IBinder remote) {
                    this.remote = remote;
                }

                @Override
                public final IBinder asBinder() {
                    return remote;
                }

                @Override
                public final String getId() throws RemoteException {
                    Parcel income = Parcel.obtain();
                    Parcel output = Parcel.obtain();

                    String id;
                    try {
                        income.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        remote.transact(1, income, output, 0);
                        output.readException();
                        id = output.readString();
                    } finally {
                        output.recycle();
                        income.recycle();
                    }

                    return id;
                }

                @Override
                public final boolean isLimitAdTracking(boolean limitAdTracking) throws RemoteException {
                    Parcel income = Parcel.obtain();
                    Parcel output = Parcel.obtain();

                    boolean adTracking;
                    try {
                        income.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        // Booleans travel as ints, 1 for true and 0 for false, and any nonzero
                        // reply reads as true.
                        income.writeInt(limitAdTracking ? 1 : 0);
                        remote.transact(2, income, output, 0);
                        output.readException();
                        adTracking = output.readInt() != 0;
                    } finally {
                        output.recycle();
                        income.recycle();
                    }

                    return adTracking;
                }

                @Override
                public final String getIdForPackage(String packageName) throws RemoteException {
                    Parcel income = Parcel.obtain();
                    Parcel output = Parcel.obtain();

                    String idForPackage;
                    try {
                        income.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        income.writeString(packageName);
                        remote.transact(3, income, output, 0);
                        output.readException();
                        idForPackage = output.readString();
                    } finally {
                        output.recycle();
                        income.recycle();
                    }

                    return idForPackage;
                }

                @Override
                public final void setLimitAdTracking(String packageName, boolean limitAdTracking) throws RemoteException {
                    Parcel income = Parcel.obtain();
                    Parcel output = Parcel.obtain();

                    try {
                        income.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        income.writeString(packageName);
                        income.writeInt(limitAdTracking ? 1 : 0);
                        remote.transact(4, income, output, 0);
                        output.readException();
                    } finally {
                        output.recycle();
                        income.recycle();
                    }
                }
            }
        }

        String getId() throws RemoteException;

        boolean isLimitAdTracking(boolean limitAdTracking) throws RemoteException;

        String getIdForPackage(String packageName) throws RemoteException;

        void setLimitAdTracking(String packageName, boolean limitAdTracking) throws RemoteException;
    }

    private static AdServiceConnection bindAdService(Context context) {
        try {

            // Throws when the com.android.vending package is missing; the catch below turns that
            // into null, so binding is attempted only when that package is installed and GMS is
            // enabled.
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            if (!isGmsEnabled(context)) {
                return null;
            }

            AdServiceConnection adServiceConnection = new AdServiceConnection();
            Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
            intent.setPackage("com.google.android.gms");
            // A false return means nothing will ever reach the queue, so null is returned instead
            // of a connection whose getId would block forever.
            if (context.bindService(intent, adServiceConnection, Context.BIND_AUTO_CREATE))
                return adServiceConnection;

        } catch (Throwable throwable) {
        }
        return null;
    }

    static AdvertisingIdClient fetchClient(Context context) {
        AdServiceConnection adServiceConnection = bindAdService(context);

        if (adServiceConnection == null)
            return null;

        try {
            Req iReq = Req.ReqBinder.asInterface(adServiceConnection.getId());
            // Two synchronous remote calls. A RemoteException or any other throwable lands in the
            // empty catch, and the method then returns null.
            AdvertisingIdClient adClient = new AdvertisingIdClient(iReq.getId(), iReq.isLimitAdTracking(true));
            return adClient;
        } catch (Throwable throwable) {
        } finally {
            // Runs on the success path and on the failure path alike, so every connection that
            // bindAdService returns is unbound before fetchClient returns.
            context.unbindService(adServiceConnection);
        }
        return null;
    }

    /**
     * A missing package throws and is reported as not enabled.
     */
    private static boolean isGmsEnabled(Context context) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo("com.google.android.gms", 0);
            return applicationInfo.enabled;
        } catch (Throwable throwable) {
        }
        return false;
    }

    private final String clientId;

    private AdvertisingIdClient(String id, boolean limitAdTracking) {
        clientId = id;
    }

    String getClientId() {
        return clientId;
    }

    static void execute(Runnable runnable) {
        // Checking isShutdown and isTerminated replaces a stopped executor, so a task is not
        // rejected.
        if (executor == null || executor.isShutdown() || executor.isTerminated()) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.execute(runnable);
    }

    static void initMainHandler() {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    static void runOnMainThread(Runnable runnable) {
        // Already on the main looper, the runnable executes before this method returns; otherwise
        // it is queued and runs later.
        if (mainHandler.getLooper() == Looper.myLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
