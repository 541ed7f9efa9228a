/*
 * Stand-in for the SNS sign-in library's configuration: the app id, namespace and the
 * permissions asked for at login.
 */
package com.sromku.simple.fb;

/**
 * Only the app id is ever read back, by SimpleFacebook's readiness check; unlike the library, this
 * stub stores the namespace and permissions but never uses them.
 */
public class SimpleFacebookConfiguration {
	private final String mAppId;
	private final String mNamespace;
	private final Permission[] mPermissions;

	private SimpleFacebookConfiguration(Builder builder) {
		mAppId = builder.mAppId;
		mNamespace = builder.mNamespace;
		mPermissions = builder.mPermissions;
	}

	String getAppId() {
		return mAppId;
	}

	public static class Builder {
		private String mAppId;
		private String mNamespace;
		private Permission[] mPermissions;

		public Builder setAppId(String appId) {
			mAppId = appId;
			return this;
		}

		public Builder setNamespace(String namespace) {
			mNamespace = namespace;
			return this;
		}

		public Builder setPermissions(Permission[] permissions) {
			mPermissions = permissions;
			return this;
		}

		public SimpleFacebookConfiguration build() {
			return new SimpleFacebookConfiguration(this);
		}
	}
}
