/*
 * Adjusts share parameters for each target platform just before sharing: the three Wechat
 * platforms get share type 4, and every other platform gets the URL appended to the share text.
 */
package com.quarinia.dmyb.application;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.wechat.favorite.WechatFavorite;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.util.ArrayList;
import java.util.List;

public class ShareContentCustomize implements ShareContentCustomizeCallback {

	@Override
	public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
		List<String> platformA = new ArrayList<String>();
		platformA.add(Wechat.NAME);
		platformA.add(WechatMoments.NAME);
		platformA.add(WechatFavorite.NAME);
		// Matches by the platform's name string against the three Wechat NAME constants.
		if (platformA.contains(platform.getName())) {
			paramsToShare.setShareType(4);
		}else {
			// For example, text "Nice park" and URL u become "Nice park u".
			paramsToShare.setText(paramsToShare.getText() + " " + paramsToShare.getUrl());
		}
	}

}
