/*
 * Shows toasts through one lazily created shared instance that keeps the last toast. Each new
 * message cancels the one still on screen instead of queuing behind it.
 */
package ixlevel.utils.ui;

import android.content.Context;
import android.widget.Toast;

public class ToastManager {

	private static ToastManager instance;

	private Toast toast;
	
	private ToastManager() {
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public synchronized static ToastManager getInstance() {
		if (instance == null) {
			instance = new ToastManager();
		}
		return instance;
	}

	/**
	 * Cancelling the held toast first means rapid calls show only the newest text.
	 */
	private void showToast(Context ctx, String msg, int duration) {
		if (toast != null) {
			toast.cancel();
		}
		
		toast = Toast.makeText(ctx, msg, duration);
		toast.show();
	}

	public void showLongToast(Context ctx, int resId) {
		String text = ctx.getResources().getString(resId);
		showLongToast(ctx, text);
	}
	
	public void showLongToast(Context ctx, String text) {
		showToast(ctx, text, Toast.LENGTH_LONG);
	}
	
	public void showShortToast(Context ctx, int resId) {
		String text = ctx.getResources().getString(resId);
		showShortToast(ctx, text);
	}
	
	public void showShortToast(Context ctx, String str) {
		showToast(ctx, str, Toast.LENGTH_SHORT);
	}
	
}
