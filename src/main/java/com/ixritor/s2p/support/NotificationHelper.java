/*
 * Posts a custom status-bar notification and draws red count badges as drawables. showNotification
 * fills a RemoteViews layout and posts it under a fixed id. The two public drawable methods turn a
 * count into a bitmap through one of the generatorContactCountIcon overloads and wrap the result
 * in a BitmapDrawable. One overload paints over an existing bitmap icon and the other paints on a
 * blank square. The static font helpers supply the text metrics used to centre the number in the
 * circle.
 */
package com.ixritor.s2p.support;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.RemoteViews;

import com.ixritor.s2p.MainFrame;
import com.ixritor.s2p.R;

public class NotificationHelper {
	
	public void showNotification(Context context,String strContent) {
		Notification notification = new Notification(R.drawable.logo,"中微家校通",System.currentTimeMillis());
		
		RemoteViews contentView = new RemoteViews(context.getPackageName(),R.layout.notification_item);
		// getResIcon yields null when the resource is not a BitmapDrawable.
		contentView.setImageViewBitmap(R.id.imageView1, getResIcon(context.getResources(), R.drawable.logo));
		contentView.setTextViewText(R.id.textView1, "中微家校通");
		contentView.setTextViewText(R.id.textView2, strContent);
		notification.contentView = contentView;
		
		Intent notificationIntent=new Intent(context,MainFrame.class);
		// Tapping the notification opens MainFrame through this PendingIntent, which uses request
		// code 0 and no flags.
		PendingIntent contentIntent=PendingIntent.getActivity(context, 0, notificationIntent, 0);
		notification.contentIntent = contentIntent;
		notification.defaults=Notification.DEFAULT_SOUND;
		
		NotificationManager nm=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The id is always 0, so each call replaces the notification this method posted before
		// instead of adding another.
		nm.notify(0,notification);
	}
	
	public Drawable notificationDrawable(Drawable draw,int nCount) {
		// The drawable's bounds, not its bitmap's size, set the output size, so the bounds must be
		// set to a non-empty rect before this call.
		Rect rc = draw.getBounds();
		
		Bitmap bmp = getDrawableBmp(draw);
		Bitmap notificationBmp = generatorContactCountIcon(bmp, rc, nCount);
		
		return getDrawable(notificationBmp);
	}
	
	public Drawable getNotificationDrawable(int nCount) {
		// Fixed 100x100 canvas. With radius 50 the circle fills the square, and callers scale it
		// down with setBounds.
		Rect rc = new Rect(0,0,100,100);
		Bitmap notificationBmp = generatorContactCountIcon(rc, nCount);
		
		return getDrawable(notificationBmp);
	}
	
	/**
	 * Returns null for any Drawable that is not a BitmapDrawable.
	 */
	private Bitmap getDrawableBmp(Drawable draw) {
		Bitmap bitmap = null;
		if (draw instanceof BitmapDrawable){  
            BitmapDrawable bd = (BitmapDrawable)draw;  
            bitmap = bd.getBitmap();  
        }
		return bitmap;
	}
	
	private Bitmap getResIcon(Resources res, int resId) {
		Bitmap bitmap = null;
		Drawable icon = res.getDrawable(resId);
		if (icon instanceof BitmapDrawable){  
            BitmapDrawable bd = (BitmapDrawable)icon;  
            bitmap = bd.getBitmap();  
        }
		return bitmap;
	}
	
	private Drawable getDrawable(Bitmap bmp) {
		return new BitmapDrawable(bmp);
	}
	
