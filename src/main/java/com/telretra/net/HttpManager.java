/*
 * Runs blocking HTTP GET and form POST requests on the calling thread and hands the open
 * connection to a caller-supplied listener. Before each request, a NetworkStatusTracker created
 * per instance is asked whether a network is connected. If it is not, onNetworkUnavailable is
 * reported without touching the network. On an I/O failure the request method sleeps and calls
 * itself with one fewer retry, so an I/O failure ends in one final callback rather than one per
 * attempt. The connection is disconnected as soon as onConnected returns, so listeners must read
 * the response inside that callback.
 */
package com.telretra.net;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 网络操作工具类(非单例)，提供以下功能： <li>获取网络连接 <li>断网自动检测 <li>超时设置 <li>自动重试
 * 
 * <b>注：使用此类的GET和POST方法，需要权限配置： android.permission.INTERNET,
 * android.permission.ACCESS_NETWORK_STATE</b>
 */
public class HttpManager
{
	/**
	 * Timeouts and the retry interval are in milliseconds. DEFAULT_RETRY_COUNT counts extra
	 * attempts, so the defaults allow up to four connection attempts with 3000 ms pauses between
	 * them.
	 */
	public static final int DEFAULT_CONNECT_TIMEOUT = 10000;
	public static final int DEFAULT_READ_TIMEOUT = 20000;
	public static final int DEFAULT_RETRY_COUNT = 3;
	public static final int DEFAULT_RETRY_INTERVAL = 3000;

	/**
	 * Callbacks run synchronously on the thread that called get or post. onConnected is the only
	 * one given a connection, and that connection is disconnected right after it returns.
	 */
	public static interface HttpConnectionListener
	{
		/** 网络未连接 */
		void onNetworkUnavailable();

		/** 连接建立，回调返回后连接即被关闭 */
		void onConnected( HttpURLConnection conn );

		/** 连接失败 */
		void onFailed();
	}

	/**
	 * Supplies isConnected() for the pre-request check; it holds a registered broadcast receiver
	 * until destroy() unregisters it.
	 */
	private NetworkStatusTracker mWatcher;

	/*
	 * 创建HttpManager对象，在使用HttpManager对象前，应该先调用HttpManager的newInstance(Context
	 * context)。
	 */
	private HttpManager( Context context ) {
		mWatcher = new NetworkStatusTracker( context );
	}

	/*
	 * 创建HttpManager对象.
	 */
	public static HttpManager newInstance( Context context ) {
		// Null is rejected here because the tracker constructor calls getApplicationContext on the
		// context.
		if ( context == null ) {
			throw new IllegalArgumentException( "context is null" );
		}
		return new HttpManager( context );
	}

	/** 销毁 */
	public void destroy() {
		// After this the tracker stops receiving connectivity broadcasts, so isConnected() keeps
		// returning its last known value.
		mWatcher.destroy();
	}

	/**
	 * 同步请求，结果通过listener接口提供的网络状态通知
	 * <p>
	 * <b>注：使用此函数需要权限配置： android.permission.INTERNET,android.permission.
	 * ACCESS_NETWORK_STATE</b>
	 * 
	 * @param url
	 *           URL字符串
	 * @param listener
	 *           网络状态监听器
	 */
	public void get( String url, HttpConnectionListener listener ) {
		get( url, listener, DEFAULT_RETRY_COUNT, DEFAULT_RETRY_INTERVAL );
	}

