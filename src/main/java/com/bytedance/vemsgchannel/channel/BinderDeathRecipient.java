/*
 * Registers itself for the given binder's death notification when constructed; on death it calls
 * OnDeadListener and then unlinks itself. If linkToDeath throws RemoteException, mBinder is
 * nulled, so both unlink paths skip the binder. NoSuchElementException from unlinking, for example
 * when called after death has already unlinked it, is logged rather than thrown.
 */
package com.bytedance.vemsgchannel.channel;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.bytedance.vemsgchannel.utils.Logger;

import java.util.NoSuchElementException;

/**
 * Binder 死掉事件处理
 */
class BinderDeathRecipient implements IBinder.DeathRecipient {

    private IBinder mBinder;
    private OnDeadListener mDeadListener;

    public BinderDeathRecipient(IBinder binder, OnDeadListener listener) {
        super();
        mBinder = binder;
        mDeadListener = listener;
        try {
            // Flag value 0 is passed to linkToDeath, and the same value is used for unlinkToDeath
            // in both unlink paths below.
            binder.linkToDeath(this, 0);
        } catch (RemoteException e) {
            Logger.fe("VeMessageChannelClient", Log.getStackTraceString(e));
            mBinder = null;
        }
    }

    public void unlinkToDeath() {
        if (mBinder != null) {
            try {
                mBinder.unlinkToDeath(this, 0);
            } catch (NoSuchElementException ex) {
                Logger.fe("VeMessageChannelClient", Log.getStackTraceString(ex));
            }
        }
    }

    @Override
    public void binderDied() {
        // The listener runs first, so AidlDataHandler closes its streams and notifies the delegate
        // before this recipient is unlinked.
        if (mDeadListener != null) {
            mDeadListener.onBinderDied();
        }
        if (mBinder != null) {
            try {
                mBinder.unlinkToDeath(this, 0);
            } catch (NoSuchElementException ex) {
                Logger.fe("VeMessageChannelClient", Log.getStackTraceString(ex));
            }
        }
    }

    public interface OnDeadListener {
        void onBinderDied();
    }
}
