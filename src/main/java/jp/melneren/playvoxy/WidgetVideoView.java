/*
 * A VideoView whose measured size is whatever setDimension last set, ignoring the parent's measure
 * specs; before any call it measures 0 by 0.
 */
package jp.melneren.playvoxy;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class WidgetVideoView extends VideoView {
	protected int force_w = 0;
	protected int force_h = 0;

	/*
	 * コンストラクタ
	 */
	public WidgetVideoView(Context context) {
		super(context);
	}
	public WidgetVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public WidgetVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/*
	 * サイズ指定
	 */
	public void setDimension(int w, int h) {
		force_w = w;
		force_h = h;
	}
	
	/*
	 * サイズを指定されたものにする。
	 * 縦横比は維持しない。
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		// Both specs are ignored: setDimension(1280, 720) makes the view 1280×720 even inside a
		// smaller parent.
		setMeasuredDimension(force_w, force_h);
	}
}
