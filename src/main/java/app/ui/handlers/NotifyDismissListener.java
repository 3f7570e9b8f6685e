/*
 * Dismiss listener that wakes one thread waiting on the given lock; both kinds behave the same.
 * The lock must be the object the waiting thread called wait on, and notify runs inside
 * synchronized because it needs that object's monitor.
 */
package app.ui.handlers;

import android.content.DialogInterface;

public final class NotifyDismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object lock;

    public NotifyDismissListener(Object lock, int kind) {
        this.kind = kind;
        this.lock = lock;
    }

    @Override  // android.content.DialogInterface$OnDismissListener
    public final void onDismiss(DialogInterface dialog) {
        switch(this.kind) {
            case 0: {
                synchronized(lock) {
                    lock.notify();
                    return;
                }
            }
            default: {
                synchronized(lock) {
                    lock.notify();
                }
            }
        }
    }
}
