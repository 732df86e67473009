/*
 * Stand-in for ShareSDK (a sharing service no registry serves here): only the members that the app calls.
 * Nothing is sent anywhere; what each platform is handed is kept so that a run can read it.
 */
package cn.sharesdk.framework;

public class Platform {
	private final String name;

	public Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public static class ShareParams {
		private String title;
		private String text;
		private String url;
		private int shareType;

		public void setTitle(String title) {
			this.title = title;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public int getShareType() {
			return shareType;
		}

		public void setShareType(int shareType) {
			this.shareType = shareType;
		}
	}
}
