/*
 * Starts the Spring Boot application; its component scan and auto-configuration pick up the
 * configuration, service and utility beans.
 */
package com.jaltetix.VictoriaPublicHall;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class VictoriaPublicHallApplication {
	public static void main(String[] args) {
		SpringApplication.run(VictoriaPublicHallApplication.class, args);
	}
}
