/*
 * Boots the Spring Boot context, which scans this package tree and then calls its
 * ApplicationRunner beans.
 */
package com.syviren;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ComApplication {
	public static void main(String[] args) {

		SpringApplication.run(ComApplication.class, args);
	}

}