	/**
	 * 同步请求，结果通过listener接口提供的网络状态通知
	 * <p>
	 * <b>注：使用此函数需要权限配置： android.permission.INTERNET,android.permission.
	 * ACCESS_NETWORK_STATE</b>
	 * 
	 * @param url
	 *           URL字符串
	 * @param listener
	 *           网络状态监听器
	 * @param retryCount
	 *           失败重试次数
	 * @param retryInterval
	 *           重试间隔时间(毫秒)
	 */
	public void get( String url, HttpConnectionListener listener, int retryCount, long retryInterval ) {
		// The network check runs on every attempt, including each retry, so a connection lost
		// during a retry pause ends with onNetworkUnavailable instead of onFailed.
		if ( !mWatcher.isConnected() ) {
			if ( listener != null ) {
				listener.onNetworkUnavailable();
			}
			return;
		}
		URL entity = null;
		HttpURLConnection conn = null;
		InputStream os = null;
		try {
			entity = new URL( url );
			// openConnection does not contact the server; connect() below does, and a failure
			// there raises IOException and leads to a retry.
			conn = (HttpURLConnection)entity.openConnection();
			conn.setRequestMethod( "GET" );
			conn.setReadTimeout( DEFAULT_READ_TIMEOUT );
			conn.setConnectTimeout( DEFAULT_CONNECT_TIMEOUT );
			conn.setInstanceFollowRedirects( true );
			conn.setDoInput( true );
			conn.connect();
			if ( listener != null ) {
				// The listener reads the response from conn here; the finally block disconnects it
				// once this returns.
				listener.onConnected( conn );
			}
		} catch ( MalformedURLException e ) {
			// MalformedURLException is an IOException subclass caught first, so a bad URL fails at
			// once without retrying.
			if ( listener != null ) {
				listener.onFailed();
			}
		} catch ( IOException e ) {
			// Retries work by recursion. With retryCount 3 and an interval of 3000 ms, failures
			// run attempts with counts 3, 2, 1 and 0, sleeping about 9 s in total before the
			// innermost call reports onFailed.
			if ( retryCount > 0 ) {
				if ( retryInterval > 0 ) {
					try {
						// An interrupt cuts the pause short and is swallowed; the retry still
						// happens.
						Thread.sleep( retryInterval );
					} catch ( InterruptedException exception ) {
					}
				}
				get( url, listener, retryCount - 1, retryInterval );
			} else {
				if ( listener != null ) {
					listener.onFailed();
				}
			}
		} finally {
			if ( os != null ) {
				try {
					os.close();
				} catch ( Exception e ) {
				}
				os = null;
			}
			// Disconnect runs on every path, including after onConnected, so the connection does
			// not outlive this call.
			if ( conn != null ) {
				conn.disconnect();
				conn = null;
			}
		}
	}

	public void post( String url, Map<String, String> params, HttpConnectionListener listener ) {
		post( url, params, listener, DEFAULT_RETRY_COUNT, DEFAULT_RETRY_INTERVAL );
	}

	/**
	 * 同步请求
	 * 
	 * @param url
	 *           URL字符串
	 * @param listener
	 * @param params
	 *           Post参数，得到Post流
	 */
	public void post( String url, Map<String, String> params, HttpConnectionListener listener, int retryCount, long retryInterval ) {
		if ( !mWatcher.isConnected() ) {
			if ( listener != null ) {
				listener.onNetworkUnavailable();
			}
			return;
		}
		URL entity = null;
		HttpURLConnection conn = null;
		InputStream os = null;
		try {
			entity = new URL( url );
			conn = (HttpURLConnection)entity.openConnection();
			conn.setRequestMethod( "POST" );
			// Request properties must be set before connect(); the body below is form-encoded to
			// match this header.
			conn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
			conn.setDoInput( true );
			conn.setDoOutput( true );
			conn.setReadTimeout( DEFAULT_READ_TIMEOUT );
			conn.setConnectTimeout( DEFAULT_CONNECT_TIMEOUT );
			conn.setInstanceFollowRedirects( true );
			conn.setUseCaches( false );
			conn.connect();
			/*
			 * 写Params
			 */
			if ( params != null ) {
				StringBuilder builder = new StringBuilder();
				String value = null;
				// Keys are written as given and values are URL-encoded as UTF-8, with a null value
				// becoming an empty one. For a: "x y" and b: null the body is "a=x+y&b=", in the
				// map's iteration order.
				for ( String key : params.keySet() ) {
					value = params.get( key );
					builder.append( key ).append( "=" ).append( value == null ? "" : URLEncoder.encode( value, "UTF-8" ) ).append( "&" );
				}
				// 去掉最后一个"&"
				if(builder.length() > 0) builder.deleteCharAt( builder.length() - 1 );
				// An empty map leaves the builder empty, so nothing is written to the output
				// stream.
				if ( builder.length() > 0 ) {
					OutputStream oos = conn.getOutputStream();
					oos.write( builder.toString().getBytes() );
					oos.flush();
					oos.close();
					oos = null;
				}
			}
			/*
			 * 请求建立后回调给外部
			 */
			if ( listener != null ) {
				// Called only after the body has been written and flushed, so the listener can
				// read the server's reply to it.
				listener.onConnected( conn );
			}
		} catch ( MalformedURLException e ) {
			if ( listener != null ) {
				listener.onFailed();
			}
		} catch ( IOException e ) {
			// Same recursive retry as get; each retry rebuilds the connection and rewrites the
			// body from params.
			if ( retryCount > 0 ) {
				if ( retryInterval > 0 ) {
					try {
						Thread.sleep( retryInterval );
					} catch ( InterruptedException exception ) {
					}
				}
				post( url, params, listener, retryCount - 1, retryInterval );
			} else {
				if ( listener != null ) {
					listener.onFailed();
				}
			}
		} finally {
			if ( os != null ) {
				try {
					os.close();
				} catch ( Exception e ) {
				}
				os = null;
			}
			if ( conn != null ) {
				conn.disconnect();
				conn = null;
			}
		}
	}
}
