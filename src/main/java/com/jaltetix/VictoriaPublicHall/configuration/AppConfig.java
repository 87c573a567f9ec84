package com.jaltetix.VictoriaPublicHall.configuration;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class AppConfig {

	// Base address of the SMS gateway; callers append the query string.
	@Value("${app.sms.get-otp-url}")
	private String getOtpUrl;

	public String getGetOtpUrl() {
		return getOtpUrl;
	}
}
