/*
 * Grid view with fast scrolling that briefly draws the current section's text in a filled circle
 * at its centre. drawCurrentIndex stores the section, turns the overlay on and redraws, then
 * queues a message carrying that section for 600 ms later. When the message arrives the overlay is
 * turned off only if the section has not changed meanwhile, so after calls with "A" then "B"
 * within 600 ms the "A" message is ignored and the "B" message hides the overlay.
 */
package com.weltetia.ysandroid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.GridView;

import com.weltetia.ysandroid.application.GlobalSettings;

public class FastSearchGridView extends GridView{

	private final int CIRCLE_TEXT_SIZE = 12;
	private String section;
	private boolean showIndex = false;
	/**
	 * Static, so every instance shares the value last computed in a constructor from 12 sp.
	 */
	private static int indWidth;
	private FastSearchGridView lastUsedView = null;

	public FastSearchGridView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.setFastScrollEnabled(true);
		indWidth = GlobalSettings.ysApp.getPixelsFromSp(context, CIRCLE_TEXT_SIZE);
	}


	public FastSearchGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setFastScrollEnabled(true);
		indWidth = GlobalSettings.ysApp.getPixelsFromSp(context, CIRCLE_TEXT_SIZE);
	}

	public FastSearchGridView(Context context) {
		super(context);
		this.setFastScrollEnabled(true);
		indWidth = GlobalSettings.ysApp.getPixelsFromSp(context, CIRCLE_TEXT_SIZE);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if(showIndex){
			drawGrid(canvas);
		}
	}
	
	/**
	 * Показва текущото Фаст Сикл 
	 * @param current_section секция
	 */
	public void drawCurrentIndex(String current_section){
		section = current_section;
		showIndex = true;
		invalidate();
		sendMessage();
	}
	
	/**
	 *  Пускаме съобщениие
	 */
	private void sendMessage(){
		lastUsedView = this;
		// A Handler made with the default constructor uses the calling thread's Looper, so
		// drawCurrentIndex must be called on a thread that has one, such as the UI thread.
		Handler handl = new ListHandler();
		Bundle messageBundle = new Bundle();
		messageBundle.putString("section", section);
		Message msg = new Message();
		msg.setData(messageBundle);
		handl.sendMessageDelayed(msg, 600);
	}
	
	private class ListHandler extends Handler{

		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			
			
			// A missing key gives the empty string, which matches only if section is empty too.
			String parcel = data.getString("section", "");
			
			if(parcel.compareTo(section) ==0 ){
				showIndex = false;
				if(FastSearchGridView.this.lastUsedView !=null){
					lastUsedView.invalidate();
				}
			}	
			
		}
		
	}

	/**
	 * Нарисуваме индекса 
	 * @param canvas
	 */
	private void drawGrid(Canvas canvas){
		// Draws a circle of radius 30 dp centred half an index width right of and above the
		// middle, then the upper-case section at twice that width; with indWidth 36 the text size
		// is 72 and the text starts 9 px left of centre.
		Paint indexPaint = new Paint();
		indexPaint.setColor(Color.rgb(54, 69, 79));
		canvas.drawCircle(this.getWidth()/2 + indWidth/2, this.getHeight()/2-indWidth/2, GlobalSettings.ysApp.getPixelsFromDP(30),
				indexPaint);
		indexPaint.setAlpha(0);
		indexPaint.setColor(Color.rgb(255, 255, 255));
		indexPaint.setTextSize(indWidth*2);
		canvas.drawText(section.toUpperCase(), this.getWidth()/2 - indWidth/4
				, this.getHeight()/2+indWidth/4, indexPaint);
	
	}
}
