package com.cylevel.tvprogram.o2.dto;

public class O2Credentials
{
	private final String login;
	private final String password;

	public O2Credentials(String login, String password) {
		this.login = login;
		this.password = password;
	}

	public String getLogin() {
		return login;
	}

	public String getPassword() {
		return password;
	}
}
