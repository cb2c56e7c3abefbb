package stubs.eureka;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.netflix.eureka.server.EnableEurekaServer;

/**
 * Not part of the program: launches the real Eureka server for a local start.
 */
@SpringBootApplication
@EnableEurekaServer
public class EurekaServerStub {
	public static void main(String[] args) {
		SpringApplication.run(EurekaServerStub.class, args);
	}
}
