/*
 * Holds a pass-through URL helper and the callback that request classes use to report server error
 * bodies.
 */
package com.evvizo.tiku.net;

import com.evvizo.tiku.model.ErrorResult;

public class CommonUtils {
	
	/**
	 * 原样返回传入的地址
	 */
	public static String passThrough(String encryptUrl) {
		return encryptUrl;
	}
	
	public interface ErrorCallback {
		public void onError(ErrorResult errorResult);
		
		}
	
}
