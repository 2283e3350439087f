/*
 * Shows popup windows over a Unity activity, built from asset images, wrapped text, a decoded
 * image or a web view, and animated in and out by a background thread. Each Popup holds one view
 * id from its hash code. Its public methods post work to the UI thread, which adds, closes or
 * removes the PopupView with that id under one of the three root layouts that LayoutManager
 * supplies. PopupView builds the window bitmap and buttons, then starts a loop that steps a state
 * machine about 30 times a second and posts scale and drawing changes back to the UI thread.
 * Button presses and the end of the image animation go back to Unity by UnitySendMessage to the
 * object name given to init, and init also sets the scale and frame count that the create methods
 * read.
 */
package com.android.popup;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.android.LayoutManager.LayoutManager;
import com.android.utility.Utility;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each instance drives one popup. Its own fields (draw thread, button layer, overlay view, web
 * view) are written and read from inside PopupView, so the outer object and its view share them.
 */
public class Popup
{
	/*
	 * ログ出力先設定
	 */
	static String							m_log_file = null;
	static String							m_log_func = null;

	/**
	 * Stores the Unity object and method that SendUnityLog targets; both must be non-null before
	 * any message is forwarded.
	 */
	public static void SetLogReceiver(String _file, String _func)
	{
		m_log_file = _file;
		m_log_func = _func;
	}
	
	/*
	 * Unityログ出力.
	 */
	public static void SendUnityLog(String _str)
	{
		if (m_log_file != null && m_log_func != null) {
			UnityPlayer.UnitySendMessage(Popup.m_log_file, Popup.m_log_func, _str);
		}
	}
	
	/**
	 * The loop in PopupView.run continues while this field is non-null. Setting it to null is how
	 * the loop is told to stop, and run clears it itself in states 2 and 3.
	 */
	Thread 						m_draw_thread;										// 描画更新用スレッド
	String							m_call_back_object_name;							// ボタンコールバックのオブジェクト名
	float							m_screen_scale;										// 画面解像度に応じた比率設定
	/**
	 * Number of ticks for the scale-in and scale-out. Each tick moves the scale by 1/frames, so 5
	 * gives steps of 0.2. init overwrites it.
	 */
	int								m_popanime_frame = 5;								// ポップアニメーションのフレーム数
	/**
	 * Used as the Android view id, so any method can find this popup's PopupView by findViewById
	 * in whichever root holds it.
	 */
	int								m_popup_view_ID = 0;								// ポップアップ固有のID
	int								m_visible_state;

	/**
	 * Set by createButtons: 2 when both button names are given, otherwise 1.
	 */
	int								m_button_set_num;									// セットしたボタンの数
	/**
	 * Created in createButtons at scale 0 and scaled by the draw thread together with the
	 * background image.
	 */
	AbsoluteLayout					m_button_view_Layout;								// ボタン管理用
	ImageView						m_imgview;											// UnityWindow上に貼られてるImageView
	PopupWebView					m_webview;											// WebView

	/**
	 * The id comes from hashCode, so every create and close call on this object targets the same
	 * view.
	 */
	Popup()
	{
		m_popup_view_ID = hashCode( );
	}
	
	/*
	 * ポップアップ管理クラスの削除.
	 */
	public void destroy( )
	{
		// The view tree is changed inside a UI-thread runnable. m_draw_thread, below, is cleared
		// at once on the calling thread, which is the draw thread when the shrink finishes.
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(
			new Runnable( )
			{
				@Override
				public void run( )
				{
					
					// All three roots are searched because the view sits under whichever root its
					// create method chose: popup, under-popup or error.
					ViewGroup layout = LayoutManager.getInstance( ).getPopupRoot( );
					if( layout == null )
					{
						
					}
					else
					{
						PopupView sub_view = (PopupView)layout.findViewById( m_popup_view_ID );
						if( sub_view != null )
						{
							// Clearing the children first detaches the base image, button and
							// overlay layers along with the view.
							sub_view.removeAllViews( );
    						layout.removeView( sub_view );
						}
						if( m_imgview != null )
						{
							layout.removeView( m_imgview );
						}
					}
					
					layout = LayoutManager.getInstance().getUnderPopupRoot();
					if( layout == null )
					{
						
					}
					else
					{
    					PopupView sub_view = (PopupView)layout.findViewById( m_popup_view_ID );
        				if( sub_view != null )
        				{
        					sub_view.removeAllViews( );
                			layout.removeView( sub_view );
        				}
					}
					
					layout = LayoutManager.getInstance().getErrorPopupRoot();
					if( layout == null )
					{
						
					}
					else
					{
    					PopupView sub_view = (PopupView)layout.findViewById( m_popup_view_ID );
        				if( sub_view != null )
        				{
        					sub_view.removeAllViews( );
                			layout.removeView( sub_view );
        				}
					}

					// m_webview is a field of the outer object, so nulling it here ends the web
					// view for this Popup.
					if( m_webview != null )
					{
						m_webview.Destroy( );
						m_webview = null;
					}
				}
    		} );
    	
		// Cleared on the caller's thread, so a running draw loop exits on its next check even
		// before the UI runnable has run.
		m_draw_thread = null;
	}
	
	/**
	 * Should precede the create methods. They read the scale for every size and position, and the
	 * draw loop and buttons read the frame count and callback name.
	 */
	public void init( String _name, float _scale, int _animeframe )
	{
		m_call_back_object_name = _name;
		m_screen_scale = _scale;
		m_popanime_frame = _animeframe;
	}
	
	/**
	 * Runs on the UI thread. If a view with this id already exists under the popup root, nothing
	 * is added, so repeated calls do not stack windows. A null root also does nothing.
	 */
	public void createPopup( String _paths, int _height )
	{
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(
    		new Runnable( )
    		{
    			@Override
    			public void run( )
    			{
    				ViewGroup layout = LayoutManager.getInstance( ).getPopupRoot( );
    				if( layout == null )
    				{
    					
    				}
    				else
    				{
    					PopupView sub_view = (PopupView)layout.findViewById( m_popup_view_ID );
    					if( sub_view == null )
    					{
							sub_view = new PopupView( activity );
							sub_view.setId( m_popup_view_ID );
							// The view builds its bitmap and starts its draw thread before it is
							// added. Its first scale updates are posted to the same UI queue, so
							// they run after the addView below.
							sub_view.createPopup( activity, _paths, _height );
						
							layout.addView( sub_view );
    					}
    				}
    			}
    		} );
	}
	
