/*
 * A TextView that draws a marquee of strings itself instead of relying on its own text. setStrs
 * renders the joined strings once into an off-screen bitmap. Every draw call shifts that bitmap 2
 * px left and draws a second copy after it, so the text wraps around. A click toggles scrolling,
 * and a thread that lives while the view is attached requests redraws only while scrolling is on.
 */
package cn.zenvora.actionblog_per;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

public class AnimText extends TextView implements IAnimText, View.OnClickListener,
		Runnable {
	/**
	 * Current left shift of the bitmap in pixels; reset to 0 once it passes the bitmap width.
	 */
	private int paintX; // 记录绘图的X位置
	private int textsize = 0;
	private Bitmap mBitmap = null;
	/**
	 * Written on the UI thread by clicks and read by the redraw thread.
	 */
	private boolean isStarting = false;
	private Thread thread;

	public AnimText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOnClickListener(this);
		// 读取 textSize 属性
		textsize = (int) getTextSize();
	}

	// While the view is in a window a thread requests a redraw every 100 ms while scrolling;
	// postInvalidate may be called off the UI thread.
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		thread = new Thread(this);
		thread.start();
	}

	@Override
	protected void onDetachedFromWindow() {
		thread.interrupt();
		super.onDetachedFromWindow();
	}

	@Override
	public void startAnim() {
		this.startScroll();
	}

	@Override
	public void setStrs(ArrayList<String> strs) {
		String str = "";
		for (int i = 0; i < strs.size(); i++) {
			str += "  " + strs.get(i);
		}
		// With no strings a few spaces still give the bitmap a positive width, which
		// Bitmap.createBitmap requires.
		if (str.equals("")) {
			str = "   ";
		}
		Paint paint = getPaint(); // 获得当前组建的画笔对象
		int length = (int) paint.measureText(str);// 获得字符串的像素长度 ,即控件要显示的像素宽度,像素是和设备相关的
		// 创建自定义长度的空位图对象,宽度要字符串的长度，高度是字体的大小并为它添加了一些内部边距.
		mBitmap = Bitmap.createBitmap(length, textsize + 2, Bitmap.Config.ARGB_8888);
		// 以mBitmap为缓冲区创建画布,绘图上画布的所有内容都将保存在mBitmap中
		Canvas mCanvas = new Canvas();
		mCanvas.setBitmap(mBitmap);
		Paint mPaint = new Paint(); // 创建画笔并设置画笔属性
		mPaint.setTextSize(textsize); // 设置字体的尺寸
		mPaint.setColor(0xffdddddd); // 设置字体的颜色为灰色
		mPaint.setAntiAlias(true); // 设置抗锯齿
		mCanvas.drawText(str, 0, textsize, mPaint); // 把字符串附到Bitmap上，就是绘制过程
	}

	/*
	 * 开始滚动
	 */
	public void startScroll() {
		// 表示开始滚动
		this.isStarting = true;
	}

	/*
	 * 停止滚动
	 */
	public void stopScroll() {
		// 表示停止滚动
		this.isStarting = false;
	}

	@Override
	// 绘制滚动预览效果
	public void draw(Canvas canvas) {
		// setStrs must have run before the first draw, since mBitmap is drawn here.
		super.draw(canvas);
		Paint mPaint = new Paint();
		mPaint.setAntiAlias(true);
		// Every draw advances the offset, including redraws not caused by the scroll thread.
		paintX += 2; // 步进速度 控制滚动的速度。设置不同的值，动画快慢会有变化，值越大速度越快
		// 绘制
		canvas.drawBitmap(mBitmap, -paintX, 3, mPaint); // 绘制已滚动的字符串
		// With a 500 px bitmap, a 300 px view and paintX 250, the first copy ends at x 250, so a
		// second copy starts there.
		if (mBitmap.getWidth() - paintX < canvas.getWidth()) {
			canvas.drawBitmap(mBitmap, mBitmap.getWidth() - paintX, 3, mPaint);
			// 绘制一条新的字符串，这条字符串紧接着上面画的.
		}
		if (paintX > mBitmap.getWidth()) { // 当绘制总宽度超过本身时
			paintX = 0; // 初始化X值
		}
	}

	@Override
	public void onClick(View v) {
		if (this.isStarting) {
			this.stopScroll();
		} else {
			this.startScroll();
		}
	}

	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return; // 已离开窗口
			}
			if (this.isStarting) {
				// postInvalidate, unlike invalidate, may be called from this non-UI thread.
				this.postInvalidate();
			}
		}
	}
}
