/*
 * Tracks the device's active network by querying ConnectivityManager once at construction and then
 * on each connectivity broadcast, and passes changes on to listeners. It keeps two pieces of
 * state: a coarse NetworkState and the active NetworkInfo. Each has its own setter that skips
 * unchanged values and notifies listeners. Listeners are held through weak references, and any
 * whose listener has been collected are pruned while notifying. The receiver stays registered from
 * the constructor until destroy().
 */
package com.telretra.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NetworkStatusTracker
{
	public static interface NetworkStateListener
	{
		void onNetworkStateChanged( NetworkState state );

		/**
		 * 当前激活的网络变化回调
		 * 
		 * @param network
		 *           当前激活的网络信息，若无可用网络，参数network为NULL
		 */
		void onActiveNetworkChanged( NetworkInfo network );
	}

	public static enum NetworkState
	{
		/** 可用 */
		AVAILABLE,
		/** 正在切换网络 */
		SWITCHING,
		/** 不可用 */
		UNAVAILABLE,
	};

	/**
	 * Weak references mean registration alone does not keep a listener alive; a listener with no
	 * other strong reference can silently stop receiving callbacks.
	 */
	private List<WeakReference<NetworkStateListener>> mListeners = new ArrayList<WeakReference<NetworkStateListener>>();
	private Context mContext;
	/**
	 * Null until the constructor's refresh sets it.
	 */
	private NetworkState mState;
	private NetworkInfo mActiveNetworkInfo;

	public NetworkStatusTracker( Context context ) {
		// The application context is used so the registered receiver does not hold on to an
		// Activity. It stays registered until destroy().
		mContext = context.getApplicationContext();
		// mReceiver is declared further down, but field initializers run before the constructor
		// body, so it is already built here.
		mContext.registerReceiver( mReceiver, new IntentFilter( ConnectivityManager.CONNECTIVITY_ACTION ) );
		/* 主动获取连接状态 */
		refreshNetworkState();
	}

	/* 不需要进行网络监控时调用 */
	public void destroy() {
		mContext.unregisterReceiver( mReceiver );
	}

	/**
	 * 添加网络状态回调，以便接收网络状态变化
	 * 
	 * @param listener
	 *           非空对象
	 */
	public void addNetworkStateListener( NetworkStateListener listener ) {
		if ( listener != null ) {
			/*
			 * 弱引用模式，当外部监听器释放时，不会因为循环引用引起泄漏
			 */
			mListeners.add( new WeakReference<NetworkStatusTracker.NetworkStateListener>( listener ) );
		}
	}

	/**
	 * 网络是否连接
	 * 
	 * @return
	 */
	public boolean isConnected() {
		// Reflects only the cached NetworkInfo, not a fresh query; refreshNetworkState updates it
		// on demand.
		return mActiveNetworkInfo != null && mActiveNetworkInfo.isConnected();
	}

	/**
	 * 刷新网络状态，立即向ConnectivityManager发起查询请求，并向对应的监听器返回状态
	 */
	public void refreshNetworkState() {
		// While SWITCHING the query is skipped, so the broadcast that ends the switch decides the
		// state.
		if ( mState != NetworkState.SWITCHING ) {
			ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService( Context.CONNECTIVITY_SERVICE );
			if ( cm != null ) {
				NetworkInfo info = cm.getActiveNetworkInfo();
				setNetworkState( info != null ? NetworkState.AVAILABLE : NetworkState.UNAVAILABLE );
				setActiveNetwork( info );
			} else {
				// Without ConnectivityManager only the state changes; the cached NetworkInfo, and
				// with it isConnected(), is left as it was.
				setNetworkState( NetworkState.UNAVAILABLE );
			}
		}
	}

	private void setNetworkState( NetworkState state ) {
		// Repeated states are dropped, so listeners hear each transition once.
		if ( state == mState ) {
			return;
		}
		mState = state;
		Iterator<WeakReference<NetworkStateListener>> iterator = mListeners.iterator();
		NetworkStateListener listener;
		while ( iterator.hasNext() ) {
			listener = iterator.next().get();
			if ( listener != null ) {
				listener.onNetworkStateChanged( mState );
			} else {
				// Removing through the iterator prunes collected listeners without a
				// ConcurrentModificationException.
				iterator.remove();
			}
		}
	}

	public NetworkState getNetworkState() {
		return mState;
	}

	private void setActiveNetwork( NetworkInfo network ) {
		// This is a reference comparison: null to null returns here, as does the same object
		// delivered twice.
		if ( mActiveNetworkInfo == network ) {
			return;
		}
		/* 记录旧网络信息，并更新当前网络信息 */
		NetworkInfo old = mActiveNetworkInfo;
		mActiveNetworkInfo = network;
		// The new info is stored, but listeners are not told when its type and subtype match the
		// previous network's.
		if ( mActiveNetworkInfo != null && old != null && old.getType() == mActiveNetworkInfo.getType() && old.getSubtype() == mActiveNetworkInfo.getSubtype() ) {
			return;
		}
		Iterator<WeakReference<NetworkStateListener>> iterator = mListeners.iterator();
		NetworkStateListener listener;
		while ( iterator.hasNext() ) {
			listener = iterator.next().get();
			if ( listener != null ) {
				listener.onActiveNetworkChanged( mActiveNetworkInfo );
			} else {
				iterator.remove();
			}
		}
	}

	/** 获取当前激活的网络 */
	public NetworkInfo getActiveNetwork() {
		return mActiveNetworkInfo;
	}

	/** Connectivity Action消息接收器 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive( Context context, Intent intent ) {
			ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService( Context.CONNECTIVITY_SERVICE );
			NetworkInfo activeNetwork;
			boolean noConnectivity = intent.getBooleanExtra( ConnectivityManager.EXTRA_NO_CONNECTIVITY, false );
			// When connectivity is lost, the state becomes SWITCHING if the broadcast names
			// another network, which also makes refreshNetworkState skip queries until a later
			// broadcast. In either case the active network is cleared, so isConnected() returns
			// false.
			if ( noConnectivity ) {
				NetworkInfo otherNetwork = intent.getParcelableExtra( ConnectivityManager.EXTRA_OTHER_NETWORK_INFO );
				if ( otherNetwork == null ) {
					setNetworkState( NetworkState.UNAVAILABLE );
				} else {
					setNetworkState( NetworkState.SWITCHING );
				}
				setActiveNetwork( null );
			} else {
				intent.getBooleanExtra( ConnectivityManager.EXTRA_IS_FAILOVER, false );
				// With connectivity present, the active network is re-queried rather than taken
				// from the intent.
				activeNetwork = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
				setNetworkState( activeNetwork != null ? NetworkState.AVAILABLE : NetworkState.UNAVAILABLE );
				setActiveNetwork( activeNetwork );
			}
		}
	};
}
