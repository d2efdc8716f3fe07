/*
 * Shows one ad view at a time as an attached-dialog window through the system WindowManager,
 * keeping the view, its layout params and its listener in static fields that every caller shares.
 * Callers use it in order: a show overload stages the view, displayOverlay adds it to the window,
 * and dismiss removes it. Calling show again once a window manager is set first removes any staged
 * view without firing close callbacks. Only one of the two listener kinds is kept, because each
 * show overload clears the other.
 */
package com.braranix.hoclib.adlib;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

/**
 * Overlay广告全权管控类
 */
public final class AdOverlay {

  private static Context context;                               //当前上下文
  private static WindowManager windowManager;                   //WindowManager对象
  private static WindowManager.LayoutParams layoutParams;       //LayoutParams
  private static InterstitialAdListener interstitialListener;   //插屏广告监听
  private static VideoAdListener videoListener;                 //视频广告监听
  private static View overlayView;                              //Overlay组件


  /**
   * 准备以Overlay方式展示插屏广告
   */
  public static void show(Context con, View view, WindowManager.LayoutParams params, InterstitialAdListener listener){
    context = con;

    // windowManager is never cleared, so this runs on every show after the first. It only removes
    // a view when one is still staged.
    if (windowManager != null) dismiss(false);  //清理前置展示广告

    windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    overlayView = view;
    layoutParams = params;
    // Changes the params object the caller passed in, so the caller's own copy gets this window
    // type too.
    layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
    interstitialListener = listener;
    // Clearing the other listener means a later dismiss(true) fires only the interstitial close,
    // never a stale video close.
    videoListener = null;
  }


  /**
   * 准备以Overlay方式展示视频广告
   */
  public static void show(Context con, View view, WindowManager.LayoutParams params, VideoAdListener listener){
    context = con;

    if (windowManager != null) dismiss(false);  //清理前置展示广告

    windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    overlayView = view;
    layoutParams = params;
    layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
    videoListener = listener;
    interstitialListener = null;
  }


  /**
   * 展示UI
   */
  public static void displayOverlay() {
    // A failed addView reaches the caller, and the show callback below does not fire.
    if (overlayView != null)
      windowManager.addView(overlayView, layoutParams);

    //展示回调
    if (interstitialListener != null) interstitialListener.onInterstitialAdShow();
  }


  /**
   * 销毁view
   * @param byHand true代表用户主动显示调用的dismiss，导致插屏广告的关闭回调给到使用者
   */
  public static void dismiss(boolean byHand){
    //如果是手动关闭且存在广告视图
    if(byHand && overlayView != null){
      // The close callbacks run before the view is removed, and only while a view is still staged.
      // After a successful removal, overlayView is null, so a second dismiss(true) fires nothing.
      if(interstitialListener != null) interstitialListener.onInterstitialAdClose();
      if(videoListener != null) videoListener.onVideoAdClose();
    }

    //清理Overlay UI
    try {
      if (overlayView != null) {
        windowManager.removeViewImmediate(overlayView);

        // Runs only after a successful removal. If removeViewImmediate throws, the Throwable is
        // swallowed and overlayView stays set, so a later dismiss will try again.
        overlayView = null;
      }
    } catch (Throwable e) {
    }

  }
}
