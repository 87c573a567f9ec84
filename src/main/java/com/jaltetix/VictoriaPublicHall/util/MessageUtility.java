package com.jaltetix.VictoriaPublicHall.util;

import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.springframework.stereotype.Component;

@Component
public class MessageUtility {

	private final HttpClient client = HttpClient.newHttpClient();

	/**
	 * Calls the SMS gateway address as built by the caller (its message text may hold spaces, which
	 * are quoted here) and returns the gateway's answer, or the failure's message.
	 */
	public String sendSMS(String url) {
		try {
			URL u = new URL(url);
			URI uri = new URI(u.getProtocol(), u.getAuthority(), u.getPath(), u.getQuery(), null);
			HttpResponse<String> response = client.send(HttpRequest.newBuilder(uri).GET().build(),
					HttpResponse.BodyHandlers.ofString());
			return response.body();
		} catch (Exception e) {
			e.printStackTrace();
			return "SMS failed: " + e.getMessage();
		}
	}
}
