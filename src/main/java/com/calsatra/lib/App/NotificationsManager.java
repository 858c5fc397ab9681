/*
 * Holds at most one current notification and tells weakly held observers whenever it is set or
 * cleared, so getAll returns a list of zero or one item. Adding a null or empty notification
 * clears the slot instead of storing it, and still notifies.
 */
package com.calsatra.lib.App;

import android.util.Log;

import com.calsatra.lib.common.CalsatraNotification;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class NotificationsManager {

	protected static final String TAG = "NotificationsManager";

	public interface Observer {
		void onNotificationsChanged(NotificationsManager notificationsManager);
	}

	/**
	 * Weak references let observers be collected without unregistering; dead entries stay in the
	 * list and are skipped when notifying.
	 */
	private List<WeakReference<Observer>> mObservers = new ArrayList<WeakReference<Observer>>();
	private CalsatraNotification mNotification;

	public NotificationsManager() {
	}

	public void addObserver(Observer observer) {
		if (observer != null) {
			mObservers.add(new WeakReference<Observer>(observer));
			// A new observer gets an immediate callback with the current state.
			observer.onNotificationsChanged(this);
		}
	}

	private void notifyObservers() {
		for (WeakReference<Observer> observerRef : mObservers) {
			Observer observer = observerRef.get();
			Log.e(TAG, "observer: " + observer);
			if (observer != null)
				observer.onNotificationsChanged(this);
		}
	}

	public void add(CalsatraNotification notification) {
		if (notification == null || notification.isEmpty()) {
			mNotification = null;
		} else {
			mNotification = notification;
		}
		notifyObservers();
	}

	public List<CalsatraNotification> getAll() {
		List<CalsatraNotification> ret = new ArrayList<CalsatraNotification>();
		if (mNotification != null)
			ret.add(mNotification);

		return ret;
	}

	public void clear() {
		mNotification = null;
		notifyObservers();
	}

	public boolean hasNew() {
		return mNotification != null;
	}

	public boolean isEmpty() {
		return (mNotification == null);
	}
}
