package com.torrazo.unipaas.link;

/**
 * A user name and password to authenticate with.
 */
public class Credentials {
	private final String userName;
	private final String password;

	public Credentials(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}
}
