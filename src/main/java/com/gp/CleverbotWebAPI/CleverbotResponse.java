/*
 * Simple XML mapping of the reply root; strict=false ignores unmapped elements, and the session
 * element carries the reply data.
 */
package com.gp.CleverbotWebAPI;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Class for response from Cleverbot.
 */
@Root(strict = false, name = "webservicexml")
public class CleverbotResponse {

	@Element
	private Session session;

	public Session getSession() {
		return session;
	}

	public void setSession(Session session) {
		this.session = session;
	}
}
