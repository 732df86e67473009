/*
 * Stand-in for ShareSDK (a sharing service no registry serves here): only the members that the app calls.
 * Nothing is sent anywhere; what each platform is handed is kept so that a run can read it.
 */
package cn.sharesdk.wechat.friends;

public class Wechat {
	public static final String NAME = "Wechat";
}
