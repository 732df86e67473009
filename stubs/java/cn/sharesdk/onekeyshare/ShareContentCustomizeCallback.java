/*
 * Stand-in for ShareSDK (a sharing service no registry serves here): only the members that the app calls.
 * Nothing is sent anywhere; what each platform is handed is kept so that a run can read it.
 */
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

public interface ShareContentCustomizeCallback {
	void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
