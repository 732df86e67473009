/*
 * Stand-in for ShareSDK (a sharing service no registry serves here): only the members that the app calls.
 * Nothing is sent anywhere; what each platform is handed is kept so that a run can read it.
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.wechat.favorite.WechatFavorite;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.util.LinkedHashMap;
import java.util.Map;

public class OnekeyShare {
	/** The platforms offered, in order. */
	static final String[] PLATFORMS = { Wechat.NAME, WechatMoments.NAME, WechatFavorite.NAME, "SinaWeibo" };

	/** What each platform was handed by the last show(), by platform name. */
	public static final Map<String, Platform.ShareParams> SHARED = new LinkedHashMap<String, Platform.ShareParams>();

	private String title;
	private String text;
	private String url;
	private ShareContentCustomizeCallback callback;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
		this.callback = callback;
	}

	public void show(Context context) {
		SHARED.clear();
		for (String name : PLATFORMS) {
			Platform.ShareParams params = new Platform.ShareParams();
			params.setTitle(title);
			params.setText(text);
			params.setUrl(url);
			if (callback != null) {
				callback.onShare(new Platform(name), params);
			}
			SHARED.put(name, params);
		}
	}
}