	private Bitmap generatorContactCountIcon(Bitmap icon,Rect rc,int nCount) {  
	    // Counts above 99 are drawn as 99, so the text never has more than two digits.
	    if (nCount > 99)
	    	nCount = 99;
	    
        int iconWidth = rc.width();  
        int iconHeight = rc.height();  
        // The radius is 13.5% of the width. For a 100-pixel rect, (int)13.5 = 13, so the circle is
        // centred at (87, 13) and the text size is (int)(13*1.8-7) = 16.
        int circleWidth = (int)(iconWidth * 0.135);  
        
        Bitmap contactIcon = Bitmap.createBitmap(iconWidth,iconHeight,Bitmap.Config.ARGB_8888);  
        Canvas canvas = new Canvas(contactIcon);  
        
        Paint iconPaint = new Paint();  
        iconPaint.setDither(true);  
        iconPaint.setFilterBitmap(true);  
        // src covers the whole icon and dst the whole rect, so the icon is stretched to the rect
        // whatever its own size.
        Rect src = new Rect(0,0,icon.getWidth(),icon.getHeight());  
        Rect dst = new Rect(0,0,iconWidth,iconHeight);    
        canvas.drawBitmap(icon, src, dst, iconPaint);    
	     
        Paint countPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);  
        countPaint.setColor(Color.WHITE);  
        double text_size = circleWidth * 1.8 - 7;  
        countPaint.setTextSize((int) text_size);  
        countPaint.setTypeface(Typeface.DEFAULT_BOLD);  
      
        Paint circlePaint = new Paint();  
        circlePaint.setColor(Color.RED);  
          
        /* draw circle */  
        canvas.drawCircle(iconWidth - circleWidth, circleWidth, circleWidth, circlePaint);  
          
        /* draw count */  
        String countTxt = String.valueOf(nCount);  
        // Centres the text horizontally on the circle by shifting it left by half its measured
        // width.
        int x = iconWidth - circleWidth - (int) getFontLength(countPaint, countTxt) / 2;
        // circleWidth minus half the text height is where the text box's top should sit. Adding
        // leading minus ascent (ascent is negative) moves that point down to the baseline that
        // drawText expects.
        int y = (int) (circleWidth - getFontHeight(countPaint) / 2f + getFontLeading(countPaint));  
        canvas.drawText(countTxt, x, y, countPaint);    
          
        return contactIcon;  
    }
	
	/**
	 * Same layout as the overload above, on a transparent bitmap with no icon. The radius is half
	 * the width, so for 100x100 the circle is centred at (50, 50) with radius 50 and the text size
	 * is (int)(50*1.8-7) = 83.
	 */
	private Bitmap generatorContactCountIcon(Rect rc,int nCount) {  
	    if (nCount > 99)
	    	nCount = 99;
	    
        int iconWidth = rc.width();  
        int iconHeight = rc.height();
        int circleWidth = (int)(iconWidth * 0.5);  
        
        Bitmap contactIcon = Bitmap.createBitmap(iconWidth,iconHeight,Bitmap.Config.ARGB_8888);  
        Canvas canvas = new Canvas(contactIcon);  
	     
        Paint countPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);  
        countPaint.setColor(Color.WHITE);  
        double text_size = circleWidth * 1.8 - 7;  
        countPaint.setTextSize((int) text_size);  
        countPaint.setTypeface(Typeface.DEFAULT_BOLD);  
      
        Paint circlePaint = new Paint();  
        circlePaint.setColor(Color.RED);  
          
        /* draw circle */  
        canvas.drawCircle(iconWidth - circleWidth, circleWidth, circleWidth, circlePaint);  
          
        /* draw count */  
        String countTxt = String.valueOf(nCount);  
        int x = iconWidth - circleWidth - (int) getFontLength(countPaint, countTxt) / 2;
        int y = (int) (circleWidth - getFontHeight(countPaint) / 2f + getFontLeading(countPaint));  
        canvas.drawText(countTxt, x, y, countPaint);    
          
        return contactIcon;  
    }  
	
	public static float getFontLength(Paint paint, String str) {  
	    return paint.measureText(str);  
	}
	
	public static float getFontHeight(Paint paint)   
	{  
	    Paint.FontMetrics fm = paint.getFontMetrics();
	    // Ascent is negative above the baseline and descent positive below it, so the difference
	    // is the full glyph height.
	    return fm.descent - fm.ascent;  
	}
	
	public static float getFontLeading(Paint paint) {  
	    Paint.FontMetrics fm = paint.getFontMetrics();
	    // Leading plus the size of the ascent: the distance from the top of the line, extra
	    // leading included, down to the baseline.
	    return fm.leading- fm.ascent;  
	}
}
