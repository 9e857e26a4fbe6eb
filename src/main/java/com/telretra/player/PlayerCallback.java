package com.telretra.player;

/**
 * android的播放器只提供了基础的功能，对于一些常用的需求，则没有得到满足。 对于使用Player类的用户，需要将回调所有发生的所有变化，都系统化的定义到一个接口中。
 * 定义这个回调的时候，需要跟踪所有可能发生的变化，并定义合适的回调函数命名，以及参数。
 */
public interface PlayerCallback
{
	/**
	 * 媒体时长变化，在Media资源加载结束（onPrepared）后回调。
	 * 
	 * @param duration
	 *           时长(毫秒)
	 */
	void onDurationChanged( int duration );

	/**
	 * 播放时间变化
	 * 
	 * @param offset
	 *           当前播放位置(毫秒)
	 */
	void onPlayTimeChanged( int offset );

	/**
	 * 音量变化
	 * 
	 * @param volume
	 *           音量以0-100表示
	 */
	void onVolumeChanged( int volume );

	/**
	 * 拖动完成
	 */
	void onSeekComplete();

	/**
	 * 可拖动状态变化，媒体不支持拖动时变为不可拖动， 一经设置了不可拖动，就一直保持不可拖动状态，直到reset恢复默认设置
	 */
	void onSeekableChanged( boolean seekable );

	/**
	 * 宽高大小变化 视频的宽高取决于视频本身，仅与当前Media资源有关，并非播放器设定（设定方法参见: SurfaceView
	 * getHolder().setFixedSize()）
	 * 
	 * @param width
	 *           视频宽度
	 * @param height
	 *           视频高度
	 */
	void onVideoSizeChanged( int width, int height );

	/**
	 * 缓冲进度
	 * 
	 * @param percent
	 */
	void onBufferingChanged( int percent );

	/**
	 * 缓冲开始
	 * <p>
	 * 比如，loadingWidget在onBufferingStart时显示,在onBufferingEnd时隐藏
	 */
	void onBufferingStart();

	/**
	 * 缓冲结束，参见onBufferingStart
	 */
	void onBufferingEnd();

	/**
	 * 状态变化，errorMessage仅在ERROR状态时非空
	 */
	void onStateChanged( PlayerState state, String errorMessage );
}
