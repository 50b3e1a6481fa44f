/*
 * Gives the API tests one way to call the application. The call method turns an optional body into
 * JSON, sends it through MockMvc, checks the HTTP status and parses any answer into plain maps and
 * lists. The field method then reads one key from such a map. Subclasses inherit the Spring Boot
 * context and the test properties set on this class.
 */
package com.obtera.sandi.index;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * The Index API started as the program starts it, called through MockMvc with JSON bodies.
 */
@SpringBootTest
@AutoConfigureMockMvc
@TestPropertySource(locations = "classpath:index-test.properties")
abstract class ApiTestBase {

	@Autowired
	private MockMvc mvc;

	/**
	 * The application's own ObjectMapper bean, so request bodies such as LocalDateTime values are
	 * written with the same settings the controllers read them with.
	 */
	@Autowired
	private ObjectMapper json;

	/** Sends the call, checks its status and returns the JSON answer (null when empty). */
	protected Object call(HttpMethod method, String path, Object body, HttpStatus status) throws Exception {
		MockHttpServletRequestBuilder request = MockMvcRequestBuilders.request(method, path);
		if (body != null) {
			request.contentType(MediaType.APPLICATION_JSON).content(json.writeValueAsString(body));
		}
		MvcResult result = mvc.perform(request).andReturn();
		String content = result.getResponse().getContentAsString();
		// The path and the answer text form the failure message, so a wrong status shows the
		// server's error body.
		assertEquals(status.value(), result.getResponse().getStatus(), path + " " + content);
		// An empty answer gives null rather than a parse error. JSON objects come back as Map,
		// arrays as List and small numbers as Integer.
		return content.isEmpty() ? null : json.readValue(content, Object.class);
	}

	protected static Object field(Object body, String name) {
		// Only for answers that are JSON objects; a list answer fails the cast.
		return ((Map<?, ?>) body).get(name);
	}
}