	/**
	 * Same flow as createPopup, but the view goes under the error root.
	 */
	public void createErrorPopup( String _paths, int _height )
	{
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(
    		new Runnable( )
    		{
    			@Override
    			public void run( )
    			{
    				ViewGroup layout = LayoutManager.getInstance( ).getErrorPopupRoot( );
    				if( layout == null )
    				{
    					
    				}
    				else
    				{
    					PopupView sub_view = (PopupView)layout.findViewById( m_popup_view_ID );
    					if( sub_view == null )
    					{
							sub_view = new PopupView( activity );
							sub_view.setId( m_popup_view_ID );
							sub_view.createPopup( activity, _paths, _height );
						
							layout.addView( sub_view );
    					}
    				}
    			}
    		} );
	}
	
	/**
	 * Places an image popup under the popup root. _wait and _frame are tick counts for the overlay
	 * animation, and _size is its starting scale.
	 */
	public void createImagePopup( String _paths, int _height, int _img_x, int _img_y, int _wait, int _frame, float _size )
	{
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(
    		new Runnable( )
    		{
    			@Override
    			public void run( )
    			{
					ViewGroup layout = LayoutManager.getInstance( ).getPopupRoot( );
    				if( layout == null )
    				{
    					
    				}
    				else
    				{
    					PopupView sub_view = (PopupView)layout.findViewById( m_popup_view_ID );
    					if( sub_view == null )
    					{
							sub_view = new PopupView( activity );
							sub_view.setId( m_popup_view_ID );
							// Must come before createImagePopup, which reads the overlay position,
							// wait, frame count and size while it builds the view and starts the
							// thread.
							sub_view.settingImagePopup( _img_x, _img_y, _wait, _frame, _size );
							sub_view.createImagePopup( activity, _paths, _height );

							layout.addView( sub_view );
						}
    				}
    			}
    		} );
	}
	
	/**
	 * Web popups go under the under-popup root and are given MATCH_PARENT parameters explicitly
	 * when added.
	 */
	public void createWebPopup( String _paths, int _height )
	{
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(
			new Runnable( )
			{
				@Override
				public void run( )
				{
					ViewGroup layout = LayoutManager.getInstance( ).getUnderPopupRoot( );
					if( layout == null )
					{
						
					}
					else
					{
						PopupView sub_view = (PopupView)layout.findViewById( m_popup_view_ID );
						if( sub_view == null )
						{
							sub_view = new PopupView( activity );
							sub_view.setId( m_popup_view_ID );
							sub_view.createWebPopup( activity, _paths, _height );
							
							layout.addView( sub_view , new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
						}
					}
				}
			} );
	}
	
	/**
	 * Same as createWebPopup, but _header is turned into extra request headers for the page load.
	 */
	public void createWebPopup_Header( String _paths, int _height, String _header )
	{
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(
			new Runnable( )
			{
				@Override
				public void run( )
				{
					ViewGroup layout = LayoutManager.getInstance( ).getUnderPopupRoot( );
					if( layout == null )
					{
						
					}
					else
					{
						PopupView sub_view = (PopupView)layout.findViewById( m_popup_view_ID );
						if( sub_view == null )
						{
							sub_view = new PopupView( activity );
							sub_view.setId( m_popup_view_ID );
							sub_view.createWebPopup_Header( activity, _paths, _height, _header );
							
							layout.addView( sub_view , new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
						}
					}
				}
			} );
	}
	
	/**
	 * Starts the shrink on whichever root holds this popup. The shrink ends in destroy, which
	 * removes the view.
	 */
	public void closePopup( )
	{
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(
			new Runnable( )
			{
				@Override
				public void run( )
				{
					ViewGroup layout = LayoutManager.getInstance( ).getPopupRoot( );
					if( layout == null )
					{
						
					}
					else
					{
						PopupView sub_view = (PopupView)layout.findViewById( m_popup_view_ID );
						if( sub_view != null )
						{
							sub_view.closePopup( );
						}
					}
					
					layout = LayoutManager.getInstance( ).getUnderPopupRoot( );
					if( layout == null )
					{
						
					}
					else
					{
						PopupView sub_view = (PopupView)layout.findViewById( m_popup_view_ID );
						if( sub_view != null )
						{
							sub_view.closePopup( );
						}
					}
					
					layout = LayoutManager.getInstance( ).getErrorPopupRoot( );
					if( layout == null )
					{
						
					}
					else
					{
						PopupView sub_view = (PopupView)layout.findViewById( m_popup_view_ID );
						if( sub_view != null )
						{
							sub_view.closePopup( );
						}
					}
				}
			} );
	}
	
	/**
	 * Only the under-popup root is searched, since that is where the web popups are placed.
	 */
	public void reloadWebURL( )
	{
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(
			new Runnable( )
			{
				@Override
				public void run( )
				{
					ViewGroup layout = LayoutManager.getInstance( ).getUnderPopupRoot( );
					if( layout == null )
					{
						
					}
					else
					{
						PopupView sub_view = (PopupView)layout.findViewById( m_popup_view_ID );
						if( sub_view != null )
						{
							sub_view.reloadWebURL( );
						}
					}
				}
			} );
	}
	
	/*
	 * ボタン用のビットマップ取得
	 */
	Bitmap[ ] loadButtonBitmap( AssetManager _asset_manager, final String rootPath, final String baseFileName )
	{
		// Loads "<rootPath>/Button/<name>_0.png" and "_1.png" and scales each by m_screen_scale.
		// onTouch uses index 0 as the normal image and index 1 as the pressed image. A file that
		// fails to load leaves its slot null.
		Bitmap[ ] bitmap = new Bitmap[2];
		
		String base_path = rootPath.concat( "/Button/" ).concat( baseFileName );
		for( int i = 0; i < 2; i++ )
		{
			String path = base_path.concat( "_" ).concat( String.valueOf( i ) ).concat( ".png" );
			Bitmap tmpBitmap = Utility.loadBitmapFromAsset( _asset_manager, path );
			if( tmpBitmap != null )
			{
				bitmap[i] = Bitmap.createScaledBitmap( 
		    			tmpBitmap,
						( int )( tmpBitmap.getWidth( ) * m_screen_scale ),
						( int )( tmpBitmap.getHeight( ) * m_screen_scale ),
		    			true );
				// createScaledBitmap can hand back the source itself when the size does not change
				// (for example at scale 1.0), so the source is recycled only when a new bitmap was
				// made.
				if( bitmap[i] != tmpBitmap ) tmpBitmap.recycle( );
			}
		}
		return bitmap;
	}

	/**
	 * Logs the directory path, the number of entries and each entry's name and isFile flag to
	 * logcat.
	 */
	public void ShowFileList( String _path )
	{
		String list = "";
		
		Log.i( "Unity","call ShowFileList : " + _path );
		File[] files = new File( _path ).listFiles( );
		// listFiles returns null for a path that does not exist or is not a directory, which then
		// lists no files.
		if( files == null ) files = new File[0];
		Log.i( "Unity","get listFiles : " + files.length );
    	for( int i = 0; i < files.length; i++ )
    	{
    		Log.i( "Unity","[" + i + "]" + files[i].getName( ) + " / isFile : " + files[i].isFile( ) );
    	}
    	Log.i( "Unity", list );
	}
	
	/*
	 * ポップアップ本体.
	 */
	class PopupView extends FrameLayout implements View.OnTouchListener, View.OnClickListener, Runnable
	{
		/**
		 * The loop sleeps 1000/FPS milliseconds per tick, which is 33 ms by integer division.
		 */
		public static final int			FPS = 30;											// 秒間フレーム数.
		
		/**
		 * Asset folder prefix. The window, text, Title and Button subfolders sit under it.
		 */
		final String					ROOT_PATH = "PopupResouce";							// リソースパス
		Bitmap							m_base_view;										// ベース画面
		ImageView						m_baseimgview;										// 背景ImageView
		Bitmap							m_bitmap_keep;										// 画像用ベースビューの一時保存
		
		/**
		 * Scale progress from 0 to 1. It rises in state 0 and falls in state 3.
		 */
		float							m_visible_par;										// 表示時のアニメーション用パラメータ
		int								m_visible_state;									// 0:拡大中 1:画像アニメ 2:終了 3:縮小中 4:削除中
		boolean							m_created;											// 作成完了
		/**
		 * Set by createBaseView. It is used to centre the text block and to size the web view.
		 */
		int								m_text_view_height;									// TextView部分の高さ
		int								m_text_view_width;									// TextView部分の幅
		int								m_header_height;									// ヘッダーの高さ保存用
		boolean							m_touch;											// 触れられたか
		
		/**
		 * -1 means no overlay animation. createImagePopup sets it to 0 when the overlay loads, and
		 * state 1 moves it past 1.
		 */
		float							m_login_par = -1;									// ログインボーナス演出の進行パラメータ
		/**
		 * Ticks to hold the overlay at its start before progress begins to advance.
		 */
		int								m_wait;												// 待ち時間
		/**
		 * Ticks for the overlay to go from start to finish: 10 gives a step of 0.1 per tick.
		 */
		int								m_frame = 10;										// ログインボーナスの演出時間
		/**
		 * Starting scale of the overlay, which shrinks to 1 as progress reaches 1.
		 */
		float							m_size;												// 貼り付け演出時の大きさ
		Bitmap							m_login_icon;										// ログインボーナスのイメージ
		Bitmap							m_login_bitmap;										// ログインボーナス用のBitmap画像
		Canvas							m_canvas_keep;										// ログインボーナスアニメーション用バッファ
		/**
		 * m_src covers the whole overlay bitmap, and m_dst is its final place on the base bitmap
		 * in design pixels.
		 */
		Rect							m_src, m_dst;										// ログインボーナスの表示範囲
		int								m_pos_x, m_pos_y;									// ログインボーナスの表示位置
		ImageView						m_imageview;										// ログインボーナス用
		Bitmap[ ]						m_buttonA_bitmap;									// ボタンサブセットA
		Bitmap[ ]						m_buttonB_bitmap;									// ボタンサブセットB
		ImageButton                     m_buttonL = null;									// 左ボタン
		ImageButton                     m_buttonR = null;									// 右ボタン(なければnull)
		boolean							m_buttonR_flg;
		int								m_button_pos_y;										// ボタンの配置位置
		/**
		 * True while a web view belongs to this popup. The draw thread shows it when the pop-in
		 * ends and hides it on the first shrink tick.
		 */
		boolean							m_webview_flg;
		/**
		 * Top of the main image in an image popup, in 720-wide design pixels. m_image_par below
		 * scales both the image and the overlay offsets.
		 */
		int								m_image_y = 100;
		float							m_image_par = 1.15f;
		/**
		 * Kept so reloadWebURL can load the same address again.
		 */
		String							m_url;												// 再読み込み用URL

		public PopupView( Context _context )
		{
			super( _context );
			
			this.setLayoutParams( new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
			// Alpha 0x80 is about half opacity: a translucent white backdrop over the whole
			// screen.
			this.setBackgroundColor( Color.argb( 0x80, 255, 255, 255 ) );
			// The view's own id is neither 1 nor 2 (the Popup create methods replace it with the
			// popup id), so onTouch returns true for it and the touch is consumed.
			this.setOnTouchListener( this );   
			this.setId( 0x64 );
		}
		
		/*
		 * ２次ベジェ曲線用ポイント生成.
		 */
		public float getPoint( float t, float x1, float x2, float x3 )
		{
            // Quadratic Bezier (1-t)²x1 + 2t(1-t)x2 + t²x3. With 0,1,1 it eases out: t=0.2 gives
            // 0.32+0.04 = 0.36, and t=1 gives 1.
            float tp = 1 - t;
            return t * t * x3 + 2 * t * tp * x2 + tp * tp * x1; 
		}

		/*
		 * 描画スレッド.
		 */
		public void run( )
		{
			// m_draw_thread belongs to the outer Popup, so closePopup or destroy nulling it stops
			// this loop after its current tick.
			while( m_draw_thread != null )
			{
				Activity activity = UnityPlayer.currentActivity;
				switch( m_visible_state )
				{
					/*
					 * 拡大時.
					 */
					case( 0 ):
					{
						// After about m_popanime_frame ticks the value passes 1. It is then
						// clamped, and the state moves on.
						if( m_visible_par <= 1 )
						{
							m_visible_par += 1.0f / m_popanime_frame;
							if( m_visible_par > 1 )
							{
								// The web view is shown only once the pop-in is complete, as it is
								// not part of the layers being scaled.
								if(m_webview_flg) m_webview.SetVisibility( true );
								
								m_visible_par = 1;
								// Popups with an overlay go on to state 1. Others go to state 2,
								// where the loop ends.
								if( m_login_par != -1 )
								{
									m_visible_state = 1;
								}
								else
								{
									m_visible_state = 2;
								}
							}
							// View properties are set on the UI thread. The runnable reads
							// m_visible_par when it runs, not when it was posted.
							activity.runOnUiThread(
		        				new Runnable( )
		        				{
									@Override
									public void run( )
									{
										float par = getPoint( m_visible_par, 0.0f, 1.0f, 1.0f );
										Log.i( "Unity", "#" + par );
										m_baseimgview.setScaleX( par );
										m_baseimgview.setScaleY( par );
										m_button_view_Layout.setScaleX( par );
										m_button_view_Layout.setScaleY( par );
									}
		        				} );
						}
					}	break;
					/*
					 * 画像アニメ.
					 */
					case( 1 ):
					{
						if( m_login_par <= 1 )
						{
							activity.runOnUiThread(
		        				new Runnable( )
		        				{
									@Override
									public void run( )
									{
										// m_imgview shows the buffer copy. It is cleared and
										// redrawn each tick, so this layer holds only the moving
										// overlay above the background.
										m_imgview.setImageBitmap( m_base_view );
										int offset_width = m_dst.right - m_dst.left;
										int offset_height = m_dst.bottom - m_dst.top;
										
										// The scale runs from m_size down to 1: s = m_size -
										// p·(m_size-1). With m_size 2 and p 0.5 it is 1.5, so a
										// 100-pixel-wide m_dst becomes 150 and sx = left - 75 +
										// 50, keeping it centred on m_dst.
										int sw = ( int )( offset_width  * ( m_size - Math.min( m_login_par, 1.0f ) * ( m_size - 1.0f ) ) );
										int sh = ( int )( offset_height * ( m_size - Math.min( m_login_par, 1.0f ) * ( m_size - 1.0f ) ) );
										int sx = m_dst.left - sw/2 + offset_width/2;
										int sy = m_dst.top - sh/2 + offset_height/2;
										Rect temp_dst = new Rect( sx, sy, sx + sw, sy + sh );
										Paint p = new Paint( );
										// Alpha fades in with progress, from 0 at p=0 to 255 at
										// p≥1.
										p.setAlpha( ( int )( Math.min( m_login_par, 1.0f ) * 255 ) );
										Canvas temp_canvas = new Canvas( m_base_view );
										temp_canvas.drawColor( Color.TRANSPARENT, PorterDuff.Mode.CLEAR );
        								temp_canvas.drawBitmap( m_login_bitmap, m_src, temp_dst, p );
									}
		        				} );

							// While m_wait is positive the overlay is redrawn at its start state
							// without advancing.
							if( m_wait > 0 )
							{
								m_wait--;
							}
							else
							{
								m_login_par += 1.0f / m_frame;
								if( m_login_par > 1 )
								{
									// The finish needs a callback name. Without one, progress
									// stays above 1, state 1 does nothing further, and the loop
									// idles until closePopup stops it.
									if( m_call_back_object_name != null )
		        					{
										activity.runOnUiThread(
					        				new Runnable( )
					        				{
												@Override
												public void run( )
												{
													int mw = m_dst.right - m_dst.left;
													int mh = m_dst.bottom - m_dst.top;
													// At the end the factor is m_size - (m_size-1) = 1,
													// so the overlay is drawn at exactly the size of
													// m_dst.
													int sw = ( int )( mw  * ( m_size - 1.0f * ( m_size - 1.0f ) ) );
													int sh = ( int )( mh * ( m_size - 1.0f * ( m_size - 1.0f ) ) );
													int sx = m_dst.left - sw/2 + mw/2;
													int sy = m_dst.top - sh/2 + mh/2;
													Rect temp_dst = new Rect( sx, sy, sx + sw, sy + sh );
													Paint p = new Paint( );
													p.setAlpha( 255 );
													Canvas temp_canvas = new Canvas( m_base_view );
													temp_canvas.drawColor( Color.TRANSPARENT, PorterDuff.Mode.CLEAR );
													// The final frame is drawn into m_bitmap_keep, the
													// bitmap shown by the background image view, so the
													// overlay stays once the buffer layer is cleared.
													temp_canvas = new Canvas( m_bitmap_keep );
													temp_canvas.drawBitmap( m_login_bitmap, m_src, temp_dst, p );
												}
					        				} );
										
										// Sent from the draw thread, not the UI thread, telling
										// Unity that the overlay animation has finished.
										UnityPlayer.UnitySendMessage( m_call_back_object_name, "OnLoginAlarm", "" );
										m_visible_state = 2;
		        					}
								}
							}
						}
					}	break;
					/*
					 * 終了.
					 */
					case( 2 ):
					{
						// The loop exits after this tick's sleep, as the while check then sees
						// null.
						m_draw_thread = null;
					}	break;
					/*
					 * 縮小時.
					 */
					case( 3 ):
					{
						if( m_visible_par >= 0 )
						{
							activity.runOnUiThread(
		        				new Runnable( )
		        				{
									@Override
									public void run( )
									{
				    					// The shrink is linear, unlike the eased pop-in.
				    					m_baseimgview.setScaleX( m_visible_par );
				    					m_baseimgview.setScaleY( m_visible_par );
				    					m_button_view_Layout.setScaleX( m_visible_par );
				    					m_button_view_Layout.setScaleY( m_visible_par );
				    					// The web view is hidden on the first shrink tick, as it
				    					// would not shrink with the layers.
				    					if( m_webview_flg )
				    					{
				    						m_webview.SetVisibility( false );
				    						m_webview_flg = false;
				    					}
				    					if( m_login_par != -1 )
				    					{
				    						m_login_par = -1;
				    					}
									}
		        				} );
							
			    			// With 5 frames the scale falls 1.0, 0.8, …, until it drops below 0.
			    			m_visible_par -= 1.0f / m_popanime_frame;
			    			if( m_visible_par < 0 )
			    			{
			    				m_visible_par = 0;
			    				m_visible_state = 4;
			    				
			    				// The thread reference is cleared before destroy, and destroy then
			    				// removes this view on the UI thread.
			    				m_draw_thread = null;
			    				destroy( );
			    			}
						}
					}	break;
				}
					
				try
				{
					Thread.sleep( 1000/FPS );
				}
				catch( InterruptedException e )
				{
					// An interrupt only cuts the sleep short. The loop continues as long as
					// m_draw_thread is set.
					e.printStackTrace( );
				}
			}
		}

		/*
		 * 描画.
		 */
		void draw( SurfaceHolder _holder )
		{
			// Clears a SurfaceHolder's canvas to transparent and posts it. lockCanvas and
			// unlockCanvasAndPost must be paired.
			Canvas gc = _holder.lockCanvas( );
			
			// クリア.
			gc.drawColor( Color.TRANSPARENT, PorterDuff.Mode.CLEAR );
			
			_holder.unlockCanvasAndPost( gc );
		}

		@Override
		public void onClick( View _v )
		{
			ImageButton button = ( ImageButton )_v;
			// Ids 1 and 2 are the left and right buttons. Unity receives id-1, so "0" for left and
			// "1" for right. Closing is left to the receiver.
			switch( _v.getId( ) )
			{
				case( 1 ):
				case( 2 ):
				{
					UnityPlayer.UnitySendMessage( m_call_back_object_name, "OnButtonDown", String.valueOf( button.getId()-1 ) );
				}	break;
			}
		}

		// タッチ処理.
		public boolean onTouch( View _v, MotionEvent _event )
		{
			// Swaps to the pressed image (index 1) on down and back to the normal one (index 0) on
			// up. Returning false lets the click listener fire.
			switch( _v.getId( ) )
			{
				case( 1 ):
				{
					if( m_buttonA_bitmap != null )
					{
						ImageButton button = ( ImageButton )_v;
						//タッチした時と離した時でボタン画像を入れ替え
						if( _event.getAction( ) == MotionEvent.ACTION_DOWN )
						{
							button.setImageBitmap( m_buttonA_bitmap[1] );
						}
						else if( _event.getAction( ) == MotionEvent.ACTION_UP )
						{
							button.setImageBitmap( m_buttonA_bitmap[0] );
						}
						return false;
					}
				}	break;

				case( 2 ):
				{
					if( m_buttonB_bitmap != null )
					{
						ImageButton button = ( ImageButton )_v;
						//タッチした時と離した時でボタン画像を入れ替え
						if( _event.getAction( ) == MotionEvent.ACTION_DOWN )
						{
							button.setImageBitmap( m_buttonB_bitmap[1] );
						}
						else if( _event.getAction( ) == MotionEvent.ACTION_UP )
						{
							button.setImageBitmap( m_buttonB_bitmap[0] );
						}
						return false;
					}
				}	break;
			}
			// Any other view, this PopupView included, and a button whose bitmaps are null,
			// consume the touch.
			return true;
		}
		
		/*
		 * タッチ処理.
		 */
		public boolean onTouchEvent( MotionEvent _event )
		{
			// Swallows all touches reaching this full-screen view, so views below get none while
			// the popup is shown.
			return true;
		}
		
		/**
		 * Indices into the comma-separated spec. Index 9 holds the text for createPopup, the main
		 * image file for createImagePopup and the URL for web popups. Image popups also read index
		 * 10 as the overlay file.
		 */
		class PATHS
		{
			public static final int	HEADER		= 0;
			public static final int	FOOTER		= 1;
			public static final int	CENTER		= 2;
			public static final int	TEXT_HEADER	= 3;
			public static final int	TEXT_FOOTER	= 4;
			public static final int	TEXT_CENTER	= 5;
			public static final int	TITLE		= 6;
			public static final int	BUTTON_A	= 7;
			public static final int	BUTTON_B	= 8;
			public static final int TEXT		= 9;
			public static final int URL			= 9;
		};
		
		/*
		 * 背景画像（基板）作成.
		 */
		Bitmap createBaseView( Activity _activity, String[ ] _pathArray, int _height )
		{
			// The window is drawn in design pixels, 720 wide and _height tall, and shown scaled by
			// m_screen_scale.
			Bitmap base_view = Bitmap.createBitmap( 720, _height, Bitmap.Config.ARGB_8888 );
			Canvas base_canvas = new Canvas( base_view );
			AssetManager asset_manager = getResources( ).getAssets( );
			int header_height = 0;
			String header_path = ROOT_PATH.concat( "/window/" ).concat( _pathArray[PATHS.HEADER].concat( ".png" ) );
			Bitmap header_bitmap = Utility.loadBitmapFromAsset( asset_manager, header_path );
			if( header_bitmap != null )
			{
				header_height = header_bitmap.getHeight( );
				base_canvas.drawBitmap( header_bitmap, 0, 0, null );
				header_bitmap.recycle( );
			}
			int footer_height = 0;
			String footer_path = ROOT_PATH.concat( "/window/" ).concat( _pathArray[PATHS.FOOTER].concat( ".png" ) );
			Bitmap footer_bitmap = Utility.loadBitmapFromAsset( asset_manager, footer_path );
			if( footer_bitmap != null )
			{
				footer_height = footer_bitmap.getHeight( );
				// The footer sits at the bottom, so its top is _height minus its own height.
				base_canvas.drawBitmap( footer_bitmap, 0, _height - footer_height, null );
				footer_bitmap.recycle( );
			}
			String center_path = ROOT_PATH.concat( "/window/" ).concat( _pathArray[PATHS.CENTER].concat( ".png" ) );
			Bitmap center_bitmap = Utility.loadBitmapFromAsset( asset_manager, center_path );
			if( center_bitmap != null )
			{
				// The centre image is stretched between header and footer. With height 800, header
				// 100 and footer 120, it fills y 100 to 680.
				base_canvas.drawBitmap(
					center_bitmap,
					new Rect( 0, 0, center_bitmap.getWidth( ), center_bitmap.getHeight( ) ),
					new Rect( 0, header_height, 720, header_height + ( _height - header_height - footer_height ) ),
					null );
				center_bitmap.recycle( );
			}
			int text_header_height = 0;
			String text_header_path = ROOT_PATH.concat( "/text/" ).concat( _pathArray[PATHS.TEXT_HEADER].concat( ".png" ) );
			Bitmap text_header_bitmap = Utility.loadBitmapFromAsset( asset_manager, text_header_path );
			if( text_header_bitmap != null )
			{
				text_header_height = text_header_bitmap.getHeight( );
				// The text area starts at y 140 (60+80) in design pixels.
				base_canvas.drawBitmap( text_header_bitmap, 0, 60+80, null );
				text_header_bitmap.recycle( );
			}
			int text_footer_height = 0;
			String text_footer_path = ROOT_PATH.concat( "/text/" ).concat( _pathArray[PATHS.TEXT_FOOTER].concat( ".png" ) );
			Bitmap text_footer_bitmap = Utility.loadBitmapFromAsset( asset_manager, text_footer_path );
			if( text_footer_bitmap != null )
			{
				// The text footer is loaded here only to learn its height. It is drawn after the
				// centre piece, whose size decides its y.
				text_footer_height = text_footer_bitmap.getHeight( );
			}
			
			int text_center_height = 0;
			int text_center_y = 0;
			String text_center_path = ROOT_PATH.concat( "/text/" ).concat( _pathArray[PATHS.TEXT_CENTER].concat( ".png" ) );
			Bitmap text_center_bitmap = Utility.loadBitmapFromAsset( asset_manager, text_center_path );
			if( text_center_bitmap != null )
			{
				text_center_y = text_header_height+60+80;
				// Example: _height 900, text header 40, text footer 40. The centre starts at 180
				// and is 900-460 = 440 tall, so the footer is drawn at 620.
				text_center_height = _height - (text_header_height+380+text_footer_height);
				base_canvas.drawBitmap(
					text_center_bitmap,
					new Rect( 0, 0, text_center_bitmap.getWidth( ), text_center_bitmap.getHeight( ) ),
					new Rect( 0, text_header_height+60+80, 720, text_center_y + text_center_height ),
					null );
				text_center_bitmap.recycle( );
			}
			if( text_footer_bitmap != null )
			{
				base_canvas.drawBitmap( text_footer_bitmap, 0, text_center_y + text_center_height, null );
				text_footer_bitmap.recycle( );
			}
			// The text block height drives text centring in createPopup and the web view height.
			// 540 is the wrap width.
			m_text_view_height = text_header_height + text_center_height + text_footer_height;
			m_text_view_width	= 540;
			String title_path = ROOT_PATH.concat( "/Title/" ).concat( _pathArray[PATHS.TITLE].concat( ".png" ) );
			Bitmap title_bitmap = Utility.loadBitmapFromAsset( asset_manager, title_path );
			if( title_bitmap != null )
			{
				// The title is centred horizontally, with its top at y 35.
				base_canvas.drawBitmap( title_bitmap, ( 720 - title_bitmap.getWidth( ) ) / 2, 35, null );
				title_bitmap.recycle( );
			}
			
			View decor_view = _activity.getWindow( ).getDecorView( );
			AbsoluteLayout base_view_Layout = new AbsoluteLayout( _activity );
			m_baseimgview = new ImageView( _activity );
			int img_view_size_x = ( int )( base_view.getWidth( ) * m_screen_scale );
			int img_view_size_y = ( int )( base_view.getHeight( ) * m_screen_scale );
			// The view is centred on the decor view. With scale 1.5 the 720 width becomes 1080,
			// and on a 1080-wide screen x is 0.
			int img_view_pos_x = ( decor_view.getWidth( ) - img_view_size_x ) / 2;
			int img_view_pos_y = ( decor_view.getHeight( ) - ( int )( base_view.getHeight( ) * m_screen_scale ) ) / 2;
			// These params are reused for the overlay view, so the two images line up exactly.
			AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams( img_view_size_x, img_view_size_y, img_view_pos_x, img_view_pos_y );
			base_view_Layout.addView( m_baseimgview, params );
 			m_baseimgview.setImageBitmap( base_view );
			addView( base_view_Layout );
			
			// Layers are added in the order background, buttons, overlay, and later children draw
			// on top, so the overlay lies above the buttons.
			createButtons( _activity, _pathArray, base_view, footer_height );
			
			AbsoluteLayout base_view_Layout_tmp = new AbsoluteLayout( _activity );
			m_imgview = new ImageView( _activity );
			base_view_Layout_tmp.addView( m_imgview, params );
			addView( base_view_Layout_tmp );
			
			m_baseimgview.setAdjustViewBounds( true );
			// The window starts invisible at scale 0 in state 0, ready for the draw thread's
			// pop-in.
			m_baseimgview.setScaleX( 0.0f );
			m_baseimgview.setScaleY( 0.0f );
			m_visible_state = 0;
			m_visible_par = 0.0f;
				
			return base_view;
		}
		
		/*
		 * ボタン生成.
		 */
		public void createButtons( Activity _activity, String[ ] _pathArray, Bitmap _baseView, int _footer_height )
		{
			AssetManager	asset_manager = getResources( ).getAssets( );
			
			// Button B is loaded only when both names are non-empty. Otherwise a single centred
			// button A is used.
			m_button_set_num = 1;

			// ボタンソースが両方あればセットボタン
			if( _pathArray[PATHS.BUTTON_A].length() > 0 && _pathArray[PATHS.BUTTON_B].length() > 0 )
			{
				m_button_set_num = 2;
				m_buttonB_bitmap = loadButtonBitmap( asset_manager, ROOT_PATH, _pathArray[PATHS.BUTTON_B] );
			}

			m_buttonA_bitmap = loadButtonBitmap( asset_manager, ROOT_PATH, _pathArray[PATHS.BUTTON_A] );

			// The button layer starts at scale 0 and grows together with the window. It is made
			// even when no button loads, as the draw thread scales it every frame.
			m_button_view_Layout = new AbsoluteLayout( _activity );
			m_button_view_Layout.setScaleX( 0.0f );
			m_button_view_Layout.setScaleY( 0.0f );
			addView( m_button_view_Layout );

			View decor_view = _activity.getWindow( ).getDecorView( );
			// Horizontal margin that centres the 720-pixel design width on the screen.
			int offset_x = ( int )( ( decor_view.getWidth( ) - ( 720.0f * m_screen_scale ) ) / 2 );
			// The footer top in design pixels, moved down by the centring offset on a 1280-tall
			// design screen. A 900-tall base with a 120 footer gives 780 + 190 = 970.
			m_button_pos_y = _baseView.getHeight( ) - _footer_height + (1280 - _baseView.getHeight( )) / 2;
			
			//ボタン座標取得
			int button_pos_x = 0;
			// The left button is created only when both of its images loaded.
			if( m_buttonA_bitmap[0] != null && m_buttonA_bitmap[1] != null )
			{
				// Dividing by the scale turns the scaled bitmap back into design pixels for
				// layout.
				int obj_h = ( int )( m_buttonA_bitmap[0].getWidth( ) / m_screen_scale);
				int obj_v = ( int )( m_buttonA_bitmap[0].getHeight( ) / m_screen_scale);
				if( m_button_set_num == 2 )
				{
					// Two buttons with a 45-pixel gap are centred as a group. Buttons 300 wide
					// give (720-645)/2 = 37.
					button_pos_x = ( 720 - ( obj_h * 2 + 45 ) ) / 2;
				}
				else
				{
					// 通常ボタンのみ中央配置
					button_pos_x = ( 720 - obj_h ) / 2;
				}

				m_buttonL = new ImageButton( _activity );
				m_buttonL.setId( 1 );
				m_buttonL.setImageBitmap( m_buttonA_bitmap[0] );
				m_buttonL.setOnTouchListener( this );
				m_buttonL.setOnClickListener( this );
				m_buttonL.setSoundEffectsEnabled( false );
				
				AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
						( int )( obj_h  * m_screen_scale									   ),
						( int )( obj_v * m_screen_scale										   ),
						( int )( button_pos_x * m_screen_scale ) + offset_x, 
						( int )( m_button_pos_y * m_screen_scale ) ); 
				m_button_view_Layout.addView( m_buttonL,  params );
			}
			
			//セットボタンだった場合は右ボタンも生成
			if( m_buttonB_bitmap != null && m_buttonB_bitmap[0] != null && m_buttonB_bitmap[1] != null )
			{
				int obj_h = ( int )( m_buttonB_bitmap[0].getWidth( ) / m_screen_scale );
				int obj_v = ( int )( m_buttonB_bitmap[0].getHeight( ) / m_screen_scale );
				m_buttonR = new ImageButton( _activity );
				m_buttonR.setId( 2 );
				m_buttonR.setImageBitmap( m_buttonB_bitmap[0] );
				m_buttonR.setOnTouchListener( this );
				m_buttonR.setOnClickListener( this );
				m_buttonR.setSoundEffectsEnabled( false );
				AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
						( int )( obj_h * m_screen_scale ),
						( int )( obj_v * m_screen_scale ),
						( int )( ( button_pos_x + obj_h + 45 ) * m_screen_scale ) + offset_x, 
						( int )( m_button_pos_y * m_screen_scale ) ); 
				m_button_view_Layout.addView( m_buttonR,  params );
			}
		}
		
		/*
		 * ポップアップ作成.
		 */
		public void createPopup( Activity _activity, String _paths, int _height )
		{
			// String.split drops trailing empty fields, so the text at index 9 must be present in
			// _paths.
			String[ ] _pathArray = _paths.split( "," );

			Bitmap base_view = createBaseView( _activity, _pathArray, _height );
			Canvas base_canvas = new Canvas( base_view );

			Paint textPaint = new Paint( );
			textPaint.setColor( Color.BLACK );
			textPaint.setTextSize( 30 );
			textPaint.setAntiAlias( true );
			Paint.FontMetrics fontMetrics  = textPaint.getFontMetrics( );

			// Each newline-separated line is wrapped on its own at m_text_view_width.
			String[ ] textArray = _pathArray[PATHS.TEXT].split( "\n" );
			
			ArrayList<String> textList	= new ArrayList<String>( );
			int textSpaceH = 5;
			// Row pitch is ascent plus descent plus 5 pixels of spacing.
			int textHeight = (int)(Math.abs(fontMetrics.ascent) + fontMetrics.descent + textSpaceH);
			for( int i = 0; i < textArray.length; i++ )
			{
				String lineText = textArray[i];
				
				int currentIndex = 0;
				int line_bp = 0x7FFFFFFF;
				// breakText returns how many characters fit. The loop ends when it returns 0,
				// which happens once the rest is empty, so a 100-character line with 40 per row
				// gives 40, 40, 20. An empty line adds no rows.
				while( line_bp != 0 )
				{
					String subText = lineText.substring( currentIndex );
	
					line_bp = textPaint.breakText( subText, true, m_text_view_width, null );
					if( line_bp != 0 )
					{
						String line = lineText.substring( currentIndex, currentIndex + line_bp );
						
						textList.add( line );
						
						currentIndex += line_bp;
					}
				}
			}

			// Centres the block in the text area below y 140. One row height is added because
			// drawText takes a baseline. A 400-pixel area with 3 rows of 40 starts at 140 + 140 +
			// 40 = 320.
			int textPosY = ( m_text_view_height - ( textList.size( ) * textHeight ) ) / 2 + (60+80) + textHeight;
			for( int i = 0; i < textList.size( ); i++ )
			{
				String text = textList.get( i );
				
				float text_width = textPaint.measureText( text );
				//テキストの描画情報取得
				float charView_x = (base_canvas.getWidth( ) - text_width) / 2;//X軸センタリング
				base_canvas.drawText( text, charView_x, textPosY, textPaint );
				//次の行指定
				textPosY += textHeight;
			}
			
			m_created = true;
			
			m_draw_thread = new Thread( this );
			m_draw_thread.start( );
		}
		
		
		/**
		 * Stores the overlay settings that createImagePopup and state 1 of the draw loop read.
		 */
		public void settingImagePopup( int _img_x, int _img_y, int _wait, int _frame, float _size )
		{
			m_pos_x		= _img_x;
			m_pos_y		= _img_y;
			m_wait		= _wait;
			m_frame		= _frame;
			m_size		= _size;
		}
		
		/*
		 * 画像ポップアップ作成.
		 */
		public void createImagePopup( Activity _activity, String _paths, int _height )
		{
			String[ ] _pathArray = _paths.split( "," );

			// Index 9 is a file path decoded from storage, not an asset.
			Bitmap base_bitmap = BitmapFactory.decodeFile( _pathArray[PATHS.TEXT] );
			if( base_bitmap == null )
			{
				Log.i( "Unity", "basebitmap:null" );
				// Without its image the window still pops in as it is, with no overlay.
				createBaseView( _activity, _pathArray, _height );
				m_created = true;
				m_draw_thread = new Thread( this );
				m_draw_thread.start( );
				return;
			}
			// The window grows by how far the decoded image exceeds 656 pixels, scaled by
			// m_image_par. Example: a 756-pixel image adds (756-656)*1.15 = 115.
			int height = _height + ( int )((base_bitmap.getHeight( ) - 656) * m_image_par);
			
			Bitmap base_view = createBaseView( _activity, _pathArray, height );
			Canvas base_canvas = new Canvas( base_view );
			
			Rect src = new Rect( 0, 0, base_bitmap.getWidth( ), base_bitmap.getHeight( ) );
			// The image is centred horizontally at width × m_image_par, with its top at m_image_y.
			int x = ( int )(base_canvas.getWidth( ) - (base_bitmap.getWidth( ) * m_image_par)) / 2;
			int y = m_image_y;
			int w = ( int )(base_bitmap.getWidth( ) * m_image_par);
			int h = ( int )(base_bitmap.getHeight( ) * m_image_par);
			Rect dst = new Rect( x, y, x + w, y + h );
			base_canvas.drawBitmap( base_bitmap, src, dst, null );

			// m_bitmap_keep is the bitmap the background view shows, so the final overlay frame
			// drawn into it stays visible.
			m_bitmap_keep = base_view;
			
			m_login_bitmap = BitmapFactory.decodeFile( _pathArray[PATHS.TEXT+1] );
			if( m_login_bitmap == null )
			{
				Log.i( "Unity", "img_bitmap:null" );
				// Without the overlay the window still pops in, with no image animation.
				m_draw_thread = new Thread( this );
				m_draw_thread.start( );
			}
			else
			{
				m_src = new Rect( 0, 0, m_login_bitmap.getWidth( ), m_login_bitmap.getHeight( ) );
				x = ( int )(base_canvas.getWidth( ) - base_bitmap.getWidth( ) * m_image_par) / 2;
				y = m_image_y;
				w = ( int )( m_login_bitmap.getWidth( ) * m_image_par );
				h = ( int )( m_login_bitmap.getHeight( ) * m_image_par );
				// The overlay is placed relative to the image's top-left, with its offsets scaled
				// the same way: m_pos_x 50 gives +57.
				x = ( int )(x + m_pos_x * m_image_par);
				y = ( int )(y + m_pos_y * m_image_par);
				m_dst = new Rect( x, y, x + w, y + h );
				// バッファ用キャンバス.
				m_base_view = base_view.copy( Bitmap.Config.ARGB_8888, true );
				// Setting progress to 0 makes the draw thread enter state 1 after the pop-in.
				m_login_par = 0;
				// スレッド開始.
				m_draw_thread = new Thread( this );
				m_draw_thread.start( );
			}
				
			m_created = true;
		}
		
		public boolean IsFileExist( String filePath )
		{
			// Tests a storage path with File.exists.
			return new File( filePath ).exists( );
		}
		
		public void createWebPopup( Activity _activity, String _paths, int _height )
		{
			View    decor_view      = _activity.getWindow( ).getDecorView( );
			String[ ] path_array = _paths.split( "," );
			Bitmap  base_view       = createBaseView( _activity, path_array, _height );
			
			// The web view is 550 design pixels wide, scaled to the screen.
			int webViewSizeX    = ( int )( ( 550.0f ) * m_screen_scale );
			int webViewSizeY    = m_text_view_height - 8 - 25;
			// Design-pixel top: the centring offset on 1280, plus the 140 text-area start, plus
			// 25. A 900-tall base gives 190 + 165 = 355.
			int webViewPosY    = ( 1280 - base_view.getHeight( ) ) / 2  + 60 + 80 + 25;
			int webViewPosX     = ( decor_view.getWidth( ) - webViewSizeX ) / 2;
			int webViewmargineX0   = webViewPosX;
			int webViewmargineX1   = webViewPosX;
			int webViewmargineY0   = ( int )( webViewPosY * m_screen_scale );
			// Bottom margin is what remains of 1280 below the view. With a 400 text area the
			// height is 367, leaving 1280-355-367 = 558 before scaling.
			int webViewmargineY1   = ( int )( ( 1280.0f - webViewPosY - webViewSizeY ) * m_screen_scale );
			
			m_webview = new PopupWebView( m_call_back_object_name );
			m_webview.Init( "CPopup" );
			m_webview.LoadURL( path_array[PATHS.URL] );
			m_url = path_array[PATHS.URL];
			m_webview.SetMargins( webViewmargineX0, webViewmargineY0, webViewmargineX1, webViewmargineY1 );
			// Hidden until the draw thread completes the pop-in, and shown from there.
			m_webview.SetVisibility( false );
			m_webview_flg = true;
			m_created = true;    
			// スレッド開始.
			m_draw_thread = new Thread( this );
			m_draw_thread.start( );
		}
		
		public void createWebPopup_Header( Activity _activity, String _paths, int _height, String _header )
		{
			View    decor_view      = _activity.getWindow( ).getDecorView( );
			String[ ] path_array = _paths.split( "," );
			Bitmap  base_view       = createBaseView( _activity, path_array, _height );
			
			int webViewSizeX    = ( int )( ( 550.0f ) * m_screen_scale );
			int webViewSizeY    = m_text_view_height - 8 - 25;
			int webViewPosY    = ( 1280 - base_view.getHeight( ) ) / 2  + 60 + 80 + 25;
			int webViewPosX     = ( decor_view.getWidth( ) - webViewSizeX ) / 2;
			int webViewmargineX0   = webViewPosX;
			int webViewmargineX1   = webViewPosX;
			int webViewmargineY0   = ( int )( webViewPosY * m_screen_scale );
			int webViewmargineY1   = ( int )( ( 1280.0f - webViewPosY - webViewSizeY ) * m_screen_scale );

			m_webview = new PopupWebView( m_call_back_object_name );
			m_webview.Init( "CPopup" );
			// Only the whitelisted keys from the query-style string become request headers.
			m_webview.SetHeaderValue( getExtraHeader( _header ) );
			m_webview.LoadURL_Header( path_array[PATHS.URL] );
			m_url = path_array[PATHS.URL];
			m_webview.SetMargins( webViewmargineX0, webViewmargineY0, webViewmargineX1, webViewmargineY1 );
			m_webview.SetVisibility( false );

			m_webview_flg = true;
			m_created = true;    
			// スレッド開始.
			m_draw_thread = new Thread( this );
			m_draw_thread.start( );
		}
		
		public void reloadWebURL( )
		{
			// Loads m_url again through the header-aware load of the PopupWebView held by the
			// outer Popup.
			m_webview.LoadURL_Header( m_url );
		}

		HashMap<String, String> getExtraHeader( String _param )
		{
			HashMap<String, String>		extra_header = new HashMap<String, String>( );
			HashMap<String, Boolean>	commandKeyMap = getCoomandKeyMap( );
			
			// Splits on '&', then each pair on '='. A pair with no value is dropped, since split
			// drops the empty tail. "hkey=ab=c" keeps "ab", and a repeated key keeps its last
			// value. "pid=12&foo=3" gives {pid=12}.
			String[ ]	data = _param.split( "&" );
			for( int i = 0; i < data.length; i++ )
			{
				String[ ] values = data[i].split( "=" );
				if( values.length >= 2 )
				{
					if( commandKeyMap.containsKey( values[0] ) )
					{
						extra_header.put( values[0], values[1] );
					}
				}
			}

			return extra_header;
		}
		
		HashMap<String, Boolean> getCoomandKeyMap( )
		{
			// Only containsKey is used. The Boolean values are never read.
			HashMap<String, Boolean> commandKeyMap = new HashMap<String, Boolean>( );
			commandKeyMap.put( "pid",				true );
			commandKeyMap.put( "appver",			true );
			commandKeyMap.put( "main_revision",		true );
			commandKeyMap.put( "hkey",				true );
			commandKeyMap.put( "update_count",		true );
			commandKeyMap.put( "_debug",			true );

			return commandKeyMap;
		}

		String getRevURL( String _param )
		{
			HashMap<String, Boolean> commandKeyMap = getCoomandKeyMap();
			String revURL = null;

			// The inverse of getExtraHeader: it keeps the pairs whose key is not whitelisted and
			// joins them with '&'. "pid=1&page=top&x=2" gives "page=top&x=2", and it returns null
			// when none remain.
			String[ ] data = _param.split( "&" );
			for( int i = 0; i < data.length; i++ )
			{
				String[ ] values = data[i].split( "=" );
				if( values.length >= 2 )
				{
					if( commandKeyMap.containsKey( values[0] ) == false )
					{
						if( revURL == null )
						{
							revURL = data[i];
						}
						else
						{
							revURL = revURL.concat( "&" ).concat( data[i] );
						}
					}
				}
			}
			return revURL;
		}
		
		/*
		 * ポップアップクローズ処理.
		 */
		public void closePopup( )
		{
			// A draw thread still popping in or animating is stopped and awaited first, so that
			// only the new thread runs this view.
			Thread old_thread = m_draw_thread;
			m_draw_thread = null;
			try
			{
				// Here it runs on the UI thread, which waits up to one tick for the old loop to
				// notice the null and finish its sleep.
				if( old_thread != null ) old_thread.join( );
			}
			catch( InterruptedException e )
			{
				e.printStackTrace( );
			}

			// The shrink begins from full size whatever state the popup was in, and its final tick
			// calls destroy.
			m_visible_state = 3;
			m_visible_par = 1.0f;

			m_draw_thread = new Thread( this );
			m_draw_thread.start( );
		}
	}
}
